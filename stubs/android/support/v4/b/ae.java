// Stand-in for the support library's obfuscated ActivityCompat name (android.support.v4.b.ae):
// hands on to the real android.support.v4.app.ActivityCompat of support library 25.3.1.
package android.support.v4.b;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class ae {
    /**
     * Finishes the activity, so the screen below it shows again.
     */
    public static void a(Activity activity) {
        ActivityCompat.finishAfterTransition(activity);
    }
}
