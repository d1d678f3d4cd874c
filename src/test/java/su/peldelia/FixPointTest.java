package su.peldelia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import su.peldelia.stub.GameServer;

/**
 * Shared steps: the stand-in game server, the device position, registration through the login
 * screen, and waiting for replies that arrive on OkHttp's threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FixPointTest {
    static final double SPRING_LAT = 55.7558, SPRING_LON = 37.6173; // "Родник" in stubs/game.json
    static final double BRIDGE_LAT = 55.7600, BRIDGE_LON = 37.6200; // "Мост"

    GameServer server;

    FixPointApplication app() {
        return (FixPointApplication) RuntimeEnvironment.getApplication();
    }

    /** Waits until the app's requests, the sync passes they chain and the screen updates they post have ended. */
    void waitForRequests() throws ReflectiveOperationException {
        Field client = PointsApi.class.getDeclaredField("mHttpClient");
        client.setAccessible(true);
        Dispatcher requests = ((OkHttpClient) client.get(app().apiClient)).dispatcher();
        waitFor(() -> requests.runningCallsCount() + requests.queuedCallsCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Statics live as long as the process, so each test starts from a fresh one. */
    @After
    public void resetProcessState() throws ReflectiveOperationException {
        waitForRequests();
        if (server != null) server.stop();
        FixPointApplication.stateMachine = new StateManager();
        FixPointState.state = new FixPointState.State();
        FixPointState.timeHolder = new FixPointState.TimeHolder();
    }

    GameServer startServer() throws IOException {
        return startServer("stubs/game.json");
    }

    GameServer startServer(String gameFile) throws IOException {
        server = new GameServer(0, gameFile);
        return server;
    }

    /** The server goes down and comes back on the same address, keeping nothing. */
    void restartServer() throws IOException {
        int port = server.getPort();
        server.stop();
        server = new GameServer(port, "stubs/game.json");
    }

    String serverUrl() {
        return "127.0.0.1:" + server.getPort();
    }

    /** Game file from the sample with one value replaced, e.g. a later minimum version. */
    String gameFileWith(String from, String to) throws IOException {
        File file = File.createTempFile("game", ".json");
        Files.write(file.toPath(), new String(Files.readAllBytes(new File("stubs/game.json").toPath()), "UTF-8")
                .replace(from, to).getBytes("UTF-8"));
        return file.getPath();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void setLocation(double lat, double lon) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /** Looks the game up and registers the crew on the login screen, then downloads the points. */
    LoginActivity register(String crew, String password) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        EditText serverInput = login.findViewById(R.id.server_url);
        serverInput.setText(serverUrl());
        serverInput.requestFocus();
        login.findViewById(R.id.game_name).performClick();
        waitFor(() -> login.findViewById(R.id.email_sign_in_button).isEnabled());
        ((EditText) login.findViewById(R.id.crew_number)).setText(crew);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(login::isFinishing);
        return login;
    }

    /** Registers the crew against the stand-in server and opens the main screen at the given place. */
    MainActivity startGame(String crew, String password, double lat, double lon) throws IOException {
        if (server == null) startServer();
        setLocation(lat, lon);
        register(crew, password);
        startTrackLogService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Creates the service that the started game asked for, so that screens can bind to it. */
    TrackLogService startTrackLogService() {
        TrackLogService service = Robolectric.buildService(TrackLogService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), TrackLogService.class), service.onBind(null));
        return service;
    }

    /** Types a code into the main screen's manual code dialog. */
    static void typeCode(MainActivity main, String code) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.manual_code_input));
        enterText(code);
        clickButton(DialogInterface.BUTTON_POSITIVE);
    }

    static void enterText(String text) {
        findEditText(latestDialog().getWindow().getDecorView()).setText(text);
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    FixPointApplication.SavedPoint point(String name) {
        for (FixPointApplication.SavedPoint p : app().store.points)
            if (p.name.equals(name)) return p;
        return null;
    }

    static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    static String titleOfLatestDialog() {
        return ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Taps the item at position of the latest list dialog. */
    static void chooseItem(int position) {
        ListView list = latestDialog().getListView();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickButton(int which) {
        View button = latestDialog().getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
