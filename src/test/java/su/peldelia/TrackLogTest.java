/*
 * Tests TrackLogService: its handling of incoming fixes, which it stores as track rows, the GNSS
 * dialog that shows them, and the dialog's label timer. It also checks that a destroyed service
 * stops listening to the location manager. A last test checks the RMS statistics of the fixed-size
 * LocationHistory.
 */
package su.peldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.DialogFragment;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import su.peldelia.ui.TextViewWithHint;

public class TrackLogTest extends FixPointTest {
    /**
     * Builds a fix with the given wall time and the current elapsed-realtime stamp.
     */
    private static Location at(double lat, double lon, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static String shown(DialogFragment dialog, int id) {
        return ((TextViewWithHint) dialog.getView().findViewById(id)).getTextView().getText().toString();
    }

    /**
     * java.util.Timer names its threads "Timer-" plus a number, so new timers show up as new
     * threads with this prefix.
     */
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-")) timers.add(thread);
        return timers;
    }

    @Test
    public void trackServiceStoresFixesAndGnssDialogShowsThem() throws Exception {
        setLocation(SPRING_LAT, SPRING_LON);
        TrackLogService service = startTrackLogService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Timers already running are noted first, so only threads the dialog starts are kept.
        Set<Thread> before = timerThreads();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.gnss_status_info));
        shadowOf(Looper.getMainLooper()).idle();
        Set<Thread> labelTimers = timerThreads();
        labelTimers.removeAll(before);
        assertFalse(labelTimers.isEmpty());
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        // The dialog shows latitude to six decimals.
        assertEquals(String.format("%.6f", SPRING_LAT), shown(dialog, R.id.lat));

        long stored = app().getTracker().getTrackCount();
        // The service adds 1024 weeks to this time before storing it: 1024 × 7 × 86400 × 1000 =
        // 619,315,200,000 ms.
        long beforeRollover = 1_000_000_000_000L; // a receiver that lost 1024 GPS weeks
        service.onLocationChanged(at(SPRING_LAT, SPRING_LON, beforeRollover));
        Location second = at(SPRING_LAT, SPRING_LON, System.currentTimeMillis());
        // At 111,195 m per degree of latitude, this offset is 10 m.
        second.setLatitude(SPRING_LAT + 10 / 111_195.0); // 10 m to the north
        service.onLocationChanged(second);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(stored + 2, app().getTracker().getTrackCount());
        // The first new row sits at index stored in the first unsent page, since every earlier row
        // comes before it.
        assertEquals(beforeRollover + 619_315_200_000L,
                app().getTracker().loadUnsentTrack(0).points.getJSONObject((int) stored).getLong("time"));
        // The dispersion label shows the 10 m spread and the count of two fixes.
        assertEquals("10.0 из 2", shown(dialog, R.id.dispersion));
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the dialog must stop each label timer, and each one gets 2 s to end.
        for (Thread timer : labelTimers) {
            timer.join(2000);
            assertFalse(timer.isAlive()); // the label timer ends with the dialog's view
        }
    }

    @Test
    public void destroyedTrackServiceHearsNoMoreGnssEvents() {
        setLocation(SPRING_LAT, SPRING_LON);
        // The service is created and destroyed at once, and its track info is read afterwards.
        TrackLogService service = Robolectric.buildService(TrackLogService.class).create().destroy().get();
        assertTrue(service.trackInfo.active);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // A GNSS stopped event after destroy leaves active unchanged, which shows the destroyed
        // service no longer hears the event.
        shadowOf(manager).simulateGnssStatusStopped();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.trackInfo.active);
    }

    @Test
    public void locationHistoryAveragesOverTheOtherFixes() {
        // A history with capacity 3. computeStats gives the RMS of the distances from the newest
        // fix to each of the others.
        TrackLogService.LocationHistory history = new TrackLogService.LocationHistory(3);
        history.add(at(0, 0, 0));
        // With one fix there are no others, so the RMS is 0.
        assertEquals(0.0, history.computeStats().rmsDistance, 0.0);
        history.add(at(0, 0.0001, 0));
        // 0.0001 degree of longitude at the equator is about 11.1 m.
        double step = at(0, 0, 0).distanceTo(at(0, 0.0001, 0));
        assertEquals(step, history.computeStats().rmsDistance, 1e-6);
        history.add(at(0, 0.0002, 0)); // full: two others at step and 2 * step
        // sqrt((1 + 4) / 2) ≈ 1.58 steps.
        assertEquals(Math.sqrt((step * step + 4 * step * step) / 2), history.computeStats().rmsDistance, 1e-3);
        history.add(at(0, 0.0003, 0)); // overwrites the oldest
        // After the fourth add the size stays 3. The history holds the last three fixes, spaced as
        // before, so the RMS does not change.
        assertEquals(3, history.size());
        assertEquals(Math.sqrt((step * step + 4 * step * step) / 2), history.computeStats().rmsDistance, 1e-3);
    }
}
