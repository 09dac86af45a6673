/*
 * Binds the splash layout to one activity and shows either a waiting state or a problem state,
 * plus up to two action buttons built from SplashAction values. The constructor inflates the
 * layout itself, so it must run before any other view lookup on that activity. The problem methods
 * all lead into renderProblem and the button methods into updateButtons, which hold the visibility
 * rules for each state.
 */
package info.welbedor.aerialtv.activities.splash;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import info.welbedor.aerialtv.R;
import info.welbedor.aerialtv.tools.DriverLauncher;

class SplashViews {
    private final Context context;
    private final ImageView problemIcon;
    private final TextView captionText;
    private final TextView detailsText;
    private final Button leftButton;
    private final Button rightButton;


    /**
     * setContentView must come before the findViewById calls below; without the layout in place
     * every lookup returns null.
     */
    SplashViews(SplashScreen activity) {
        activity.setContentView(R.layout.activity_splash_screen);

        this.context = activity;
        this.problemIcon = (ImageView) activity.findViewById(R.id.splash_imgConnectionProblem);
        this.captionText = (TextView) activity.findViewById(R.id.splash_txtCaption);
        this.detailsText = (TextView) activity.findViewById(R.id.splash_txtDetails);
        this.leftButton = (Button) activity.findViewById(R.id.splash_btnLeft);
        this.rightButton = (Button) activity.findViewById(R.id.splash_btnRight);
    }

    // Rendering
    void showWaiting(@StringRes int message) {
        // INVISIBLE rather than GONE keeps the icon's space in the layout while it is hidden.
        problemIcon.setVisibility(View.INVISIBLE);
        captionText.setText(R.string.splash_please_wait_title);
        detailsText.setText(message);
    }

    void showProblem(@StringRes int problem) {
        renderProblem(problem, null, null);
    }

    void showProblemWithExtra(@StringRes int problem, @StringRes int extra) {
        showProblemWithCodes(problem, extra, null);
    }

    /**
     * Because extra arrives as an int and is boxed into an Integer, renderProblem always appends
     * the extra text when called through this method.
     */
    void showProblemWithCodes(@StringRes int problem, int extra, DriverLauncher.UsbInfo[] usbInfo) {
        renderProblem(problem, extra, usbInfo);
    }

    private void renderProblem(int problem, Integer extra, DriverLauncher.UsbInfo[] usbInfo) {
        problemIcon.setVisibility(View.VISIBLE);
        // A null extra shows the problem string alone; otherwise the two strings are joined by a
        // blank line, so they show as two paragraphs.
        String problemText = extra == null ? context.getString(problem) : context.getString(problem) + "\n\n" + context.getString(extra);
        captionText.setText(R.string.splash_connect_problem_icon_desc);
        detailsText.setText(problemText);
    }

    // Buttons

    void clearButtons() {
        updateButtons(null, null);
    }

    void showLeftButton(@NonNull SplashAction left) {
        updateButtons(left, null);
    }

    void showButtons(@NonNull SplashAction left, @NonNull SplashAction right) {
        updateButtons(left, right);
    }

    /**
     * A null side is made invisible rather than removed, so the other button keeps its position.
     * setEnabled(true) restores a button disabled earlier, because the same two Button objects are
     * reused for every state.
     */
    private void updateButtons(SplashAction left, SplashAction right) {
        if (left == null) {
            leftButton.setVisibility(View.INVISIBLE);
        } else {
            leftButton.setEnabled(true);
            // The left button's icon is drawn on its left edge and the right button's icon on its
            // right edge, so each icon sits on its button's outer side.
            leftButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, left.iconRes), null, null, null);
            leftButton.setText(left.textRes);
            leftButton.setOnClickListener(left.clickListener);
            leftButton.setVisibility(View.VISIBLE);
        }
        if (right == null) {
            rightButton.setVisibility(View.INVISIBLE);
        } else {
            rightButton.setEnabled(true);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, right.iconRes), null);
            rightButton.setText(right.textRes);
            rightButton.setOnClickListener(right.clickListener);
            rightButton.setVisibility(View.VISIBLE);
        }
    }
}
