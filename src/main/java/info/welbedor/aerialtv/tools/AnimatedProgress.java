/*
 * An image view that shows either a fixed idle image or one frame of an AnimationDrawable picked
 * from a percentage. Both drawables come from the progressAnimation and progressIdleImage
 * attributes, and the idle image is shown as soon as the view is built. setProgress switches to a
 * single frame, and showIdle switches back.
 */
package info.welbedor.aerialtv.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import info.welbedor.aerialtv.R;

public class AnimatedProgress extends AppCompatImageView {
    private AnimationDrawable animation;
    private Drawable idleDrawable;

    public AnimatedProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public AnimatedProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs, defStyleAttr);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray a = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.AnimatedProgress,
                    defStyleAttr,
                    0);

        // progressAnimation must resolve to an AnimationDrawable or this cast throws.
        animation = (AnimationDrawable) a.getDrawable(R.styleable.AnimatedProgress_progressAnimation);
        idleDrawable = a.getDrawable(R.styleable.AnimatedProgress_progressIdleImage);
        a.recycle();
        showIdle();
    }

    public void showIdle() {
        setImageDrawable(idleDrawable);
    }

    public void setProgress(final int progress) {
        // Maps 0..100 linearly onto frame indices. With 10 frames, 55 gives frame 5 and 100 gives
        // 10, which the clamp below lowers to 9; negative values fall to frame 0.
        int frame = animation.getNumberOfFrames() * progress / 100;
        if (frame < 0) frame = 0;
        if (frame >= animation.getNumberOfFrames()) frame = animation.getNumberOfFrames() - 1;
        setImageDrawable(animation.getFrame(frame));
    }
}
