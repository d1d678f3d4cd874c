package su.peldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends FixPointTest {
    @Test
    public void startsInPreparationWithRegistrationOffered() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(FixPointApplication.STATE_PREPARING, FixPointApplication.getGameState());
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.nav_register).isEnabled());
        assertFalse(drawer.findItem(R.id.stop_game).isEnabled());
        assertFalse(drawer.findItem(R.id.personal_results).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.finalizingLabel).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.okImage).getVisibility());
    }
}
