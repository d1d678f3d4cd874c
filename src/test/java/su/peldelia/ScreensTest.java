/*
 * Drives the secondary screens through MainActivity's menus: the game description, the bumper
 * photo viewer, the settings, the about screen, and the test point typed before any registration.
 * Robolectric only records the activities MainActivity starts. Each test therefore takes the
 * started intent and builds that screen itself.
 */
package su.peldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

public class ScreensTest extends FixPointTest {
    /**
     * Takes the next intent queued by MainActivity and checks that it names the expected class. It
     * then builds that activity from the intent, so the screen receives the same extras.
     */
    private <T extends android.app.Activity> T open(MainActivity main, Class<T> type) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void gameInfoShowsWhatTheServerSent() throws Exception {
        MainActivity main = startGame("101", "1234", SPRING_LAT, SPRING_LON);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_game_info));
        GameInfoActivity info = open(main, GameInfoActivity.class);
        WebView page = info.findViewById(R.id.gameInfoWebView);
        // The page text and the toolbar title come from the game data the server sent at
        // registration.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Тренировочная игра"));
        assertEquals("Тренировка", ((Toolbar) info.findViewById(R.id.toolbar)).getTitle().toString());
    }

    /**
     * Inserts the point through the tracker so it gets a database id, and also adds it to the
     * in-memory store. A null photo turns the has-photo flag off, and imageStatus sets the upload
     * state the viewer shows.
     */
    private FixPointApplication.SavedPoint addPoint(String name, String photo, int imageStatus) {
        FixPointApplication.SavedPoint point = new FixPointApplication.SavedPoint(-1, name, "", 0, 0, 0, 0, 0,
                true, photo != null, imageStatus, 0, 1, photo);
        point.id = app().getTracker().insertPoint(point);
        app().store.points.add(point);
        return point;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the photo for real
    public void bumperPhotoViewerWrapsAroundAndReloads() throws Exception {
        startGame("101", "1234", SPRING_LAT, SPRING_LON);
        File photo = File.createTempFile("bumper", ".png");
        Files.copy(new File("src/main/res/drawable/ic_cameraimage.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // There are three points: Родник with a photo and status 6, Мост with no photo, and Поляна
        // with a photo and status 1.
        FixPointApplication.SavedPoint first = addPoint("Родник", photo.getPath(), 6);
        addPoint("Мост", null, 5);
        addPoint("Поляна", photo.getPath(), 1);
        // The viewer opens at index 0 of the point store, which is Родник, and its status 6 shows
        // the server-error text.
        Intent intent = new Intent(app(), BumperImageActivity.class).putExtra(BumperImageActivity.EXTRA_POINT_NUM, 0);
        BumperImageActivity viewer = Robolectric.buildActivity(BumperImageActivity.class, intent).setup().get();
        TextView name = viewer.findViewById(R.id.pointName);
        TextView status = viewer.findViewById(R.id.transferStatus);
        assertEquals("Загрузка: Ошибка на сервере", status.getText().toString());
        // Next skips Мост because it has no photo, and Поляна's status 1 hides the reload button.
        viewer.findViewById(R.id.nextImage).performClick();
        assertEquals("Поляна", name.getText().toString()); // the point without a photo is skipped
        assertEquals(View.GONE, viewer.findViewById(R.id.reloadButton).getVisibility());
        // From the last point with a photo, next wraps to the first, and prev wraps the other way.
        viewer.findViewById(R.id.nextImage).performClick();
        assertEquals("Родник", name.getText().toString());
        viewer.findViewById(R.id.prevImage).performClick();
        assertEquals("Поляна", name.getText().toString());
        // This second prev leaves the viewer on Родник again.
        viewer.findViewById(R.id.prevImage).performClick();

        // Reload sends Родник's photo again. When the request ends, the status is 1, the label
        // reads that the upload finished, and the server has stored an image under the point's
        // name.
        viewer.findViewById(R.id.reloadButton).performClick();
        waitForRequests();
        assertEquals(1, first.imageStatus);
        assertEquals("Загрузка завершена", status.getText().toString());
        assertEquals("Родник", server.records.get(1L).images.get(0));
    }

    @Test
    public void settingsResortPointsAndRearmSync() throws Exception {
        MainActivity main = startGame("101", "1234", SPRING_LAT, SPRING_LON);
        // Мост is added after Родник, so the sort setting decides which one comes first.
        addPoint("Родник", null, 5);
        addPoint("Мост", null, 5);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_settings));
        FixPointPreferenceActivity settings = open(main, FixPointPreferenceActivity.class);
        assertNotNull(settings.getSupportActionBar());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);

        ((ListPreference) fragment.findPreference("points_sort_style")).setValue("Новые в начало");
        // Setting the sort preference to newest first clears sortNewestLast at once, and the
        // page's first point becomes Мост, the one added last.
        assertFalse(app().sortNewestLast);
        assertEquals("Мост", new PointsWebView.PointsInfoInterface().getPointName(0));

        // sync_interval is read in seconds, so "30" arms the next sync alarm 30000 ms after the
        // change.
        long before = SystemClock.elapsedRealtime();
        ((EditTextPreference) fragment.findPreference("sync_interval")).setText("30");
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        long armedAt = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime; // a drawn frame moves the clock on
        // The bounds allow for the clock moving between the reading taken before and the moment
        // the alarm is set.
        assertTrue(armedAt >= before + 30000 && armedAt <= SystemClock.elapsedRealtime() + 30000);
    }

    @Test
    public void aboutShowsNameAndVersion() {
        // No game is started, so the about screen is reached from a fresh MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.about));
        String text = ((TextView) open(main, AboutActivity.class).findViewById(R.id.aboutText)).getText().toString();
        // The text must start with the app name and carry the version.
        assertTrue(text, text.startsWith("FixPoint") && text.contains("3.4"));
    }

    @Test
    public void testPointIsTakenWhilePreparing() {
        // Only a location is set; no crew is registered.
        setLocation(SPRING_LAT, SPRING_LON);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The code testPoint is accepted while preparing. It saves a point named Тестовая точка
        // whose info is the fix: latitude and longitude to six decimals, each on its own line,
        // e.g. "\n55.755800\n37.617300".
        typeCode(main, "testPoint");
        FixPointApplication.SavedPoint test = point("Тестовая точка");
        assertEquals(String.format("\n%.6f\n%.6f", SPRING_LAT, SPRING_LON), test.info);
        // Taking the test point leaves the game in STATE_PREPARING.
        assertEquals(FixPointApplication.STATE_PREPARING, FixPointApplication.getGameState());
    }
}
