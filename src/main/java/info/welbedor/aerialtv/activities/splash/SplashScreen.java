/*
 * Gets the DVB service running before the TV screen opens, driven by a small state machine.
 * Connection answers arrive through onInstanceReady and onErrors, which override the base class.
 * In CONNECTING, an error means there is no instance, so the driver app is launched, and its
 * DriverCallback answers move the screen on. A driver success hands the ports and device name to
 * the service and waits in WAITING_FOR_SERVICE, where errors become a problem screen. Every
 * problem screen sets SHOWING_PROBLEM, and retry goes back to CONNECTING and asks the base class
 * to connect again.
 */
package info.welbedor.aerialtv.activities.splash;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import info.welbedor.aerialtv.R;
import info.welbedor.aerialtv.activities.tvactivity.TvActivity;
import info.welbedor.aerialtv.dvbservice.DvbInstance;
import info.welbedor.aerialtv.dvbservice.DvbServiceStarterActivity;
import info.welbedor.aerialtv.tools.BugReporter;
import info.welbedor.aerialtv.tools.DriverLauncher;
import info.welbedor.common.Log;

import java.util.LinkedList;

/**
 * The launcher. With a running service instance it opens the TV screen; otherwise it starts the
 * driver app, hands the ports it gets to DvbService and waits for the service's OK. Problems are
 * shown with buttons to retry, install the driver or send a report.
 */
public class SplashScreen extends DvbServiceStarterActivity implements DriverLauncher.DriverCallback {
    private static final String TAG = SplashScreen.class.getSimpleName();
    /**
     * Only whether this extra is present is checked here; its presence makes the screen open on
     * the lost-connection problem instead of waiting.
     */
    private static final String EXTRA_ERRORS = "errors";

    /**
     * Decides what onErrors does; the driver callbacks and the retry button move it from one value
     * to the next.
     */
    private enum State {
        CONNECTING,
        WAITING_FOR_DRIVER,
        WAITING_FOR_SERVICE,
        SHOWING_PROBLEM
    }

    private SplashViews views;
    private DriverLauncher driverLauncher;
    private State state = State.CONNECTING;

    /**
     * Opens the splash screen telling that the connection was lost, with a retry button.
     */
    public static void startWithErrors(Activity activity, LinkedList<Exception> errors) {
        activity.startActivity(new Intent(activity, SplashScreen.class).putExtra(EXTRA_ERRORS, errors));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        views = new SplashViews(this);
        driverLauncher = new DriverLauncher(this, this);

        if (getIntent().hasExtra(EXTRA_ERRORS)) {
            // This sets SHOWING_PROBLEM, so errors arriving later fall to the default branch of
            // onErrors and do not start the driver until retry is pressed.
            showProblemWithRetry(R.string.splash_connection_lost);
        } else {
            views.showWaiting(R.string.splash_starting_service);
            views.clearButtons();
        }
    }

    @Override
    protected void onInstanceReady(DvbInstance instance) {
        // Any ready instance opens the TV screen, whatever the state, and finish keeps Back from
        // returning to the splash.
        TvActivity.start(this, true);
        finish();
    }

    /**
     * With no instance the driver is started. Errors while the service was starting mean it failed
     * or stopped.
     */
    @Override
    protected void onErrors(LinkedList<Exception> errors) {
        switch (state) {
            case CONNECTING:
                launchDriver();
                break;
            case WAITING_FOR_SERVICE:
                // errors may be null; the problem screen is shown either way.
                if (errors != null) {
                    for (Exception e : errors) Log.exception(e);
                }
                showProblemWithRetry(R.string.splash_service_failed);
                break;
            default:
                // The driver's answer or the user decides what comes next.
                break;
        }
    }

    private void launchDriver() {
        // The state changes before the launch, so an onErrors arriving while the driver app is
        // open is ignored by the default branch.
        state = State.WAITING_FOR_DRIVER;
        views.showWaiting(R.string.splash_starting_driver);
        views.clearButtons();
        driverLauncher.launch();
    }

    @Override
    public void onSuccess(int controlPort, int transferPort, String usbDeviceName, DriverLauncher.UsbInfo usbInfo) {
        Log.info(TAG, "Driver started for " + usbDeviceName + " " + usbInfo);
        // Set before sendToService, so errors from the service's start show a failure instead of
        // launching the driver again.
        state = State.WAITING_FOR_SERVICE;
        views.showWaiting(R.string.splash_starting_service);
        sendToService(controlPort, transferPort, usbDeviceName);
    }

    @Override
    public void onNotInstalled() {
        state = State.SHOWING_PROBLEM;
        views.showProblem(R.string.splash_driver_not_installed);
        // Install opens an app-store search for the driver; the second button is the info action
        // built from this activity.
        views.showButtons(SplashAction.install(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDriverInStore();
            }
        }), SplashAction.info(this));
    }

    @Override
    public void onCancelled() {
        showProblemWithRetry(R.string.splash_driver_cancelled);
    }

    @Override
    public void onFailure() {
        showProblemWithRetry(R.string.splash_driver_failure);
    }

    @Override
    public void onError(DriverLauncher.ErrorCode errorCode, String rawTrace, DriverLauncher.UsbInfo[] usbInfos) {
        Log.error(TAG, "Driver error " + errorCode + ": " + rawTrace);
        state = State.SHOWING_PROBLEM;
        // describe turns the error code into a readable message, which is shown with the USB
        // device details; the raw trace goes only to the log.
        views.showProblemWithCodes(R.string.splash_driver_error, describe(errorCode), usbInfos);
        views.showButtons(SplashAction.send(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BugReporter.sendReport(getApplicationContext());
            }
        }), retry());
    }

    private void showProblemWithRetry(int problem) {
        state = State.SHOWING_PROBLEM;
        views.showProblem(problem);
        // Only a retry button is shown, on the left.
        views.showLeftButton(retry());
    }

    /**
     * Connects again: a live instance opens the TV screen, otherwise the driver is started.
     */
    private SplashAction retry() {
        return SplashAction.retry(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back to CONNECTING, so if connecting fails again the driver is launched again
                // rather than a failure being shown.
                state = State.CONNECTING;
                views.showWaiting(R.string.splash_starting_service);
                views.clearButtons();
                connectToService();
            }
        });
    }

    /**
     * Searches the app store for the driver.
     */
    private void openDriverInStore() {
        final Uri search = Uri.parse("market://search?q=" + Uri.encode(getString(R.string.driver_store_query)));
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, search));
        } catch (ActivityNotFoundException e) {
            Log.warn(TAG, "No app store to search for the driver");
        }
    }

    /**
     * Maps each driver error code to its message resource; null gives the unknown-error message.
     */
    private static int describe(DriverLauncher.ErrorCode errorCode) {
        if (errorCode == null) return R.string.error_unknown;
        switch (errorCode) {
            case AERIAL_TV_SPLASH_SCREEN:
                return R.string.error_aerial_tv_splash_screen;
            case AERIAL_TV_NON_SPLASH_SCREEN:
                return R.string.error_aerial_tv_non_splash_screen;
            case BAD_API_USAGE:
                return R.string.error_bad_api_usage;
            case IO_EXCEPTION:
                return R.string.error_io_exception;
            case NO_DVB_DEVICES_FOUND:
                return R.string.error_no_dvb_devices_found;
            case UNSUPPORTED_PLATFORM:
                return R.string.error_unsupported_platform;
            case USB_PERMISSION_DENIED:
                return R.string.error_usb_permission_denied;
            case CANNOT_OPEN_USB:
                return R.string.error_cannot_open_usb;
            case HARDWARE_EXCEPTION:
                return R.string.error_hardware_exception;
            case CANNOT_TUNE_TO_FREQ:
                return R.string.error_cannot_tune_to_freq;
            case UNSUPPORTED_BANDWIDTH:
                return R.string.error_unsupported_bandwidth;
            // Any other code is shown as an unsupported device.
            default:
                return R.string.error_dvb_device_unsupported;
        }
    }
}
