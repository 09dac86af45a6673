/*
 * Base activity that starts the DVB service and reacts to its status broadcasts while it is
 * visible. sendToService starts the service with the given ports and device name. The answer comes
 * back as a local broadcast, which the receiver (registered from onStart to onStop) turns into
 * connectToService on OK or onErrors otherwise. A broadcast that arrives while the activity is
 * stopped is not seen.
 */
package info.welbedor.aerialtv.dvbservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class DvbServiceStarterActivity extends DvbServiceActivity {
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

    protected void sendToService(int controlPort, int transferPort, String deviceName) {
        DvbService.start(this, controlPort, transferPort, deviceName);
    }

    private class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            DvbService.ServiceStatus status = DvbService.getStatus(intent);
            switch (status.state) {
                // A stopped service is handled like a failed one here, so its exceptions go to
                // onErrors.
                case STOPPED:
                case ERROR:
                    onErrors(status.exceptions);
                    break;
                case OK:
                    connectToService();
                    break;
            }
        }
    }
}
