/*
 * Tests the sync path that sends points, the recorded track and bumper photos to the server. A
 * pass starts when a point is accepted, when a code is typed, when the sync alarm fires, or
 * directly through performSync. Each finished request chains the next task until nothing is left.
 * waitForRequests then waits for OkHttp and the main looper to go quiet before the test reads the
 * results.
 */
package su.peldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

public class SyncTest extends FixPointTest {
    /**
     * Stores count fixes straight in the database. Each one is 0.0001 degree further north (about
     * 11 m) and one second later than the one before.
     */
    private void recordTrack(int count) {
        for (int i = 0; i < count; i++) {
            Location location = new Location("gps");
            location.setLatitude(SPRING_LAT + i * 0.0001);
            location.setLongitude(SPRING_LON);
            location.setTime(System.currentTimeMillis() + i * 1000);
            app().getTracker().insertTrackLocation(location);
        }
    }

    @Test
    public void syncSendsPointsTrackInBatchesAndPhotos() throws Exception {
        // Standing at the bridge lets the bridge's code be accepted in range.
        startGame("101", "1234", BRIDGE_LAT, BRIDGE_LON);
        // 130 fixes are more than one page of unsent track, so the track goes out over several
        // requests.
        recordTrack(130);
        File photo = File.createTempFile("bumper", ".jpg");
        Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
        FixPointApplication.PointInfo bridgeInfo = app().checkCode("QW56ER78", 0);
        // The three-byte photo file is attached to the check result before the point is accepted,
        // so the same pass uploads it.
        bridgeInfo.bumperImageFileName = photo.getPath();
        app().setAcceptPoint(bridgeInfo);
        app().acceptPoint(1); // starts a sync pass, which chains until nothing is left
        FixPointApplication.SavedPoint bridge = point("Мост");
        waitForRequests();
        // After the chain ends, the photo is uploaded (status 1) and the point is marked
        // completed. No point or track rows are left unsent, and the server counted every stored
        // fix.
        assertEquals(1, bridge.imageStatus);
        assertTrue(bridge.completed);
        assertEquals(0, app().getTracker().getUnsavedPointCount());
        assertEquals(0, app().getTracker().getUnsavedTrackCount());
        assertEquals(app().getTracker().getTrackCount(), server.records.get(1L).trackPoints);
        assertEquals(List.of("Мост"), server.records.get(1L).images);
    }

    /**
     * Builds a 200 reply with the given body. OkHttp's builder also needs a request, so a
     * placeholder one is set.
     */
    private static okhttp3.Response reply(String body) {
        return new okhttp3.Response.Builder().request(new okhttp3.Request.Builder().url("http://127.0.0.1/").build())
                .protocol(okhttp3.Protocol.HTTP_1_1).code(200).message("OK")
                .body(okhttp3.ResponseBody.create(body, null)).build();
    }

    @Test
    public void refusedPhotoAndUnreadableTotalsReplyEndTheirTasks() throws Exception {
        MainActivity main = startGame("101", "1234", SPRING_LAT, SPRING_LON);
        // Registration's own requests finish first, so the callbacks below run alone.
        waitForRequests();
        FixPointApplication.SavedPoint photo = new FixPointApplication.SavedPoint(-1, "Мост", "", 0, 0, 0, 0, 0,
                true, true, 0, 0, 1, "bumper.jpg");
        app().store.points.add(photo);
        // The callback is invoked directly with a reply whose saved value is -1.
        new BumperImageCallback(app().apiClient, 0, app(), photo).onSuccess(null, reply("{\"saved\": -1}"));
        assertEquals(6, photo.imageStatus); // refused

        // A body that is not JSON must end this task without blocking later passes. Typing a code
        // afterwards still sends the point and then chains on to the three track fixes.
        new FinalTransferCallback(app().apiClient, app()).onSuccess(null, reply("<html>"));
        recordTrack(3);
        typeCode(main, "AB12CD34"); // the pass sends the point, then chains on to the track
        waitForRequests();
        assertTrue(point("Родник").completed);
        assertEquals(0, app().getTracker().getUnsavedTrackCount());
    }

    @Test
    public void syncAlarmStartsServiceThatSyncsAndRearms() throws Exception {
        startGame("101", "1234", SPRING_LAT, SPRING_LON);
        recordTrack(3);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));

        // Services started during registration are cleared, so the next started service is the
        // receiver's.
        shadowOf(app()).clearStartedServices();
        new SyncReceiver().onReceive(app(), new Intent());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        long before = SystemClock.elapsedRealtime();
        // The start command runs one sync pass and re-arms the alarm 60000 ms ahead.
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
        long rearmedAt = alarms.peekNextScheduledAlarm().triggerAtTime; // a frame drawn meanwhile moves the clock on
        assertTrue(rearmedAt >= before + 60000 && rearmedAt <= SystemClock.elapsedRealtime() + 60000);
        // The pass delivers the three recorded fixes, and by then the service has stopped itself.
        waitFor(() -> server.records.get(1L).trackPoints == 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void atMostTwoTasksRunAndAFailureEndsTheChain() throws Exception {
        // The test thread reads the accepted sockets while the acceptor thread adds to them, so
        // the list is copy-on-write.
        List<Socket> connections = new CopyOnWriteArrayList<>();
        // This socket accepts connections but never answers, so each request stays open and holds
        // its task. Closing the socket at the end of the block makes accept throw, which ends the
        // acceptor thread.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) connections.add(silent.accept());
                } catch (Exception e) {
                    // closed
                }
            });
            acceptor.start();
            // Pointing the state's server URL here sends the next sync to the silent socket.
            FixPointState.state.serverUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            // Five unsent points give more work than two tasks can take at once.
            for (int i = 0; i < 5; i++)
                app().store.points.add(new FixPointApplication.SavedPoint(i, "P" + i, "", 0, 0, 0, 0, 0,
                        false, false, 5, 0, 0, null));
            app().apiClient.performSync();
            // Two connections arrive, and 300 ms later there is still no third, so at most two
            // tasks run at once.
            waitFor(() -> connections.size() == 2);
            Thread.sleep(300);
            assertEquals(2, connections.size());
            for (Socket socket : connections) {
                OutputStream out = socket.getOutputStream();
                // Both connections are answered with a 500 and closed.
                out.write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                out.flush();
                socket.close();
            }
            // No new connection follows the failures, so they ended the chain, and no point is
            // marked completed.
            Thread.sleep(500);
            assertEquals(2, connections.size());
            for (FixPointApplication.SavedPoint p : app().store.points)
                assertFalse(p.completed);
        }
    }
}
