/*
 * Drives the login screen in three ways: looking a game up by server address, registering a crew
 * and storing the result, and refusing incomplete input.
 */
package su.peldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends FixPointTest {
    @Test
    public void serverLookupFillsGameNameOrAsksForUpdate() throws Exception {
        startServer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.server_url)).setText(serverUrl());
        // Tapping the game name field starts the lookup against the address typed above.
        login.findViewById(R.id.game_name).performClick();
        // The sign-in button is enabled only once the lookup has answered.
        waitFor(() -> login.findViewById(R.id.email_sign_in_button).isEnabled());
        assertEquals("Тренировка", ((EditText) login.findViewById(R.id.game_name)).getText().toString());

        server.stop();
        // Raising the required client version by one makes the running app too old for this game.
        startServer(gameFileWith("\"clientMinVersionCode\": 34", "\"clientMinVersionCode\": 35"));
        ((EditText) login.findViewById(R.id.server_url)).setText(serverUrl());
        // Moving focus from the server field to the crew field starts a new lookup, without
        // tapping the game name.
        login.findViewById(R.id.server_url).requestFocus();
        login.findViewById(R.id.crew_number).requestFocus();
        // Waits for the dialog to be showing with a title view, which comes only after the
        // lookup's reply.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing()
                && latestDialog().findViewById(androidx.appcompat.R.id.alertTitle) != null);
        assertEquals("Необходимо обновить FixPoint до версии 3.4", titleOfLatestDialog());
    }

    @Test
    public void registrationSavesCrewAndDownloadsEncryptedPoints() throws Exception {
        startServer();
        register("101", "1234");
        assertEquals(FixPointApplication.STATE_STARTED, FixPointApplication.getGameState());
        assertEquals("101", FixPointState.state.crewNumber);
        assertEquals("Спорт", FixPointState.state.categoryName);
        assertEquals("Тренировка", FixPointState.state.gameName);
        assertEquals("http://" + serverUrl() + "/", FixPointState.state.serverUrl);
        assertEquals(1, FixPointState.state.crewId);
        // Messages come from the game file, so this checks that they were stored during
        // registration.
        assertEquals("Такой точки в игре нет", FixPointState.getMessage("unknownPoint"));
        // The game file's three points are stored in their encrypted form.
        assertEquals(3, app().store.encryptedPoints.size());
        // stored for the next start of the app
        FixPointState.State reloaded = new FixPointState.State();
        app().getTracker().loadAccountData(reloaded);
        assertTrue(reloaded.active);
        assertEquals("101", reloaded.crewNumber);
        assertEquals(3, app().getTracker().getGameState(1));
    }

    @Test
    public void emptyFieldOrShortPasswordIsRefused() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.password);
        ((EditText) login.findViewById(R.id.server_url)).setText("127.0.0.1:1");
        ((EditText) login.findViewById(R.id.crew_number)).setText("101");
        // Sign-in with the password left empty; the other two fields are filled, so the only error
        // expected is on the password.
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The empty password field gets the required-field error.
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());

        // A five-character password is rejected as invalid rather than as missing.
        password.setText("12345");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(login.getString(R.string.error_invalid_password), password.getError().toString());
        assertFalse(login.isFinishing());
        // Nothing was saved, so the state keeps the empty address set by the reset after each
        // test.
        assertEquals("", FixPointState.state.serverUrl);
    }
}
