/*
 * Lets the user scan one frequency. The frequency, bandwidth and delivery system entered here
 * become a single Mux passed to the tuner's startScan, and the scan callbacks update the caption,
 * the channel list and the buttons. Once BaseTuneActivity hands over the tuner, the delivery
 * spinner is filled from its capabilities and the frequency field is range-checked in MHz. Entered
 * values go to private preferences on pause and on errors and are read back in onCreate and when
 * picking the default system. Save stores the last completed scan result and closes the screen.
 */
package info.welbedor.aerialtv.activities.tune;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import info.welbedor.aerialtv.R;
import info.welbedor.aerialtv.channel.Channel;
import info.welbedor.aerialtv.channel.ChannelStorage;
import info.welbedor.aerialtv.channel.Mux;
import info.welbedor.aerialtv.dvbservice.DeliverySystem;
import info.welbedor.aerialtv.dvbservice.ScanMode;
import info.welbedor.aerialtv.dvbservice.commands.CapabilitiesCommand;
import info.welbedor.aerialtv.tools.RangeTextWatcher;
import info.welbedor.common.DeliverySystemComparator;
import info.welbedor.common.SpinnerSelector;
import info.welbedor.common.UnitFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ManualTuneActivity extends BaseTuneActivity {
    public static void start(Activity callingActivity) {
        callingActivity.startActivity(new Intent(callingActivity, ManualTuneActivity.class));
    }

    /**
     * Bandwidths in MHz offered in the spinner; the first one, 8, is the default when no bandwidth
     * is stored.
     */
    private static final List<Integer> BANDWIDTHS = Arrays.asList(8, 7, 6);
    /**
     * Background shown in place of the field's default one while the entered frequency is out of
     * range.
     */
    private static final Drawable ERROR_BACKGROUND = new ColorDrawable(0xc8f03d30);

    private SharedPreferences preferences;
    private SpinnerSelector<Integer> bandwidthSelector;
    private SpinnerSelector<DeliverySystem> deliverySelector;
    private EditText frequencyInput;
    private Drawable defaultBackground;
    private ImageButton searchButton;
    private Button saveButton;

    private ScanMode tuner;
    /**
     * Replaced only in onScanComplete, so Save sees the result of the last completed scan and
     * never a partial list from onChannelsUpdated.
     */
    private ArrayList<Channel> channels = new ArrayList<>();

    /**
     * showTuningFrequency and showChannelList post to the UI thread themselves; onScanComplete
     * posts its own runnable because it touches views and the channels field.
     */
    private final ScanMode.TuningListener tuneCallback = new ScanMode.TuningListener() {
        @Override
        public void onMuxChanged(Mux mux, int progress) {
            showTuningFrequency(mux);
        }

        @Override
        public void onChannelsUpdated(ArrayList<Channel> channelList) {
            showChannelList(channelList);
        }

        @Override
        public void onScanComplete(final ArrayList<Channel> channels) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ManualTuneActivity.this.channels = new ArrayList<>(channels);
                    searchButton.setEnabled(true);
                    showCaption(getString(R.string.tuning_about_to_start));
                    // Save is enabled once a completed scan has found channels; nothing here
                    // disables it again after a later empty scan.
                    if (!channels.isEmpty()) {
                        saveButton.setEnabled(true);
                    }
                }
            });
        }
    };

    @Override
    int getLayoutRes() {
        return R.layout.activity_manual_tune;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This preference file holds the last frequency (MHz, as a float), the bandwidth (MHz) and
        // the delivery system name under Freq, Bandw and Dsys.
        preferences = getSharedPreferences("ManualTune", MODE_PRIVATE);
        bandwidthSelector = new SpinnerSelector<>((Spinner) findViewById(R.id.bandwidthSpinner));
        deliverySelector = new SpinnerSelector<>((Spinner) findViewById(R.id.deliverySystem));
        frequencyInput = (EditText) findViewById(R.id.manualFrequency);
        // The default 506 is in MHz, the same unit the field and the range check use.
        frequencyInput.setText(String.valueOf(preferences.getFloat("Freq", 506)));
        bandwidthSelector.setItems(BANDWIDTHS, new UnitFormatter(getString(R.string.mhz_text)));
        bandwidthSelector.setSelected(preferences.getInt("Bandw", BANDWIDTHS.get(0)));

        defaultBackground = frequencyInput.getBackground();
        searchButton = (ImageButton) findViewById(R.id.manualSearchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Float frequency = parseFrequency();
                if (frequency == null) return;
                // A click before the tuner is available or during a running scan is ignored.
                if (tuner == null || tuner.isScanning()) return;

                // Converts MHz to Hz for the Mux; for example, 506 and a bandwidth of 8 become
                // 506000000 and 8000000.
                long freq = (long)(frequency * 1e6f);
                int bw = 1000000 * bandwidthSelector.getSelected();
                DeliverySystem system = deliverySelector.getSelected();
                tuner.startScan(Collections.singletonList(Mux.create(freq, bw, system)));
                // The button stays disabled until onScanComplete enables it again, which blocks a
                // second scan from starting.
                v.setEnabled(false);
            }
        });
        saveButton = (Button) findViewById(R.id.tune_btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Channels are stored only when the last completed scan found some, but Save
                // finishes tuning in either case.
                if (!channels.isEmpty())
                    ChannelStorage.save(getApplicationContext(), channels);
                finishTuning();
            }
        });
    }

    @Override
    protected void onTunerAvailable(ScanMode tuner) {
        this.tuner = tuner;
        tuner.setListener(tuneCallback);

        final CapabilitiesCommand.Capabilities capabilities = tuner.getStatus();
        // Copies and sorts the supported systems so the spinner has a stable order and its first
        // entry can serve as the default.
        ArrayList<DeliverySystem> systems = new ArrayList<>(capabilities.supportedDeliverySystems);
        Collections.sort(systems, new DeliverySystemComparator());
        deliverySelector.setItems(systems);

        DeliverySystem defDs = pickDefaultSystem(systems);
        deliverySelector.setSelected(defDs);

        // Capability limits are in Hz and are divided by 1e6 so the watcher compares them with the
        // MHz typed into the field.
        TextWatcher frequencyValidator = new RangeTextWatcher(capabilities.freqMin / 1e6f, capabilities.freqMax / 1e6f, new RangeTextWatcher.RangeListener() {
            @Override
            public void onInRange() {
                frequencyInput.setBackground(defaultBackground);
            }

            @Override
            public void onOutOfRange() {
                frequencyInput.setBackground(ERROR_BACKGROUND);
            }
        });
        frequencyInput.addTextChangedListener(frequencyValidator);
    }

    /**
     * Returns the stored system if the tuner still supports it, otherwise the first sorted system.
     * get(0) throws on an empty list, and valueOf throws for a stored name that is not a
     * DeliverySystem constant.
     */
    private DeliverySystem pickDefaultSystem(List<DeliverySystem> systems) {
        DeliverySystem defaultSystem = systems.get(0);
        String earlier = preferences.getString("Dsys", defaultSystem.name());
        DeliverySystem earlierDsys = DeliverySystem.valueOf(earlier);
        return systems.contains(earlierDsys) ? earlierDsys : defaultSystem;
    }

    @Nullable
    private Float parseFrequency() {
        Float result = null;
        try {
            result = Float.valueOf(frequencyInput.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    @Override
    protected void onErrors(LinkedList<Exception> errors) {
        // Stores the entered values before the base class handles the errors.
        savePreferences();
        super.onErrors(errors);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
    }

    @SuppressLint("ApplySharedPref")
    private void savePreferences() {
        Float freq = parseFrequency();
        Integer bw = bandwidthSelector.getSelected();
        DeliverySystem ds = deliverySelector.getSelected();

        SharedPreferences.Editor editor = preferences.edit();
        if (freq != null) editor.putFloat("Freq", freq);
        editor.putInt("Bandw", bw);
        if (ds != null) editor.putString("Dsys", ds.name());
        editor.commit();
    }
}
