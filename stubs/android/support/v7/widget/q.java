// Stand-in for the support library's obfuscated AppCompat image view name
// (android.support.v7.widget.q): the real AppCompatImageView of support library 25.3.1.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class q extends AppCompatImageView {
    public q(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public q(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
