// Stand-in for the support library's obfuscated ContextCompat name (android.support.v4.b.a):
// hands on to the real android.support.v4.content.ContextCompat of support library 25.3.1.
package android.support.v4.b;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class a {
    /**
     * Gets a drawable resource for the context's theme.
     */
    public static Drawable a(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }
}
