/*
 * Keeps two request-code maps. resultCallbacks is filled by registerResultCallback and drained by
 * deliverResult; intentCallbacks is filled by startForResult and drained in onActivityResult. Each
 * entry is removed before its callback runs, so a callback fires at most once. Both maps are
 * fields of this instance and start empty when the activity is recreated.
 */
package info.welbedor.common;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

/**
 * Base of every screen: routes dialog results and started activities' results to callbacks.
 */
public abstract class BaseActivity extends AppCompatActivity {
    public enum DialogResult {
        RESULT_OK,
        RESULT_CANCELED,
        RESULT_YES,
        RESULT_NO
    }

    public interface ResultCallback<T> {
        void onResult(DialogResult result, T data);

        /**
         * The dialog was cancelled, dismissed without an answer, or could not be shown.
         */
        void onCancel();
    }

    public interface IntentResultCallback {
        void onActivityResult(int resultCode, Intent data);
    }

    /**
     * Keyed by request codes the caller chooses; registering a code again replaces the earlier
     * callback.
     */
    private final SparseArray<ResultCallback> resultCallbacks = new SparseArray<>();
    private final SparseArray<IntentResultCallback> intentCallbacks = new SparseArray<>();
    /**
     * Starts at 1 and cycles through 1 to 65535, so a generated code is never 0.
     */
    private int nextRequestCode = 1;

    public void registerResultCallback(int requestCode, ResultCallback callback) {
        resultCallbacks.put(requestCode, callback);
    }

    /**
     * Each registered callback hears once: RESULT_CANCELED goes to onCancel, the rest to onResult.
     */
    @SuppressWarnings("unchecked")
    public void deliverResult(int requestCode, DialogResult result, Object data) {
        final ResultCallback callback = resultCallbacks.get(requestCode);
        // Removed before the callback runs, so a callback that registers again under the same code
        // is kept.
        resultCallbacks.remove(requestCode);
        if (callback == null) return;

        if (result == DialogResult.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onResult(result, data);
        }
    }

    /**
     * An ActivityNotFoundException reaches the caller, and the callback is then forgotten.
     */
    public void startForResult(Intent intent, IntentResultCallback callback) {
        // The support library allows only the lower 16 bits for request codes.
        final int requestCode = nextRequestCode;
        // For example, after 65535 the next code is (65535 % 65535) + 1 = 1, so a code comes round
        // again only after 65535 other starts.
        nextRequestCode = (nextRequestCode % 0xffff) + 1;
        intentCallbacks.put(requestCode, callback);
        try {
            startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            intentCallbacks.remove(requestCode);
            throw e;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final IntentResultCallback callback = intentCallbacks.get(requestCode);
        if (callback != null) {
            intentCallbacks.remove(requestCode);
            callback.onActivityResult(resultCode, data);
        } else {
            // Codes this class did not start go to the superclass unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
