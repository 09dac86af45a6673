/*
 * Shows an about box as a message dialog whose title is the app name plus the installed version,
 * and whose body fills the info_full_text format string with six other string resources in the
 * order given. No callback is passed, so closing the box reports nothing back.
 */
package info.welbedor.aerialtv.dialog;

import android.content.Context;

import info.welbedor.aerialtv.R;
import info.welbedor.common.BaseActivity;

public class AboutDialog {
    public static void showAbout(final BaseActivity activity) {
        MessageDialog.showMessage(activity, getAppTitle(activity),
                activity.getString(R.string.info_full_text,
                        activity.getString(R.string.info_short_desc),
                        activity.getString(R.string.info_device_desc),
                        activity.getString(R.string.info_otg_desc),
                        activity.getString(R.string.info_additional),
                        activity.getString(R.string.info_dvbt2),
                        activity.getString(R.string.info_visit_fb)),
                null);
    }

    private static String getAppTitle(Context context) {
        String ret;
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            ret = context.getString(R.string.app_name) + " " + version;
        } catch (Throwable e) {
            ret = context.getString(R.string.app_name);
        }
        return ret;
    }
}
