/*
 * Covers the end of a game and the personal results screen. One test stops a game after a point
 * whose first send failed. The other checks that the results screen reads from its cache, fetches
 * from the server, and keeps its page when a refresh fails.
 */
package su.peldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class GameEndTest extends FixPointTest {
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void stopGameSendsTotalsThenFinishAndOpensResults() throws Exception {
        MainActivity main = startGame("101", "1234", SPRING_LAT, SPRING_LON);
        // With the server down, the typed point is saved but cannot be sent.
        server.stop();
        typeCode(main, "AB12CD34"); // taken while the server is down
        waitForRequests(); // its send must fail before the server is back
        // The restarted server holds no records, so everything it stores afterwards comes from the
        // stop-game flow.
        restartServer();

        main.onNavigationItemSelected(new RoboMenuItem(R.id.stop_game));
        // Confirms the stop dialog.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        waitForRequests();
        assertEquals(FixPointApplication.STATE_FINISHED_SENT, FixPointApplication.getGameState());
        assertTrue(server.records.get(1L).finished);
        // The final totals count the single point taken while the server was down.
        assertEquals(1L, server.records.get(1L).finalInfo.get("pointsQuantity"));
        assertEquals("Игра завершена!", text(main, R.id.finalizingLabel));
        assertEquals(View.VISIBLE, main.findViewById(R.id.okImage).getVisibility());
        // One point out of one and no photos out of none are shown as finalized.
        assertEquals("1/1", text(main, R.id.pointsFinalizingPercent));
        assertEquals("0/0", text(main, R.id.photosFinalizingPercent));
        Intent results = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonalResultsActivity.class.getName(), results.getComponent().getClassName());
    }

    /**
     * Null until the web view has been given a page, which makes it usable as a wait condition.
     */
    private static String shownPage(PersonalResultsActivity activity) {
        WebView page = activity.findViewById(R.id.personalResultsWebView);
        return shadowOf(page).getLastLoadDataWithBaseURL() == null ? null : shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void personalResultsCachedFetchedAndRefreshed() throws Exception {
        startGame("101", "1234", SPRING_LAT, SPRING_LON);
        // A saved page is shown straight away, without asking the server.
        app().getTracker().savePersonalResults("<p>сохранено</p>");
        PersonalResultsActivity cached = Robolectric.buildActivity(PersonalResultsActivity.class).setup().get();
        assertEquals("<p>сохранено</p>", shownPage(cached));

        // With the cache cleared, the screen has to fetch the page from the server.
        app().getTracker().resetPersonalResults();
        PersonalResultsActivity fetched = Robolectric.buildActivity(PersonalResultsActivity.class).setup().get();
        waitFor(() -> shownPage(fetched) != null);
        assertTrue(shownPage(fetched).contains("Всего точек: 0"));
        // The fetched page replaces the cache.
        assertEquals(shownPage(fetched), app().getTracker().getPersonalResults());

        // With the server gone the refresh fails; the test expects a toast while the earlier page
        // stays shown.
        server.stop();
        fetched.onRefresh();
        waitFor(() -> "Не удалось обновить результаты".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shownPage(fetched).contains("Всего точек: 0"));
    }
}
