/*
 * Bundles an icon, a label and a click handler into one immutable value that the splash screen's
 * button renderer reads field by field. The factory methods fix which icon goes with which label,
 * so callers only choose the handler. The info action supplies its own handler, which opens the
 * about dialog for the given activity.
 */
package info.welbedor.aerialtv.activities.splash;

import android.view.View;

import info.welbedor.aerialtv.R;
import info.welbedor.aerialtv.dialog.AboutDialog;
import info.welbedor.common.BaseActivity;

class SplashAction {
    final int iconRes;
    final int textRes;
    final View.OnClickListener clickListener;

    public static SplashAction retry(View.OnClickListener listener) {
        return new SplashAction(R.drawable.ic_refresh_arrows, R.string.btn_retry, listener);
    }

    public static SplashAction send(View.OnClickListener listener) {
        return new SplashAction(R.drawable.ic_email_envelope, R.string.btn_send, listener);
    }

    public static SplashAction install(View.OnClickListener listener) {
        return new SplashAction(R.drawable.ic_download_arrow, R.string.btn_install, listener);
    }

    public static SplashAction info(final BaseActivity activity) {
        return new SplashAction(R.drawable.ic_info_gray, R.string.info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               AboutDialog.showAbout(activity);
            }
        });
    }

    /**
     * Private, so every instance comes from one of the factories above with a matching icon and
     * label.
     */
    private SplashAction(int iconRes, int textRes, View.OnClickListener clickListener) {
        this.iconRes = iconRes;
        this.textRes = textRes;
        this.clickListener = clickListener;
    }
}
