/*
 * Takes points in each way a player can: by typed code, by NFC tag URI and through the barcode
 * screen. It checks how each point is saved, sent and marked with its recognition method. It also
 * covers the photo choices for points that need one, a pending point lost behind the photo picker,
 * and an organizer creating a new point and writing its tag. Every test runs against the game
 * server and positions set up by FixPointTest.
 */
package su.peldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import su.peldelia.ui.camera.GraphicOverlay;

public class PointTakingTest extends FixPointTest {
    @Test
    public void typedCodeIsDecryptedSavedListedAndSent() throws Exception {
        // 0.0005 degrees of latitude is about 55 m north of the spring, and the code is still
        // accepted there.
        MainActivity main = startGame("101", "1234", SPRING_LAT + 0.0005, SPRING_LON);
        typeCode(main, "AB12CD34");
        assertEquals("Точка взята!", ShadowToast.getTextOfLatestToast());
        FixPointApplication.SavedPoint spring = point("Родник");
        // The stored info is the decrypted text from the game file.
        assertEquals("<p>Вода из родника</p>", spring.info);
        assertEquals(0, spring.recognitionMethod); // typed
        // The points page's interface lists the taken point first.
        assertEquals("Родник", new PointsWebView.PointsInfoInterface().getPointName(0));
        waitForRequests();
        // The point is marked completed only after its send has finished, hence the wait before
        // this.
        assertTrue(spring.completed);
        assertEquals("Родник", server.records.get(1L).points.get(0).get("name"));
        // Nothing is left waiting to be sent.
        assertEquals(0, app().getTracker().getUnsavedPointCount());
    }

    @Test
    public void nfcTagUriGivesThePoint() throws Exception {
        // The controller is built before the game starts but set up after it, so the screen opens
        // on the started game.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        startGame("101", "1234", SPRING_LAT, SPRING_LON);
        controller.setup();
        // The tag holds the code as the host part of a fixpoint URI.
        NdefMessage message = new NdefMessage(NdefRecord.createUri("fixpoint://AB12CD34"));
        // A tag read reaches the running screen as a new intent carrying NDEF messages.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message }));
        assertEquals(2, point("Родник").recognitionMethod); // NFC tag
    }

    /** Opens the barcode screen from the main screen and hands it a scanned text. */
    private BarcodeCaptureActivity scan(MainActivity main, String text) {
        // The barcode menu item starts the capture screen for a result.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_read_barcode));
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Robolectric also records a start-for-result as a plain start; removing that record here
        // means later checks find only activities opened while handling the result.
        shadowOf(main).getNextStartedActivity();
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, request).setup().get();
        Barcode barcode = new Barcode();
        // Raw and display values are the same, so whichever one the code reads gets the text.
        barcode.rawValue = barcode.displayValue = text;
        GraphicOverlay<BarcodeGraphic> overlay = capture.findViewById(R.id.graphicOverlay);
        // Feeds the barcode through a tracker, as the detector's processor would for a newly
        // tracked item.
        new BarcodeTrackerFactory(overlay, capture).create(barcode).onNewItem(0, barcode);
        assertTrue(capture.isFinishing());
        ShadowActivity result = shadowOf(capture);
        // Hands the capture screen's result code and intent back to the main screen.
        shadowOf(main).receiveResult(request, result.getResultCode(), result.getResultIntent());
        return capture;
    }

    @Test
    public void barcodeScreenReadsPointAndLogin() throws Exception {
        MainActivity main = startGame("101", "1234", SPRING_LAT, SPRING_LON);
        // With the camera granted, the capture screen builds its camera source instead of asking
        // for permission.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        scan(main, "AB12CD34");
        assertEquals(1, point("Родник").recognitionMethod); // camera
        // The pending point set by the capture screen is gone once the main screen has handled the
        // result.
        assertNull(app().getAcceptPoint());

        scan(main, "{\"server\":\"10.0.0.5:8080\",\"crew\":\"102\",\"password\":\"4321\"}");
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Index 1 of the login data is the crew, after the server and before the password.
        assertEquals("102", login.getStringArrayExtra("LoginData")[1]);

        scan(main, "XXXXXXXX");
        // An unknown code gives the game's unknown-point message and leaves no pending point.
        assertEquals("Такой точки в игре нет", ShadowToast.getTextOfLatestToast());
        assertNull(app().getAcceptPoint());
    }

    @Test
    public void barcodeScreenAsksForCamera() {
        // No camera permission is granted here, so the capture screen asks for it on creation.
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(capture).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void bumperPhotoPickedOrSkippedThroughWarning() throws Exception {
        // This game file makes the spring point require a photo.
        startServer(gameFileWith("\"info\": \"<p>Вода из родника</p>\", \"photorequired\": 0",
                "\"info\": \"<p>Вода из родника</p>\", \"photorequired\": 1"));
        MainActivity main = startGame("101", "1234", BRIDGE_LAT, BRIDGE_LON);
        // The code taken at the bridge opens the photo choice dialog.
        typeCode(main, "QW56ER78");
        chooseItem(2); // without photo
        // Going without a photo first asks for confirmation.
        assertEquals(FixPointState.getMessage("withoutPhotoWarning"), titleOfLatestDialog());
        chooseItem(1); // no, I will take a photo
        chooseItem(2);
        chooseItem(0); // yes, half price
        FixPointApplication.SavedPoint bridge = point("Мост");
        assertNull(bridge.bumperImageFileName);
        // With the photo skipped, no file is kept and the point's image status is 5.
        assertEquals(5, bridge.imageStatus);

        File photo = File.createTempFile("bumper", ".jpg");
        Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
        // Choosing a photo here also needs the storage permission.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Moving to the spring lets its code be taken in range.
        setLocation(SPRING_LAT, SPRING_LON);
        typeCode(main, "AB12CD34");
        chooseItem(0); // choose a photo
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker answers with the temporary file's URI.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        FixPointApplication.SavedPoint spring = point("Родник");
        assertEquals(photo.getPath(), spring.bumperImageFileName);
        // The spring point needs its photo, as this game file sets.
        assertTrue(spring.needBumperPhoto);
        // The status becomes 1 only after the upload has run on OkHttp's threads, so the test
        // waits for it.
        waitFor(() -> spring.imageStatus == 1);
        assertEquals("Родник", server.records.get(1L).images.get(0));
    }

    @Test
    public void deniedCameraAndLostPendingPointLeaveNoCapture() throws Exception {
        MainActivity main = startGame("101", "1234", BRIDGE_LAT, BRIDGE_LON);
        typeCode(main, "QW56ER78");
        chooseItem(1); // take a photo: the camera is asked for and not granted
        // The denial leads to the same confirmation as choosing to go without a photo.
        assertEquals(FixPointState.getMessage("withoutPhotoWarning"), titleOfLatestDialog());

        chooseItem(1); // back to the photo choice
        // With storage granted, choosing a photo opens the picker.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseItem(0); // choose a photo
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        app().clearAcceptPoint(); // as after the process was recreated behind the picker
        File photo = File.createTempFile("bumper", ".jpg");
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // A picker result with no pending point gives only the retry toast.
        assertEquals("Что-то пошло не так, попробуйте еще раз.", ShadowToast.getTextOfLatestToast());
        // The bridge point is never saved.
        assertNull(point("Мост"));
    }

    /** An NfcA tag without NDEF, from a tag service that accepts every call. */
    private static Tag nfcATag() throws ReflectiveOperationException {
        // A tag with a four-byte id, NfcA as its only technology, and empty extras for it.
        Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { TagTechnology.NFC_A }, new Bundle[] { new Bundle() }, 0);
        Field service = Tag.class.getDeclaredField("mTagService");
        service.setAccessible(true);
        // Replaces the tag's service with a proxy that answers true to every boolean call, 0 to
        // every int call and null otherwise, so connecting and writing report success.
        service.set(tag, Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] { INfcTag.class },
                (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) true
                        : method.getReturnType() == int.class ? (Object) 0 : null));
        return tag;
    }

    @Test
    public void organizerCreatesUnknownPointAndWritesTag() throws Exception {
        // Crew 900 is expected to be offered creation of a point for an unknown code.
        MainActivity main = startGame("900", "0000", SPRING_LAT, SPRING_LON);
        // Robolectric's device has no NFC hardware; this phone has
        Field nfc = FixPointApplication.class.getDeclaredField("nfcAvailable");
        nfc.setAccessible(true);
        nfc.set(app(), true);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // The scanned code is not in the game.
        scan(main, "NEWCODE1");
        assertEquals("Такой точки еще нет, создать?", titleOfLatestDialog());
        enterText("Новая точка");
        // Confirming with a name opens the tag writer.
        clickButton(DialogInterface.BUTTON_POSITIVE);

        Intent write = shadowOf(main).getNextStartedActivity();
        assertEquals(NFCTagWriteActivity.class.getName(), write.getComponent().getClassName());
        NFCTagWriteActivity writer = Robolectric.buildActivity(NFCTagWriteActivity.class, write).setup().get();
        // The writer shows the code to be written.
        assertEquals("NEWCODE1", ((TextView) writer.findViewById(R.id.passwordView)).getText().toString());
        writer.onNewIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, nfcATag())); // the code is no hex number
        assertEquals("Запись не удалась: NumberFormatException", ShadowToast.getTextOfLatestToast());
        // A failed write keeps the writer open, so the tag can be tried again or skipped.
        assertFalse(writer.isFinishing());
        writer.findViewById(R.id.skipButton).performClick();
        // Skipping closes the writer, and the test continues with the photo choice.
        assertTrue(writer.isFinishing());

        chooseItem(2); // without photo
        chooseItem(0);
        FixPointApplication.SavedPoint created = point("Новая точка");
        assertNotNull(created);
        // The new point does not both need a photo and carry one.
        assertFalse(created.needBumperPhoto && created.bumperImageFileName != null);
        // The new point is sent like any other taken point.
        waitFor(() -> created.completed);
    }
}
