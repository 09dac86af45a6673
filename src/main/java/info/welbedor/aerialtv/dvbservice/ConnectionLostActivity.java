/*
 * Base activity that watches the DVB service's local status broadcasts while it is visible, and
 * closes when the service stops or fails. The receiver is built in onCreate, registered in onStart
 * and unregistered in onStop, so status changes are handled only between those calls. A STOPPED
 * status just finishes the activity. An ERROR status passes its exceptions to onErrors, which
 * opens the splash screen with them and then finishes.
 */
package info.welbedor.aerialtv.dvbservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import info.welbedor.aerialtv.activities.splash.SplashScreen;
import info.welbedor.common.Log;

import java.util.LinkedList;

public abstract class ConnectionLostActivity extends DvbServiceActivity {
    private static final String TAG = ConnectionLostActivity.class.getSimpleName();
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new ServiceReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(DvbService.BROADCAST_ACTION));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onErrors(LinkedList<Exception> ex) {
        Log.debug(TAG, "ConnectionLost");
        SplashScreen.startWithErrors(this, ex);
        finish();
    }

    private class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            DvbService.ServiceStatus status = DvbService.getStatus(intent);
            switch (status.state) {
                // States other than STOPPED and ERROR fall through this switch and are ignored.
                case STOPPED:
                    finish();
                    break;
                case ERROR:
                    onErrors(status.exceptions);
                    break;
            }
        }
    }
}
