/*
 * Runs the back camera through a barcode detector and closes the screen on the first barcode read.
 * The camera starts only once the CameraSource exists and the preview surface is ready, whichever
 * comes last, and the lifecycle callbacks stop and release it. Barcodes arrive on the detector's
 * thread through getBarcodeText. There a JSON text with server, crew and password keys goes back
 * to the caller as login data. Any other text is checked as a point code and stored on the
 * application as the point waiting to be accepted.
 */
package su.peldelia;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import su.peldelia.ui.camera.GraphicOverlay;

/**
 * Camera preview that reads one barcode: a login barcode (JSON with server, crew and password)
 * goes back as LoginData, any other text is checked as a point code and left as the point to
 * accept. Finishes with result code 0, which MainActivity reads as success.
 */
public class BarcodeCaptureActivity extends AppCompatActivity
        implements BarcodeTracker.BarcodeUpdateListener {
    /**
     * Tags the single camera permission request made from onCreate.
     */
    private final static int REQUEST_CAMERA_PERMISSION = 2;

    private CameraSource cameraSource;
    private SurfaceView preview;
    private GraphicOverlay<BarcodeGraphic> overlay;
    /**
     * Set and cleared by the surface callbacks, because startCamera must not start without a
     * surface to draw into.
     */
    private boolean surfaceReady = false;
    /**
     * Guarded by the activity's monitor, so only the first barcode builds a result even when
     * several arrive at once.
     */
    private boolean handled = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);
        preview = findViewById(R.id.preview);
        overlay = findViewById(R.id.graphicOverlay);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(@NonNull SurfaceHolder holder) {
                surfaceReady = true;
                startCamera();
            }
            @Override public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            }
            @Override public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                surfaceReady = false;
            }
        });
        // Without the permission, the camera source is built later from
        // onRequestPermissionsResult, once the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            createCameraSource();
        else
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA },
                    REQUEST_CAMERA_PERMISSION);
    }

    private void createCameraSource() {
        BarcodeDetector detector = new BarcodeDetector.Builder(getApplicationContext()).build();
        // Each barcode the detector tracks gets its own tracker from the factory, which draws on
        // the overlay and reports back to this activity.
        detector.setProcessor(new MultiProcessor.Builder<>(new BarcodeTrackerFactory(overlay, this)).build());
        if (!detector.isOperational())
            Log.w("FixPointBarcode", "Barcode detector is not operational yet");
        cameraSource = new CameraSource.Builder(getApplicationContext(), detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .build();
        // The surface may already exist when a late permission arrives, so a start is tried here
        // too; startCamera returns at once if it cannot start yet.
        startCamera();
    }

    @SuppressWarnings("MissingPermission")
    private void startCamera() {
        // Both onResume and surfaceCreated call this, so the camera starts from whichever happens
        // second; for example, on first launch onResume comes before the surface exists and
        // returns here.
        if (cameraSource == null || !surfaceReady)
            return;
        try {
            cameraSource.start(preview.getHolder());
            // The camera may pick a size other than the one requested, so the overlay is sized
            // from the size it actually delivers.
            Size size = cameraSource.getPreviewSize();
            // the preview is delivered in landscape, the screen is portrait
            if (size != null)
                overlay.setCameraInfo(Math.min(size.getWidth(), size.getHeight()),
                        Math.max(size.getWidth(), size.getHeight()));
        } catch (IOException e) {
            Log.e("FixPointBarcode", "Unable to start camera source", e);
            // A source that failed to start is released and dropped, so later onResume calls skip
            // it instead of retrying.
            cameraSource.release();
            cameraSource = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an empty result from an interrupted request, closes the screen, since it
        // cannot scan without the camera.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            createCameraSource();
        else
            finish();
    }

    @Override protected void onResume() {
        super.onResume();
        startCamera();
    }

    /**
     * stop frees the camera while the screen is paused but keeps the source, so onResume can start
     * it again; release happens only in onDestroy.
     */
    @Override protected void onPause() {
        super.onPause();
        if (cameraSource != null)
            cameraSource.stop();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null)
            cameraSource.release();
    }

    /**
     * Called from the detector's thread for every new barcode; only the first one is handled.
     */
    @Override
    public String getBarcodeText(Barcode barcode) {
        // Only the check-and-set needs the lock; later callers return at once, so the rest can run
        // outside it.
        synchronized (this) {
            if (handled)
                return barcode.displayValue;
            handled = true;
        }
        // The raw value is what gets parsed, while the display value is what the tracker gets
        // back.
        String code = barcode.rawValue;
        Intent data = new Intent();
        String[] login = parseLoginBarcode(code);
        if (login != null) {
            data.putExtra("LoginInfoBarcode", true);
            data.putExtra("LoginData", login);
        } else {
            FixPointApplication app = FixPointApplication.getInstance();
            // Any text that is not a login is looked up as a point code, with 1 marking it as read
            // by camera.
            FixPointApplication.PointInfo pointInfo = app.checkCode(code, 1 /* camera */);
            // Stored even when the code is out of range, so the checked point stays on the
            // application after this screen finishes.
            app.setAcceptPoint(pointInfo);
            if (!pointInfo.inRange && pointInfo.message != null) {
                String message = pointInfo.message;
                // This runs off the UI thread, so the toast is posted to it.
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show());
            }
        }
        // The intent carries login extras only for a login barcode; otherwise it goes back empty
        // and the point stays on the application.
        setResult(0, data);
        finish();
        return barcode.displayValue;
    }

    /** Returns {server, crew, password} for a login barcode, or null for any other text. */
    private static String[] parseLoginBarcode(String code) {
        try {
            JSONObject json = new JSONObject(code);
            // All three keys must be present; for example, {"server":"a","crew":"1"} returns null
            // and is then treated as a point code, as is any text that is not a JSON object.
            if (json.has("server") && json.has("crew") && json.has("password"))
                return new String[] { json.getString("server"), json.getString("crew"), json.getString("password") };
        } catch (JSONException e) {
            // not a login barcode
        }
        return null;
    }
}
