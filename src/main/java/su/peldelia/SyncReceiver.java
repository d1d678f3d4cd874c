/*
 * Starts SyncService whenever a broadcast reaches this receiver, without reading the intent's
 * action or extras.
 */
package su.peldelia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SyncReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
    	Log.i("FixPoint","SyncReceiver::onReceive");
        Intent serviceIntent=new Intent(context,SyncService.class);
        context.startService(serviceIntent);
    }
}
