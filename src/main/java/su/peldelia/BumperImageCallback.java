/*
 * Handles the server reply to one bumper-image upload that uploadBumperImages enqueues. It records
 * an image status on the point through the tracker and gives back the sync slot that the
 * constructor took. Each exit path calls onSyncTaskFinished once, with onFailure doing so through
 * the base class. Only a confirmed save passes true, so only that case can start the next
 * performSync pass. Failures set status 7, which uploadBumperImages selects again just like 0,
 * while statuses 1 and 6 take the point out of that selection.
 */
package su.peldelia;

import android.util.Log;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback загрузки изображения маячка на сервер
 */
class BumperImageCallback extends PointsApi.SyncCallback {
    private final FixPointApplication.SavedPoint point;
    final PointsApi owner;
    final FixPointApplication application;

    BumperImageCallback(PointsApi owner, int index, FixPointApplication application, FixPointApplication.SavedPoint point) {
        // The qualified super call ties this callback to the given owner and raises that owner's
        // syncTaskCount, the same slot that onSyncTaskFinished later gives back.
        owner.super(index);
        this.owner = owner;
        this.application = application;
        this.point = point;
    }

    @Override
    public void onSuccess(okhttp3.Call call, Response response) {
        try {
            String jsonResponse = response.body().string();
            JSONObject reply = new JSONObject(jsonResponse);
            // As in the other callbacks, only a saved value above 0 counts as success.
            if (reply.optInt("saved", 0) > 0) {
                // photosSent and the notifications change only when setPointImageSaved returns
                // true, so a false return leaves the counter as it was.
                if (application.getTracker().setPointImageSaved(point, 1)) {
                    application.getStats().photosSent.incrementAndGet();
                    application.notifyProgressChanged();
                    application.notifyPointChanged(index);
                }
                Log.i("ServerConnection", "performSync succeed bumper image transfer");
                application.setSessionActive(true);
                owner.onSyncTaskFinished(true);
            } else {
                // Status 6 is neither 0 nor 7, so uploadBumperImages does not pick up an image the
                // server refused again.
                if (application.getTracker().setPointImageSaved(point, 6)) {
                    application.notifyPointChanged(index);
                }
                Log.i("ServerConnection", "performSync server side fail bumper image transfer");
                application.setSessionActive(false);
                owner.onSyncTaskFinished(false);
            }
        } catch (JSONException e) {
            Log.w("ServerConnection", "performSync fail bumper image transfer: JSONException " + e.getLocalizedMessage());

            if (application.getTracker().setPointImageSaved(point, 7)) {
                application.notifyPointChanged(index);
            }
            application.setSessionActive(false);
            owner.onSyncTaskFinished(false);
        } catch (IOException e) {
            Log.w("ServerConnection", "performSync fail bumper image transfer: IOException " + e.getLocalizedMessage());

            if (application.getTracker().setPointImageSaved(point, 7)) {
                application.notifyPointChanged(index);
            }
            application.setSessionActive(false);
            owner.onSyncTaskFinished(false);
        }
    }

    /**
     * Transport failures and unsuccessful responses both arrive here and set status 7.
     * super.onFailure is SyncCallback.onFailure, which finishes the task.
     */
    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        if (application.getTracker().setPointImageSaved(point, 7)) {
            application.notifyPointChanged(index);
        }
        application.setSessionActive(false);
        super.onFailure(call, e);
    }
}
