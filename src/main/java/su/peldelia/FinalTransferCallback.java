package su.peldelia;

import android.util.Log;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

    /**
     * Whether the server saved the totals or returned an error, the task finishes with true. The
     * next pass can then reach the game-end steps. An unreadable reply finishes it with false,
     * like a transport failure.
     */
    class FinalTransferCallback extends PointsApi.SyncCallback {
        final PointsApi owner;
        final FixPointApplication application;

        FinalTransferCallback(PointsApi aOwner, FixPointApplication aApplication) {
            aOwner.super();
            owner = aOwner;
            application = aApplication;
        }

        @Override
        public void onSuccess(okhttp3.Call call, Response response) {
            try {
                String jsonResponse = response.body().string();
                JSONObject reply = new JSONObject(jsonResponse);
                if (reply.optInt("saved", 0) > 0) {
                    Log.i("ServerConnection", "performSync - final transfer info successfully sent");
                } else {
                    // A refusal is only shown to the user. Nothing is retried because of it.
                    String msg = reply.optString("error", "No error info received");
                    Log.v("ServerConnection", "performSync - final transfer info: " + msg);
                    application.showMessage(msg);
                }
                owner.onSyncTaskFinished(true);
                response.close();
            } catch (JSONException e) {
                Log.w("ServerConnection", "performSync - final transfer info: " + e.getLocalizedMessage());
                owner.onSyncTaskFinished(false);
            } catch (IOException e) {
                Log.w("ServerConnection", "performSync - final transfer info: " + e.getLocalizedMessage());
                owner.onSyncTaskFinished(false);
            }
        }
    }
