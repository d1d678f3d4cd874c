package su.peldelia;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import okio.Okio;

/**
 * Клиент HTTP REST API сервера игры. Содержит логику сериализации и
 * десериализации данных JSON. Также содержит логику передачи треков и
 * фотографий маячков - связанные данные, разделенные между разными
 * обращениями к серверу.
 */
class PointsApi {

    /**
     * Receives download progress for a response whose request carried this listener. done is true
     * once the body source reports end of stream.
     */
    public interface ProgressListener {
        void onProgress(final long bytesRead, final long contentLength, final boolean done);
    }

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient mHttpClient;
    /**
     * Counts sync callbacks created but not yet finished. Each SyncCallback constructor adds one,
     * and onSyncTaskFinished takes one away.
     */
    private final AtomicInteger syncTaskCount = new AtomicInteger(0);
    /**
     * The send loops stop starting new tasks once the count reaches this cap.
     * sendFinalTransferInfo and sendGameFinished do not check it, so the count can go above it.
     */
    private final int maxSyncTasks = 2; // максимальное число активных одновременно задач синхронизации

    PointsApi() throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // конфигурируем http-клиент
        mHttpClient = new OkHttpClient.Builder()
                .addInterceptor(PointsApi::progressInterceptor)
                .build();
    }

    /**
     * Builds a request for the URL with data serialized as a JSON body, or with no JSON body when
     * data is null. Returns null, after logging, when HttpUrl.parse cannot parse the URL, so callers must
     * null-check the result.
     */
    private okhttp3.Call postJson(String url, JSONObject data, ProgressListener listener) {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl != null) {
            builder.url(httpUrl);

            if (data == null) {
                builder.get();
            } else {
                builder.post(okhttp3.RequestBody.create(data.toString(), JSON_MEDIA_TYPE));
            }

            builder.tag(listener);
            return mHttpClient.newCall(builder.build());
        } else {
            Log.e("ServerConnection", "wrong url string \"" + url + "\"");
            return null;
        }
    }

    /**
     * Each finished sync task must report here once, or the count never returns to zero. When the
     * last outstanding task ends with true, a fresh pass starts, so transfers chain on their own.
     * A false ends the chain until performSync is called from elsewhere. performSync is
     * synchronized on the same object, which this thread already holds, so the nested call does
     * not block.
     */
    final synchronized void onSyncTaskFinished(boolean aTaskCollected) {
        int remainingTask = syncTaskCount.decrementAndGet();
        Log.d("ServerConnection", ": mSyncTaskCount-- = " + remainingTask);
        // A pass starts only at exactly 0. With two tasks in flight, only the second to finish can
        // start it, and only if it passes true.
        if (remainingTask == 0 && aTaskCollected) {
            performSync();
        }
    }

    /**
     * Store value 4 is the finalizing game. performSync moves it to 5, and
     * GameFinalizeCallback moves it to 6.
     */
    final boolean isGameFinalizing() {
        return FixPointApplication.stateMachine.getState() == FixPointApplication.STATE_FINISHED_AUTO;
    }

    /**
     * Casts the object read from the request with tag() to ProgressListener. A null passes the cast,
     * but any other type throws here. Only requests with a non-null object get a
     * progress-reporting body.
     */
    private static Response progressInterceptor(Interceptor.Chain chain) throws IOException {
        okhttp3.Request originalRequest = chain.request();
        Object tag = originalRequest.tag();

        ProgressListener listener = (ProgressListener) tag;

        Response originalResponse = chain.proceed(originalRequest);
        if (tag == null) {
            return originalResponse;
        } else {
            return originalResponse.newBuilder().body(
                    new ProgressResponseBody(
                            originalResponse.body(),
                            listener))
                    .build();
        }
    }

    /**
     * Forwards type and length to the delegate and reports every read of its source to the
     * listener.
     */
    private static class ProgressResponseBody extends okhttp3.ResponseBody {

        private final okhttp3.ResponseBody delegate;
        private final PointsApi.ProgressListener listener;
        private okio.BufferedSource cachedSource;

        ProgressResponseBody(okhttp3.ResponseBody responseBody, PointsApi.ProgressListener progressListener) {
            delegate = responseBody;
            listener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() {
            return delegate.contentLength();
        }

        /**
         * The wrapped source is created once and cached, so repeated calls share one running total
         * instead of restarting at zero.
         */
        @Override
        public okio.BufferedSource source() {
            if (cachedSource == null) {
                cachedSource = Okio.buffer(wrapSource(delegate.source()));
            }
            return cachedSource;
        }

        private okio.Source wrapSource(okio.Source source) {
            return new okio.ForwardingSource(source) {
                long totalRead = 0L;

                @Override
                public long read(okio.Buffer sink, long byteCount) throws IOException {
                    // A read of -1 means end of stream: it adds nothing and sets done. Example:
                    // reads of 8192, then 1000, then -1 report (8192, false), (9192, false) and
                    // (9192, true), each with the length from delegate.contentLength().
                    long bytesRead = super.read(sink, byteCount);
                    totalRead += bytesRead != -1L ? bytesRead : 0L;
                    listener.onProgress(totalRead, delegate.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    /**
     * Загрузка картинок маячков на сервер
     *
     */
    private boolean uploadBumperImages() {
        // Becomes true if at least one upload request was created in this pass.
        boolean result = false;
        FixPointApplication application = FixPointApplication.getInstance();

        // Stops as soon as the in-flight count reaches maxSyncTasks. Later points wait for another
        // pass.
        for (int i=0;
             i < application.store.points.size() && syncTaskCount.get() < maxSyncTasks;
             i++)
            {
                FixPointApplication.SavedPoint point = application.store.points.elementAt(i);
                // Only points with image status 0 or 7 and needBumperPhoto set are uploaded, from
                // the file named by bumperImageFileName.
                if (point.needBumperPhoto && (point.imageStatus == 0 || point.imageStatus == 7) && point.bumperImageFileName != null) {
                    File bumperImageFile = new File(point.bumperImageFileName);
                    // File.length() also returns 0 for a missing file, so a missing image gets
                    // status 2 like an empty one and is not sent.
                    if (bumperImageFile.length() > 0) {
                        FileInputStream inputStream = null;
                        try {
                            // TODO: оптимизировать обработку ошибок\исключений.
                            inputStream = new FileInputStream(bumperImageFile);

                            URL urlPutBumperImage = new URL(FixPointState.state.serverUrl + "gamers/putBumperImage");

                            final okhttp3.RequestBody bumperImageContent = okhttp3.RequestBody.create(bumperImageFile, null);

                            // Формируем запрос
                            MultipartBody bumperImageRequest = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("deviceID", String.valueOf(FixPointState.state.crewId))
                                    .addFormDataPart("pointName", point.name)
                                    .addFormDataPart("imageFile", bumperImageFile.getName(), bumperImageContent)
                                    .build();

                            okhttp3.Request request = new okhttp3.Request.Builder()
                                    .url(urlPutBumperImage)
                                    .post(bumperImageRequest)
                                    .build();

                            okhttp3.Call imageCall = mHttpClient.newCall(request);
                            // Creating the callback raises syncTaskCount, which is what ends this
                            // loop. The index i tells the UI which point changed.
                            imageCall.enqueue(new BumperImageCallback(this, i, application, point));
                            result = true;
                        } catch (IOException e) {
                            // A failure while preparing the request sets status 3. No callback
                            // exists yet, so the task count is unchanged.
                            application.getTracker().setPointImageSaved(point, 3);
                            e.printStackTrace();
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // файл является пустым - не хочу его загружать на сервер
                        application.getTracker().setPointImageSaved(point, 2);
                    }
                }
            }
        return result;
    }

    /**
     * Передача итоговой информации о количестве точек, трекпоинтов и изображений
     */
    private void sendFinalTransferInfo() {
        // The already-sent values come from counters the callbacks raise: pointsSent from
        // PointTransferCallback, trackSent from TrackLogSyncCallback and photosSent from
        // BumperImageCallback.
        FixPointApplication application = FixPointApplication.getInstance();
        FixPointApplication.Stats stats = application.getStats();
        JSONObject tracksFinal = new JSONObject();

        try {
            tracksFinal.put("crewID", FixPointState.state.crewId);
            tracksFinal.put("gameFinishTime", FixPointState.timeHolder.time.getTime());
            tracksFinal.put("pointsQuantity", stats.pointsTotal);
            tracksFinal.put("trackPointsQuantity", stats.trackTotal);
            tracksFinal.put("imagesQuantity", stats.photosTotal);
            tracksFinal.put("pointsAlreadySent", stats.pointsSent);
            tracksFinal.put("trackPointsAlreadySent", stats.trackSent);
            tracksFinal.put("imagesAlreadySent", stats.photosSent);

            // For an unparsable URL no callback is created, so the task count stays as it was.
            okhttp3.Call tracksFinalCall = postJson(FixPointState.state.serverUrl + "gamers/gameFinalTransferInfo", tracksFinal, null);
            if (tracksFinalCall != null) {
                tracksFinalCall.enqueue(new FinalTransferCallback(this, application));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Сообщение о завершении игры клиентским приложением серверу
     */
    private void sendGameFinished() {
        // Its callback moves the state to 6 once the server reports the finish saved.
        FixPointApplication application = FixPointApplication.getInstance();
        JSONObject gameFinished = new JSONObject();

        try {
            gameFinished.put("crewID", FixPointState.state.crewId);
            gameFinished.put("gameFinishTime", FixPointState.timeHolder.time.getTime());
            okhttp3.Call finishCall = postJson(FixPointState.state.serverUrl + "gamers/gameFinished", gameFinished, null);
            if (finishCall != null) {
                finishCall.enqueue(new GameFinalizeCallback(this, application));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Передача данных о достижении точек.
     */
    private boolean sendGameData() {
        // Sends every point not yet marked completed, stopping at the task cap. Only a saved reply
        // sets completed, so a refused point is sent again on a later pass.
        FixPointApplication application = FixPointApplication.getInstance();
        int size = application.store.points.size();
        boolean result = false;

        for (int i=0; i < size &&
                syncTaskCount.get() < maxSyncTasks; i++) {
            FixPointApplication.SavedPoint point = application.store.points.elementAt(i);
            if (!point.completed) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("name", point.name);
                    json.put("time", point.timestamp);
                    json.put("deltaPosition", point.deltaPosition);
                    json.put("lat", point.latitude);
                    json.put("lon", point.longitude);
                    json.put("accuracy", point.accuracy);
                    json.put("crewID", FixPointState.state.crewId);
                    json.put("recognitionMethod", point.recognitionMethod);
                    json.put("bumperPhotoType", point.bumperPhotoType);

                    okhttp3.Call pointCall = postJson(FixPointState.state.serverUrl + "gamers/putGameData", json, null);
                    if (pointCall != null) {
                        pointCall.enqueue(new PointTransferCallback(this, i, point, application));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Set for every uncompleted point reached, even when no request was created, so
                // performSync counts this pass as having work.
                result = true;
            }
        }
        return result;
    }

    /**
     * Отправка трека серверу.
     *
     * @return - отправлены ли данные на сервер на выполняемой в цикле итерации
     */
    private boolean sendTrackLogs() {
        // Becomes true if at least one unsent batch was found in this pass.
        FixPointApplication application = FixPointApplication.getInstance();
        boolean result = false;

        FixPointDbHelper.TrackBatch unsent = application.getTracker().loadUnsentTrack(0L);
        // continue 'while' если есть что послать\если не превышен лимит параллельных задач
        while (unsent != null && syncTaskCount.get() < maxSyncTasks) {
            result = true;
            try {
                JSONObject dataRequest = new JSONObject();
                dataRequest.put("crewID", FixPointState.state.crewId);
                dataRequest.put("log", unsent.points);
                okhttp3.Call call = postJson(FixPointState.state.serverUrl + "gamers/putTrackLog", dataRequest, null);
                if (call != null) {
                    // The id list lets the callback mark exactly this batch as saved. The point
                    // count is what it adds to trackSent.
                    call.enqueue(new TrackLogSyncCallback(this, unsent.idList, unsent.points.length(), application));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Paging continues from the last id of the batch just handed off. Batches are marked
            // saved only by their callback.
            unsent = application.getTracker().loadUnsentTrack(unsent.lastId);
        }
        return result;
    }

    /**
     * Base for every callback counted in syncTaskCount. The count rises in the constructor, so
     * creating a callback already counts as a started task, and every subclass path must end with
     * onSyncTaskFinished. As an inner class of PointsApi, subclasses in other files call
     * owner.super().
     */
    abstract class SyncCallback extends ResponseCallback {
        /**
         * Stays -1 when the task is not tied to a point. Otherwise it is the position in
         * store.points used for UI messages.
         */
        protected int index = -1;

        SyncCallback() {
            Log.d("ServerConnection", ": mSyncTaskCount++ = " + syncTaskCount.incrementAndGet());
        }

        SyncCallback(int index) {
            Log.d("ServerConnection", ": mSyncTaskCount++ = " + syncTaskCount.incrementAndGet());
            this.index = index;
        }

        /**
         * A transport failure finishes with false, so no follow-up pass starts from it.
         */
        @Override
        public void onFailure(okhttp3.Call call, IOException exception) {
            FixPointApplication.getInstance().setSessionActive(false);
            Log.w("ServerConnection", "onPerformSync network transfer fail");
            onSyncTaskFinished(false);
        }
    }

    /**
     * With no server URL nothing is sent and callback is never called. Any failure that reaches
     * the callbacks yields an empty string. Here crewID carries state.crewNumber, not the crew id
     * the sync requests use.
     */
    public void fetchPersonalResults(ResultCallback callback) {
        FixPointApplication application = FixPointApplication.getInstance();
        if (FixPointState.state.serverUrl != null) {
            JSONObject params = new JSONObject();
            try {
                params.put("crewID", FixPointState.state.crewNumber);
                params.put("deviceID", FixPointState.state.crewId);
                okhttp3.Call resultsCall = postJson(FixPointState.state.serverUrl + "gamers/getPersonalResults", params, null);
                if (resultsCall != null) {
                    resultsCall.enqueue(new ResponseCallback() {
                        @Override
                        public void onFailure(okhttp3.Call call, IOException exception) {
                            exception.printStackTrace();
                            callback.onResult("");
                        }

                        @Override
                        public void onSuccess(okhttp3.Call call, Response response) {
                            Log.d("ServerConnection", "getPersonalResults - successful results response");
                            try {
                                // The results are saved before callback receives them.
                                String personalResults = response.body().string();
                                application.getTracker().savePersonalResults(personalResults);
                                callback.onResult(personalResults);
                                response.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                callback.onResult("");
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Запрос сведений об игре. Метод обращается без аутентификации.
     *
     * @param serverUrl - адрес сервера
     * @param callback  - колбек приема результатов запроса
     * @return - поставленный в очередь асинхронный запрос
     */
    public synchronized okhttp3.Call fetchGameInfo(String serverUrl, ResponseCallback callback) {
        // Sent with no body and no crew, password or device id. Returns null for a null or
        // unparsable address.
        if (serverUrl == null) return null;
        okhttp3.Call gameInfoCall = postJson(serverUrl + "gamers/getGameInfo", null, null);
        if (gameInfoCall != null) {
            gameInfoCall.enqueue(callback);
        }
        return gameInfoCall;
    }

    /**
     * Информация о достижениях игроков на текущий момент.
     */
    public synchronized okhttp3.Call fetchPointsInfo(ResponseCallback callback, ProgressListener progressListener) {
        // The only request here that carries a ProgressListener. Returns null when no server URL
        // is set or the JSON cannot be built.
        if (FixPointState.state.serverUrl != null) {
            JSONObject params = new JSONObject();
            try {
                params.put("crew", FixPointState.state.crewNumber);
                params.put("password", FixPointState.state.password);
                params.put("crewID", FixPointState.state.crewId);
                okhttp3.Call pointsCall = postJson(FixPointState.state.serverUrl + "gamers/getPointsInfo", params, progressListener);
                if (pointsCall != null) {
                    pointsCall.enqueue(callback);
                }
                return pointsCall;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Синхронизация накопленных данных игры с сервером
     */
    public synchronized void performSync() {
        // Order matters: point data and track logs go first, and images only when neither had
        // anything to send. The game-end steps follow, depending on the state.
        Application application = FixPointApplication.getInstance();

        if (FixPointState.state.serverUrl == null) return;

        // A negative count means more finishes than starts were reported. It is reset so the cap
        // check below still works.
        if (syncTaskCount.get() < 0) {
            syncTaskCount.set(0);
            Log.w("ServerConnection", "mSyncTaskCount < 0");
        }

        if (syncTaskCount.get() < maxSyncTasks) {
            // отсылаем данные о достижении точек, загружаем фото маячков и отсылаем пришедшие
            // дополнительные данные; каждая задача сама отвечает за дальнейшее свое продолжение
            boolean hasTasks = sendGameData();
            boolean hasLogsToSend = sendTrackLogs();

            // Images start only when no point data or track batch was found, so in one pass they
            // never compete with those for the task slots.
            if (!hasTasks && !hasLogsToSend) hasTasks = uploadBumperImages();

            // From here hasTasks is true if any of the three kinds of work was found.
            hasTasks |= hasLogsToSend;

            // In state 4, found work leads to a report of the totals while the state stays. With
            // nothing left, the state moves to 5.
            if (isGameFinalizing()) {
                // отправляем итоговую информацию, если есть переданные задачи,
                // или только переводим игру в режим синхронизации окончания игры
                if (hasTasks) {
                    sendFinalTransferInfo();
                } else {
                    FixPointApplication.stateMachine.setState(FixPointApplication.STATE_FINISHED_STOPPED, application.getApplicationContext());
                }
            }

            // Every pass in state 5 sends the finish message again until GameFinalizeCallback
            // moves the state to 6.
            if (FixPointApplication.stateMachine.getState() == FixPointApplication.STATE_FINISHED_STOPPED) {
                sendGameFinished();
            }
        } else {
            Log.w("ServerConnection", "no sync started due to mSyncTaskCount = " + syncTaskCount.toString());
        }
    }

    /**
     * Регистрация клиентского устройства на сервере игры
     *
     * @param serverUrl  - адрес сервера игры
     * @param crew       - идентификатор игры
     * @param password   - пароль игры
     * @param deviceID   - идентификатор клиента
     * @param callback   - колбек с результатом запроса на сервер
     * @return - поставленный в очередь запрос
     */
    public synchronized okhttp3.Call registerInGame(String serverUrl, String crew, String password,
                                                int deviceID, ResponseCallback callback) {
        // Uses the given serverUrl, not FixPointState.state.serverUrl. Returns null when the URL
        // is rejected or the JSON cannot be built.
        JSONObject params = new JSONObject();

        try {
            params.put("crew", crew);
            params.put("password", password);
            params.put("deviceID", deviceID);

            String deviceInfo = "Версия Android: " + Build.VERSION.RELEASE +
                    "\nВерсия SDK:" + Build.VERSION.SDK_INT +
                    "\nНомер сборки:" + Build.VERSION.INCREMENTAL +
                    "\nManufacturer:" + Build.MANUFACTURER +
                    "\nModel:" + Build.MODEL +
                    "\nHardware:" + Build.HARDWARE +
                    "\nType:" + Build.TYPE;
            params.put("deviceInfo", deviceInfo);

            okhttp3.Call registration = postJson(serverUrl + "gamers/registerInGame", params, null);
            if (registration != null) registration.enqueue(callback);

            return registration;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public abstract static class ResponseCallback implements okhttp3.Callback {
        @Override
        public void onResponse(okhttp3.Call call, Response response) {
            // A response for which isSuccessful() is false goes to onFailure with a new
            // IOException, so onSuccess only sees responses that pass isSuccessful().
            if (!response.isSuccessful()) {
                response.close();
                onFailure(call, new IOException("Unsuccessful server response"));
            } else {
                onSuccess(call, response);
            }
        }

        public abstract void onFailure(okhttp3.Call call, IOException exception);

        public abstract void onSuccess(okhttp3.Call call, Response response);
    }

    /**
     * Receives the results text, or an empty string after a failure.
     */
    interface ResultCallback {
        void onResult(String results);
    }
}
