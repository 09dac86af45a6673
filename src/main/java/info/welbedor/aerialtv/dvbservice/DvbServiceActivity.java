/*
 * Base activity that binds to DvbService while started and reports the outcome to the subclass. It
 * calls onInstanceReady with a live DvbInstance, onCloseRequested when the instance is stopped,
 * and onErrors when there is no instance, it has ended, or the service disconnects. Each attach on
 * connection is matched by a detach in onStop or on disconnect, which drives the service's
 * notification.
 */
package info.welbedor.aerialtv.dvbservice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import info.welbedor.aerialtv.R;
import info.welbedor.common.BaseActivity;

import java.io.IOException;
import java.util.LinkedList;

public abstract class DvbServiceActivity extends BaseActivity {
    private DvbService.ServiceBinder service;

    @Override
    protected void onStart() {
        super.onStart();
        // Connects on every start. onStop releases the binding.
        connectToService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Detach runs before unbind, and service is cleared so the next onStart binds again.
        if(service != null) {
            service.detach(DvbServiceActivity.this, getNotificationMessageRes());
            service = null;
            unbindService(serviceConnection);
        }
    }

    /**
     * DvbService has finished
     */
    protected void onCloseRequested() {
        finish();
    }

    /**
     * Provide a string that would show in the notification
     * @return the string resource id
     */
    protected int getNotificationMessageRes() {
        return R.string.notification_message;
    }

    protected abstract void onInstanceReady(DvbInstance instance);
    protected abstract void onErrors(LinkedList<Exception> errors);

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because DvbService.onBind returns its ServiceBinder.
            service = (DvbService.ServiceBinder) binder;
            service.attach();
            deliverInstance();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process has gone. onErrors receives null here rather than
            // a list.
            service.detach(DvbServiceActivity.this, getNotificationMessageRes());
            service = null;
            onErrors(null);
        }
    };

    protected void connectToService() {
        // Already bound: hands over the current instance without binding again.
        if(service != null) {
            deliverInstance();
        } else {
            DvbService.bind(this, serviceConnection);
        }
    }

    private void deliverInstance() {
        final DvbInstance instance = service.getInstance();
        // A null instance or an ended controller is reported through onErrors with one IOException
        // saying which case it was.
        if (instance == null || !instance.isAlive()) {
            final LinkedList<Exception> list = new LinkedList<>();
            if(instance == null) {
                list.add(new IOException("DvbInstance is null"));
            } else if(instance.isAlive()) {
                throw new IllegalStateException();
            } else {
                final IOException e = new IOException("DvbInstance is not open");
                e.printStackTrace();
                list.add(e);
            }
            onErrors(list);
        } else if (instance.isStopped()) {
            onCloseRequested();
        } else {
            onInstanceReady(instance);
        }
    }
}
