/*
 * Checks the application's rules away from the screens: how checkCode judges a typed code, the
 * order in which StateManager runs its callbacks, restoring a finishing game after a restart,
 * upgrading a version-one database and paging the unsent track. Each test uses FixPointTest's
 * helpers. A game started here registers against a fresh GameServer, and the process statics are
 * reset after every test.
 */
package su.peldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RulesTest extends FixPointTest {
    @Test
    public void checkCodeRefusesUnknownTakenFarAndStoppedGame() throws Exception {
        startGame("101", "1234", SPRING_LAT, SPRING_LON);
        // An unknown code and an empty code give the same refusal message.
        assertEquals("Такой точки в игре нет", app().checkCode("NOSUCH01", 0).message);
        assertEquals("Такой точки в игре нет", app().checkCode("", 0).message);

        // The device stands at the spring, so the bridge is out of range, and the message carries
        // the distance in whole metres.
        FixPointApplication.PointInfo far = app().checkCode("QW56ER78", 0); // the bridge, ~500 m away
        assertFalse(far.inRange);
        assertTrue(far.message, far.message.matches("Точка слишком далеко \\d+м"));
        // A point with no coordinates counts as in range, so distance never refuses it.
        FixPointApplication.PointInfo noCoordinates = app().checkCode("ZX90CV12", 0);
        assertTrue(noCoordinates.inRange);
        assertFalse(noCoordinates.hasLocation);

        // 0.05 degree of latitude is about 5.56 km, and the message rounds it to whole kilometres,
        // giving "6км".
        setLocation(SPRING_LAT + 0.05, SPRING_LON); // 5.6 km north
        assertEquals("Точка слишком далеко 6км", app().checkCode("AB12CD34", 0).message);
        // Called directly with these arguments, the refusal message carries no distance.
        assertEquals("Точка слишком далеко", app().checkDistance(SPRING_LAT, SPRING_LON, 100, 0, 0).message);

        // Back at the spring the point is in range. Accepting it records it, so the next check of
        // the same code reports it taken and still marks the code as known.
        setLocation(SPRING_LAT, SPRING_LON);
        app().setAcceptPoint(app().checkCode("AB12CD34", 0));
        app().acceptPoint(0);
        FixPointApplication.PointInfo again = app().checkCode("AB12CD34", 0);
        assertEquals("Точка Родник уже взята!", again.message);
        assertTrue(again.codeKnown);

        // After the state is set back to STATE_WAITING_FOR_START, even a point with no coordinates
        // is refused with the stopped message.
        app().setGameState(FixPointApplication.STATE_WAITING_FOR_START);
        assertEquals("Игра остановлена!", app().checkCode("ZX90CV12", 0).message);
    }

    @Test
    public void organizerMayCreateUnknownPointsExceptFromTags() throws Exception {
        // Registered as crew 900, an unknown code checked with source 0 gets organizerBypass. The
        // same code with source 2, which the test name ties to tags, falls back to the ordinary
        // refusal.
        startGame("900", "0000", SPRING_LAT, SPRING_LON);
        assertTrue(app().checkCode("NOSUCH01", 0).organizerBypass);
        FixPointApplication.PointInfo fromTag = app().checkCode("NOSUCH01", 2);
        assertFalse(fromTag.organizerBypass);
        assertEquals("Такой точки в игре нет", fromTag.message);
    }

    @Test
    public void stateManagerRunsExitThenSlotThenEnter() {
        StateManager manager = new StateManager();
        List<String> calls = new ArrayList<>();
        // The registrations are an enter callback for state 2, an exit callback for state 1, and
        // keyed callbacks for the pairs 1→2, 1→3 and 1→2 again.
        manager.addEnterCallback(2, () -> calls.add("enter 2"));
        manager.addExitCallback(1, () -> calls.add("exit 1"));
        manager.addKeyedCallback(1, 2, () -> calls.add("1 to 2"));
        manager.addKeyedCallback(1, 3, () -> calls.add("1 to 3"));
        manager.addKeyedCallback(1, 2, () -> calls.add("1 to 2 again"));
        // The first transition only puts the manager in state 1, and anything it logged is cleared
        // before the transition under test.
        manager.setState(1, app());
        calls.clear();
        manager.setState(2, app());
        // Going from 1 to 2 runs the old state's exit first. Then it runs every keyed callback for
        // that pair in the order they were added, skipping the 1→3 one, and finally the new
        // state's enter.
        assertEquals(List.of("exit 1", "1 to 2", "1 to 2 again", "enter 2"), calls);
        // setState also saves the new state through the application's tracker.
        assertEquals(2, app().getTracker().getGameState(0));
    }

    @Test
    public void restartWhileFinishingSendsTheFinishAgain() throws Exception {
        startGame("101", "1234", SPRING_LAT, SPRING_LON);
        // The finishing state is written only to the database. The fresh StateManager and
        // PointStore below then drop everything held in memory, as a new process would.
        app().getTracker().saveGameState(FixPointApplication.STATE_FINISHED_STOPPED);
        // the process is started anew
        FixPointApplication.stateMachine = new StateManager();
        app().store = app().new PointStore();
        // onCreate reads the saved state back from the database.
        app().onCreate();
        assertEquals(FixPointApplication.STATE_FINISHED_STOPPED, FixPointApplication.getGameState());
        // Once the finish has been sent again, the state moves to STATE_FINISHED_SENT and the
        // server's record 1 is marked finished.
        app().refreshIfActive(); // the next sync alarm
        waitFor(() -> FixPointApplication.getGameState() == FixPointApplication.STATE_FINISHED_SENT);
        assertTrue(server.records.get(1L).finished);
    }

    @Test
    public void databaseFromVersionOneIsUpgraded() {
        // The helper's connection is closed before the file is deleted. The file is then rebuilt
        // in the version-one layout: a points table with only name, time and deltaPosition,
        // holding one row.
        app().getTracker().close();
        app().deleteDatabase("FixPointDB");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("FixPointDB"), null);
        old.execSQL("create table points (id integer primary key autoincrement, name text, time integer, deltaPosition real);");
        old.execSQL("insert into points (name, time, deltaPosition) values ('Старая', 1000, 50.0);");
        old.setVersion(1);
        old.close();

        // Opening the file with a new helper runs its upgrade from version 1.
        FixPointDbHelper upgraded = new FixPointDbHelper(app());
        FixPointApplication.PointStore store = app().new PointStore();
        upgraded.loadAllPoints(store);
        FixPointApplication.SavedPoint point = store.points.get(0);
        assertEquals("Старая", point.name);
        assertTrue(point.completed); // points from before the column count as sent
        // The new columns get defaults: photo type -1 and no file name.
        assertEquals(-1, point.bumperPhotoType);
        assertNull(point.bumperImageFileName);
        // Game state and account data can be written to the upgraded file. The old row counts as
        // sent, so no points are unsaved.
        upgraded.saveGameState(4);
        assertEquals(4, upgraded.getGameState(1));
        upgraded.saveAccountData(FixPointState.state);
        assertEquals(0, upgraded.getUnsavedPointCount());
    }

    @Test
    public void unsentTrackIsReadInPagesOf64() throws Exception {
        // The 130 fixes take ids 1 to 130, so pages of 64 split them into 64, 64 and 2.
        FixPointDbHelper db = app().getTracker();
        for (int i = 0; i < 130; i++) {
            Location location = new Location("gps");
            location.setTime(i);
            db.insertTrackLocation(location);
        }
        // Each page starts after the lastId passed in, and 0 starts from the first row. The
        // returned id list is a ready SQL condition.
        FixPointDbHelper.TrackBatch first = db.loadUnsentTrack(0);
        assertEquals(64, first.points.length());
        assertTrue(first.idList, first.idList.matches("id IN \\(1,2,3,.*,64\\)"));
        FixPointDbHelper.TrackBatch second = db.loadUnsentTrack(first.lastId);
        assertEquals(65, second.points.getJSONObject(0).getLong("localId"));
        FixPointDbHelper.TrackBatch third = db.loadUnsentTrack(second.lastId);
        assertEquals("id IN (129,130)", third.idList);
        // Past the last row the call returns null, not an empty page.
        assertNull(db.loadUnsentTrack(third.lastId));
        // Marking the first page saved leaves 130 − 64 = 66 unsent rows, and a fresh read from 0
        // now begins at id 65.
        db.markTrackSavedWhere(first.idList);
        assertEquals(66, db.getUnsavedTrackCount());
        assertEquals(65, db.loadUnsentTrack(0).points.getJSONObject(0).getLong("localId"));
    }
}
