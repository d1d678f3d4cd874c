/*
 * Handles the reply to one point record that sendGameData posts for a point not yet completed. A
 * save above 0 sets completed, which keeps sendGameData from posting the point again. It also
 * marks the point saved by id in the tracker and passes true so the next pass can run. A refusal
 * shows the server's error and, like a read or parse failure, passes false, leaving completed
 * false so a later performSync call resends the point.
 */
package su.peldelia;

import android.util.Log;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class PointTransferCallback extends PointsApi.SyncCallback {
    final PointsApi owner;
    final FixPointApplication.SavedPoint point;
    final FixPointApplication application;

    PointTransferCallback(PointsApi owner, int index, FixPointApplication.SavedPoint point, FixPointApplication application) {
        owner.super(index);
        this.owner = owner;
        this.point = point;
        this.application = application;
    }

    @Override
    public void onSuccess(okhttp3.Call call, Response response) {
        // проверяем отметку прохождения очередной точки
        try {
            // The body is read once here; a read failure goes to the IOException branch and leaves
            // completed false.
            String jsonResponse = response.body().string();
            JSONObject reply = new JSONObject(jsonResponse);
            if (reply.optInt("saved", 0) > 0) {
                point.completed = true;
                application.getTracker().markPointSaved(point.id);
                Log.i("ServerConnection", "performSync succeed point transfer");
                application.setSessionActive(true);

                // pointsSent, reported as pointsAlreadySent, grows only in state 4. Points
                // confirmed after that are marked saved but not counted.
                if (owner.isGameFinalizing()) {
                    application.getStats().pointsSent.incrementAndGet();
                    application.notifyProgressChanged();
                }
                // index comes from the constructor and is the point's position in store.points
                // when sendGameData built the request.
                application.notifyPointChanged(index);

                // продолжаем передачу на следующей итерации
                owner.onSyncTaskFinished(true);
            } else {
                String msg = reply.optString("error", "No error info received");
                Log.v("ServerConnection", "performSync fail point transfer: " + msg);
                application.setSessionActive(false);
                owner.onSyncTaskFinished(false);
                application.showMessage(msg);
            }
            response.close();
        } catch (JSONException e) {
            Log.w("ServerConnection", "performSync fail point transfer, JSONException: " + e.getLocalizedMessage());
            application.setSessionActive(false);
            owner.onSyncTaskFinished(false);
        } catch (IOException e) {
            Log.w("ServerConnection", "performSync fail point transfer IOException: " + e.getLocalizedMessage());
            application.setSessionActive(false);
            owner.onSyncTaskFinished(false);
        }
    }
}
