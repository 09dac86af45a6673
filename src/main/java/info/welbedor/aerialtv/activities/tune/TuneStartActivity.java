/*
 * Entry screen for a channel search. A spinner offers each country-specific frequency plan, two
 * generic plans and manual search, preselecting the last choice or the detected country. Start
 * search calls the selected item's execute, which records its key and then opens either
 * TuneActivity with the plan's muxes filtered by the tuner's delivery systems, or
 * ManualTuneActivity. If scan mode is already scanning when the DVB instance becomes ready, the
 * screen goes straight to TuneActivity.
 */
package info.welbedor.aerialtv.activities.tune;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import info.welbedor.aerialtv.R;
import info.welbedor.aerialtv.channel.Country;
import info.welbedor.aerialtv.channel.Mux;
import info.welbedor.aerialtv.dialog.MessageDialog;
import info.welbedor.aerialtv.dvbservice.ConnectionLostActivity;
import info.welbedor.aerialtv.dvbservice.DeliverySystem;
import info.welbedor.aerialtv.dvbservice.DvbInstance;
import info.welbedor.aerialtv.dvbservice.ScanMode;
import info.welbedor.aerialtv.tools.KeyedItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class TuneStartActivity extends ConnectionLostActivity {

    /**
     * Set in onInstanceReady; SystemSearchItem.execute reads its capabilities, so it needs that
     * callback to have run first.
     */
    private ScanMode tuner;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tune_start);

        preferences = getSharedPreferences("TuningStart", MODE_PRIVATE);

        final Spinner spinner = (Spinner) findViewById(R.id.tunestart_spinner);
        List<KeyedItem> spinnerItems = createSearchItems();
        ArrayAdapter<KeyedItem> adapter = new ArrayAdapter<>(this, R.layout.spinner_layout, spinnerItems);
        spinner.setAdapter(adapter);

        // The detected country's plan is the fallback when no earlier choice is stored or the
        // stored key matches no item.
        KeyedItem defItem = new SystemSearchItem(Country.detect(getApplicationContext()));
        spinner.setSelection(adapter.getPosition(selectInitialItem(spinnerItems, preferences, defItem)));

        findViewById(R.id.tunestart_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.finishAfterTransition(TuneStartActivity.this);
            }
        });

        findViewById(R.id.tunestart_btnStartSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyedItem item = (KeyedItem) spinner.getSelectedItem();
                item.execute();
            }
        });
    }

    @Override
    protected void onInstanceReady(DvbInstance instance) {
        this.tuner = instance.enterMode(ScanMode.FACTORY);
        // When scan mode is already scanning, this forwards to TuneActivity with a null whitelist
        // instead of offering a new search.
        if (this.tuner.isScanning()) {
            startTune(null);
        }
    }

    private void startTune(ArrayList<Mux> whiteList) {
        TuneActivity.start(this, whiteList);
        // finish removes this screen, so Back from the scan screen does not come back here.
        finish();
    }

    private List<KeyedItem> createSearchItems() {
        ArrayList<KeyedItem> result = new ArrayList<>();

        Country[] countries = Country.values();
        // Sorts countries by String.compareTo on their display names from the current resources.
        Arrays.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country lhs, Country rhs) {
                return compareNames(lhs, rhs);
            }

            public int compareNames(Country lhs, Country rhs) {
                String lhName = lhs.getDisplayName(getResources());
                String rhName = rhs.getDisplayName(getResources());
                return lhName.compareTo(rhName);
            }
        });
        for (Country country : countries) {
            // Only country-specific plans are listed here; the two generic plans and manual search
            // are appended after them in that fixed order.
            if (!country.countrySpecific) continue;
            result.add(new SystemSearchItem(country));
        }
        result.add(new SystemSearchItem(Country._ALL_8_MHZ));
        result.add(new SystemSearchItem(Country._ALL_6_MHZ));
        result.add(new ManualSearchItem());

        return result;
    }

    /**
     * Looks for the key saved under TuningMap by the last execute. The first item with that key
     * wins, and a missing or unknown key keeps defItem.
     */
    private KeyedItem selectInitialItem(List<KeyedItem> items, SharedPreferences preferences, KeyedItem defItem) {
        String lastValue = preferences.getString("TuningMap", null);
        if (lastValue != null) {
            for (KeyedItem item: items) {
                if (item.key.equals(lastValue)) {
                    defItem = item;
                    break;
                }
            }
        }
        return defItem;
    }

    private class SystemSearchItem extends KeyedItem {
        private final Country system;

        private SystemSearchItem(Country system) {
            // The display name is the spinner label; the enum name is the key stored in
            // preferences and matched by selectInitialItem.
            super(system.getDisplayName(getResources()), system.name());
            this.system = system;
        }

        @Override
        public void execute() {
            SharedPreferences.Editor editor = preferences.edit();
            // The choice is recorded before the plan is checked, so it is restored next time even
            // if this search cannot start.
            editor.putString("TuningMap", key);
            editor.apply();

            Set<DeliverySystem> supported = tuner.getStatus().supportedDeliverySystems;
            // An empty list means the tuner supports none of the delivery systems this plan needs.
            ArrayList<Mux> limitTo = system.getChannels(supported);
            if (limitTo.isEmpty()) {
                Set<DeliverySystem> missing = system.getMissingSystems(supported);
                // If DVB-T2 is among the missing systems the user sees a dialog; otherwise a
                // RuntimeException names the first missing system the set's iterator returns.
                if (!missing.contains(DeliverySystem.DVBT2)) {
                    DeliverySystem unsupported = missing.iterator().next();
                    throw new RuntimeException("Unsupported system " + unsupported);
                } else {
                    String message = getString(R.string.unsupported_search_dvbt2);
                    MessageDialog.showMessage(TuneStartActivity.this,
                            getString(android.R.string.dialog_alert_title), message, null);
                }
            } else {
                startTune(limitTo);
            }
        }
    }

    private class ManualSearchItem extends KeyedItem {
        private ManualSearchItem() {
            // A fixed key lets selectInitialItem restore the manual choice the same way as a
            // country.
            super(getResources().getString(R.string.manual_search), "MANUAL_TUNE_ACTION");
        }

        @Override
        public void execute() {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("TuningMap", key);
            editor.apply();

            ManualTuneActivity.start(TuneStartActivity.this);
            finish();
        }
    }
}
