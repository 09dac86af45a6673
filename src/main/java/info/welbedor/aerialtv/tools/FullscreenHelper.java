/*
 * Switches an activity's window to fullscreen with hidden navigation, and can add the
 * hide-navigation flag again later without clearing other system UI flags.
 */
package info.welbedor.aerialtv.tools;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class FullscreenHelper {
    public static void enterImmersiveMode(Activity activity) {
        // Android requires window features to be requested before the activity's content is added,
        // so this must run before setContentView.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive sticky mode needs KitKat, so earlier versions get only the hide-navigation
        // flag.
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public static void hideNavigation(Activity activity) {
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // ORing keeps whatever flags are already set.
        flags = flags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}
