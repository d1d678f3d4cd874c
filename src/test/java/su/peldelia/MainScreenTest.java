/*
 * Checks the main screen on its own: the menu it offers before any registration, the theme colour
 * it passes to the points page, and that its end-of-game countdown stops when the screen is
 * destroyed.
 */
package su.peldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends FixPointTest {
    @Test
    public void startsInPreparationWithRegistrationOffered() {
        // No registration is done, so the state is the fresh one from the reset after each test.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(FixPointApplication.STATE_PREPARING, FixPointApplication.getGameState());
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.nav_register).isEnabled());
        // Stopping the game and personal results stay disabled until a game is started.
        assertFalse(drawer.findItem(R.id.stop_game).isEnabled());
        assertFalse(drawer.findItem(R.id.personal_results).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.finalizingLabel).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.okImage).getVisibility());
    }

    @Test
    public void pointsPageGetsTheThemeColoursInSixDigits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A dark theme makes the expected background black.
        main.getTheme().applyStyle(android.R.style.Theme_Black, true);
        new PointsWebView(main, new FrameLayout(main));
        // The colour is given as #RRGGBB with no alpha byte; for example, opaque black gives
        // "#000000", not "#FF000000".
        assertEquals("#000000", new PointsWebView.PointsInfoInterface().getBackgroundColor());
    }

    @Test
    public void countdownStopsWithTheScreen() throws Exception {
        startGame("101", "1234", SPRING_LAT, SPRING_LON);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Toolbar toolbar = controller.get().findViewById(R.id.my_toolbar);
        assertTrue(toolbar.getSubtitle().toString().startsWith("До окончания "));
        // Destroying the activity must stop the countdown's updates.
        controller.destroy();
        String shown = toolbar.getSubtitle().toString();
        // Three seconds of main-looper time pass, so any tick still scheduled would change the
        // subtitle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, toolbar.getSubtitle().toString());
    }
}
