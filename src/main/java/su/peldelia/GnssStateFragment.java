/*
 * Shows a dialog with the current GNSS fix: latitude, longitude, seconds since the fix, a time
 * derived from the fix, and an RMS dispersion over the track history. onStart binds to
 * TrackLogService, and once connected the fragment registers itself as its track-info listener.
 * Updates from the service are posted to the UI thread and rendered by showFix. onStop unregisters
 * the listener and unbinds. Separately, a Timer created in onCreateView refreshes the two time
 * labels every second from the last stored Location, and onDestroyView cancels it.
 */
package su.peldelia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import su.peldelia.ui.TextViewWithHint;

public class GnssStateFragment extends androidx.fragment.app.DialogFragment implements TrackLogService.TrackInfoListener {

    TextViewWithHint latText;
    TextViewWithHint lonText;
    TextViewWithHint lastFixTimeText;
    TextViewWithHint dispersionText;
    TextViewWithHint gnssTimeText;
    /**
     * Last fix passed to showLocation and read by the per-second timer refresh. It is null until a
     * fix is known, and while null the time labels keep their previous text.
     */
    private Location location = null;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private TrackLogService.LocalBinder trackLogBinder = null;
    private Timer labelTimer = null;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The cast assumes the service hands out its LocalBinder, which works only for
                    // a service in the same process. Registration happens here, not in onStart,
                    // because the binder exists only after connecting.
                    trackLogBinder = (TrackLogService.LocalBinder) service;
                    trackLogBinder.setHistoryListener(GnssStateFragment.this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    if (trackLogBinder != null) {
                        trackLogBinder.setHistoryListener(null);
                        trackLogBinder = null;
                    }
                }
            };

    public GnssStateFragment() {
    }

    private void showFixOnUi(final FixPointApplication.TrackInfo trackInfo) {
        showFix(trackInfo);
    }

    @SuppressLint({"DefaultLocale"})
    private void showLocation(Location newLocation) {
        // A null location is stored as well, which halts the timer refresh while the existing text
        // stays on screen.
        this.location = newLocation;
        if (newLocation != null) {
            latText.setText(String.format("%.6f", location.getLatitude()));
            lonText.setText(String.format("%.6f", location.getLongitude()));
            updateTimeLabels();
        }
    }

    @SuppressLint({"DefaultLocale"})
    private void updateTimeLabels() {
        if (location != null) {
            long gps_unix_time = location.getTime();
            // Age of the fix, converted from nanoseconds to milliseconds
            double diff = (double) (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000;
            long diff_ms = Math.round(diff);
            // Integer division gives whole seconds, e.g. 2600 ms shows "2".
            lastFixTimeText.setText(String.format("%d", diff_ms / 1000));

            // Adds the fix's age to its UTC time to estimate the current time on the satellite
            // clock, e.g. a fix stamped 12:00:00 that is 3000 ms old shows 12:00:03.
            Date time = new Date(diff_ms + gps_unix_time);
            gnssTimeText.setText(timeFormat.format(time));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog window exists by onResume, so its width can be widened to the full screen
        // here.
        WindowManager.LayoutParams params = this.requireDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.requireDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onStart() {
        super.onStart();

        final Intent bindIntent = new Intent(getActivity(), TrackLogService.class);
        // Flag 0 does not create the service, so the connection is made only while TrackLogService
        // is running.
        getActivity().bindService(bindIntent, serviceConnection, 0);
    }

    @Override
    public void onStop() {
        if (trackLogBinder != null) {
            // The listener is cleared before unbinding so the service stops calling into a stopped
            // fragment.
            trackLogBinder.setHistoryListener(null);
        }
        getActivity().unbindService(serviceConnection);
        super.onStop();
    }

    public void showFix(FixPointApplication.TrackInfo trackInfo) {
        showLocation(trackInfo.location);
        // Prints the RMS distance to one decimal followed by the history count, e.g. 2.345 and 10
        // give "2.3 из 10".
        dispersionText.setText(String.format("%.1f из %d", trackInfo.rmsDistance, trackInfo.historySize));
    }

    @Override
    public void onTrackInfoUpdated(final FixPointApplication.TrackInfo trackInfo) {
        // Updates may arrive off the UI thread. They are posted to it, and dropped when getActivity()
        // returns null.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> showFixOnUi(trackInfo));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gnss_state, container, false);
        view.setMinimumWidth(300);

        latText = view.findViewById(R.id.lat);
        lonText = view.findViewById(R.id.lon);
        lastFixTimeText = view.findViewById(R.id.lastFixTime);
        dispersionText = view.findViewById(R.id.dispersion);
        gnssTimeText = view.findViewById(R.id.gnss_time);

        this.latText.setText("---");
        this.lonText.setText("---");
        this.dispersionText.setText(String.valueOf(view.getWidth()));
        this.gnssTimeText.setText("---");

        this.latText.setHint("Широта");
        this.lonText.setHint("Долгота");
        this.dispersionText.setHint("Ср.Кв.Откл");
        this.lastFixTimeText.setHint("Время после последнего фикса");
        this.gnssTimeText.setHint("Время по спутникам");

        // Fills the fields from the application's last known location so the dialog is not blank
        // until the first service update.
        showLocation(FixPointApplication.getInstance().getLastLocation());

        labelTimer = new Timer();
        // Runs immediately and then every 1000 ms on the Timer's own thread. Each run posts the
        // label refresh to the UI thread, and skips it while the fragment has no activity.
        labelTimer.scheduleAtFixedRate(new TimerTask() {
            private void updateLabels() {
                updateTimeLabels();
            }

            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> updateLabels());
                }
            }
        }, 0, 1000);

        return view;
    }

    @Override
    public void onDestroyView() {
        // The timer is made with the view, so it ends with it.
        labelTimer.cancel();
        super.onDestroyView();
    }
}
