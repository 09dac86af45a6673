/*
 * Holds the activity, a purchase listener and the preferences given by its creator.
 * updateTrialTime writes under the key of BackoffController, so the trial timer sees the value
 * only when these are the same preferences it opens by PREFERENCES_NAME. showPurchasePrompt
 * formats the seconds left as minutes and seconds and opens a confirm dialog.
 */
package info.welbedor.aerialtv.activities.tvactivity;

import android.content.SharedPreferences;

import info.welbedor.aerialtv.R;
import info.welbedor.aerialtv.dialog.ConfirmDialog;
import info.welbedor.aerialtv.driver.BackoffController;
import info.welbedor.common.BaseActivity;

/**
 * The TV screen's stored settings: the trial time left, and the prompt to buy the app.
 */
class SettingsStore {
    interface Listener {
        void purchase();
    }

    private final BaseActivity activity;
    private final Listener listener;
    private final SharedPreferences preferences;

    SettingsStore(BaseActivity activity, Listener listener, SharedPreferences preferences) {
        this.activity = activity;
        this.listener = listener;
        this.preferences = preferences;
    }

    /**
     * Writes where the trial keeps its time left.
     */
    void updateTrialTime(int secondsLeft) {
        preferences.edit().putInt(BackoffController.KEY_TRIAL_SECONDS_LEFT, secondsLeft).apply();
    }

    /**
     * Tells the trial time left and asks whether to buy now; yes starts the purchase.
     */
    void showPurchasePrompt(int secondsLeft) {
        // With 125 seconds left, the message gets 2 minutes and 5 seconds.
        final String message = activity.getString(R.string.purchase_prompt, secondsLeft / 60, secondsLeft % 60);
        ConfirmDialog.showConfirm(activity, message, new BaseActivity.ResultCallback<Void>() {
            @Override
            public void onResult(BaseActivity.DialogResult result, Void data) {
                // Any other answer, such as a cancel, buys nothing and leaves the trial as it is.
                if (result == BaseActivity.DialogResult.RESULT_YES) listener.purchase();
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
