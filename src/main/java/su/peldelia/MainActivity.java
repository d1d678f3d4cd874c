/*
 * Runs the main screen of a point-collecting game. It shows a swipe-to-refresh list of collected
 * points, a navigation drawer with game and sync details, a toolbar countdown and GNSS icon, and
 * progress bars while a finished game's data is being sent. Codes come from a barcode capture
 * activity, manual entry or NFC tags; each is checked by the application object and then passes
 * through a chain of AlertDialogHelper dialogs whose answers return through onResult and end in
 * acceptPoint or clearAcceptPoint. Photo capture and gallery picking wait for runtime permissions
 * and resume from onRequestPermissionsResult. The pending dialog arguments and photo path survive
 * recreation through the saved instance state, and a TrackLogService binding reports tracking
 * state while the game is started.
 */
package su.peldelia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
                    SwipeRefreshLayout.OnRefreshListener,
                    SharedPreferences.OnSharedPreferenceChangeListener,
                    AlertDialogHelper.ResultListener,
                    TrackLogService.StatusListener
{
    /* Constants */
    private final static String[] STORAGE_PERMISSIONS = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Requested alone when storage access is already held but the camera is not; the combined
     * array below is used when both are absent.
     */
    private final static String[] CAMERA_PERMISSION = new String[] {
            Manifest.permission.CAMERA,
    };
    /**
     * Requested together when neither the camera nor write storage is granted, so the user sees
     * one request instead of two.
     */
    private final static String[] CAMERA_STORAGE_PERMISSIONS = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Request codes passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult; each one selects a different continuation, so they must stay
     * distinct.
     */
    private final static int REQUEST_LOCATION_PERMISSION            = 3;
    private final static int REQUEST_TAKE_PHOTO_PERMISSION          = 4;
    private final static int REQUEST_PICK_PHOTO_PERMISSION          = 5;
    private final static int REQUEST_BACKGROUND_LOCATION_PERMISSION = 6;

    private ImageView okImageView;
    private ProgressBar pointsProgressBar;
    private ProgressBar trackProgressBar;
    private ProgressBar imageProgressBar;

    /**
     * Show sent/total counts such as 3/10 next to each finalizing progress bar; the text is
     * written by updateProgressText.
     */
    private TextView pointsPercentView;
    private TextView trackPercentView;
    private TextView photosPercentView;

    private TextView pointsLabelView;
    private TextView trackLabelView;
    private TextView photosLabelView;

    /**
     * Application singleton holding the game store and tracker; onCreate gives it this activity so
     * it can call back into the UI, and onDestroy clears that reference.
     */
    private FixPointApplication application;
    /* widgets used by PointsList */
    private SwipeRefreshLayout refreshLayout;
    private ViewGroup pointsContainer;
    /* widgets used by DrawerNavigationBar */
    private NavigationView navigationView;
    /**
     * Drawer items whose enabled state follows the game state; they are refreshed in
     * refreshInfoPanel and updatePersonalResultsItem.
     */
    private MenuItem stopGameItem;
    private MenuItem registerItem;
    private MenuItem personalResultsItem;

    private TextView crewNumberView;
    private TextView gameNameView;
    private TextView categoryNameView;
    private TextView startTimeView;
    private TextView finishTimeView;
    private TextView syncInfoView;

    private TextView finalizingLabelView;
    private TextView finalizingStateView;
    private ProgressBar finalizingProgressBar;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;

    /**
     * Renders the collected points inside pointsContainer and also answers whether the list can
     * scroll up, which decides when swipe-to-refresh may start.
     */
    private PointsView pointsController;
    /**
     * At most one countdown runs at a time: startCountdown cancels the previous timer before
     * creating a new one, and onDestroy cancels whatever is left.
     */
    private CountDownTimer countDownTimer = null;

    /* filesystem paths for photos saved on device */
    private String photoFileName = null;
    /**
     * Arguments of the dialog currently shown. The field is set before the dialog opens so
     * onSaveInstanceState can store it and onRestoreInstanceState can reopen it; onResult sets it
     * back to null once an answer arrives.
     */
    private Bundle alertDialogBundle = null; /* arguments for alert dialog */
    /**
     * Null until onCreateOptionsMenu inflates the toolbar menu, which is why every use checks it
     * first.
     */
    private MenuItem gnssStatusItem = null;
    private boolean gnssActive = false;
    /**
     * Guards binding so that repeated calls from onResume, onCreateOptionsMenu and
     * setTrackingEnabled bind only once, and unbinding happens only while bound.
     */
    private boolean trackServiceBound = false;

    /**
     * The launchers are created as field initializers because registerForActivityResult must be
     * called before the activity is started; each result is forwarded to its on... handler below.
     */
    private final ActivityResultLauncher<Uri> photoCaptureLauncher = registerForActivityResult(
            new ActivityResultContracts.TakePicture(),
            success -> onPhotoCaptured(success));

    private final ActivityResultLauncher<Intent> barcodeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onBarcodeResult(result));

    private final ActivityResultLauncher<Intent> pickPhotoLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onPhotoPicked(result));

    /**
     * Non-null only while connected to TrackLogService; serviceConnection sets and clears it.
     */
    TrackLogService.LocalBinder trackBinder = null;

    /* Connection to TrackLogService, used to receive GNSS state updates */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Registering this activity as the status listener is what makes the service call
            // onTrackStateChanged.
            trackBinder = (TrackLogService.LocalBinder) binder;
            trackBinder.setStatusListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The null check matters because unbindTrackService also calls this method directly,
            // so it can run when no binder is held.
            if (trackBinder != null) {
                trackBinder.setStatusListener(null);
                trackBinder = null;
            }
        }
    };

    /** Shows the time left until start or finish of the game in the toolbar subtitle. */
    public class CountdownSubtitleTimer extends CountDownTimer {
        private final String subtitlePrefix;

        /**
         * millisInFuture is the remaining time computed by startCountdown, and countDownInterval
         * is 1000 ms, so onTick rewrites the subtitle about once a second.
         */
        private CountdownSubtitleTimer(String subtitlePrefix,  /* eg "До начала " */
                long millisInFuture,
                long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
            this.subtitlePrefix = subtitlePrefix;
        }
        /**
         * After a start countdown, startCountdown finds the start time passed and begins a finish
         * countdown. After a finish countdown, neither time is in the future, so no new timer is
         * created.
         */
        @Override public void onFinish() {
            toolbar.setSubtitle("");
            /* create counter for finish in case it was a counter for start */
            startCountdown();
        }
        /**
         * More than 24 hours left shows a fixed text instead of a time. Otherwise hours appear
         * only when non-zero: 3,725,000 ms gives 3725 s, 62 min and 1 h, shown as 1:02:05, while
         * 125,000 ms shows 02:05.
         */
        @Override public void onTick(long millisUntilFinished) {
            String remaining;
            if (millisUntilFinished > 86400000L) /* 24 hours */
                remaining = "не скоро";
            else {
                long seconds = millisUntilFinished / 1000;
                long minutes = seconds / 60;
                long hours = minutes  / 60;

                remaining = (hours > 0 ? hours + ":" : "")
                        + String.format(Locale.getDefault(), "%02d:%02d",
                    minutes % 60, seconds % 60);
            }
            toolbar.setSubtitle(subtitlePrefix + remaining);
        }
    }

    /**
     * Positive-button handler of the rationale dialog in requestBackgroundLocation; it ignores the
     * dialog and button and requests the prepared permission array.
     */
    private void requestBackgroundLocationFromDialog(String[] permissions,
            DialogInterface dialog, int which)
    {
        ActivityCompat.requestPermissions(this, permissions,
                REQUEST_BACKGROUND_LOCATION_PERMISSION);
    }

    /**
     * Action of the rationale snackbar in requestFineLocation; the result comes back under
     * REQUEST_LOCATION_PERMISSION.
     */
    private void requestFineLocationFromSnackbar(String[] permissions, View view) {
        ActivityCompat.requestPermissions(MainActivity.this, permissions,
                            REQUEST_LOCATION_PERMISSION);
    }

    /**
     * Wires the views and listeners, then fills the UI from the current game state. The
     * application is obtained and told about this activity before the refresh calls that read it.
     * The NFC intent is handled last, once every view and controller it might touch exists.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        /* ActivityInfo.SCREEN_ORIENTATION_FULL_USER is available since API 18. */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);

        // Pull-to-refresh gestures go to onRefresh.
        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);

        toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        /* create drawer toggle ("hamburger" icon) */
        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation icon; syncState draws the icon
        // that matches the drawer's current open or closed state.
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        /* Setup drawer view */
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View drawerHeader = navigationView.getHeaderView(0);
        application = (FixPointApplication)getApplication();
        application.setMainActivity(this);

        crewNumberView = drawerHeader.findViewById(R.id.crewNumber);
        gameNameView = drawerHeader.findViewById(R.id.gameName);
        categoryNameView = drawerHeader.findViewById(R.id.categoryName);
        startTimeView = drawerHeader.findViewById(R.id.start_time);
        finishTimeView = drawerHeader.findViewById(R.id.finish_time);
        syncInfoView = drawerHeader.findViewById(R.id.syncInfo);

        finalizingLabelView = findViewById(R.id.finalizingLabel);
        finalizingStateView = findViewById(R.id.finalizingState);
        finalizingProgressBar = findViewById(R.id.finalizingProgress);

        pointsProgressBar = findViewById(R.id.pointsTransferProgress);
        trackProgressBar = findViewById(R.id.trackPointsTransferProgress);
        imageProgressBar = findViewById(R.id.imageTransferProgress);

        pointsPercentView = findViewById(R.id.pointsFinalizingPercent);
        trackPercentView = findViewById(R.id.trackFinalizingPercent);
        photosPercentView = findViewById(R.id.photosFinalizingPercent);

        pointsLabelView = findViewById(R.id.pointsFinalizingLabel);
        trackLabelView = findViewById(R.id.trackFinalizingLabel);
        photosLabelView = findViewById(R.id.photosFinalizingLabel);

        okImageView = findViewById(R.id.okImage);

        /* update finalizing progressbars max */
        switch (FixPointApplication.getGameState()) {
            // In the three finished states the bar maxima are set before the progress values,
            // because ProgressBar clamps setProgress to the current max.
            case FixPointApplication.STATE_FINISHED_AUTO: /* finalizing */
            case FixPointApplication.STATE_FINISHED_STOPPED: /* waiting for confirmation */
            case FixPointApplication.STATE_FINISHED_SENT: /* final */
                /* update max fields */
                updateProgressMaxes();
                updateProgressText();
        }

        final Menu sideMenu = navigationView.getMenu();
        stopGameItem = sideMenu.findItem(R.id.stop_game);
        // Stopping the game is offered only while the game is running.
        stopGameItem.setEnabled(FixPointApplication.getGameState() == FixPointApplication.STATE_STARTED);

        personalResultsItem = sideMenu.findItem(R.id.personal_results);
        updatePersonalResultsItem();

        registerItem = sideMenu.findItem(R.id.nav_register);

        /* PointsList interface controller */
        pointsContainer = findViewById(R.id.PointsCollected);
        // The scroll-up callback lets swipe-to-refresh begin only when the points list is already
        // at its top.
        pointsController = new PointsWebView(this, pointsContainer);
        refreshLayout.setOnChildScrollUpCallback(
                (parent, child) -> canChildScrollUp(parent, child));
        // Registered here and unregistered in onDestroy, so sort-preference changes reach
        // onSharedPreferenceChanged for the whole life of the activity.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .registerOnSharedPreferenceChangeListener(this);

        refreshPointsList();
        refreshInfoPanel();
        updateSyncInfo();
        updateGameStateUi();

        // Starts the location permission chain: fine location first, then background location on
        // Android 10 and newer once fine location is granted.
        requestLocationPermissions();
        /* Handle NFC */
        if (savedInstanceState == null) {
            /*
             * If this Activity was not restarted, then it could have been
             * started by an NFC tag.  Check it.
             */
            handleNfcIntent(getIntent());
        }
    }
    /**
     * Detaches the status listener, then unbinds. It is called from onStop and when tracking is
     * disabled, and the flag turns a second call into a no-op.
     */
    private void unbindTrackService() {
        if (trackServiceBound) {
            // unbindService() does not call onServiceDisconnected(), so the listener is dropped here.
            serviceConnection.onServiceDisconnected(null);
            unbindService(serviceConnection);
            trackServiceBound = false;
        }
    }
    /**
     * Photo permission check.
     *
     */
    private boolean checkCameraAndStoragePermissions() {
        // Returns true only when both the camera and write-storage permissions are held. Otherwise
        // it requests whichever are absent under REQUEST_TAKE_PHOTO_PERMISSION and returns false,
        // so the caller must not start the capture itself.
        int cameraPermissionState =
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storagePermissionState =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (cameraPermissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    storagePermissionState != PackageManager.PERMISSION_GRANTED?
                        CAMERA_STORAGE_PERMISSIONS : CAMERA_PERMISSION,
                    REQUEST_TAKE_PHOTO_PERMISSION);
            /* requestPhotoCapture() is called from onRequestPermissionsResult() */
        }
        else if (storagePermissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS,
                    REQUEST_TAKE_PHOTO_PERMISSION);
            /* requestPhotoCapture() is called from onRequestPermissionsResult() */
        }
        else {
            return true; /* everything granted, continue */
        }
        return false;
    }
    /**
     * Same pattern for the gallery picker: true means launch now, false means a request under
     * REQUEST_PICK_PHOTO_PERMISSION is pending. Only WRITE_EXTERNAL_STORAGE is checked, but both
     * storage permissions are requested.
     */
    private boolean checkStoragePermission() {
        int readPermissionState =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readPermissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS,
                    REQUEST_PICK_PHOTO_PERMISSION);
            /* launchImagePicker() is called from onRequestPermissionsResult() */
        }
        else {
            return true; /* permission granted already, continue */
        }
        return false;
    }

    /**
     * Asks whether to accept the point without a photo. Request code 1 routes the answer to the
     * second branch of onResult, where item code 0 accepts with no photo and item code 1 reopens
     * the photo choice dialog.
     */
    private void showPhotoWarningDialog() {
        alertDialogBundle = new Bundle();
        alertDialogBundle.putInt("AlertDialogHelper.RequestCode", 1);
        alertDialogBundle.putString("AlertDialogHelper.Title",
            FixPointState.getMessage("withoutPhotoWarning"));
        alertDialogBundle.putCharSequenceArray("AlertDialogHelper.ITEMS",
            new CharSequence[]{
                FixPointState.getMessage("halfpriceMessage"),
                FixPointState.getMessage("noIMakePhoto"),
            });
        alertDialogBundle.putIntArray("AlertDialogHelper.ITEMS_CODE",
                new int[]{ 0, 1 } /* 0 accepts without photo, 1 returns to photo choice */);
        showAlertDialog();
    }
    /** Starts the camera app to take a photo for the point being accepted. */
    private void requestPhotoCapture() {
        // Builds a file name from the accept point's name and a timestamp, then launches the
        // camera with a target Uri from createPhotoUri. createPhotoUri also stores photoFileName,
        // which onPhotoCaptured reads later. A null accept point surfaces as the caught
        // NullPointerException and ends with a toast.
        try {
            @SuppressWarnings("ConstantConditions")
            FixPointApplication.PointInfo info = application.getAcceptPoint();
            // Slashes, colons and spaces in the locale's date-time text become underscores, so
            // 12:30:05 becomes 12_30_05 and the result can be used in a file name.
            String timestamp = DateFormat.getDateTimeInstance().format(new Date())
                    .replaceAll("[/\\: ]", "_");
            Uri imageUri = createPhotoUri(info.pointName + '_' + timestamp + ".jpg");
            if (imageUri != null) {
                photoCaptureLauncher.launch(imageUri);
                /* result handled by onPhotoCaptured() */
            }
            else {
                Log.e("FixPointMain",
                    "getMediaStoreUri(fileName) return null in requestPhotoCapture");
                showToast("Error");
            }
        }
        catch (NullPointerException e) {
            Log.e("FixPointMain", "NullPointerException in requestPhotoCapture", e);
            showToast("Error");
        }
    }
    /**
     * Wraps an ACTION_PICK for any image type in a chooser so the user can pick which app to use;
     * the result arrives in onPhotoPicked.
     */
    private void launchImagePicker() {
        Intent imageIntent = new Intent();
        imageIntent.setType("image/*");
        imageIntent.setAction(Intent.ACTION_PICK);
        pickPhotoLauncher.launch(
                Intent.createChooser(imageIntent, "Выберите фотографию"));
        /* result handled by onPhotoPicked() */
    }

    /**
     * Shows or hides all finalizing labels, bars and count texts together; finalizingProgressBar
     * and okImageView are set separately by updateGameStateUi.
     */
    private void setFinalizingViewsVisibility(int visibility) {
        finalizingLabelView.setVisibility(visibility);
        finalizingStateView.setVisibility(visibility);

        pointsProgressBar.setVisibility(visibility);
        trackProgressBar.setVisibility(visibility);
        imageProgressBar.setVisibility(visibility);

        pointsPercentView.setVisibility(visibility);
        trackPercentView.setVisibility(visibility);
        photosPercentView.setVisibility(visibility);

        pointsLabelView.setVisibility(visibility);
        trackLabelView.setVisibility(visibility);
        photosLabelView.setVisibility(visibility);
    }

    /**
     * Shared path for typed codes (type 0) and NFC codes (type 2). checkCode returns a PointInfo.
     * An in-range point becomes the accept point and is either accepted at once with a toast or
     * passed to the photo choice dialog, which finishes it in onResult. An out-of-range code only
     * shows its message.
     */
    private void processBarcode(String barcode, int type) {
        FixPointApplication.PointInfo pointInfo =
                application.checkCode(barcode, type);
        // An in-range point without a location, or a known but out-of-range code, asks the
        // application to write the code to an NFC tag with the same source type.
        if (pointInfo.inRange) {
            application.setAcceptPoint(pointInfo);
            /* Write barcode to NFC if requested */
            if (!pointInfo.hasLocation)
                application.tryNfcWrite(type);
            /* Ask for photo or accept the point */
            if (pointInfo.photoRequired)
                showPhotoChoiceDialog();
            else {
                // Accept code 0 means no photo; 1 and 2 are used elsewhere in this class for a
                // camera photo and a gallery photo.
                application.acceptPoint(0 /* no photo */);
                showToastResource(R.string.barcode_success);
            }
        }
        else {
            /* Handle errors */
            if (pointInfo.codeKnown)
                /* write barcode to label if we need to (barcode is known to us) */
                application.tryNfcWrite(type);
            showToast(pointInfo.message);
        }
    }

    /**
     * Flags of 0 omit BIND_AUTO_CREATE, so binding does not start TrackLogService;
     * onServiceConnected runs only if the service is running or starts later.
     */
    private void bindTrackService() {
        if (!trackServiceBound) {
            bindService(new Intent(this, TrackLogService.class),
                    serviceConnection, 0);
            trackServiceBound = true;
        }
    }
    /**
     * Checks fine location first. Only when it is already granted on Android 10 or newer does it
     * check background location. When fine location has to be requested, the background step
     * follows from onRequestPermissionsResult.
     */
    private void requestLocationPermissions() {
        int locationPermission = ContextCompat.
                checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermission != PackageManager.PERMISSION_GRANTED)
            requestFineLocation();
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            /* Android 10 and newer require background location access */
            int backgroundLocationPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (backgroundLocationPermission != PackageManager.PERMISSION_GRANTED) {
                requestBackgroundLocation();
            }
        }
    }
    /**
     * Handle an NFC Tag.
     */
    private void handleNfcIntent(@NonNull final Intent intent) {
        // Extracts a code string from an NFC intent and passes it to processBarcode with type 2.
        // Each missing piece (no message, no record, no host, no tag, no NfcA support, a short
        // read) ends the method quietly; only I/O failures show a toast.
        String barcode = null;
        final String nfcAction = intent.getAction();

        /*
         * Either get a barcode from an NDEF message with URI stored in label
         * or read it directly from the tag memory.
         */
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(nfcAction)) {
            // Retrieve the raw NDEF message from the tag
            final Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs == null || rawMsgs.length <= 0)
                return;
            NdefRecord[] records = ((NdefMessage) rawMsgs[0]).getRecords();
            if (records.length <= 0)
                return;
            Uri uri = records[0].toUri();
            barcode = uri.getHost();
            if (barcode == null)
                return;
		} else {
            /*
             * Try to get a Tag object from the intent
             */
            final Tag rfidTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (rfidTag == null)
                return;
            /*
             * Get a NfcA object for the Tag object
             */
            NfcA nfcATag = NfcA.get(rfidTag);
            // Tags that do not support NfcA yield null here.
            if (nfcATag == null)
                return;
            /*
             * READ command (0x30) starting at page 0x10
             */
            byte[] command = new byte[] {
                    (byte) 0x30, (byte) 0x10
            };
            // Stays null if connect or transceive throws, and the length check after the finally
            // block then returns early.
            byte[] pagesData = null;
            /*
             * Connect to the NfcA object for the Tag and transmit the read command.
             * Handle possible IO errors.
             */
            try {
                nfcATag.connect();
                pagesData = nfcATag.transceive(command);
            } catch (IOException e) {
                Log.e("FixPointMain", "IOException while reading Tag...", e);
                showToast("Чтение не удалась: IOException");
            } finally {
                try {
                    nfcATag.close();
                } catch (IOException e) {
                    Log.e("FixPointMain", "IOException while closing Tag...", e);
                    showToast("Завершение чтения не удалось");
                }
            }
            /*
             * Turn the first 4 bytes received from tag into a hex string code
             */
            if (pagesData == null || pagesData.length < 4)
                return;
            // Each byte becomes two lowercase hex digits, with negative bytes printed as their
            // unsigned value, so bytes 0x0A, 0xFF, 0x00, 0x7B give 0aff007b. Bytes after the
            // fourth are ignored.
            barcode = String.format("%02x%02x%02x%02x",
                                pagesData[0], pagesData[1], pagesData[2], pagesData[3]);
		}
        processBarcode(barcode, 2 /* NFC_TAG */);
    }

    /**
     * Builds and shows an AlertDialogHelper from the current bundle. A null bundle, after onResult
     * or when nothing was saved, shows nothing; this is how onRestoreInstanceState reopens a
     * dialog that was open before recreation.
     */
    private void showAlertDialog() {
        if (alertDialogBundle != null) {
            final AlertDialogHelper dialog = new AlertDialogHelper(this, alertDialogBundle);
            dialog.show(this);
        }
    }
    /**
     * Request code 0 sends the answer to the first branch of onResult.
     */
    private void showPhotoChoiceDialog() {
        alertDialogBundle = new Bundle();
        alertDialogBundle.putInt("AlertDialogHelper.RequestCode", 0);
        alertDialogBundle.putString("AlertDialogHelper.Title",
                "Данная точка предполагает бамперное взяте:");
        alertDialogBundle.putCharSequenceArray("AlertDialogHelper.ITEMS",
                new CharSequence[]{
                        "Выбрать фотографию",
                        "Сделать фотографию",
                        "Без фотографии, за полцены",
                        "Отмена взятия",
        });
        // Item codes follow item order: the four items map to 2 (gallery), 3 (camera), 4 (no
        // photo) and 0 (cancel), matching the inner switch of onResult for request code 0.
        alertDialogBundle.putIntArray("AlertDialogHelper.ITEMS_CODE",
                new int[] { 2, 3, 4, 0 });
        showAlertDialog();
    }
    /**
     * Returns the Uri the camera app writes to and records photoFileName as a side effect, or
     * returns null when no destination could be made. On Android 10 and newer a MediaStore row is
     * inserted under Pictures/<game name> and its path is read back; earlier versions use a plain
     * file in the same folder.
     */
    private Uri createPhotoUri(String filename) {
        Uri imageUri = null;
        /* In Android 10 and above should create a media store including full path. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + File.separator + FixPointState.state.gameName);
            // The inserted row's Uri is what the camera receives; its file path is looked up only
            // to fill photoFileName.
            imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            photoFileName = getRealPathFromUri(imageUri);
        }
        else {
            /* before Android 10 photos are stored as files in a single folder */
            File sdcard = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                    FixPointState.state.gameName);
            // A folder that cannot be created only triggers a toast; the exists check below then
            // leaves imageUri null.
            if (!sdcard.exists() && !sdcard.mkdirs())
                showToast("Не сумел создать папку для фотографий");
            if (sdcard.exists()) {
                /* Reset VM policy so that a file:// Uri can be passed to the camera app */
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                // Installing a freshly built policy replaces the whole VM policy, so any other VM
                // checks set earlier are dropped as well.
                StrictMode.setVmPolicy(builder.build());

                File photoFile = new File(sdcard.getPath(), filename);
                photoFileName = photoFile.toString();
                imageUri = Uri.fromFile(photoFile);
            }
        }
        return imageUri;
    }
    /**
     * Request code 3 with a text input. onResult uses the typed text as the new point's name on OK
     * (code 1) and clears the accept point on cancel (code 0).
     */
    private void showCreatePointDialog() {
        alertDialogBundle = new Bundle();
        alertDialogBundle.putInt("AlertDialogHelper.RequestCode", 3); /* Request Create Point Dialog */
        alertDialogBundle.putString("AlertDialogHelper.Title",
                "Такой точки еще нет, создать?");
        alertDialogBundle.putInt("AlertDialogHelper.ARG_OK_CODE    ", 1);
        alertDialogBundle.putInt("AlertDialogHelper.ARG_CANCEL_CODE", 0);
        alertDialogBundle.putBoolean("AlertDialogHelper.ARG_TEXT_INPUT ", true);
        showAlertDialog();
    }
    private String getRealPathFromUri(Uri contentUri) {
        String result;
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null)
            result = contentUri.getPath();
        else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = (index >= 0)? cursor.getString(index) : null;
            cursor.close();
        }
        return result;
    }

    /**
     * Formats a time for the drawer relative to now: an earlier year and a later year each return
     * a fixed word, the same day gives only HH:mm, and any other day of the current year gives
     * HH:mm dd.MM.
     */
    private String formatRelativeDate(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar reference = Calendar.getInstance();
        reference.setTime(date);

        String timePattern;
        // Date.getYear counts years from 1900, so 1900 is added before comparing with the Calendar
        // year.
        if (now.get(Calendar.YEAR) > date.getYear() + 1900)
            return "Давно";
        if (now.get(Calendar.YEAR) < date.getYear() + 1900)
            return "Не скоро";
        // Date.getMonth is zero-based like Calendar.MONTH, so the two compare directly; getDate is
        // the day of the month.
        if (now.get(Calendar.MONTH) == date.getMonth() &&
            now.get(Calendar.DAY_OF_MONTH) == date.getDate())
            timePattern = "HH:mm";
        else
            timePattern = "HH:mm dd.MM";

        SimpleDateFormat timeFormat = new SimpleDateFormat(timePattern, Locale.getDefault());
        // The formatter uses the same default time zone as the Calendar fields compared above, so
        // the shown time matches the day test.
        timeFormat.setTimeZone(reference.getTimeZone());

        return timeFormat.format(date);
    }
    /**
     * The Stats totals are narrowed to int because ProgressBar only accepts int maxima.
     */
    private void updateProgressMaxes() {
        /* Update maximum of finalizing progress bars */
        FixPointApplication.Stats stats = application.getStats();
        pointsProgressBar.setMax((int)stats.pointsTotal);
        trackProgressBar.setMax((int)stats.trackTotal);
        imageProgressBar.setMax((int)stats.photosTotal);
    }
    /**
     * Start count down until the game start or finish.
     */
    private void startCountdown() {
        // Cancelling first means two timers never write the subtitle at the same time.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        Calendar cal = Calendar.getInstance();
        // Milliseconds until start and until finish; a missing time counts as 0 and a passed time
        // is negative. For example, a passed start and a finish 90 s away give start < 0 and
        // finish = 90000, so a finish countdown runs. When neither is positive no timer is created
        // and the subtitle is left as it is.
        long start = FixPointState.state.startTime == null?0 :
                FixPointState.state.startTime.getTime() - cal.getTimeInMillis();
        long finish = FixPointState.state.finishTime == null? 0 :
                FixPointState.state.finishTime.getTime() - cal.getTimeInMillis();
        if (start > 0)
            countDownTimer = new CountdownSubtitleTimer("До начала ", start, 1000);
        else if (finish > 0)
            countDownTimer = new CountdownSubtitleTimer("До окончания ", finish, 1000);
        else
            return;
        countDownTimer.start();
    }

    public void showToastResource(int resource) {
        showToast(getResources().getText(resource));
    }
    /**
     * A null message is ignored; toasts are centered vertically and use the long duration.
     */
    public void showToast(CharSequence message) {
        if (message == null)
            return;
        Toast toast = Toast.makeText(this, message,  Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }
    /** open Personal Results Activity */
    public void openPersonalResults() {
        // Refreshes the drawer item's enabled state before opening the results screen.
        updatePersonalResultsItem();
        startActivity(new Intent(this, PersonalResultsActivity.class));
    }
    /** refresh list of collected points */
    public void refreshPointsList() {
        pointsController.loadAllData();
    }
    /**
     * Brings the newest point into view. With one point only item 0 is redrawn; otherwise the
     * newest is the last index when sorting newest last, or index 0 otherwise. For example, 5
     * points sorted newest last scroll to and insert position 4.
     */
    public void scrollToLatestPoint() {
        FixPointApplication app = FixPointApplication.getInstance();
        int lastPoint = app.store.points.size();
        if (lastPoint == 1)
            pointsController.onItemChanged(0);
        else {
            lastPoint = app.sortNewestLast ? lastPoint - 1 : 0;
            pointsController.scrollToPoint(lastPoint);
            pointsController.onItemInserted(lastPoint);
        }
    }
    /**
     * When the list is not sorted newest last, the position is mirrored as size − p − 1, so with 5
     * points position 0 becomes 4.
     */
    public void onPointSelected(int itemPosition) {
        FixPointApplication app = FixPointApplication.getInstance();
        if (!app.sortNewestLast)
            itemPosition = app.store.points.size() - itemPosition - 1;
        pointsController.onItemChanged(itemPosition);
        // While finalizing, the sent/total texts are refreshed as well.
        if (FixPointApplication.getGameState() == FixPointApplication.STATE_FINISHED_AUTO)
            updateProgressText();
    }

    /**
     * Sets up the finalizing area for the game state: hidden before and during the game, shown
     * with a red title while sending, a lighter red while waiting for confirmation, and green with
     * the OK image once everything is sent. Maxima are always set before progress values so
     * setProgress is not clamped.
     */
    void updateGameStateUi() {
        switch (FixPointApplication.getGameState()) {
            case FixPointApplication.STATE_PREPARING:
            case FixPointApplication.STATE_WAITING_FOR_START:
            case FixPointApplication.STATE_STARTED:
                setFinalizingViewsVisibility(View.GONE);
                okImageView.setVisibility(View.GONE);
                break;
            case FixPointApplication.STATE_FINISHED_AUTO: /* finalizing */
                setFinalizingViewsVisibility(View.VISIBLE);
                okImageView.setVisibility(View.INVISIBLE);
                finalizingLabelView.setText("Игра завершается:");
                finalizingLabelView.setTextColor(0xFFFF0000);
                finalizingStateView.setText("Информация передается на сервер...");
                /* update max fields */
                updateProgressMaxes();
                updateProgressText();
                break;
            case FixPointApplication.STATE_FINISHED_STOPPED: /* waiting for confirmation */
                setFinalizingViewsVisibility(View.VISIBLE);
                okImageView.setVisibility(View.INVISIBLE);
                finalizingLabelView.setText("Игра завершается:");
                finalizingLabelView.setTextColor(0xFFFF5050);
                finalizingStateView.setText("Информация передана на сервер, ждем подтверждения...");
                updateProgressMaxes();
                updateProgressText();
                break;
            case FixPointApplication.STATE_FINISHED_SENT: /* final */
                // Only the final state hides finalizingProgressBar; the other states leave its
                // visibility as it was.
                finalizingProgressBar.setVisibility(View.INVISIBLE);
                setFinalizingViewsVisibility(View.VISIBLE);
                okImageView.setVisibility(View.VISIBLE);
                finalizingLabelView.setText("Игра завершена!");
                finalizingLabelView.setTextColor(0xFF50FF50);
                finalizingStateView.setText("Вся информация передана на сервер");
                updateProgressMaxes();
                updateProgressText();
        }
    }
    /** Update finalizing progress status */
    @SuppressLint("DefaultLocale")
    public void updateProgressText() {
        // Progress values and sent/total texts are read from the same Stats object; sent counters
        // are read with get(), so 3 of 10 points sent shows 3/10.
        FixPointApplication.Stats stats = application.getStats();
        pointsProgressBar.setProgress((int)stats.pointsSent.get());
        trackProgressBar.setProgress((int)stats.trackSent.get());
        imageProgressBar.setProgress((int)stats.photosSent.get());

        pointsPercentView.setText(String.format("%d/%d",
                stats.pointsSent.get(), stats.pointsTotal));
        trackPercentView.setText(String.format("%d/%d",
                stats.trackSent.get(), stats.trackTotal));
        photosPercentView.setText(String.format("%d/%d",
                stats.photosSent.get(), stats.photosTotal));
    }
    /**
     * Enables and shows the toolbar GNSS item and binds the track service when tracking is on, and
     * hides it and unbinds when it is off. Before the menu exists only the binding changes.
     */
    public void setTrackingEnabled(boolean enabled) {
        if (gnssStatusItem != null) {
            gnssStatusItem.setEnabled(enabled); /* allow to show dialog */
            gnssStatusItem.setVisible(enabled); /* allow to see in on the toolbar */
        }
        if (enabled)
            bindTrackService();
        else
            unbindTrackService();
    }
    /**
     * Refresh the navigation drawer.
     */
    public void refreshInfoPanel() {
        // Registration is enabled only when isGameStopped reports true.
        stopGameItem.setEnabled(FixPointApplication.getGameState() == FixPointApplication.STATE_STARTED);
        registerItem.setEnabled(FixPointApplication.isGameStopped());
        updatePersonalResultsItem();

        // A null field leaves the previous text in place.
        if (FixPointState.state.gameName != null)
            gameNameView.setText(FixPointState.state.gameName);
        if (FixPointState.state.categoryName != null)
            categoryNameView.setText(FixPointState.state.categoryName);
        if (FixPointState.state.startTime != null)
            startTimeView.setText(formatRelativeDate(FixPointState.state.startTime));
        if (FixPointState.state.finishTime != null)
            finishTimeView.setText(formatRelativeDate(FixPointState.state.finishTime));
        // The crew number and toolbar title appear only after registration.
        if (FixPointApplication.isRegistered()) {
            crewNumberView.setText(FixPointState.state.crewNumber);
            toolbar.setTitle(FixPointState.state.gameName);
        }

        // The countdown is restarted because the start or finish times may have changed with the
        // state.
        startCountdown();
        navigationView.invalidate();
    }
    /* Personal results are available when the game is final */
    public void updatePersonalResultsItem() {
        personalResultsItem.setEnabled(FixPointApplication.getGameState() == FixPointApplication.STATE_FINISHED_SENT);
    }
    public void updateSyncInfo() {
        // Shows the last session time, whether it succeeded, and the unsent point and track counts
        // on separate lines; the text is cleared when not registered or when no session has
        // started.
        if (FixPointApplication.isRegistered() && application.sessionStart != null) {
            String syncInfo = "Синхронизация: " +
                        formatRelativeDate(application.sessionStart.getTime());
            syncInfo += application.sessionActive? " успешно" : " неуспешно";
            long pointsN = application.getTracker().getUnsavedPointCount();
            long locationsN = application.getTracker().getUnsavedTrackCount();
            syncInfo += "\nнепереданных точек: " + pointsN;
            syncInfo += "\nнепереданного трека: " + locationsN;
            syncInfoView.setText(syncInfo);
        }
        else {
            syncInfoView.setText("");
        }
        navigationView.invalidate();
    }
    @Override
    public void onTrackStateChanged(boolean active, boolean positionAvailable) {
        gnssActive = active;
        if (gnssStatusItem != null) {
            int color;
            if (gnssActive) { /* GNSS active: Green / Gray */
                color = positionAvailable? 0xFF80FF80 /* Green */ : 0xFF808080 /* Gray */;
            }
            else { /* GNSS is not active: Red */
                color = 0xFFFF0000;
            }
            gnssStatusItem.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Called by the navigation drawer container when the user clicks
     * on the menu item. Starts the appropriate activity.
     *
     * @param item Item clicked by the user
     * @return True if the click was handled
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.nav_register:
                intent = new Intent(this, LoginActivity.class);
                break;
            // Stopping needs confirmation; only OK moves the game to the finishing state, through
            // onStopGameConfirmed.
            case R.id.stop_game: {
                androidx.appcompat.app.AlertDialog.Builder builder =
                        new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle("Завершить игру?!");
                builder.setMessage(
                "После завершения игры взятие точек " +
                "будет невозможно, запись треклога будет остановлена");
                builder.setCancelable(true);
                builder.setPositiveButton("OK", (dialog, id) -> onStopGameConfirmed(dialog, id));
                builder.setNegativeButton("Cancel", null);
                builder.show();
                return true;
            }
            case R.id.about:
                intent = new Intent(this, AboutActivity.class);
                break;
            case R.id.personal_results:
                intent = new Intent(this, PersonalResultsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                break;
            case R.id.nav_settings:
                intent = new Intent(this, FixPointPreferenceActivity.class);
                break;
            case R.id.show_photos:
                /* Open showBumperImages Activity */
                int firstPointWithPhoto = -1;
                // Finds the first stored point with a photo file name so the image viewer opens
                // there; when none has one, a toast is shown instead.
                for (int i = 0; i < application.store.points.size(); i++)
                    if (application.store.points.elementAt(i).bumperImageFileName != null) {
                        firstPointWithPhoto = i;
                        break;
                    }
                if (firstPointWithPhoto < 0) {
                    showToast("Фотографии не найдены");
                    return true;
                }
                intent = new Intent(this, BumperImageActivity.class);
                intent.putExtra(BumperImageActivity.EXTRA_POINT_NUM, firstPointWithPhoto);
                startActivity(intent, null);
                return true;
            // Unknown items still report the click as handled, so nothing else processes them.
            default:
                return true;
        }
        startActivity(intent);
        return true;
    }

    /**
     * Swipe-to-refresh asks this before starting a pull; true means the gesture scrolls the list
     * instead.
     */
    private boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        return pointsController.canScrollUp();
    }
    private void onStopGameConfirmed(DialogInterface dialog, int id) {
        // The game moves to STATE_FINISHED_AUTO through the application's state machine, which
        // receives the application context rather than this activity.
        FixPointApplication.stateMachine.setState(FixPointApplication.STATE_FINISHED_AUTO /* finalizing */,
                getApplicationContext());
        drawerLayout.closeDrawers(); /* close open drawer */
    }
    private void onManualCodeEntered(EditText barCodeEdit, DialogInterface dialog, int id) {
        // Typed codes go through processBarcode like NFC codes, with source type 0.
        processBarcode(barCodeEdit.getText().toString(), 0 /* typed */);
    }
    private void showManualCodeDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(this);
        final EditText barCodeEdit = new EditText(this);
        builder.setView(barCodeEdit);
        builder.setTitle("Введите код:");
        builder.setPositiveButton("OK", (dialog, id) -> onManualCodeEntered(barCodeEdit, dialog, id));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    /**
     * When the system says a rationale should be shown, a non-cancelable dialog explains the need
     * first; otherwise the request is made directly. Both paths use
     * REQUEST_BACKGROUND_LOCATION_PERMISSION.
     */
    private void requestBackgroundLocation() {
        Log.w("FixPointMain", "Background location permission is not granted. Requesting permission");
        final String[] permissions = new String[] {
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        };
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("FixPoint");
            builder.setMessage("Постоянный доступ к GPS требуется для ускорения взятия точек и записи треклога.\n" +
                    "Выберите 'Разрешить в любом режиме'");
            builder.setPositiveButton("OK",
                    (dialog, which) -> requestBackgroundLocationFromDialog(permissions, dialog, which));
            builder.setCancelable(false);
            builder.show();
        }
        else {
            ActivityCompat.requestPermissions(this, permissions,
                    REQUEST_BACKGROUND_LOCATION_PERMISSION);
        }
    }
    /**
     * Same pattern for fine location, with an indefinite snackbar as the rationale; it stays until
     * its action requests the permission.
     */
    private void requestFineLocation() {
        Log.w("FixPointMain", "Fine location permission is not granted. Requesting permission");
        final String[] permissions = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            Snackbar.make(pointsContainer,
                    "Доступ к GPS требуется для взятия точек и записи треклога",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, view -> requestFineLocationFromSnackbar(permissions, view))
                    .show();
        }
        else {
            ActivityCompat.requestPermissions(this, permissions,
                    REQUEST_LOCATION_PERMISSION);
        }
    }
    @Override
    public void onRefresh() {
        // Pull-to-refresh asks the application to reload the game.
        application.refreshGame();
        // The spinner is stopped as soon as refreshGame() returns.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Handles the camera result. Success with a known file attaches the path to the accept point
     * and accepts with code 1, then clears photoFileName so the path is not attached twice. A
     * failed capture or a missing path shows a toast and then the no-photo warning dialog.
     */
    private void onPhotoCaptured(Boolean success) {
        if (success) {
            if(photoFileName != null) {
                @SuppressWarnings("ConstantConditions")
                FixPointApplication.PointInfo acceptPoint = application.getAcceptPoint();
                // A lost accept point only produces a toast; nothing is accepted and the warning
                // dialog is not shown.
                if(acceptPoint == null) {
                    Log.d("FixPointMain", "point info == null!!");
                    showToast("Что-то пошло не так, попробуйте еще раз.");
                    return;
                }
                acceptPoint.bumperImageFileName = photoFileName;
                photoFileName = null;
                application.acceptPoint(1 /* photo taken */);
                return;
            }
            else
                showToast("Нет файла с фотографией!");
        }
        else
            showToast("Фотография не получилась!");
        showPhotoWarningDialog();
    }
    /**
     * Result code 0 from the capture activity means a code was read; any other code shows
     * barcode_error formatted with the result. A login barcode forwards its extras to
     * LoginActivity. Otherwise the point returned by application.getAcceptPoint() is examined with
     * the same range, NFC and photo rules as processBarcode, using source type 1, and organizer
     * bypass offers to create the point.
     */
    private void onBarcodeResult(ActivityResult result) {
        /* barcode capture reports success with result code 0 */
        if (result.getResultCode() == 0) {
            Intent data = result.getData();
            if (data != null &&
                    data.getBooleanExtra("LoginInfoBarcode", false)) {
                startActivity(
                        new Intent(this, LoginActivity.class).putExtras(data));
            }
            else {
                FixPointApplication.PointInfo info = application.getAcceptPoint();
                if (info != null) {
                    if (info.organizerBypass)
                        showCreatePointDialog();
                    else if (info.inRange) {
                        /* Write barcode to NFC if requested */
                        if (!info.hasLocation)
                            application.tryNfcWrite(1 /* camera */);
                        /* we either show photo dialog or accept */
                        if (info.photoRequired)
                            showPhotoChoiceDialog();
                        else {
                            // Unlike processBarcode, no success toast is shown on this path.
                            application.acceptPoint(0 /* no photo */);
                        }
                    }
                    else {
                        /* if barcode is known to us then write code to NFC */
                        if (info.codeKnown)
                            application.tryNfcWrite(1 /* camera */);
                        // Out-of-range points are dropped so that a later dialog answer cannot
                        // accept them.
                        application.clearAcceptPoint();
                    }
                }
            }
        }
        else showToast(String.format(getString(R.string.barcode_error), result));
    }
    /**
     * Handles the gallery result. A cancel, a missing intent or Uri, or a Uri without a resolvable
     * path all fall back to the no-photo warning dialog; a resolved path is attached to the accept
     * point and accepted with code 2.
     */
    private void onPhotoPicked(ActivityResult data) {
        if (data.getResultCode() == Activity.RESULT_OK) {
            Intent intent = data.getData();
            String photoFilePath;
            if (intent == null) {
                showToast("Фотография не выбрана!");
                showPhotoWarningDialog();
                return;
            }
            Uri uri = intent.getData();
            if (uri == null ||
                 (photoFilePath = getRealPathFromUri(uri)) == null)
            {
                showToast("Фотография не выбрана!");
                showPhotoWarningDialog();
                return;
            }
            FixPointApplication.PointInfo info = application.getAcceptPoint();
            if (info == null) {
                Log.d("FixPointMain", "point info == null!!");
                showToast("Что-то пошло не так, попробуйте еще раз.");
                return;
            }
            info.bumperImageFileName = photoFilePath;
            application.acceptPoint(2 /* photo selected */);
            return;
        }
        showPhotoWarningDialog();
    }
    /**
     * Single callback for every AlertDialogHelper dialog. requestCode says which dialog it was (0
     * photo choice, 1 no-photo warning, 2 location settings, 3 point creation), resultCode is the
     * item code from that dialog's bundle, and message carries the typed text of the creation
     * dialog.
     */
    @Override
    public void onResult(int requestCode, int resultCode, String message) {
        /*
         * Result from AlertDialogHelper, saved bundle is not needed any more.
         * It is saved in onSaveInstanceState while the dialog is shown.
         */
        alertDialogBundle = null;
        switch  (requestCode) {
            case 0: /* Photo choice dialog */
                switch(resultCode) {
                    case 0: /* Cancel */
                        application.clearAcceptPoint();
                        break;
                    // Code 1 is not among the photo choice item codes, so it does nothing.
                    case 1:
                        break;
                    case 2: /* OK Photo from gallery */
                        // When the permission is absent, the picker starts later from
                        // onRequestPermissionsResult.
                        if(checkStoragePermission())
                            launchImagePicker();
                        break;
                    case 3: /* OK Photo from camera */
                        if(checkCameraAndStoragePermissions())
                            requestPhotoCapture();
                        break;
                    // Choosing no photo goes through the warning dialog before anything is
                    // accepted.
                    case 4: /* NO, accept as bumper without photo */
                        showPhotoWarningDialog();
                        break;
                }
                break;
            case 1: /* Warning: bumper point without photo */
                switch(resultCode) {
                    case 0:
                        application.acceptPoint(0 /* no photo */);
                        break;
                    case 1: /* NO, not that way, show photo dialog back */
                        showPhotoChoiceDialog();
                        break;
                }
                break;
            // No dialog built in this class uses request code 2; result code 1 opens the system
            // location settings.
            case 2: /* Open Settings dialog */
                switch(resultCode) {
                    case 1: /* Settings requested */
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        break;
                }
                break;
            case 3: /* Create point suggestion */
                switch(resultCode) {
                    case 0:
                        application.clearAcceptPoint();
                        break;
                    // Turns the accept point into an in-range point with no location that requires
                    // a photo, named with the typed text, asks for an NFC write as a camera code,
                    // and continues with the photo choice. The accept point must still be set, as
                    // it was when onBarcodeResult opened this dialog.
                    case 1: /* Create point, part of normal barcode processing */
                        FixPointApplication.PointInfo info = application.getAcceptPoint();
                        info.inRange = true;
                        info.hasLocation = false;
                        info.photoRequired = true;
                        info.pointName = message;
                        application.tryNfcWrite(1 /* camera */);
                        showPhotoChoiceDialog();
                        break;
                }
        }
    }
    /**
     * Handle a menu item click
     *
     * @param item Item that was clicked
     * @return True if the click was handled
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.gnss_status_info:
                new GnssStateFragment().show(
                        getSupportFragmentManager(),
                        "dialog");
                return true;
            case R.id.action_read_barcode:
                // Barcode capture runs as a separate activity; its result is delivered to
                // onBarcodeResult.
                barcodeLauncher.launch(new Intent(this, BarcodeCaptureActivity.class));
                return true;
            case R.id.manual_code_input:
                showManualCodeDialog();
                return true;
            case R.id.action_game_info:
                intent = new Intent(this, GameInfoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                return true;
            // The drawer toggle makes the toolbar's navigation icon report this id, so it opens
            // the drawer.
            case android.R.id.home: /* hamburger icon is home button */
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs after onCreate, so crewNumberView and toolbar exist. gnssStatusItem is captured
        // here for onTrackStateChanged and setTrackingEnabled.
        getMenuInflater().inflate(R.menu.tool_bar_menu, menu);
        gnssStatusItem = menu.findItem(R.id.gnss_status_info);
        // Any state other than preparing shows the crew number and game name.
        if (FixPointApplication.getGameState() != FixPointApplication.STATE_PREPARING) {
            crewNumberView.setText(FixPointState.state.crewNumber);
            toolbar.setTitle(FixPointState.state.gameName);
        }
        // Outside STATE_STARTED no binding is made and the GNSS item is hidden and disabled.
        if (FixPointApplication.getGameState() == FixPointApplication.STATE_STARTED)
            bindTrackService();
        else {
            gnssStatusItem.setEnabled(false);
            gnssStatusItem.setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations made in onCreate() so the application, the preferences and the
        // countdown stop calling into this activity once it is destroyed.
        application.setMainActivity(null);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroy();
    }
    /**
     * Intents can be delivered here when a new NFC tag is read.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent() still returns the original intent, so the new one is handled directly.
        super.onNewIntent(intent);
        handleNfcIntent(intent);
    }

    /**
     * Once the permission request is completed, this code gets called for each results
     * @param requestCode one of the REQUEST_*_PERMISSION codes
     * @param permissions requested permissions
     * @param grantResults results of the request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Continues the flows that were paused by permission dialogs, keyed by the request code
        // each one used.
        String TAG = "FixPointMain";
        AlertDialog.Builder builder;
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION:
                // An empty result array, which the platform delivers when the request is
                // interrupted, is handled like a grant here. A denial shows an explanatory dialog,
                // and no background request follows.
                if (grantResults.length == 0 ||
                    grantResults[0] != PackageManager.PERMISSION_DENIED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        requestBackgroundLocation();
                }
                else {
                    builder = new AlertDialog.Builder(this)
                        .setTitle("FixPoint")
                        .setMessage("Требуется разрешить доступ к GPS, иначе невозможна фиксация точек")
                        .setPositiveButton(R.string.ok, null);
                    builder.show();
                }
            break;
            // A background-location denial only shows an advisory dialog; nothing else changes.
            case REQUEST_BACKGROUND_LOCATION_PERMISSION:
                if (grantResults.length != 0 &&
                    grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    builder = new AlertDialog.Builder(this)
                        .setTitle("FixPoint")
                        .setMessage("Рекомендуется разрешить постоянный доступ к GPS");
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                }
                break;
            // Both photo request codes continue the action that checkCameraAndStoragePermissions()
            // or checkStoragePermission() deferred. The capture starts only with the camera
            // granted; a denial goes to the warning dialog, as a failed capture does.
            case REQUEST_TAKE_PHOTO_PERMISSION:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED)
                    requestPhotoCapture();
                else
                    showPhotoWarningDialog();
                break;
            // The picker is launched whatever the storage result was.
            case REQUEST_PICK_PHOTO_PERMISSION:
                launchImagePicker();
                break;
            default:
                // Codes not listed here are passed on to the superclass.
                Log.d(TAG, "Got unexpected permission result: " + requestCode);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the values saved by onSaveInstanceState; the activity can be recreated while
        // the camera runs, and onPhotoCaptured needs photoFileName afterwards.
        photoFileName = savedInstanceState.getString("PHOTO_FILE_NAME");
        alertDialogBundle = savedInstanceState.getBundle("ALERT_DIALOG_BUNDLE");
        // Reopens the dialog that was showing, if its bundle was saved.
        showAlertDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sort order is reloaded each time the activity comes back to the foreground.
        application.loadSortOrder();
        if (FixPointApplication.getGameState() == FixPointApplication.STATE_STARTED)
            bindTrackService();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle is null when no dialog is pending, and a null saved bundle means nothing is
        // reopened on restore.
        outState.putBundle("ALERT_DIALOG_BUNDLE", alertDialogBundle);
        outState.putString("PHOTO_FILE_NAME", photoFileName);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                            String key) {
        // Only the sort style affects this screen: the order is reloaded and the whole list is
        // redrawn.
        if (key.equals("points_sort_style")) {
            application.loadSortOrder();
            pointsController.loadAllData();
        }
    }

    @Override
    public void onStop() {
        // The binding lasts from onResume, or menu creation, until onStop, so the service stops
        // reporting to an activity that is no longer visible.
        unbindTrackService();
        super.onStop();
    }
}
