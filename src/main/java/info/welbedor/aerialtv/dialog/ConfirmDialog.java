/*
 * Yes/no question dialog built on BaseDialogFragment. The static helpers pack the message and both
 * button labels into the arguments and show the dialog under the class's simple name as tag.
 * onCreate reads them back, and onCreateDialog builds an alert whose positive button finishes with
 * RESULT_YES and whose negative button finishes with RESULT_NO. A back press or an outside touch
 * cancels, which the base reports as RESULT_CANCELED.
 */
package info.welbedor.aerialtv.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import info.welbedor.aerialtv.R;
import info.welbedor.common.BaseActivity;

public class ConfirmDialog extends BaseDialogFragment {
    private static final String TAG = ConfirmDialog.class.getSimpleName();

    private String message;
    private String yesLabel;
    private String noLabel;

    public static void showConfirm(BaseActivity activity, String messageText, BaseActivity.ResultCallback callback) {
        // Uses the app's own yes/no string resources as the button labels.
        showConfirmWithLabels(activity, messageText, activity.getString(R.string.btn_yes), activity.getString(R.string.btn_no), callback);
    }

    public static void showConfirmWithLabels(BaseActivity activity, String messageText, String yesButtonText, String noButtonText, BaseActivity.ResultCallback callback) {
        ConfirmDialog dlg = new ConfirmDialog();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate, or the fields come out null.
        args.putString("messageString", messageText);
        args.putString("yesString", yesButtonText);
        args.putString("noString", noButtonText);
        dlg.showWithResult(activity, TAG, args, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // read out args
        Bundle args = getArguments();
        message = args.getString("messageString");
        yesLabel = args.getString("yesString");
        noLabel = args.getString("noString");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setMessage(message)
                .setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishYes();
                    }
                })
                .setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishNo();
                    }
                })
                .create();
    }

}
