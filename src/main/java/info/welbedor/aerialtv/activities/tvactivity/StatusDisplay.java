/*
 * Finds its views in the TvActivity once, at construction, so it must be built after the
 * activity's content view is set. Each status maps to a string resource, messages are shown as
 * given, and a null text hides its line. The signal indicator is driven by a ProgressUpdater over
 * the header's AnimatedProgress, handed out as a StatusListener.
 */
package info.welbedor.aerialtv.activities.tvactivity;

import android.view.View;
import android.widget.TextView;

import info.welbedor.aerialtv.R;
import info.welbedor.aerialtv.dvbservice.StatusListener;
import info.welbedor.aerialtv.tools.AnimatedProgress;
import info.welbedor.aerialtv.tools.ProgressUpdater;

/**
 * The TV screen's status line, trial message line and signal indicator. Callable from any
 * thread: view changes are posted to the UI thread.
 */
class StatusDisplay {
    enum Status {
        CHANNEL_LOADING,
        CANNOT_TUNE,
        TV_PLAYING,
        RADIO_PLAYING,
        PURCHASE_REQUIRED
    }

    private final TvActivity activity;
    private final TextView statusView;
    private final TextView messageView;
    /**
     * Created once, so every caller of getListener gets the same updater.
     */
    private final StatusListener signalListener;

    StatusDisplay(TvActivity activity) {
        this.activity = activity;
        statusView = (TextView) activity.findViewById(R.id.tv_status);
        messageView = (TextView) activity.findViewById(R.id.tv_message);
        signalListener = new ProgressUpdater((AnimatedProgress) activity.findViewById(R.id.tv_signal));
    }

    void setStatus(Status status) {
        setStatusText(status, null);
    }

    /**
     * text is the station's name for RADIO_PLAYING and is ignored otherwise. A playing TV channel
     * shows no status line.
     */
    void setStatusText(final Status status, final String text) {
        final String line;
        switch (status) {
            case CHANNEL_LOADING:
                line = activity.getString(R.string.status_loading);
                break;
            case CANNOT_TUNE:
                line = activity.getString(R.string.status_cannot_tune);
                break;
            case RADIO_PLAYING:
                line = activity.getString(R.string.status_radio, text);
                break;
            case PURCHASE_REQUIRED:
                line = activity.getString(R.string.status_purchase_required);
                break;
            // TV_PLAYING lands here, so its null line hides the status view.
            default:
                line = null;
        }
        show(statusView, line);
    }

    void setMessage(String message) {
        show(messageView, message);
    }

    void clearMessage() {
        show(messageView, null);
    }

    /**
     * Shows the tuner's signal on the header's indicator.
     */
    StatusListener getListener() {
        return signalListener;
    }

    private void show(final TextView view, final String text) {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so updates posted from
        // one thread apply in call order.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
                // GONE rather than INVISIBLE, so an empty line takes no room.
                view.setVisibility(text == null ? View.GONE : View.VISIBLE);
            }
        });
    }
}
