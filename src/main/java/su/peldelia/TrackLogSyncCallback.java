package su.peldelia;

import android.util.Log;

import okhttp3.Response;

class TrackLogSyncCallback extends PointsApi.SyncCallback {

    private final String idList;
    private final int jsonLen;
    final PointsApi owner;
    final FixPointApplication application;

    TrackLogSyncCallback(PointsApi owner, String aIdList, int aJsonLen, FixPointApplication application) {
        owner.super();
        this.owner = owner;
        this.application = application;
        this.idList = aIdList;
        this.jsonLen = aJsonLen;
    }

    /**
     * Adds the batch's track point count to trackSent, which is sent as trackPointsAlreadySent: a
     * batch of 50 points adds 50. Passing true lets the next pass start once nothing else is in
     * flight.
     */
    @Override
    public void onSuccess(okhttp3.Call call, Response response) {
        // сдвигаем счетчик пройденных участков трека
        application.getStats().trackSent.addAndGet(jsonLen);

        application.notifyProgressChanged();
        // отмечаем данный трек как успешно загруженный
        application.getTracker().markTrackSavedWhere(idList);
        application.setSessionActive(true);

        Log.d("ServerConnection", "onPerformSync trackLog succeed transfer");
        owner.onSyncTaskFinished(true);
        response.close();
    }
}
