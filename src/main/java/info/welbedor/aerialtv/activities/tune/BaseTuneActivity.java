/*
 * Shared base for the scan screens. onCreate sets up the caption, the signal meter and the channel
 * list. Once the DVB instance is ready, it switches into scan mode, attaches the signal listener
 * and passes the ScanMode to the subclass through onTunerAvailable. Cancelling by button or by
 * Back asks for confirmation, and finishTuning then leaves scan mode and detaches the listener
 * before closing. The display helpers post to the UI thread, so subclasses may call them from
 * tuner callbacks.
 */
package info.welbedor.aerialtv.activities.tune;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import info.welbedor.aerialtv.R;
import info.welbedor.aerialtv.channel.Channel;
import info.welbedor.aerialtv.channel.Mux;
import info.welbedor.aerialtv.dialog.ConfirmDialog;
import info.welbedor.aerialtv.dvbservice.ConnectionLostActivity;
import info.welbedor.aerialtv.dvbservice.DvbInstance;
import info.welbedor.aerialtv.dvbservice.StatusListener;
import info.welbedor.aerialtv.dvbservice.ScanMode;
import info.welbedor.aerialtv.tools.AnimatedProgress;
import info.welbedor.aerialtv.tools.ProgressUpdater;
import info.welbedor.common.BaseActivity;

import java.util.List;

public abstract class BaseTuneActivity extends ConnectionLostActivity {
    private TextView captionView;
    private View detailsView;
    private StatusListener signalListener;
    private ListView channelList;
    protected DvbInstance dvbInstance;

    /**
     * The returned layout must contain the tune_* views and the channel list looked up in
     * onCreate, because they are cast and used without null checks.
     */
    abstract int getLayoutRes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());

        // Keeps the screen awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        captionView = (TextView) findViewById(R.id.tune_txtCaption);
        detailsView = findViewById(R.id.tune_txtDetails);
        channelList = (ListView) findViewById(R.id.intermediate_channel_list);
        AnimatedProgress progress = (AnimatedProgress) findViewById(R.id.tune_signalIndicator);
        // ProgressUpdater adapts the progress view into a StatusListener, so status updates from
        // scan mode drive the signal indicator.
        signalListener = new ProgressUpdater(progress);

        findViewById(R.id.tune_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCancel();
            }
        });
    }

    @Override
    public void onBackPressed() {
        confirmCancel();
    }

    /**
     * An explicit Yes or a dismissed dialog both end tuning; only a result other than Yes keeps
     * the scan going.
     */
    private void confirmCancel() {
        BaseActivity.ResultCallback<Void> callback = new BaseActivity.ResultCallback<Void>() {
            @Override
            public void onResult(BaseActivity.DialogResult result, Void data) {
                if (result == BaseActivity.DialogResult.RESULT_YES)
                    finishTuning();
            }

            @Override
            public void onCancel() {
                finishTuning();
            }
        };
        ConfirmDialog.showConfirm(BaseTuneActivity.this, getString(R.string.confirm_cancel_search), callback);
    }

    @Override
    protected void onInstanceReady(DvbInstance dvbInstance) {
        this.dvbInstance = dvbInstance;
        ScanMode scanMode = dvbInstance.enterMode(ScanMode.FACTORY);
        // Removing before adding prevents a second registration of the same listener if this mode
        // already has it, for example when onInstanceReady runs again.
        scanMode.removeListener(signalListener);
        scanMode.addListener(signalListener);
        onTunerAvailable(scanMode);
    }

    protected abstract void onTunerAvailable(ScanMode tuner);

    protected void finishTuning() {
        // Gets the scan mode through enterMode again so it can be exited and the signal listener
        // detached. Before the instance is ready there is no mode to leave.
        if (dvbInstance != null) {
            ScanMode scanMode = dvbInstance.enterMode(ScanMode.FACTORY);
            dvbInstance.exitMode(scanMode);
            scanMode.removeListener(signalListener);
        }

        ActivityCompat.finishAfterTransition(BaseTuneActivity.this);
    }

    @StringRes
    @Override
    protected int getNotificationMessageRes() {
        return R.string.notification_tuning;
    }

    protected void showTuningFrequency(Mux mux) {
        // Mux frequencies are in Hz and are shown in MHz; for example, 506000000 becomes 506.0
        // before it goes into the format string.
        showCaption(getString(R.string.tuning_freq, mux.deliverySystem, mux.frequency / 1e6));
    }

    protected void showCaption(final String caption) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                captionView.setText(caption);
            }
        });
    }

    protected void showChannelList(final List<Channel> channels) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the placeholder details the first time channels arrive. Each later update
                // then builds a fresh adapter rather than changing the old one.
                if (detailsView.getVisibility() != View.GONE) {
                    detailsView.setVisibility(View.GONE);
                }
                ChannelListAdapter adapter = new ChannelListAdapter(BaseTuneActivity.this, channels);
                channelList.setAdapter(adapter);
            }
        });
    }
}
