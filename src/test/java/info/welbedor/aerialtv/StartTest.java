/*
 * Tests the splash screen's exchange with the driver app through Host, which answers the
 * "dtvdriver" request with driverAnswer and driverResultCode. Each test sets those fields or
 * Robolectric's activity checks before launching SplashScreen. It then reads the details text and
 * the labels of the two buttons on the top screen. A lost connection, a missing driver, a
 * cancelled request, and an error code with a report are each covered.
 */
package info.welbedor.aerialtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import info.welbedor.aerialtv.activities.splash.SplashScreen;
import info.welbedor.aerialtv.activities.tune.TuneStartActivity;
import info.welbedor.aerialtv.activities.tvactivity.TvActivity;
import info.welbedor.aerialtv.dvbservice.DeliverySystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * The splash screen's driver handshake and the problems it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(Host.writeAir(), DeliverySystem.DVBT);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void handshakeOpensTvThenLostConnectionShowsRetry() throws Exception {
        host.launch(SplashScreen.class);
        // With no channels stored, the search start screen opens above the TV screen, which stays
        // at the bottom of the stack.
        runUntilTop(TuneStartActivity.class);
        assertTrue(host.activities().get(0) instanceof TvActivity);

        // The tuner goes away while a screen is open: the splash screen comes back.
        host.driver.close();
        runUntilTop(SplashScreen.class);
        assertEquals(app.getString(R.string.splash_connection_lost), details());
        assertEquals(app.getString(R.string.btn_retry), button(R.id.splash_btnLeft).getText().toString());
    }

    @Test
    public void driverNotInstalledOffersInstall() throws Exception {
        // With activity checks on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, as when the driver app is not installed.
        shadowOf(app).checkActivities(true);
        host.launch(SplashScreen.class);
        host.step();
        assertEquals(app.getString(R.string.splash_driver_not_installed), details());
        assertEquals(app.getString(R.string.btn_install), button(R.id.splash_btnLeft).getText().toString());
        assertEquals(app.getString(R.string.info), button(R.id.splash_btnRight).getText().toString());

        // The checks go off again, so the store intent is recorded in outsideIntents instead of
        // throwing.
        shadowOf(app).checkActivities(false);
        button(R.id.splash_btnLeft).performClick();
        host.step();
        assertEquals(1, host.outsideIntents.size());
        assertEquals(Intent.ACTION_VIEW, host.outsideIntents.get(0).getAction());
        assertEquals("market", host.outsideIntents.get(0).getData().getScheme());
    }

    @Test
    public void driverCancelledOffersRetry() throws Exception {
        // Only the code changes before the launch; the answer keeps the default ports.
        host.driverResultCode = Activity.RESULT_CANCELED;
        host.launch(SplashScreen.class);
        host.step();
        assertEquals(app.getString(R.string.splash_driver_cancelled), details());

        // Back to OK, so the retry succeeds and the handshake goes on.
        host.driverResultCode = Activity.RESULT_OK;
        button(R.id.splash_btnLeft).performClick();
        runUntilTop(TuneStartActivity.class);
    }

    @Test
    public void driverErrorShowsCodeAndSendsReport() throws Exception {
        // A code that is neither OK nor CANCELED, with an error name and a trace in place of the
        // ports.
        host.driverResultCode = 1;
        host.driverAnswer = new Intent().putExtra("ErrorCode", "NO_DVB_DEVICES_FOUND").putExtra("RawTrace", "trace");
        host.launch(SplashScreen.class);
        host.step();
        // The details join the general error text and the text for that error code with a blank
        // line.
        assertEquals(app.getString(R.string.splash_driver_error) + "\n\n" + app.getString(R.string.error_no_dvb_devices_found), details());
        assertEquals(app.getString(R.string.btn_retry), button(R.id.splash_btnRight).getText().toString());

        button(R.id.splash_btnLeft).performClick();
        host.step();
        // The recorded intent wraps the mail intent in EXTRA_INTENT.
        final Intent email = host.outsideIntents.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains(app.getString(R.string.app_name)));
    }

    private void runUntilTop(final Class<? extends Activity> activityClass) throws Exception {
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activityClass.isInstance(host.top());
            }
        }, 20000);
    }

    private String details() {
        return ((TextView) host.top().findViewById(R.id.splash_txtDetails)).getText().toString();
    }

    private Button button(int id) {
        return (Button) host.top().findViewById(id);
    }
}
