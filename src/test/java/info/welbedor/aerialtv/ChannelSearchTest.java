/*
 * Each test starts from a fresh Host with the air from Host.writeAir and a DVBT-only tuner. It
 * drives the real screens from the splash screen into the search, then checks what ChannelStorage
 * has saved. The helpers share one pattern: act on the top activity, then runUntil a condition
 * holds. The tests cover a full Norway search, a DVB-T2 country refused on this tuner, the
 * notification during and after a search, and ScanMode's replay to a late listener.
 */
package info.welbedor.aerialtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.widget.ListView;
import android.widget.Spinner;

import info.welbedor.aerialtv.activities.splash.SplashScreen;
import info.welbedor.aerialtv.activities.tune.TuneActivity;
import info.welbedor.aerialtv.activities.tune.TuneStartActivity;
import info.welbedor.aerialtv.activities.tvactivity.TvActivity;
import info.welbedor.aerialtv.channel.Channel;
import info.welbedor.aerialtv.channel.ChannelStorage;
import info.welbedor.aerialtv.channel.Mux;
import info.welbedor.aerialtv.dvbservice.DeliverySystem;
import info.welbedor.aerialtv.dvbservice.ScanMode;
import info.welbedor.aerialtv.tools.KeyedItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Searching a country's channel list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelSearchTest {
    /**
     * The Robolectric application the app runs in, used to load stored channels and strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Only DVBT is offered, which the Russia test relies on to get the DVB-T2 refusal.
        host = new Host(Host.writeAir(), DeliverySystem.DVBT);
    }

    @After
    public void tearDown() {
        // Closed after every test, so no host outlives its test.
        host.close();
    }

    @Test
    public void norwaySearchFindsAndSavesChannels() throws Exception {
        startSearch("NORWAY");
        waitForTv();
        final List<Channel> channels = ChannelStorage.load(app).first;
        // The stored order must match the lcn values: index 0 has lcn 1 and index 2 has lcn 3.
        assertEquals(3, channels.size());
        final String[] names = {"News One", "Radio Two", "Sport Three"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], channels.get(i).getServiceName());
            assertEquals(i + 1, channels.get(i).lcn);
        }
    }

    @Test
    public void dvbt2CountryOnDvbtTunerIsRefused() throws Exception {
        final TuneStartActivity start = startSearch("RUSSIA");
        // One step lets the refusal dialog appear before it is looked up by tag.
        host.step();
        final DialogFragment message = (DialogFragment) start.getFragmentManager().findFragmentByTag("MessageDialog");
        assertTrue(shadowOf(message.getDialog().getWindow().getDecorView()).innerText()
                .contains(app.getString(R.string.unsupported_search_dvbt2)));
        ((AlertDialog) message.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.step();
        // No scan: the search screen stays, and nothing is stored.
        assertEquals(start, host.top());
        assertTrue(ChannelStorage.load(app).first.isEmpty());
    }

    @Test
    public void notificationDuringSearchBringsBackTheSearchLeft() throws Exception {
        // Home is pressed after the first channels are listed, so the search screen is the one
        // left behind.
        final Activity search = leaveDuringSearch();
        host.tapNotification();
        assertEquals(search, host.top());
        // Exactly one TuneActivity means the tap brought back the old screen instead of opening
        // another.
        assertEquals(1, countTuneScreens());
        waitForTv();
        assertEquals(3, ChannelStorage.load(app).first.size());
    }

    @Test
    public void notificationAfterSearchEndedOpensTv() throws Exception {
        leaveDuringSearch();
        // Waits until every TuneActivity is gone, marking the search as over before the tap.
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return countTuneScreens() == 0;
            }
        });
        host.tapNotification();
        waitForTv();
        assertEquals(3, ChannelStorage.load(app).first.size());
    }

    @Test
    public void scanWithoutListenerEndsAndReplaysChannelsToALaterOne() throws Exception {
        openSearchScreen();
        // Goes to ScanMode through the host's instance instead of the search button, so no
        // listener is set.
        final ScanMode scan = host.instance().enterMode(ScanMode.FACTORY);
        // An empty list ends the scan inside startScan itself, so isScanning is already false
        // without waiting.
        scan.startScan(Collections.<Mux>emptyList());
        assertFalse(scan.isScanning());

        // A single mux, so the scan ends after one finder result.
        scan.startScan(Collections.singletonList(Mux.createMhz(658, 8, DeliverySystem.DVBT)));
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !scan.isScanning();
            }
        });
        final List<Channel> replayed = new ArrayList<>();
        scan.setListener(new ScanMode.TuningListener() {
            @Override
            public void onMuxChanged(Mux currentMux, int progress) {}

            @Override
            public void onChannelsUpdated(ArrayList<Channel> channels) {
                replayed.addAll(channels);
            }

            @Override
            public void onScanComplete(ArrayList<Channel> channels) {}
        });
        // Both channels arrive through setListener's replay alone, since no listener existed while
        // they were found.
        assertEquals(2, replayed.size());
    }

    /**
     * Searches Norway and leaves the app (Home) once the first channels are listed.
     */
    private Activity leaveDuringSearch() throws Exception {
        startSearch("NORWAY");
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.top() instanceof TuneActivity
                        && ((ListView) host.top().findViewById(R.id.intermediate_channel_list)).getCount() > 0;
            }
        });
        // Returned so callers can compare it with the screen the notification brings back.
        final Activity search = host.top();
        host.home();
        return search;
    }

    /**
     * Counts every TuneActivity in the host's activity list, including those behind the top one.
     */
    private int countTuneScreens() {
        int count = 0;
        for (Activity activity : host.activities()) {
            if (activity instanceof TuneActivity) count++;
        }
        return count;
    }

    private void waitForTv() throws Exception {
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the TV screen is on top and its status text is empty.
                return host.top() instanceof TvActivity && host.statusText().isEmpty();
            }
        });
    }

    /**
     * Starts the app with no channels, picks the country on the search screen and presses Search.
     */
    private TuneStartActivity startSearch(String country) throws Exception {
        final TuneStartActivity start = openSearchScreen();
        final Spinner spinner = (Spinner) start.findViewById(R.id.tunestart_spinner);
        // Selects by KeyedItem key, not by position, so the test does not depend on list order.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((KeyedItem) spinner.getItemAtPosition(i)).key.equals(country)) spinner.setSelection(i);
        }
        // Fails early if the country key is not in the spinner.
        assertEquals(country, ((KeyedItem) spinner.getSelectedItem()).key);
        start.findViewById(R.id.tunestart_btnStartSearch).performClick();
        return start;
    }

    /**
     * Starts the app with no channels and runs until the search screen shows.
     */
    private TuneStartActivity openSearchScreen() throws Exception {
        host.launch(SplashScreen.class);
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.top() instanceof TuneStartActivity;
            }
        });
        return (TuneStartActivity) host.top();
    }

    /**
     * One limit of 30000 for every wait in this class.
     */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        host.runUntil(condition, 30000);
    }
}
