/*
 * Connects a scan tuner to this screen and, once the tuner is available, decides whether to start
 * a scan over the given muxes, follow one already running or close. The listener is attached
 * before that choice, so the updates of a running scan reach the screen at once. Each tuned mux
 * and each updated channel list is shown, and the finished list is saved before tuning ends.
 */
package info.welbedor.aerialtv.activities.tune;

import android.app.Activity;
import android.content.Intent;

import info.welbedor.aerialtv.R;
import info.welbedor.aerialtv.channel.Channel;
import info.welbedor.aerialtv.channel.ChannelStorage;
import info.welbedor.aerialtv.channel.Mux;
import info.welbedor.aerialtv.dvbservice.ScanMode;

import java.util.ArrayList;

/**
 * Scans a list of muxes and stores the channels found.
 */
public class TuneActivity extends BaseTuneActivity {
    private static final String EXTRA_WHITE_LIST = "whiteList";

    /**
     * A null white list means a scan is already running; the screen shows it, or closes if none is.
     */
    public static void start(Activity activity, ArrayList<Mux> whiteList) {
        activity.startActivity(new Intent(activity, TuneActivity.class).putExtra(EXTRA_WHITE_LIST, whiteList));
    }

    private final ScanMode.TuningListener tuningListener = new ScanMode.TuningListener() {
        @Override
        public void onMuxChanged(Mux currentMux, int progress) {
            showTuningFrequency(currentMux);
        }

        @Override
        public void onChannelsUpdated(ArrayList<Channel> channels) {
            showChannelList(channels);
        }

        @Override
        public void onScanComplete(final ArrayList<Channel> channels) {
            // Saving and finishing run on the UI thread, whichever thread reports completion.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChannelStorage.save(getApplicationContext(), channels);
                    finishTuning();
                }
            });
        }
    };

    @Override
    int getLayoutRes() {
        return R.layout.activity_tune;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onTunerAvailable(ScanMode tuner) {
        tuner.setListener(tuningListener);
        final ArrayList<Mux> whiteList = (ArrayList<Mux>) getIntent().getSerializableExtra(EXTRA_WHITE_LIST);
        // While a scan is running it is only followed and the white list is ignored; with no scan
        // and no white list there is nothing to show.
        if (!tuner.isScanning() && whiteList != null) {
            tuner.startScan(whiteList);
        } else if (!tuner.isScanning()) finishTuning();
    }
}
