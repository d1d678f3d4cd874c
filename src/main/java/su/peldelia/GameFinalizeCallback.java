/*
 * Handles the reply to the gameFinished request that performSync sends while the state is
 * STATE_FINISHED_STOPPED. A save above 0 moves the state machine to STATE_FINISHED_SENT. Any other
 * outcome leaves the state unchanged, so the next performSync call sends the request again.
 */
package su.peldelia;

import android.util.Log;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

    class GameFinalizeCallback extends PointsApi.SyncCallback {
        final PointsApi owner;
        final FixPointApplication application;

        GameFinalizeCallback(PointsApi owner, FixPointApplication application) {
            owner.super();
            this.owner = owner;
            this.application = application;
        }

        @Override
        public void onSuccess(okhttp3.Call call, Response response) {
            try {
                String jsonResponse = response.body().string();

                JSONObject reply = new JSONObject(jsonResponse);
                if (reply.optInt("saved", 0) > 0) {
                    Log.i("ServerConnection", "performSync succeed game finalizing");
                    FixPointApplication.stateMachine.setState(FixPointApplication.STATE_FINISHED_SENT, application.getApplicationContext());
                    application.setSessionActive(true);
                    // Passing false, even on success, means onSyncTaskFinished never starts
                    // another performSync pass from this callback.
                    owner.onSyncTaskFinished(false);
                } else {
                    String msg = reply.optString("error", "No error info received");
                    Log.v("ServerConnection", "performSync fail game finalizing: " + msg);
                    application.setSessionActive(false);
                    owner.onSyncTaskFinished(false);
                    // The server's error text, or the fixed fallback when the reply has none, is
                    // shown only after the sync slot has been given back.
                    application.showMessage(msg);
                }
                response.close();
            } catch (JSONException | IOException e) {
                Log.w("ServerConnection", "performSync fail game finalizing ");
                application.setSessionActive(false);
                owner.onSyncTaskFinished(false);
            }
        }
    }
