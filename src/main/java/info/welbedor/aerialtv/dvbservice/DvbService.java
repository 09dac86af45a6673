/*
 * Android service that starts one ControllerThread on a TaskThread, using the ports and device
 * name passed through start, and wraps it in a DvbInstance. It reports its lifecycle through local
 * broadcasts of ServiceStatus: OK on start, ERROR on bad extras or a refused start, and STOPPED or
 * ERROR when the task ends. Activities bind to get the instance through ServiceBinder. While no
 * activity is attached and the controller is alive, the service runs in the foreground with a
 * notification. When the task ends, the completion listener closes the instance and stops the
 * service.
 */
package info.welbedor.aerialtv.dvbservice;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;

import info.welbedor.aerialtv.R;
import info.welbedor.aerialtv.tools.TaskThread;
import info.welbedor.common.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DvbService extends Service {
    private static final String LOG_TAG = DvbService.class.getSimpleName();

    static final String BROADCAST_ACTION = "info.welbedor.aerialtv.dvbservice.DvbService.BROADCAST";
    private static final String CTRL_PORT = "CtrlPort";
    private static final String TRANSF_PORT = "TransfPort";
    private static final String DEVICE_NAME = "DeviceName";
    private static final String STATUS = "status";

    /**
     * Counts attached activities. detach shows the notification when the count reaches 0.
     */
    private final AtomicInteger bindingCount = new AtomicInteger(0);
    private final ServiceBinder binder = new ServiceBinder();
    /**
     * Written in onStartCommand and read from binder calls and the task completion listener.
     */
    private volatile DvbInstance dvbInstance;

    static void start(Activity activity, int ctrlPort, int transPort, String deviceName) {
        final Intent intent = new Intent(activity, DvbService.class)
            .putExtra(CTRL_PORT, ctrlPort)
            .putExtra(TRANSF_PORT, transPort)
            .putExtra(DEVICE_NAME, deviceName);

        activity.startService(intent);
    }

    static ServiceStatus getStatus(Intent intent) {
        return (ServiceStatus) intent.getSerializableExtra(STATUS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A value of -1 marks a missing port extra.
        final int cPort = intent.getIntExtra(CTRL_PORT, -1);
        final int tPort = intent.getIntExtra(TRANSF_PORT,-1);
        final String deviceName = intent.getStringExtra(DEVICE_NAME);

        // Missing extras are broadcast as ERROR before the exception is thrown out of
        // onStartCommand.
        if(cPort == -1 || tPort == -1 || deviceName == null) {
            final IllegalArgumentException e = new IllegalArgumentException();
            broadcastStatus(ServiceState.ERROR, Collections.<Exception>singletonList(e));
            throw e;
        }

        // A new controller starts only when there is no instance or the old controller has
        // finished. Otherwise the start is refused with ERROR and stopSelf.
        if(dvbInstance == null || !dvbInstance.isAlive()) {
            final ControllerThread ct = new ControllerThread(new DvbConnection(cPort, tPort, deviceName));

            TaskThread.execute(ct, new TaskThread.CompletionListener() {
                @Override
                public void onComplete(List<Exception> exceptions) {
                    if(dvbInstance != null) {
                        dvbInstance.close();
                    }

                    // No exceptions means a normal end and gives STOPPED. Any exception gives
                    // ERROR with the list attached.
                    final ServiceState finalState = exceptions.isEmpty() ? ServiceState.STOPPED : ServiceState.ERROR;
                    Log.debug(LOG_TAG, "Service is stopping with code " + finalState + ". Exceptions (if any) will follow.");
                    for (Exception e : exceptions)
                        Log.exception(e);
                    broadcastStatus(finalState, exceptions);
                    stopSelf();
                }
            });

            dvbInstance = new DvbInstance(getApplicationContext(), ct);
            broadcastStatus(ServiceState.OK, null);
        } else {
            IllegalArgumentException e = new IllegalArgumentException("Service is already running");
            broadcastStatus(ServiceState.ERROR, Collections.<Exception>singletonList(e));
            stopSelf();
        }

        // With START_NOT_STICKY, a killed service is not recreated until another start supplies
        // fresh extras.
        return START_NOT_STICKY;
    }

    private void broadcastStatus(ServiceState state, List<Exception> exceptions) {
        final Intent intent = new Intent(BROADCAST_ACTION)
            .putExtra(STATUS, new ServiceStatus(state, exceptions));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void showForegroundNotification(Activity activity, int messageStringId) {
        // Create Pending Intents.
        final PendingIntent piLaunchMainActivity = PendingIntent.getActivity(
                this, 0, new Intent(this, activity.getClass()), 0);

        final Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(messageStringId))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(piLaunchMainActivity)
                .setTicker(getText(R.string.notification_message))
                .build();

        // The same id is used each time, so a repeat call replaces the notification instead of
        // adding one.
        startForeground(45214190, notification);
    }

    private void hideForegroundNotification() {
        // Passing true also removes the notification.
        stopForeground(true);
    }

    static void bind(Activity activity, ServiceConnection connection) {
        activity.bindService(new Intent(activity, DvbService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    class ServiceBinder extends Binder {
        /**
         * May return null before the first start, or an instance whose controller has already
         * ended.
         */
        DvbInstance getInstance() {
            return dvbInstance;
        }

        void attach() {
            bindingCount.incrementAndGet();

            hideForegroundNotification();
        }

        /**
         * Example: two attached activities give a count of 2. The first detach leaves 1 and shows
         * nothing; the second reaches 0 and shows the notification if the controller is alive.
         */
        void detach(Activity activity, int notificationMessage) {
            final int count = bindingCount.decrementAndGet();

            if(count == 0 && dvbInstance != null && dvbInstance.isAlive()) {
                showForegroundNotification(activity, notificationMessage);
            }
        }
    }

    class ServiceStatus implements Serializable {
        final ServiceState state;
        final LinkedList<Exception> exceptions;

        ServiceStatus(ServiceState state, List<Exception> exceptions) {
            this.state = state;
            // The list is copied into a LinkedList, which is Serializable, so the status can
            // travel as an intent extra. Null stays null, as in the OK broadcast.
            this.exceptions = exceptions == null ? null : new LinkedList<>(exceptions);
        }
    }

    enum ServiceState implements Serializable {
        OK,
        ERROR,
        STOPPED
    }
}
