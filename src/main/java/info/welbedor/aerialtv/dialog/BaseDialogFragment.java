/*
 * Base for this app's dialogs. A subclass packs its arguments, calls showWithResult, and later
 * ends with one of the finish methods, which store a result and dismiss. On dismissal the fragment
 * hands the stored result, its data and a request code derived from the tag to the activity, which
 * routes them to the callback registered under that code. The result starts as RESULT_CANCELED, so
 * a dialog closed without a finish call reports a cancel.
 */
package info.welbedor.aerialtv.dialog;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

import info.welbedor.common.BaseActivity;

public class BaseDialogFragment extends DialogFragment {
    /**
     * -1 marks a fragment that holds no request code: either it has not been shown yet, or a newer
     * dialog with the same tag has replaced it.
     */
    private int requestCode = -1;
    private BaseActivity.DialogResult result = BaseActivity.DialogResult.RESULT_CANCELED;
    private Object resultData = null;

    /**
     * Show a dialog to the user and return result appropriately when it is finished.
     * @param activity Current context
     * @param tag The tag for display
     * @param args The argumenst for the call
     * @param resultCallback The callback for return
     */
    public void showWithResult(BaseActivity activity, String tag, Bundle args, BaseActivity.ResultCallback resultCallback) {
        // Every dialog shown with the same tag gets the same code, so the code identifies the kind
        // of dialog, not the instance; for example, all confirm dialogs share one.
        requestCode = tag.hashCode();
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(tag);
        if (prev != null) {
            // The replaced dialog shares the request code, so it must not answer for this one.
            if (prev instanceof BaseDialogFragment) ((BaseDialogFragment) prev).requestCode = -1;
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // The callback is registered before show, so it is already in place when the dialog later
        // dismisses.
        activity.registerResultCallback(requestCode, resultCallback);

        this.setCancelable(true);
        this.setArguments(args);

        try {
            this.show(ft, tag);
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (resultCallback != null)
                resultCallback.onCancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        BaseActivity activity = (BaseActivity) getActivity();
        // getActivity returns null once the fragment is detached; in that case delivery is
        // skipped.
        if (activity != null)
            activity.deliverResult(requestCode, result, resultData);
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        BaseActivity activity = (BaseActivity) getActivity();
        // Cancelling reports RESULT_CANCELED whatever setResult stored before, but it still passes
        // the stored data.
        activity.deliverResult(requestCode, BaseActivity.DialogResult.RESULT_CANCELED, resultData);
        super.onCancel(dialog);
    }

    protected void finishOk() {
        finishWithResult(null);
    }

    protected void finishWithResult(Object returnData) {
        setResult(BaseActivity.DialogResult.RESULT_OK, returnData);
        this.dismiss();
    }

    protected void finishYes() {
        setResult(BaseActivity.DialogResult.RESULT_YES, null);
        this.dismiss();
    }

    protected void finishNo() {
        setResult(BaseActivity.DialogResult.RESULT_NO, null);
        this.dismiss();
    }

    /**
     * Only records the outcome. Nothing is delivered until onDismiss runs.
     */
    protected void setResult(BaseActivity.DialogResult result, Object returnData) {
        this.result = result;
        this.resultData = returnData;
    }
}
