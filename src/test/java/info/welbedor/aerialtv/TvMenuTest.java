/*
 * Robolectric tests for the TV screen's options menu and back key, each run against a Host built
 * in setUp from Host.writeAir over DVB-T and closed in tearDown. Most tests start the TV screen
 * with Host.airChannels and trigger a menu item or back. They then find the shown dialog by
 * fragment tag through dialog(), click a button and advance the host before checking the activity
 * stack, the DvbService shadow or intents sent outside the app. The damaged-list test instead
 * corrupts the saved channels.json and launches from the splash screen.
 */
package info.welbedor.aerialtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.widget.ScrollView;
import android.widget.TextView;

import info.welbedor.aerialtv.activities.splash.SplashScreen;
import info.welbedor.aerialtv.activities.tune.TuneStartActivity;
import info.welbedor.aerialtv.activities.tvactivity.TvActivity;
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

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The TV screen's menu and back key: about, problem report, minimise or exit, and a damaged
 * channel list.
 */
@RunWith(RobolectricTestRunner.class)
public class TvMenuTest {
    /**
     * A new Host per test, so no state is carried between tests.
     */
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
    public void aboutShowsAppNameAndDescription() throws Exception {
        final TvActivity tv = host.startTv(Host.airChannels());
        shadowOf(tv).clickMenuItem(R.id.action_info);
        final AlertDialog about = dialog("MessageDialog");
        // The about title must be the app name followed by " 1.0".
        assertEquals(tv.getString(R.string.app_name) + " 1.0", shadowOf(about).getTitle().toString());
        // The about dialog's view is a ScrollView whose first child is the TextView holding the
        // description.
        final String text = ((TextView) ((ScrollView) shadowOf(about).getView()).getChildAt(0)).getText().toString();
        assertTrue(text.contains(tv.getString(R.string.info_short_desc)));
        assertTrue(text.contains(tv.getString(R.string.info_visit_fb)));
    }

    @Test
    public void bugReportIsMailedOnlyWhenConfirmed() throws Exception {
        final TvActivity tv = host.startTv(Host.airChannels());
        shadowOf(tv).clickMenuItem(R.id.action_report_bug);
        AlertDialog confirm = dialog("ConfirmDialog");
        assertEquals(tv.getString(R.string.email_report_confirm), shadowOf(confirm).getMessage().toString());
        // Declining must send nothing: outsideIntents stays empty after the step.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.step();
        assertTrue(host.outsideIntents.isEmpty());

        shadowOf(tv).clickMenuItem(R.id.action_report_bug);
        dialog("ConfirmDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        // Confirming must send exactly one intent: a chooser wrapping a mailto: SENDTO email.
        assertEquals(1, host.outsideIntents.size());
        final Intent chooser = host.outsideIntents.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        final String appName = tv.getString(R.string.app_name);
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains(appName));
        final String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body must name the app and the device's Android release.
        assertTrue(body.contains(appName) && body.contains("Android: " + Build.VERSION.RELEASE));
    }

    @Test
    public void backMinimisesKeepingTunerOrExits() throws Exception {
        TvActivity tv = host.startTv(Host.airChannels());
        tv.onBackPressed();
        final AlertDialog choice = dialog("ConfirmDialog");
        // On this dialog the positive button is the minimise choice, and the negative one is exit.
        assertEquals(tv.getString(R.string.minimize), choice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        // After minimising, no activity is left, yet the service keeps a foreground notification
        // and has not stopped itself.
        assertTrue(host.activities().isEmpty());
        assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
        assertFalse(shadowOf(host.service.get()).isStoppedBySelf());

        // The running instance is found again: the TV screen plays without asking the driver.
        host.driverAnswer = null;
        // Starting again from the splash screen must reach a TV screen with an empty status line.
        host.launch(SplashScreen.class);
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.top() instanceof TvActivity && host.statusText().isEmpty();
            }
        }, 30000);

        tv = (TvActivity) host.top();
        tv.onBackPressed();
        // The negative button is exit.
        dialog("ConfirmDialog").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The screen closes quietly, without "connection lost".
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the TV screen is gone and the service has stopped itself.
                return !(host.top() instanceof TvActivity) && shadowOf(host.service.get()).isStoppedBySelf();
            }
        }, 20000);
        assertTrue(host.activities().isEmpty());
    }

    @Test
    public void channelSetupDeletesChannelsOnlyWhenConfirmed() throws Exception {
        final TvActivity tv = host.startTv(Host.airChannels());
        shadowOf(tv).clickMenuItem(R.id.action_tune);
        final AlertDialog confirm = dialog("ConfirmDialog");
        assertEquals(tv.getString(R.string.delete_channels_text), shadowOf(confirm).getMessage().toString());
        // Back, with no answer: the TV screen keeps playing.
        confirm.cancel();
        // After the cancel, the TV screen must still be on top with no status message.
        host.advance(1000);
        assertEquals(tv, host.top());
        assertEquals("", host.statusText());

        shadowOf(tv).clickMenuItem(R.id.action_tune);
        // Confirming the delete opens the tuning start screen.
        dialog("ConfirmDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        assertTrue(host.top() instanceof TuneStartActivity);
    }

    @Test
    public void exitBeforeTheTunerIsReadyCloses() {
        // The service has not connected yet: the screen has no instance.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), DvbService.class));
        // Built directly, with the service unbindable, so the menu is used before any instance
        // exists.
        final TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        shadowOf(tv).clickMenuItem(R.id.action_exit);
        // Exit alone must finish the activity.
        assertTrue(tv.isFinishing());
    }

    @Test
    public void damagedChannelListOffersRescan() throws Exception {
        // A list whose second entry is cut short by garbage.
        ChannelStorage.save(RuntimeEnvironment.getApplication(), Host.airChannels());
        final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "channels.json");
        final String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Cuts the JSON just before the entry starting {"lcn":2 and appends invalid text. The test
        // needs that entry to exist, since indexOf would otherwise return -1 and substring would
        // throw.
        Files.write(file.toPath(), (json.substring(0, json.indexOf(",{\"lcn\":2")) + ",{\"lcn\":#%garbage")
                .getBytes(StandardCharsets.UTF_8));
        // Sets the private static cachedChannels field to null by reflection before launching, so
        // the launch meets the damaged file rather than a list left in that field.
        final Field cache = ChannelStorage.class.getDeclaredField("cachedChannels");
        cache.setAccessible(true);
        cache.set(null, null);

        host.launch(SplashScreen.class);
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.top() instanceof TvActivity
                        && host.top().getFragmentManager().findFragmentByTag("ConfirmDialog") != null;
            }
        }, 30000);
        final AlertDialog rescan = dialog("ConfirmDialog");
        // The rescan offer must show the cannot-parse message.
        assertEquals(host.top().getString(R.string.cannot_parse_channels_text), shadowOf(rescan).getMessage().toString());
        // Accepting must lead to the tuning start screen.
        dialog("ConfirmDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.top() instanceof TuneStartActivity;
            }
        }, 20000);
    }

    private AlertDialog dialog(String tag) {
        // Steps first, so a dialog shown by the preceding click or key is found by its tag on the
        // top activity.
        host.step();
        return (AlertDialog) ((DialogFragment) host.top().getFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
