package su.peldelia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by SyncReceiver on the sync alarm: runs one sync pass, arms the next alarm and stops.
 */
public class SyncService extends Service {
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        FixPointApplication.getInstance().refreshIfActive();
        FixPointApplication.scheduleSyncAlarm(this);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
