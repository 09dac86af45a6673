/*
 * Builds a mailto send intent whose subject and body are string resources filled with the app
 * name, the installed version, the device maker and model, and the Android release. It then shows
 * the intent through a chooser.
 */
package info.welbedor.aerialtv.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import info.welbedor.aerialtv.R;

/**
 * Opens an e-mail composer with the app's and the device's details; the user picks the address.
 */
public final class BugReporter {
    private BugReporter() {}

    /**
     * Starts a new task, so the application context will do.
     */
    public static void sendReport(Context context) {
        final String appName = context.getString(R.string.app_name);
        String version;
        try {
            // If the lookup fails, "?" goes into the body instead of the report being abandoned.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }

        final Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_subject, appName))
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.email_body, appName, version,
                        Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.RELEASE));
        // A null title lets the platform use its default chooser title.
        final Intent chooser = Intent.createChooser(email, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
