/*
 * Routes Handler messages by their what code to the matching method of a MainActivity, and for
 * code 8 also of a BumperImageActivity. Both targets are held only through WeakReferences
 * installed by the two setters. Before each call the handler checks both the reference and its
 * referent. A message is dropped when its target is unset or already collected, and codes without
 * a case also do nothing.
 */
package su.peldelia;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

// Forwards messages to the activities, which are held weakly so they can still be collected.
class ActivityHandler extends Handler {
    private WeakReference<BumperImageActivity> bumperRef;
    public void setBumperActivity(BumperImageActivity activity) {
        // A null argument clears the field instead of wrapping null, so the null check in
        // handleMessage covers both an unset and a cleared target.
        bumperRef = (activity == null)
                ? null
                : new WeakReference<>(activity);
    }
    private WeakReference<MainActivity> mainRef;
    /**
     * Same rule as setBumperActivity: null clears the reference.
     */
    public void setMainActivity(MainActivity activity) {
        mainRef = (activity == null)
                ? null
                : new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        String label;
        switch (msg.what) {
            case 2:
                if (mainRef != null && mainRef.get() != null)
                    mainRef.get().updateSyncInfo();
                break;
            case 3:
                if (mainRef != null && mainRef.get() != null)
                    mainRef.get().updateGameStateUi();
                break;
            case 7:
                if (mainRef != null && mainRef.get() != null)
                    mainRef.get().scrollToLatestPoint();
                break;
            // A changed point goes to both activities, each only if still alive.
            case 8:
                if (mainRef != null && mainRef.get() != null) {
                    mainRef.get()
                            .onPointSelected(msg.arg1);
                }
                if (bumperRef != null && bumperRef.get() != null) {
                    bumperRef.get()
                            .refreshPoint(msg.arg1);
                }
                break;
            case 9:
                if (mainRef != null && mainRef.get() != null)
                    mainRef.get().refreshPointsList();
                break;
            case 11:
                // Any nonzero arg1 enables tracking and 0 disables it, e.g. arg1 = 1 passes true.
                if (mainRef != null && mainRef.get() != null)
                    mainRef.get().setTrackingEnabled(msg.arg1 != 0);
                break;
            case 12:
                if (mainRef != null && mainRef.get() != null)
                    mainRef.get().updateProgressText();
                break;
            case 13:
                if (mainRef != null && mainRef.get() != null)
                    mainRef.get().openPersonalResults();
                break;
            case 4:
                // The text comes from the message bundle under the key "Message", with a fixed
                // fallback when the key is absent. The text is read even if no MainActivity is
                // there to show it.
                label = msg.getData().getString("Message", "Unknown text");
                if (mainRef != null && mainRef.get() != null)
                    mainRef.get().showToast(label);
                break;
            case 1:
                if (mainRef != null && mainRef.get() != null)
                    mainRef.get().refreshInfoPanel();
                break;
            default:
                break;
        }
    }
}
