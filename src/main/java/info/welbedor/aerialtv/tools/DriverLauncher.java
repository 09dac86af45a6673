/*
 * Starts an external driver activity through a VIEW intent with the dtvdriver URI scheme and turns
 * its result into one DriverCallback call. launch passes this object to
 * BaseActivity.startForResult as the result callback, so onActivityResult decodes the outcome. The
 * result code selects success, cancel, driver error or generic failure, and the extras are checked
 * before any callback sees them. Missing or inconsistent extras turn a success or an error into
 * onFailure, with a warning logged for each missing field.
 */
package info.welbedor.aerialtv.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import info.welbedor.common.BaseActivity;
import info.welbedor.common.Log;

public class DriverLauncher implements BaseActivity.IntentResultCallback {
    private final static String logTag = DriverLauncher.class.getSimpleName();

    /**
     * Shared by all instances; it carries only the action and a URI that has just a scheme, with
     * no extras.
     */
    private final static Intent driverIntent = new Intent(Intent.ACTION_VIEW).setData(new Uri.Builder().scheme("dtvdriver").build());

    private final BaseActivity activityLauncher;
    private final DriverCallback callback;
    /**
     * Set when the launch threw ActivityNotFoundException, so a later RESULT_CANCELED does not
     * report onCancelled on top of onNotInstalled.
     */
    private boolean activityNotFound;

    public DriverLauncher(BaseActivity activityLauncher, DriverCallback callback) {
        this.activityLauncher = activityLauncher;
        this.callback = callback;
    }

    public void launch() {
        // Reset on each launch so a failure from an earlier attempt does not hide this attempt's
        // cancel.
        activityNotFound = false;
        try {
            activityLauncher.startForResult(driverIntent, this);
        } catch (ActivityNotFoundException e) {
            activityNotFound = true;
            callback.onNotInstalled();
        }
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                if (!activityNotFound)
                    callback.onCancelled();
                break;
            case Activity.RESULT_OK:
                notifySuccess(
                        data.getIntExtra("ControlPort", -1),
                        data.getIntExtra("TransferPort", -1),
                        data.getStringExtra("DeviceName"),
                        parseUsbInfo(data)
                );
                break;
            case 1: // result code the driver reports errors with
                notifyError(
                        data.getStringExtra("ErrorCode"),
                        data.getStringExtra("RawTrace"),
                        parseUsbInfo(data)
                );
                break;
            default:
                Log.warn(logTag, "Unknown result code " + resultCode);
                callback.onFailure();
                break;
        }
    }

    /**
     * Pairs the two arrays by index: ProductIds {a, b} and VendorIds {c, d} give UsbInfo(a, c) and
     * UsbInfo(b, d). If either array is missing, or their lengths differ, the result is null
     * rather than a partial list.
     */
    private UsbInfo[] parseUsbInfo(Intent intent) {
        int[] productIds = intent.getIntArrayExtra("ProductIds");
        int[] vendorIds = intent.getIntArrayExtra("VendorIds");
        final UsbInfo[] ret;
        if (productIds == null || vendorIds == null || productIds.length != vendorIds.length) {
            ret = null;
        } else {
            ret = new UsbInfo[productIds.length];
            for (int i = 0; i < ret.length; i++)
                ret[i] = new UsbInfo(productIds[i], vendorIds[i]);
        }
        return ret;
    }

    private void notifySuccess(int controlPort, int transferPort, String deviceName, UsbInfo[] usbInfos) {
        // -1 is the getIntExtra default, so it means the port was absent. usbInfos must be null or
        // hold exactly one entry; null passes and reaches onSuccess as a null usbInfo.
        if (controlPort == -1 || transferPort == -1 || deviceName == null || (usbInfos != null && usbInfos.length != 1)) {
            if (controlPort == -1) Log.warn(logTag, "Control port was not set by the driver");
            if (transferPort == -1) Log.warn(logTag, "Transfer port was not set by the driver");
            if (deviceName == null) Log.warn(logTag, "Device name was not set by the driver");
            if (usbInfos != null && usbInfos.length != 1)
                Log.warn(logTag, "Expected only one (or zero) USB info, actually got "  + usbInfos.length);
            callback.onFailure();
            return;
        }
        callback.onSuccess(controlPort, transferPort, deviceName, usbInfos == null ? null : usbInfos[0]);
    }

    private void notifyError(String errorCodeName, String rawTrace, UsbInfo[] usbInfos) {
        if (errorCodeName == null || rawTrace == null) {
            if (errorCodeName == null) Log.warn(logTag, "Error code was not set by the driver");
            if (rawTrace == null) Log.warn(logTag, "Raw stack trace was not set by the driver");
            callback.onFailure();
            return;
        }
        // fromName maps an unrecognised name to null, so onError can receive a null ErrorCode, and
        // usbInfos may also be null here.
        callback.onError(ErrorCode.fromName(errorCodeName), rawTrace, usbInfos);
    }

    public interface DriverCallback {
        /**
         * Driver started successfully
         * @param controlPort control port for the driver
         * @param transferPort transfer port for the driver
         * @param usbDeviceName access name of the USB device
         * @param usbInfo USB info for the DVB device the driver manages */
        void onSuccess(int controlPort, int transferPort, String usbDeviceName, UsbInfo usbInfo);

        void onNotInstalled();

        void onCancelled();

        /**
         * Generic failure, such as an unknown result code or missing result data
         */
        void onFailure();

        void onError(ErrorCode errorCode, String rawTrace, UsbInfo[] usbInfos);
    }

    public enum ErrorCode {
        AERIAL_TV_SPLASH_SCREEN,
        AERIAL_TV_NON_SPLASH_SCREEN,
        BAD_API_USAGE,
        IO_EXCEPTION,
        NO_DVB_DEVICES_FOUND,
        UNSUPPORTED_PLATFORM,
        USB_PERMISSION_DENIED,
        CANNOT_OPEN_USB,
        HARDWARE_EXCEPTION,
        CANNOT_TUNE_TO_FREQ,
        UNSUPPORTED_BANDWIDTH,
        DVB_DEVICE_UNSUPPORTED;

        /**
         * valueOf throws IllegalArgumentException for a name that matches no constant, and that
         * case becomes null. Callers must not pass null, which valueOf rejects with
         * NullPointerException.
         */
        private static ErrorCode fromName(String name) {
            ErrorCode code = null;
            try {
                code = ErrorCode.valueOf(name);
            } catch (IllegalArgumentException ignored) {
            }
            return code;
        }
    }

    public class UsbInfo {
        public final int productId;
        public final int vendorId;

        UsbInfo(int productId, int vendorId) {
            this.productId = productId;
            this.vendorId = vendorId;
        }

        @Override
        public String toString() {
            return "UsbInfo{" +
                    "productId=" + productId +
                    ", vendorId=" + vendorId +
                    '}';
        }
    }
}
