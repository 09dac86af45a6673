/*
 * Tests the viewing trial through the shared preferences that BackoffController names, reading the
 * seconds left from them after each stretch of looper time. setUp builds a host on writeAir's
 * broadcast and opens those preferences before any screen runs, so a test can preset the seconds
 * left. The player's state is read by reflection through three private fields of the TV screen.
 * tearDown clears the purchase flag again and closes the host.
 */
package info.welbedor.aerialtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import info.welbedor.aerialtv.activities.splash.SplashScreen;
import info.welbedor.aerialtv.activities.tvactivity.TvActivity;
import info.welbedor.aerialtv.billing.store.PurchaseManager;
import info.welbedor.aerialtv.driver.BackoffController;
import info.welbedor.aerialtv.dvbservice.DeliverySystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * The viewing trial on the TV screen: counting down while watching, running out, being kept
 * across a restart, and buying the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    private Host host;
    private SharedPreferences trial;

    @Before
    public void setUp() throws Exception {
        host = new Host(Host.writeAir(), DeliverySystem.DVBT);
        trial = RuntimeEnvironment.getApplication().getSharedPreferences(BackoffController.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // The purchase flag is process-wide, so it is reset even after a failed test.
        PurchaseManager.setPurchasedForTest(false);
        host.close();
    }

    @Test
    public void watchingCountsTrialDown() throws Exception {
        final TvActivity tv = host.startTv(Host.airChannels());
        // The count starts on another thread, so the test waits for the first tick before
        // measuring.
        awaitFirstTick(BackoffController.TRIAL_SECONDS);
        final int before = left();
        // Six seconds of looper time take six off the stored count.
        host.advance(6000);
        assertEquals(before - 6, left());
        final TextView message = (TextView) tv.findViewById(R.id.tv_message);
        // The expected text is built from the app's own format strings, with 30 minutes shown.
        assertEquals(tv.getString(R.string.trial_mode, tv.getString(R.string.timer_minutes, 30)), message.getText().toString());
        // Unpinned, the overlay fades out after a few seconds.
        assertEquals(View.INVISIBLE, tv.findViewById(R.id.tv_header).getVisibility());
    }

    @Test
    public void trialRunsOutIsKeptAndBuyingResumesPlayback() throws Exception {
        // commit writes synchronously, so the preset of 3 seconds is in place before the app
        // starts.
        trial.edit().putInt(BackoffController.KEY_TRIAL_SECONDS_LEFT, 3).commit();
        TvActivity tv = host.startTv(Host.airChannels());
        assertTrue(player(tv).isPlaying());
        // After the first tick 2 seconds are left, so 2000 ms more brings the count to 0.
        awaitFirstTick(3);
        host.advance(2000);
        assertEquals(0, left());
        assertEquals(tv.getString(R.string.status_purchase_required), host.statusText());
        assertFalse(player(tv).isPlaying());
        // Once the trial has run out, the header is visible after 10 s, whereas while watching it
        // had faded.
        host.advance(10000);
        assertEquals(View.VISIBLE, tv.findViewById(R.id.tv_header).getVisibility());

        // Exit and start again: the used-up trial is read back, not started over.
        shadowOf(tv).clickMenuItem(R.id.action_exit);
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !(host.top() instanceof TvActivity) && shadowOf(host.service.get()).isStoppedBySelf();
            }
        }, 20000);
        host.launch(SplashScreen.class);
        waitForStatus(R.string.status_purchase_required);
        tv = (TvActivity) host.top();
        assertEquals(0, left());

        // The store stand-in answers unpaid; the trial stays in force.
        tv.findViewById(R.id.overlay_purchase_btn).performClick();
        // One step handles the purchase flow; the toast shows its outcome.
        host.step();
        assertEquals(tv.getString(R.string.purchase_sorry), ShadowToast.getTextOfLatestToast());
        assertEquals(tv.getString(R.string.status_purchase_required), host.statusText());

        PurchaseManager.setPurchasedForTest(true);
        tv.findViewById(R.id.overlay_purchase_btn).performClick();
        host.step();
        assertEquals(tv.getString(R.string.purchase_thanks), ShadowToast.getTextOfLatestToast());
        // 0 waits for an empty status, meaning a TV channel plays again.
        waitForStatus(0);
        // After 3 more seconds of looper time the status must still be empty.
        host.advance(3000);
        assertEquals("", host.statusText());
        assertTrue(player(tv).isPlaying());
        assertEquals(View.GONE, tv.findViewById(R.id.tv_message).getVisibility());
    }

    private int left() {
        // An unset key reads as the full trial, TRIAL_SECONDS.
        return trial.getInt(BackoffController.KEY_TRIAL_SECONDS_LEFT, BackoffController.TRIAL_SECONDS);
    }

    /**
     * Playing starts the count from another thread; seconds pass until the first one is counted.
     */
    private void awaitFirstTick(int from) throws Exception {
        // Loops while the stored count still equals from, moving the looper 1 s per round; it
        // fails after 1000 rounds.
        for (int i = 0; left() == from; i++) {
            if (i > 1000) throw new AssertionError("The trial does not count");
            host.advance(1000);
            Thread.sleep(10);
        }
    }

    /**
     * Waits for the TV screen's status line; 0 for the empty line of a playing TV channel.
     */
    private void waitForStatus(final int status) throws Exception {
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.top() instanceof TvActivity
                        && host.statusText().equals(status == 0 ? "" : host.top().getString(status));
            }
        }, 30000);
    }

    /**
     * The libVLC stand-in behind the screen's tuning mode.
     */
    private static MediaPlayer player(TvActivity tv) throws Exception {
        Object o = tv;
        // Follows tuningMode, then its player field, then that object's mediaPlayer. Each step
        // looks up the field declared on the value's runtime class, so a field held in a
        // superclass is not found.
        for (String name : new String[]{"tuningMode", "player", "mediaPlayer"}) {
            final Field field = o.getClass().getDeclaredField(name);
            field.setAccessible(true);
            o = field.get(o);
        }
        return (MediaPlayer) o;
    }
}
