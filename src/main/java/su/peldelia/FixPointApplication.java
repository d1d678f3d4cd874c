/*
 * Runs the game session for a checkpoint game: it registers a crew with the server, tracks game
 * state, checks scanned codes against stored encrypted points and records the points the player
 * accepts. Registration fills the shared FixPointState and moves the static StateManager, whose
 * transition callbacks (registered in onCreate) start or stop the track-logging service, schedule
 * sync alarms and recompute stats. A scanned code goes through checkCode, which decrypts each
 * stored block with a key built from the code, verifies its CRC32, then parses the JSON and
 * measures the distance to the last GPS fix. The caller parks the result with setAcceptPoint, and
 * acceptPoint turns it into a SavedPoint in both the database and the in-memory store. All UI
 * updates go out as numbered messages on one ActivityHandler, and every GPS read also appends to
 * the track log.
 */
package su.peldelia;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a preference listener in onCreate so that sync-interval changes take effect
 * without a restart.
 */
public class FixPointApplication extends Application
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Holds a tracking snapshot: whether tracking is on, the last position, its spread and how
     * many fixes are behind it. All fields are package-visible and start at false or zero.
     */
    public static class TrackInfo {
        boolean active = false;
        boolean positionAvailable = false;
        String summary;
        Location location;
        double rmsDistance = 0;
        int historySize = 0;
    }

    /**
     * Result of checking a code, to be shown to the player and, if inRange, accepted. It is a
     * non-static inner class, so every instance belongs to an application object.
     */
    public class PointInfo {
        boolean inRange = false;
        String  message;
        boolean photoRequired = false;
        String  bumperImageFileName;
        double  distance = 1.0;
        int     recognitionMethod = 0;
        String  pointName;
        String  info;
        boolean hasLocation = true;
        boolean codeKnown = false;
        boolean organizerBypass = false;
        String  scannedCode;
        /**
         * Builds an empty result for a recognition method. inRange stays false until checkDistance
         * or parsePoint sets it.
         */
        PointInfo(int type) {
            recognitionMethod = type;
        }
        /**
         * Builds a message-only rejection. codeKnown is true only when the code matched a stored
         * point, as with an already-taken point.
         */
        PointInfo(String iMessage, boolean iCodeKnown) {
            codeKnown = iCodeKnown;
            message = iMessage;
        }
    }

    /**
     * An encrypted point record paired with the CRC32 of its plaintext. checkCode compares that
     * checksum to find which block a code unlocks.
     */
    public static class ChecksummedBlock {
        public byte[] data;
        public long checksum;
        /**
         * Odd-length hex gets a leading zero in hexToBytes, so "abc" yields {0x0a, 0xbc}.
         */
        ChecksummedBlock(String hexstring, long iChecksum) {
            data = hexToBytes(hexstring);
            checksum = iChecksum;
        }
        ChecksummedBlock(byte[] bdata, long iChecksum) {
            data = bdata;
            checksum = iChecksum;
        }
    }

    /**
     * Sync period in milliseconds. The initializer is replaced in onCreate by readSyncInterval.
     * Zero turns alarm scheduling off in scheduleSyncAlarm.
     */
    static private long syncIntervalMs = 60L;

    /**
     * Each pair of hex digits becomes one byte through a narrowing cast, so "ff" gives -1. A
     * non-hex pair throws NumberFormatException to the caller.
     */
    private static byte[] hexToBytes(String hexstring)
    {
        String newstr = hexstring.length() % 2 == 0 ? hexstring : "0" + hexstring;
        int len = newstr.length() / 2;
        byte[] data = new byte[len];
        for(int i = 0; i < len; i++)
        {
            String num = newstr.substring(i * 2, i * 2 + 2);
            data[i] = (byte)Integer.parseInt(num, 16);
        }
        return data;
    }

    /**
     * A point the player has accepted, as stored in the database. id is -1 until insertPoint
     * returns the row id, and timestamp is an estimate of the current UTC time taken from the GPS
     * fix.
     */
    public static class SavedPoint {
        SavedPoint(int aId, String aName, String aInfo, long aTimestamp, double aDistance, double aLatitude, double aLongitude, double aAccuracy,
                          boolean aCompleted, boolean aNeedBumperPhoto, int aImageStatus, int aRecognitionMethod, int aBumperPhotoType,	String aBumperImageFileName)
        {
            id = aId;
            name = aName;
            info = aInfo;
            timestamp = aTimestamp;
            // deltaPosition receives the distance from the point's coordinates measured when the
            // code was checked.
            deltaPosition = aDistance;
            completed = aCompleted;
            needBumperPhoto = aNeedBumperPhoto;
            imageStatus = aImageStatus;
            latitude = aLatitude;
            longitude = aLongitude;
            accuracy = aAccuracy;
            recognitionMethod = aRecognitionMethod;
            bumperPhotoType = aBumperPhotoType;
            bumperImageFileName = aBumperImageFileName;
        }
        public long id;
        public String name;
        public String info;
        public long timestamp; // millisecond timestamp
        public double deltaPosition;
        public boolean completed;
        public boolean needBumperPhoto;
        public int imageStatus;
        public double latitude;
        public double longitude;
        public double accuracy;
        public int recognitionMethod;
        public int bumperPhotoType;
        public String bumperImageFileName;
    }

    /**
     * In-memory mirror of the database, loaded in onCreate. points holds taken points for
     * duplicate checks and stats, and encryptedPoints holds the blocks that checkCode tries in
     * order. Vector synchronizes each single call, and capacity grows in steps of 100.
     */
    public class PointStore {
        public Vector<SavedPoint> points = new Vector<>(100, 100);
        public Vector<ChecksummedBlock> encryptedPoints = new Vector<> (100, 100);
    }

    /**
     * Synchronized on the application object, so concurrent callers reach performSync one at a
     * time.
     */
    public synchronized void refreshGame()
    {
        apiClient.performSync();
    }

    /**
     * Lets registerInGame report the parsed server reply or a readable error text back to the
     * login screen.
     */
    interface ResultCallback {
        public void onSuccess(JSONObject resultJson);
        public void onFailure(String message);
    }

    /**
     * Clears the track log and all stored points before the request is sent, whatever the outcome.
     * On a reply with result true, the fields are copied into FixPointState.state, the state is
     * saved, the machine moves to WAITING_FOR_START and only then does the callback hear success.
     * The keys read with get are required and the opt ones are optional. A JSON error, a null body
     * or an IO error while reading each become a failure message.
     */
    public okhttp3.Call registerInGame(final String server, final String crewNumber, final String password,
                                final ResultCallback callback)
    {
        gameManager.clearTrackLog();
        clearAllData();
        return apiClient.registerInGame(server, crewNumber, password, deviceId, new PointsApi.ResponseCallback() {
            @Override
            public void onSuccess(okhttp3.Call call, Response response) {
                try {
                    // A null body makes the string() call throw NullPointerException, which the
                    // catch below reports as an empty reply.
                    JSONObject json = new JSONObject(response.body().string());
                    if(json.getBoolean("result")) {
                        // If a later required key is missing, the fields already assigned stay in
                        // memory but saveState is never reached.
                        FixPointState.state.crewId = json.getInt("crewID");
                        FixPointState.state.crewNumber = crewNumber;
                        FixPointState.state.password = password;
                        FixPointState.state.serverUrl = server;
                        FixPointState.state.externalServer = json.getString("externalServer");
                        // The game name comes from the login screen's confirmed value, not from
                        // this reply.
                        FixPointState.state.gameName = LoginActivity.confirmedGameName;
                        FixPointState.state.startTime = new Date(json.getLong("startTime"));
                        FixPointState.state.finishTime = new Date(json.getLong("finishTime"));
                        FixPointState.state.gameInfo = json.optString("gameUserInfo");
                        FixPointState.state.categoryName = json.getString("playerCategory");

                        JSONArray arr = json.optJSONArray("clientMessages");
                        if(arr != null) {
                            for(int i = 0; i < arr.length(); ++i) {
                                JSONObject obj = arr.getJSONObject(i);
                                // Entries are keyed by name for FixPointState.getMessage lookups
                                // such as "unknownPoint" and "tooFarAway". A repeated name
                                // overwrites the earlier text.
                                FixPointState.state.messages.put(obj.getString("name"), obj.getString("messageText"));
                            }
                        }

                        FixPointState.state.active = true;
                        // The state is persisted before the transition runs and before the caller
                        // is told of success.
                        FixPointState.saveState();
                        stateMachine.setState(STATE_WAITING_FOR_START, getApplicationContext());
                        callback.onSuccess(json);
                    } else {
                        callback.onFailure("Ошибка регистрации:" + json.getString("error"));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure("Ошибка сервера: " + e.getLocalizedMessage());
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                    callback.onFailure("Ошибка сервера: пустой ответ");
                }
                catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailure("Ошибка подключения: " + e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                callback.onFailure("Ошибка подключения: " + e.getLocalizedMessage());
                Log.d("FixPointApplication", "registerInGame - failure register " + e.getLocalizedMessage());
            }
        });
    }

    /**
     * Assigned in onCreate, so getInstance returns null before the application is created.
     */
    private static FixPointApplication instance; // singleton

    /**
     * A weak reference keeps the application from holding the activity alive. It is null while no
     * activity is bound.
     */
    private WeakReference<MainActivity> activityRef;
    /**
     * Created in onCreate. Every method that reads points, tracks or stats needs onCreate to have
     * run first.
     */
    private FixPointDbHelper gameManager;

    public boolean sessionActive = false;
    public Calendar sessionStart = null;

    /**
     * Set by loadSortOrder from a preference. Values it does not recognize keep the current
     * setting.
     */
    public boolean sortNewestLast = true;

    public static FixPointApplication getInstance() {
        return instance;
    }

    /**
     * Registered for the LOGIN to WAITING_FOR_START transition as a callback that does nothing.
     */
    private static void doNothing()
    {

    }

    public static final int STATE_LOGIN = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_WAITING_FOR_START = 2;
    public static final int STATE_STARTED = 3;
    public static final int STATE_FINISHED_AUTO = 4;
    public static final int STATE_FINISHED_STOPPED = 5;
    public static final int STATE_FINISHED_SENT = 6;

    /**
     * Set at the very end of onCreate, and it gates tryNfcWrite.
     */
    private boolean nfcAvailable = false;

    // true while the game is not in the started state
    public static boolean isGameStopped() {
        return stateMachine.getState() != STATE_STARTED;
    }
    /**
     * True in every state except PREPARING, including LOGIN and all finished states.
     */
    public static boolean isRegistered() {
        return stateMachine.getState() != STATE_PREPARING;
    }

    public static int getGameState() {
        return stateMachine.getState();
    }

    /**
     * Reads only the GPS provider's last fix. Each non-null fix is also appended to the track log,
     * so checkDistance, acceptPoint, saveStopTime and createTestPoint each add a track point.
     * Returns null when there is no fix or location permission is missing.
     */
    public Location getLastLocation() {
        Location result = null;
        try
        {
            result = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (result != null)
            {
                long timestamp = result.getTime();
                if (timestamp < 1600000000000L)
                {
                    // timestamps before September 2020 are shifted forward by 1024 weeks
                    timestamp += 619315200000L;
                    // The returned Location object itself is corrected, so both the caller and the
                    // track log see the adjusted time.
                    result.setTime(timestamp);
                }
                gameManager.insertTrackLocation(result);
            }
        }
        catch (SecurityException e)
        {
            Log.w("FixPointApplication", "Location permission is not granted");
        }

        return result;
    }

    /**
     * Registered as the enter callback of STARTED, so it runs on every entry into that state.
     * Starting the service does nothing if it already runs, and the first sync alarm is armed
     * here.
     */
    private void onSessionStart() {
        handler.sendEmptyMessage(1);
        handler.sendEmptyMessage(3);
        handler.sendMessage(Message.obtain(handler, 11, 1, 0));

        startTrackLogService(this);
        scheduleSyncAlarm(this);
    }

    private void sendUpdate() {
        handler.sendEmptyMessage(3);
    }

    /**
     * Runs on the STARTED to FINISHED_AUTO transition. It records the stop time, stops the track
     * service and refreshes the main screen.
     */
    private void onStopGame() {
        saveStopTime();
        handler.sendEmptyMessage(1);
    }

    /**
     * Registered as the exit callback of STARTED, so it fires on any move out of that state.
     */
    private void notifyTrackingStopped() {
        handler.sendMessage(Message.obtain(handler, 11,0,0));
    }

    /**
     * Enter callback of FINISHED_AUTO. Stats are recomputed before the UI message so the screen
     * shows the final counts, then a final sync is requested.
     */
    private void onGameFinished() {
        updateStats();
        handler.sendEmptyMessage(3);
        refreshGame();
    }

    private void onGameStopped() {
        handler.sendEmptyMessage(3);
    }

    /**
     * Runs on the LOGIN to FINISHED_AUTO transition to re-arm the periodic sync.
     */
    private void scheduleSync() {
        scheduleSyncAlarm(this);
    }

    /**
     * Runs on the LOGIN to FINISHED_STOPPED transition. It rebuilds stats and the UI, syncs, and
     * keeps the alarm chain going.
     */
    private void restoreFinishingGame() {
        updateStats();
        handler.sendEmptyMessage(3);
        refreshGame();

        scheduleSyncAlarm(this);
    }

    /**
     * Runs on the LOGIN to FINISHED_SENT transition. No sync or alarm is set up here, and
     * scheduleSyncAlarm would skip FINISHED_SENT anyway.
     */
    private void restoreFinishedGame() {
        updateStats();
        handler.sendEmptyMessage(3);
    }

    private void onFinishConfirmed() {
        handler.sendEmptyMessage(3);
        handler.sendEmptyMessage(13);
    }

    /**
     * Static and shared. The callbacks registered in onCreate capture this application instance.
     */
    public static StateManager stateMachine = new StateManager();

    /**
     * Compares against a fixed category name, so categoryName must already be set, as
     * registerInGame does.
     */
    public boolean isOrganizer() {
        return FixPointState.state.categoryName.equals("Организатор");
    }

    /**
     * Converts the preference from seconds to milliseconds: the default "60" gives 60000 and "0"
     * gives 0, which disables syncing. An unparsable value is logged and also gives 0.
     */
    private long readSyncInterval(SharedPreferences prefs) {
        String value = prefs.getString("sync_interval", "60");
        long result = 0;
        if(value != null) try {
            result = 1000 * Integer.parseInt(value);
        }
        catch(NumberFormatException e)
        {
            Log.w("FixPointApplication", "Unable to read sync interval. " + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * The order matters here. locationManager must exist before anything reads a fix, and the
     * database helper must exist before points load. All transition callbacks are registered
     * before loadState and stateMachine.start are called.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i("FixPointApplication", "application created");

        instance = this;

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        loadSortOrder();

        gameManager = new FixPointDbHelper(this);
        // Loading persisted points lets hasPoint and checkCode see what was taken before a
        // restart.
        gameManager.loadAllPoints(store);

        loadDeviceId();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The interval is read before the listener is registered, so the first value never goes
        // through onSharedPreferenceChanged.
        syncIntervalMs = readSyncInterval(prefs);
        prefs.registerOnSharedPreferenceChangeListener(this);

        stateMachine.addKeyedCallback(STATE_LOGIN, STATE_WAITING_FOR_START, FixPointApplication::doNothing);
        stateMachine.addEnterCallback(STATE_STARTED, this::onSessionStart);
        stateMachine.addKeyedCallback(STATE_LOGIN, STATE_STARTED, FixPointApplication.this::refreshGame);
        stateMachine.addKeyedCallback(STATE_STARTED, STATE_FINISHED_AUTO, this::onStopGame);
        stateMachine.addExitCallback(STATE_STARTED, this::notifyTrackingStopped);
        stateMachine.addEnterCallback(STATE_FINISHED_AUTO, this::onGameFinished);
        stateMachine.addKeyedCallback(STATE_FINISHED_AUTO, STATE_FINISHED_STOPPED, this::onGameStopped);
        stateMachine.addKeyedCallback(STATE_LOGIN, STATE_FINISHED_AUTO, this::scheduleSync);
        stateMachine.addKeyedCallback(STATE_LOGIN, STATE_FINISHED_STOPPED, this::restoreFinishingGame);
        stateMachine.addKeyedCallback(STATE_LOGIN, STATE_FINISHED_SENT, this::restoreFinishedGame);
        stateMachine.addKeyedCallback(STATE_FINISHED_STOPPED, STATE_FINISHED_SENT, this::onFinishConfirmed);
        stateMachine.addKeyedCallback(STATE_FINISHED_SENT, STATE_PREPARING, this::sendUpdate);

        // The stop time is restored only when a saved game state was found.
        if(FixPointState.loadState())
        {
            FixPointState.loadStopTime();
            // if tracking ready then the main page can update its UI immediately
            if (activityRef != null) {
                activityRef.get().updateGameStateUi();
            }
        }
        stateMachine.start(this);

        // check if device supports NFC
        nfcAvailable = NfcAdapter.getDefaultAdapter(this) != null;
    }

    /**
     * Reacts only to sync_interval. An alarm is re-armed at once only when the new interval is
     * shorter or syncing was off, for example 60000 to 30000 fires 30 s from now. A longer
     * interval is stored and used at the next scheduling.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if(key.equals("sync_interval")) {
            long newValue = readSyncInterval(prefs);
            // syncIntervalMs is assigned before scheduleSyncAlarm because that static method reads
            // the field.
            if(isRegistered() && newValue > 0 && (newValue < syncIntervalMs || syncIntervalMs == 0)) {
                // reschedule with the shorter interval
                syncIntervalMs = newValue;
                scheduleSyncAlarm(this);
            }
            syncIntervalMs = newValue;
        }
    }

    /**
     * Arms one wake-up alarm on the elapsed-realtime clock, which ignores wall-clock changes. The
     * request code and intent are the same on every call, so with FLAG_UPDATE_CURRENT a new call
     * replaces the pending alarm instead of adding another. setAndAllowWhileIdle lets it fire in
     * Doze on API 23 and later. Repetition depends on this method being called again.
     */
    public static void scheduleSyncAlarm(Context context) {
        // schedule next update if not stopped
		if(syncIntervalMs > 0 && getGameState() != STATE_FINISHED_SENT) {
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
			Intent intent = new Intent(context, SyncReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
							PendingIntent.FLAG_UPDATE_CURRENT);
			long triggerTime = SystemClock.elapsedRealtime() + syncIntervalMs;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
			else
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
		}
    }

    /**
     * The service's static instance acts as the "already running" test. From API 26, a service
     * started in the background must be started as a foreground service.
     */
    public static void startTrackLogService(Context context) {
        // start service only if not started
        TrackLogService service = TrackLogService.getInstance();
        if (service == null) {
            Intent serviceIntent = new Intent(context, TrackLogService.class);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(serviceIntent);
            else
                context.startService(serviceIntent);
        }
    }

    /**
     * Estimates the current UTC time as the fix time plus the fix's age, so a fix 2500 ms old
     * taken at T gives T+2500. It is persisted to AccountPreferences and FixPointState. Without a
     * fix, the device clock is used and nothing is persisted. Tracking stops afterwards in both
     * cases.
     */
    private void saveStopTime() {
        Location loc = getLastLocation();
        if(loc != null) {
            // Both values are on the elapsed-realtime clock, so the difference is the fix's age,
            // divided down from nanoseconds to milliseconds.
            long timeDiff = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1000000;
            long locUtcMillis = loc.getTime() + timeDiff;

            SharedPreferences prefs = getSharedPreferences("AccountPreferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("stopGameTime",locUtcMillis);
            editor.apply();

            FixPointState.timeHolder.time = new Date(locUtcMillis);
            FixPointState.saveStopTime();
        } else {
            FixPointState.timeHolder.time = new Date();
        }

        stopTrackLogService();

        if (activityRef != null) {
            activityRef.get().updateGameStateUi();
        }
    }

    public void stopTrackLogService() {
        Intent serviceIntent = new Intent(this, TrackLogService.class);
        stopService(serviceIntent);
    }

    public MainActivity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    /**
     * Totals are plain longs, written only in updateStats. The sent counters are AtomicLong.
     */
    class Stats {
        long pointsTotal = 0;
        long trackTotal = 0;
        long photosTotal = 0;
        AtomicLong pointsSent = new AtomicLong(0);
        AtomicLong trackSent = new AtomicLong(0);
        AtomicLong photosSent = new AtomicLong(0);
    }

    Stats stats = new Stats();

    /**
     * A single slot linking setAcceptPoint to acceptPoint or clearAcceptPoint. Only one point can
     * wait for acceptance at a time.
     */
    private PointInfo pendingPoint = null;
    private LocationManager locationManager = null;

    /**
     * Zero means no id yet. The value is sent with registration.
     */
    public int deviceId = 0;

    /**
     * Only in PREPARING does the test code give an acceptable point, placed at the current fix
     * with distance 0 and its coordinates to six decimals in info. In any other state it returns a
     * message-only result with codeKnown false.
     */
    private PointInfo createTestPoint() {
        if(getGameState() == STATE_PREPARING) {
            PointInfo pointInfo = new PointInfo(1);
            Location loc = getLastLocation();
            if(loc != null) {
                pointInfo.inRange = true;
                pointInfo.distance = 0;
                pointInfo.message = "Тестовая точка";
                pointInfo.pointName = "Тестовая точка";
                pointInfo.info = String.format("\n%.6f\n%.6f", loc.getLatitude(), loc.getLongitude());
            } else {
                pointInfo.inRange = false;
                pointInfo.message = "Нет позиции!";
            }
            return pointInfo;
        }
        return new PointInfo("Тестовая точка распознана", false);
    }

    public PointInfo getAcceptPoint() {
        return pendingPoint;
    }

    /**
     * Expects JSON with a required name. A name already taken yields a codeKnown rejection.
     * Missing lat or lon makes the point location-free: it is still measured against 0,0 but
     * accepted anyway. distanceallowed defaults to 100.1 m and showDistance to 2. Out-of-range
     * results keep checkDistance's message and get no name.
     */
    private PointInfo parsePoint(String plainText, int type, String scannedCode) {
        PointInfo pointInfo;
        try {
            JSONObject json = new JSONObject(plainText);
            String pointName = json.getString("name");
            if(hasPoint(pointName)) {
                pointInfo = new PointInfo("Точка " + pointName + " уже взята!", true);
                pointInfo.scannedCode = scannedCode;
            } else {
                double lat = json.optDouble("lat");
                double lon = json.optDouble("lon");
                boolean unknownGps = false;
                if(Double.isNaN(lat)) {
                    unknownGps = true;
                    lat = 0.0;
                }
                if(Double.isNaN(lon)) {
                    unknownGps = true;
                    lon = 0.0;
                }

                pointInfo = checkDistance(lat, lon,
                        json.optDouble("distanceallowed", 100.1),
                        json.optInt("showDistance", 2), type
                );
                if(pointInfo.inRange || unknownGps) {
                    pointInfo.pointName = pointName;
                    pointInfo.info = json.optString("info", "");
                    pointInfo.photoRequired = json.optInt("photorequired", 0) != 0;
                    // Forced true so location-free points count as in range, even though
                    // checkDistance said otherwise.
                    pointInfo.inRange = true;
                    pointInfo.hasLocation = !unknownGps;
                    pointInfo.scannedCode = scannedCode;
                }
            }
        } catch (JSONException e) {
            pointInfo = new PointInfo("Невернй формат точки\n" + e.getLocalizedMessage(), false);
        }
        return pointInfo;
    }
    /**
     * Recognition method value for scans from NFC tags. tryNfcWrite and the organizer bypass in
     * checkCode test for it.
     */
    private static final int POINT_TYPE_NFC = 2;

    /**
     * Every UI notification in this class goes through this handler as a numbered message.
     */
    final private ActivityHandler handler = new ActivityHandler();


    /**
     * A stored id of 0 is the same as having none, so a new one is generated and saved.
     */
    public void loadDeviceId()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        deviceId = preferences.getInt("deviceID", 0);
        if(deviceId == 0)
            generateDeviceId(preferences);
    }

    /**
     * Lets an organizer on an NFC-capable device copy the code of a point not read from NFC onto a
     * tag. It reads pendingPoint, so it must run before acceptPoint or clearAcceptPoint empties
     * that slot.
     */
    public void tryNfcWrite(int recognitionMethod)
    {
        if(recognitionMethod != POINT_TYPE_NFC && nfcAvailable && isOrganizer() && pendingPoint != null) {
            startNfcWriteActivity(pendingPoint.scannedCode);
        }
    }

    public void regenerateDeviceId()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        generateDeviceId(preferences);
    }

    /**
     * Takes the hash of a random UUID. A hash of zero would be seen as absent by loadDeviceId and
     * replaced at the next load.
     */
    private void generateDeviceId(SharedPreferences preferences)
    {
        deviceId = UUID.randomUUID().hashCode();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("deviceID", deviceId);
        editor.apply();
    }

    public void bindBumperActivity(BumperImageActivity activity)
    {
        handler.setBumperActivity(activity);
    }

    public void setGameState(int state) {
        stateMachine.setState(state, getApplicationContext());
    }

    /**
     * sessionStart is reset on both activation and deactivation.
     */
    public void setSessionActive(boolean active) {
        sessionActive = active;
        sessionStart = Calendar.getInstance();
        handler.sendEmptyMessage(2);
    }

    /**
     * Passing null unbinds the activity from both the weak reference and the handler.
     */
    public void setMainActivity(MainActivity activity)
    {
        activityRef = activity == null ? null : new WeakReference<>(activity);
        handler.setMainActivity(activity);
    }

    private void notifyPointsChanged()
    {
        handler.sendEmptyMessage(9);
    }

    public void notifyPointChanged(int index)
    {
        handler.sendMessage(Message.obtain(handler, 8, index, 0));
    }

    public void notifyStorageChanged()
    {
        handler.sendEmptyMessage(7);
    }

    public void notifyProgressChanged()
    {
        handler.sendEmptyMessage(12);
    }

    public PointStore store = new PointStore();

    PointsApi apiClient = new PointsApi();

    /**
     * Recounts everything from the in-memory store. completed points count as sent, a non-null
     * image file counts toward the photo total, and imageStatus equal to 1 counts as a sent photo.
     * Track counts come from the database.
     */
    private void updateStats() {
        stats.pointsSent.set(0);
        stats.pointsTotal = store.points.size();
        stats.photosTotal = 0;
        stats.photosSent.set(0);
        for(SavedPoint point : store.points)
        {
            if(point.completed)
                stats.pointsSent.incrementAndGet();
            if(point.bumperImageFileName != null)
                stats.photosTotal += 1;
            if(point.imageStatus == 1)
                stats.photosSent.incrementAndGet();
        }
        stats.trackTotal = gameManager.getTrackCount();
        stats.trackSent.set(gameManager.getSavedTrackCount());
    }

    /**
     * The text travels in the Bundle under the key "Message" with what set to 4.
     */
    public void showMessage(String message)
    {
        Bundle bundle = new Bundle();
        bundle.putString("Message", message);

        Message messageToSend = new Message();
        messageToSend.setData(bundle);
        messageToSend.what = 4;
        handler.sendMessage(messageToSend);
    }

    public final Stats getStats() {
        return stats;
    }

    /**
     * Only the two exact preference strings change the order. The empty default and anything else
     * keep the current value, which starts as true.
     */
    public void loadSortOrder() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String sortOrder = prefs.getString("points_sort_style", "");
        if(sortOrder != null) {
            if (sortOrder.equals("Новые в конец")) {
                sortNewestLast = true;
            } else if (sortOrder.equals("Новые в начало")) {
                sortNewestLast = false;
            }
        }
    }

    /**
     * A linear scan with an exact, case-sensitive name match over the in-memory points.
     */
    public boolean hasPoint(String pointName)
    {
        for (SavedPoint point : store.points)
        {
            if (point.name.equals(pointName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A point still pending is overwritten after a Log.wtf report.
     */
    public void setAcceptPoint(PointInfo pointInfo) {
        if(pendingPoint != null)
            Log.wtf("FixPointApplication", "try to set new accept point info before prev removed!");
        pendingPoint = pointInfo;
        Log.d("FixPointApplication", "Set point for accept!");
    }

    /**
     * The image file name is cleared on the object itself, so anyone still holding it through
     * getAcceptPoint sees null. acceptPoint has already copied the name into the SavedPoint by
     * then.
     */
    public void clearAcceptPoint()
    {
        if(pendingPoint == null)
            Log.wtf("FixPointApplication", "no accept point info to remove!");
        else {
            pendingPoint.bumperImageFileName = null;
            pendingPoint = null;
            Log.d("FixPointApplication", "Accept point info removed!");
        }
    }

    public FixPointApplication() throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
    }

    /**
     * Syncs in LOGIN, STARTED, FINISHED_AUTO and FINISHED_STOPPED, and skips PREPARING,
     * WAITING_FOR_START and FINISHED_SENT.
     */
    public void refreshIfActive()
    {
        int state = stateMachine.getState();
        if(state != STATE_PREPARING && state != STATE_FINISHED_SENT && state != STATE_WAITING_FOR_START)
            refreshGame();
    }


    /**
     * Checks the name again, since a point may have been taken between check and accept, and
     * requires a current fix. The point is stored uncompleted, with its database id, then the UI
     * and a sync follow. The pending slot is emptied whether saving succeeds or fails, so a failed
     * accept needs a new scan.
     */
    public void acceptPoint(int bumperPhotoType)
    {
        if(pendingPoint != null)
        {
            if(!hasPoint(pendingPoint.pointName))
            {
                Location loc = getLastLocation();
                if(loc != null) {
                    long timeDiff = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1000000;
                    // The timestamp is the fix time plus the fix's age: a fix at T that is 800 ms
                    // old gives T+800. imageStatus is 5 when no image file is attached and 0
                    // otherwise.
                    SavedPoint saved = new SavedPoint(-1, pendingPoint.pointName, pendingPoint.info, loc.getTime() + timeDiff, pendingPoint.distance,
                            loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), false, pendingPoint.photoRequired,
                            pendingPoint.bumperImageFileName == null ? 5 : 0, pendingPoint.recognitionMethod,
                            bumperPhotoType, pendingPoint.bumperImageFileName);
                    saved.id = gameManager.insertPoint(saved);
                    store.points.add(saved);
                    notifyStorageChanged();

                    refreshIfActive();
                }
                else
                    showMessage("Не удалось получить текущие координаты");

            } else
                showMessage("Эта точка уже взята");
            clearAcceptPoint();
        } else
        {
            Log.e("FixPointApplication", "invalid current accept point info (null)");
        }
    }

    /**
     * Clearing saved state first means nothing from the old game survives the move to PREPARING.
     * Leaving FINISHED_SENT this way triggers the sendUpdate callback.
     */
    public void resetGame()
    {
        FixPointState.clearState();
        stateMachine.setState(FixPointApplication.STATE_PREPARING, getApplicationContext());
    }

    /**
     * Empties both in-memory lists and the database points, then tells the UI to redraw the list.
     */
    public void clearAllData()
    {
        store.points.clear();
        store.encryptedPoints.clear();
        gameManager.clearPoints();
        notifyPointsChanged();
    }

    /**
     * Keeps the memory list and database in step. No duplicate check is made.
     */
    public void addEncryptedPoint(ChecksummedBlock blk) {
        store.encryptedPoints.addElement(blk);
        gameManager.insertEncryptedRecord(blk);
    }

    /**
     * "testPoint" is handled before the stopped-game check, so it works in any state. For other
     * codes, the UTF-8 bytes are the AES key. An 8-character code is doubled to 16, so "AB12CD34"
     * becomes the 128-bit key "AB12CD34AB12CD34". Other lengths work only if they give 16, 24 or
     * 32 bytes. The first block whose decrypted CRC32 matches is parsed. Otherwise an organizer
     * gets a bypass result for non-NFC scans, and everyone else gets the unknownPoint message.
     */
    public PointInfo checkCode(String code, int type) {
        if (code.equals("testPoint")) {
            return createTestPoint();
        }
        else
        {
            if(isGameStopped())
                return new PointInfo("Игра остановлена!", false);
            if(code.length() > 0)
            {
                // The length test counts characters, but getBytes counts UTF-8 bytes, so non-ASCII
                // codes give longer keys.
                String sourceKey = code.length() == 8 ? code + code : code;
                byte[] key = sourceKey.getBytes();
                final byte[] initVector = new byte[] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f };

                IvParameterSpec iv = new IvParameterSpec(initVector);
                SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
                for (int i = 0; i < store.encryptedPoints.size(); i++)
                {
                    try
                    {
                        // A wrong key usually ends in BadPaddingException, an invalid key length
                        // in InvalidKeyException. Both are logged, and the loop moves on to the
                        // next block.
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
                        byte[] decrypted = cipher.doFinal(store.encryptedPoints.elementAt(i).data);
                        CRC32 checksum = new CRC32();
                        checksum.update(decrypted);
                        // The checksum tells the right block from one that happened to decrypt
                        // without a padding error.
                        if (checksum.getValue() == store.encryptedPoints.elementAt(i).checksum)
                        {
                            return parsePoint(new String(decrypted), type, code);
                        }
                    }
                    catch (NoSuchAlgorithmException e)
                    {
                        e.printStackTrace();
                    }
                    catch (NoSuchPaddingException e)
                    {
                        e.printStackTrace();
                    }
                    catch (InvalidKeyException e)
                    {
                        e.printStackTrace();
                    }
                    catch (InvalidAlgorithmParameterException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IllegalBlockSizeException e)
                    {
                        e.printStackTrace();
                    }
                    catch (BadPaddingException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // The bypass result has inRange false and organizerBypass true, leaving the decision
            // to the caller.
            if(isOrganizer() && type != POINT_TYPE_NFC)
            {
                PointInfo pointInfo = new PointInfo(type);
                pointInfo.scannedCode = code;
                pointInfo.organizerBypass = true;
                return pointInfo;
            } else
            {
                return new PointInfo(FixPointState.getMessage("unknownPoint"), false);
            }
        }
    }

    public FixPointDbHelper getTracker() {
        return gameManager;
    }

    /**
     * Measures the metre distance from the last fix with Location.distanceBetween, and the point
     * is in range only if that is strictly below distanceAllowed. Mock-provider fixes are rejected
     * on API 18 and later. When out of range, distance keeps its default of 1.0 and the message
     * depends on showDistance: 0 shows no number, 1 shows metres, anything else shows kilometres
     * above 1000 m. So 2345 m shows " 2345м" with 1 and " 2км" with 2.
     */
    public PointInfo checkDistance(double latitude, double longitude, double distanceAllowed, int showDistance, int type) {
        PointInfo result = new PointInfo(type);
        Location lastKnown = getLastLocation();
        float[] distanceArr = new float[1];
        distanceArr[0] = Float.MAX_VALUE;

        if(lastKnown != null) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !lastKnown.isFromMockProvider()) {
                Location.distanceBetween(lastKnown.getLatitude(), lastKnown.getLongitude(), latitude, longitude, distanceArr);
                if(distanceArr[0] < distanceAllowed) {
                    result.inRange = true;
                    result.distance = distanceArr[0];
                }
                else {
                    switch(showDistance)
                    {
                        case 0: result.message = FixPointState.getMessage("tooFarAway"); break;
                        case 1: result.message = FixPointState.getMessage("tooFarAway") + String.format(" %.0fм", distanceArr[0]); break;
                        default:
                            result.message = FixPointState.getMessage("tooFarAway") + (distanceArr[0] > 1000 ?
                                    String.format(" %.0fкм", distanceArr[0] / 1000) : String.format(" %.0fм", distanceArr[0]));
                    }
                }

                Log.d("FixPointApplication", "Position check: " + distanceArr[0]);
            }
            else
                result.message = "Туфта!";
        }
        else
            result.message = "Нет позиции!";

        return result;
    }

    /**
     * The tag writer is launched from the bound main activity, so one must be set through
     * setMainActivity.
     */
    public void startNfcWriteActivity(String pointInfo)
    {
        Intent intent = new Intent(this, NFCTagWriteActivity.class);
        intent.putExtra(NFCTagWriteActivity.tagInfoKey, pointInfo);
        activityRef.get().startActivity(intent, null);
    }
}
