/*
 * Keeps an integer state and runs callbacks registered per state when it changes. Each state key
 * has a single StateGroup holding enter callbacks, exit callbacks and keyed slots. A slot fires
 * only when leaving the group's state for the slot's target state. setState runs the old state's
 * exit callbacks, then its slot for the new state, stores and saves the new state through
 * FixPointState, and finally runs the new state's enter callbacks. start performs the first such
 * transition exactly once, using the state loaded from FixPointState.
 */
package su.peldelia;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

public class StateManager {
    /**
     * Starts at 0, so the first transition runs the callbacks registered for state 0 as the state
     * being left.
     */
    private int state;
    private boolean started;
    private ArrayList<StateGroup> groups;

    private void runEnterCallbacks() {
        for (StateGroup stateGroup : this.groups) {
            // Stops at the first matching group. The add methods create at most one group per key,
            // so no callbacks are missed.
            if (stateGroup.key == this.state) {
                Iterator it = stateGroup.enterCallbacks.iterator();
                while (it.hasNext()) {
                    ((Callback) it.next()).run();
                }
                return;
            }
        }
    }

    public StateManager() {
        this.state = 0;
        this.started = false;
        this.groups = new ArrayList();
    }

    private void applyDefaultState(Context context) {
        setState(FixPointState.loadGameState(FixPointApplication.STATE_PREPARING), context);
    }

    /**
     * slot is the state being left and key is the target state. For example, addKeyedCallback(1,
     * 2, cb) runs cb during setState(2) only while the current state is 1. Passing a null Integer
     * throws on unboxing.
     */
    void addKeyedCallback(Integer slot, Integer key, Callback slotCallback) {
        boolean notFound = true;
        Iterator it = this.groups.iterator();
        while (it.hasNext()) {
            StateGroup stateGroup = (StateGroup) it.next();
            if (stateGroup.key == slot.intValue()) {
                notFound = false;
                stateGroup.addSlotCallback(key, slotCallback);
                break;
            }
        }
        if (notFound) {
            this.groups.add(new StateGroup(slot.intValue(), new CallbackSlot(key.intValue(), slotCallback)));
        }
    }

    void addEnterCallback(Integer state, Callback enterCallback) {
        boolean notFound = true;
        Iterator it = this.groups.iterator();
        while (it.hasNext()) {
            StateGroup stateGroup = (StateGroup) it.next();
            if (stateGroup.key == state.intValue()) {
                notFound = false;
                stateGroup.enterCallbacks.add(enterCallback);
                break;
            }
        }
        if (notFound) {
            // Trigger type 0 puts the callback in the new group's enter list.
            this.groups.add(new StateGroup(state.intValue(), 0, enterCallback));
        }
    }

    void addExitCallback(Integer state, Callback exitCallback) {
        boolean notFound = true;
        Iterator it = this.groups.iterator();
        while (it.hasNext()) {
            StateGroup stateGroup = (StateGroup) it.next();
            if (stateGroup.key == state.intValue()) {
                notFound = false;
                stateGroup.exitCallbacks.add(exitCallback);
                break;
            }
        }
        if (notFound) {
            // Trigger type 1 puts the callback in the exit list.
            this.groups.add(new StateGroup(state.intValue(), 1, exitCallback));
        }
    }

    public void start(Context context) {
        // Later calls are ignored, so the saved state is applied only once.
        if (!this.started) {
            this.started = true;
            applyDefaultState(context);
        }
    }

    int getState() {
        return this.state;
    }

    /**
     * Trace from 1 to 2: group 1's exit callbacks run, then group 1's slot keyed 2, then state
     * becomes 2 and is saved, then group 2's enter callbacks run. Setting the current state again
     * runs that state's exit and enter callbacks as well.
     */
    synchronized void setState(int newState, Context context) {
        for (StateGroup stateGroup : this.groups) {
            if (stateGroup.key == this.state) {
                Iterator it = stateGroup.exitCallbacks.iterator();
                while (it.hasNext()) {
                    ((Callback) it.next()).run();
                }
                stateGroup.runSlot(newState);
                break;
            }
        }
        // The state is assigned before the enter callbacks run, so getState inside them already
        // returns the new state.
        this.state = newState;
        FixPointState.saveGameState(newState);
        runEnterCallbacks();
    }

    interface Callback {
        void run();
    }

    /**
     * Holds the callbacks for one target state, run in the order they were added.
     */
    class CallbackSlot {
        ArrayList<Callback> callbacks = new ArrayList();
        int key;

        CallbackSlot(int key, Callback callback) {
            this.key = key;
            this.callbacks.add(callback);
        }

        void run() {
            Iterator it = this.callbacks.iterator();
            while (it.hasNext()) {
                ((Callback) it.next()).run();
            }
        }
    }

    class StateGroup {
        ArrayList<Callback> enterCallbacks = new ArrayList<>();
        ArrayList<Callback> exitCallbacks = new ArrayList<>();
        int key;
        ArrayList<CallbackSlot> slots = new ArrayList<>();

        StateGroup(int key, CallbackSlot slot) {
            this.key = key;
            this.slots.add(slot);
        }

        /**
         * Trigger type 0 selects the enter list, and any other value selects the exit list.
         */
        StateGroup(int key, int callbackTriggerType, Callback callback) {
            this.key = key;
            if (callbackTriggerType == 0) {
                this.enterCallbacks.add(callback);
            } else {
                this.exitCallbacks.add(callback);
            }
        }

        /**
         * Runs only the first slot whose key matches. addSlotCallback keeps keys unique, so that
         * slot holds every callback for this target state.
         */
        void runSlot(int stateId) {
            for (CallbackSlot callbackSlot : this.slots) {
                if (callbackSlot.key == stateId) {
                    callbackSlot.run();
                    return;
                }
            }
        }

        void addSlotCallback(int callbackKey, Callback callback) {
            boolean notFound = true;
            Iterator it = this.slots.iterator();
            while (it.hasNext()) {
                CallbackSlot callbackSlot = (CallbackSlot) it.next();
                if (callbackSlot.key == callbackKey) {
                    notFound = false;
                    callbackSlot.callbacks.add(callback);
                    break;
                }
            }
            if (notFound) {
                this.slots.add(new CallbackSlot(callbackKey, callback));
            }
        }
    }
}
