/*
 * Informational dialog with a title, an HTML body and one neutral button. The helpers put the
 * title, the HTML and the button label into the arguments and show the dialog under the class's
 * simple name as tag. onCreate reads them back, and onCreateDialog wraps the rendered HTML in a
 * scrolling text view. Pressing the button finishes with RESULT_OK and no data; cancelling reports
 * RESULT_CANCELED.
 */
package info.welbedor.aerialtv.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import info.welbedor.aerialtv.R;
import info.welbedor.common.BaseActivity;

public class MessageDialog extends BaseDialogFragment {
    private static final String TAG = MessageDialog.class.getSimpleName();

    private String title;
    private String html;
    private String okLabel;

    public static void showMessage(BaseActivity activity, String title, String html, BaseActivity.ResultCallback callback) {
        // The button label defaults to the btn_ok string resource.
        showMessageWithButton(activity, title, html, activity.getString(R.string.btn_ok), callback);
    }

    public static void showMessageWithButton(BaseActivity activity, String title, String html, String okBtnLabel, BaseActivity.ResultCallback callback) {
        MessageDialog dlg = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("messageTitle", title);
        args.putString("messageHtml", html);
        args.putString("okString", okBtnLabel);
        dlg.showWithResult(activity, TAG, args, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // read out args
        Bundle args = getArguments();
        title = args.getString("messageTitle");
        html = args.getString("messageHtml");
        okLabel = args.getString("okString");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle(title)
                .setView(buildContentView(html))
                .setNeutralButton(okLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishOk();
                    }
                })
                .create();
    }

    @SuppressWarnings("deprecation")
    private View buildContentView(String contentHtml) {
        Spanned message;
        // From API 24 (N) the one-argument fromHtml is deprecated, so the flagged variant in
        // legacy mode is used there. Older devices only have the one-argument form, hence the
        // SuppressWarnings annotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            message = Html.fromHtml(contentHtml, Html.FROM_HTML_MODE_LEGACY);
        } else {
            message = Html.fromHtml(contentHtml);
        }

        // Padding reuses the activity margin dimensions. getDimension returns pixels as a float,
        // which the cast truncates.
        int padding_horizontal = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        int padding_vertical = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        // The ScrollView keeps long text reachable when it is taller than the dialog.
        ScrollView sv = new ScrollView(getActivity());
        TextView tv = new TextView(getActivity());
        tv.setText(message);
        // Linkify turns plain-text web addresses into link spans, and LinkMovementMethod makes
        // link spans respond to taps.
        Linkify.addLinks(tv, Linkify.WEB_URLS);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setPadding(padding_horizontal, padding_vertical, padding_horizontal, padding_vertical);
        sv.addView(tv);
        return sv;
    }
}
