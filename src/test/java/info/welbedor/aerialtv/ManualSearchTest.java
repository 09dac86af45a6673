/*
 * Tests the manual search screen against the broadcast from Host.writeAir on a DVB-T
 * DriverStandIn. setUp goes from the splash screen to the search start screen, picks the last
 * spinner entry, which must be the manual search, and opens ManualTuneActivity. One test searches
 * 658 MHz for real and saves. Another checks input that is ignored or marked, and a third builds a
 * separate screen that never gets the service. tearDown closes the host after every test.
 */
package info.welbedor.aerialtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import info.welbedor.aerialtv.activities.splash.SplashScreen;
import info.welbedor.aerialtv.activities.tune.ManualTuneActivity;
import info.welbedor.aerialtv.activities.tune.TuneStartActivity;
import info.welbedor.aerialtv.activities.tvactivity.TvActivity;
import info.welbedor.aerialtv.channel.Channel;
import info.welbedor.aerialtv.channel.ChannelStorage;
import info.welbedor.aerialtv.dvbservice.DeliverySystem;
import info.welbedor.aerialtv.dvbservice.DvbService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Searching one frequency typed in by the user.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualSearchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private ManualTuneActivity manual;

    @Before
    public void setUp() throws Exception {
        host = new Host(Host.writeAir(), DeliverySystem.DVBT);
        host.launch(SplashScreen.class);
        runUntilTop(TuneStartActivity.class);
        final Spinner spinner = (Spinner) host.top().findViewById(R.id.tunestart_spinner);
        // The manual entry is expected to be last; the assertion catches any change in the
        // spinner's order.
        spinner.setSelection(spinner.getCount() - 1);
        assertEquals(app.getString(R.string.manual_search), spinner.getSelectedItem().toString());
        host.top().findViewById(R.id.tunestart_btnStartSearch).performClick();
        runUntilTop(ManualTuneActivity.class);
        manual = (ManualTuneActivity) host.top();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void frequencyWithBroadcastIsFoundAndSaved() throws Exception {
        // 658 is the first mux of the written broadcast, which carries News One and Radio Two.
        frequency().setText("658");
        manual.findViewById(R.id.manualSearchButton).performClick();
        // The wait ends once Save is enabled, after up to 20 s of wall time.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manual.findViewById(R.id.tune_btnSave).isEnabled();
            }
        }, 20000);
        manual.findViewById(R.id.tune_btnSave).performClick();
        // After saving, the app moves to the TV screen; an empty status means a TV channel plays.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.top() instanceof TvActivity && host.statusText().isEmpty();
            }
        }, 20000);
        final List<Channel> channels = ChannelStorage.load(app).first;
        // Only the two services of the 658 MHz mux are stored, in LCN order; Sport Three on 674
        // MHz was not searched.
        assertEquals(2, channels.size());
        assertEquals("News One", channels.get(0).getServiceName());
        assertEquals("Radio Two", channels.get(1).getServiceName());
    }

    @Test
    public void badFrequencyIsIgnoredOrMarked() throws Exception {
        // The field's normal background and the caption's idle text are kept to compare against
        // later.
        final Drawable normal = frequency().getBackground();
        final TextView caption = (TextView) manual.findViewById(R.id.tune_txtCaption);
        final String idle = caption.getText().toString();

        // Not a number: the search does nothing.
        frequency().setText("abc");
        manual.findViewById(R.id.manualSearchButton).performClick();
        // One second of looper time passes, so a search that had started would show in the button
        // or the caption.
        host.advance(1000);
        assertTrue(manual.findViewById(R.id.manualSearchButton).isEnabled());
        assertEquals(idle, caption.getText().toString());

        // Below the tuner's range: the field is marked, until the text is in range again.
        frequency().setText("10");
        // Typing alone marks the field, with no click: the background becomes a plain colour
        // drawable with the expected value.
        assertTrue(frequency().getBackground() instanceof ColorDrawable);
        assertEquals(0xc8f03d30, ((ColorDrawable) frequency().getBackground()).getColor());
        frequency().setText("658");
        // Back in range, the very same drawable object is restored.
        assertEquals(normal, frequency().getBackground());
    }

    @Test
    public void beforeTheTunerIsReadySearchIsIgnoredAndCancelLeaves() throws Exception {
        // The service has not connected yet: the screen has no tuner.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DvbService.class));
        // Built outside the host's stack, so this test drives its lifecycle itself and ends it at
        // the end.
        final ActivityController<ManualTuneActivity> early = Robolectric.buildActivity(ManualTuneActivity.class).setup();
        final View search = early.get().findViewById(R.id.manualSearchButton);
        search.performClick();
        assertTrue(search.isEnabled());

        // Back asks for confirmation in a dialog fragment tagged ConfirmDialog; step lets the
        // fragment transaction run before the lookup.
        early.get().onBackPressed();
        host.step();
        ((AlertDialog) ((DialogFragment) early.get().getFragmentManager().findFragmentByTag("ConfirmDialog"))
                .getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        assertTrue(early.get().isFinishing());
        // The host does not hold this screen, so it is torn down here rather than by close.
        early.pause().stop().destroy();
    }

    private EditText frequency() {
        return (EditText) manual.findViewById(R.id.manualFrequency);
    }

    private void runUntilTop(final Class<?> activityClass) throws Exception {
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activityClass.isInstance(host.top());
            }
        }, 20000);
    }
}
