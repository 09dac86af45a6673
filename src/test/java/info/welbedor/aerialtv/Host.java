/*
 * Drives the app under Robolectric as one test's device. The constructor clears process-wide
 * state, starts a DriverStandIn on a broadcast folder and wires DvbService so that binding reaches
 * its binder directly. Tests then call launch or startTv and drive time with step, runUntil and
 * advance. Each step drains the main looper, hands startService intents to the service, and routes
 * started activities to the driver answer, an in-app launch or outsideIntents. It also tears
 * finished activities off the stack, whose lifecycle is kept by hand together with the away flag.
 * close ends the screens first, then the service's instance, then the driver.
 */
package info.welbedor.aerialtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import android.view.View;
import android.widget.TextView;

import dtvdriver.DriverStandIn;
import info.welbedor.aerialtv.activities.splash.SplashScreen;
import info.welbedor.aerialtv.activities.tvactivity.TvActivity;
import info.welbedor.aerialtv.billing.store.PurchaseManager;
import info.welbedor.aerialtv.channel.AspectRatio;
import info.welbedor.aerialtv.channel.Channel;
import info.welbedor.aerialtv.channel.ChannelStorage;
import info.welbedor.aerialtv.channel.Mux;
import info.welbedor.aerialtv.channel.Pid;
import info.welbedor.aerialtv.channel.Service;
import info.welbedor.aerialtv.dvbservice.DeliverySystem;
import info.welbedor.aerialtv.dvbservice.DvbInstance;
import info.welbedor.aerialtv.dvbservice.DvbService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowActivity;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Does Android's part and the driver app's part for the app under Robolectric: creates and binds
 * DvbService, starts it when the app asks, keeps an activity stack (launching started activities,
 * destroying finished ones and bringing back the one below), and answers the driver's "dtvdriver"
 * intent with the stand-in driver's ports, as the driver app would. A singleTop screen on top gets
 * the intent that would start another of its kind.
 */
public class Host implements Closeable {
    /** How the driver app answers; null: the host leaves the request unanswered. */
    public Intent driverAnswer;
    /**
     * Result code paired with driverAnswer on every "dtvdriver" request; a test sets
     * RESULT_CANCELED or another code before the splash screen asks.
     */
    public int driverResultCode = Activity.RESULT_OK;
    /** Intents for other apps (e-mail, store), in the order they were started. */
    public final List<Intent> outsideIntents = new ArrayList<>();
    /**
     * Started in the constructor and closed last in close(); a test may close it earlier to cut
     * the app's connection.
     */
    public final DriverStandIn driver;
    /**
     * Created once per Host and never destroyed here; its binder is what every bindService of the
     * app receives.
     */
    public final ServiceController<DvbService> service;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Controllers with the bottom one first; the last one is the visible screen unless away is
     * set. Only launch, home, step and close change it.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Counts startService deliveries so that each onStartCommand gets a new id: 1, then 2, then 3.
     */
    private int startId = 0;
    /** The user is away from the app (Home): its top screen is stopped. */
    private boolean away = false;

    /**
     * Order matters: static state is cleared before the driver and service exist, and the bind
     * settings are made before the binder is registered for the app's first bind.
     */
    public Host(File air, DeliverySystem... systems) throws Exception {
        // Each test starts the app's process afresh: nothing cached or bought by an earlier test.
        final Field cachedChannels = ChannelStorage.class.getDeclaredField("cachedChannels");
        // The field is private and static, so it is opened by reflection and set on a null
        // instance.
        cachedChannels.setAccessible(true);
        cachedChannels.set(null, null);
        PurchaseManager.setPurchasedForTest(false);

        // EnumSet.of needs a first element, so an empty varargs array falls back to noneOf; with
        // {DVBT, DVBT} the duplicate collapses into one entry.
        driver = new DriverStandIn(air, systems.length == 0 ? EnumSet.noneOf(DeliverySystem.class) : EnumSet.of(systems[0], systems));
        driver.start();
        // The default answer carries this driver's ports and ids; a test may swap it for an error
        // answer or for null.
        driverAnswer = new Intent()
                .putExtra("ControlPort", driver.getControlPort())
                .putExtra("TransferPort", driver.getTransferPort())
                .putExtra("DeviceName", driver.getDeviceName())
                .putExtra("ProductIds", new int[]{driver.getProductId()})
                .putExtra("VendorIds", new int[]{driver.getVendorId()});

        // As on a device: binding reaches the connection once, unbinding does not report a
        // disconnection.
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        // create() runs onCreate only; the service is started later, when step finds a
        // startService intent carrying extras.
        service = Robolectric.buildService(DvbService.class).create();
        // The binder comes from a single onBind call, so every binding the app makes shares that
        // one binder object.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, DvbService.class),
                service.get().onBind(new Intent(app, DvbService.class)));
    }

    /**
     * Writes the broadcast most tests use into a new folder: on 658 MHz "News One" (TV, LCN 1,
     * English and French audio, English subtitles, an event on now) and "Radio Two" (radio, LCN
     * 2); on 674 MHz "Sport Three" (TV, LCN 3). 658 and 674 MHz are on Norway's list.
     */
    public static File writeAir() throws IOException {
        // Each call makes a new temporary folder, so tests never share a broadcast; the folder is
        // not deleted here.
        final File air = Files.createTempDirectory("air").toFile();
        // In seconds; the event begins 600 s earlier and lasts 3600 s, so it runs from now-600 to
        // now+3000 and is on at the test's start.
        final long now = System.currentTimeMillis() / 1000;
        final TsBuilder.Broadcast broadcast = new TsBuilder.Broadcast();
        // Each tv, radio, audio, subtitles or event call attaches to the last mux given and to the
        // service id passed to it.
        broadcast.mux(658000000L, 1, 0x2242)
                .tv(0x101, 0x100, "News One", 1, 0x111, 0x112, "eng")
                .audio(0x101, 0x114, "fra")
                .subtitles(0x101, 0x113, "eng")
                .event(0x101, 7, now - 600, 3600, "Evening News", "Headlines of the day")
                .radio(0x201, 0x200, "Radio Two", 2, 0x211, "eng")
                .mux(674000000L, 2, 0x2242)
                .tv(0x301, 0x300, "Sport Three", 3, 0x311, 0x312, "eng");
        broadcast.writeTo(air);
        return air;
    }

    /**
     * The channels a scan of writeAir()'s broadcast finds, in LCN order.
     */
    public static ArrayList<Channel> airChannels() {
        // 8 MHz DVB-T muxes on the same frequencies that writeAir uses.
        final Mux mux658 = Mux.createMhz(658, 8, DeliverySystem.DVBT);
        final Mux mux674 = Mux.createMhz(674, 8, DeliverySystem.DVBT);
        final ArrayList<Channel> channels = new ArrayList<>();
        // The tsid arguments 1 and 2 match the transport stream ids given to each mux in writeAir.
        channels.add(channel(mux658, 1, 0x101, 0x100, "News One", Service.ServiceType.TV, 1,
                new Pid(0x111, Pid.PidType.H262_VIDEO), new Pid(0x112, Pid.PidType.MPEG_1_AUDIO),
                new Pid(0x114, Pid.PidType.MPEG_1_AUDIO), new Pid(0x113, Pid.PidType.DOLBY_DIGITAL_PLUS_AUDIO)));
        channels.add(channel(mux658, 1, 0x201, 0x200, "Radio Two", Service.ServiceType.RADIO, 2,
                new Pid(0x211, Pid.PidType.MPEG_1_AUDIO)));
        channels.add(channel(mux674, 2, 0x301, 0x300, "Sport Three", Service.ServiceType.TV, 3,
                new Pid(0x311, Pid.PidType.H262_VIDEO), new Pid(0x312, Pid.PidType.MPEG_1_AUDIO)));
        return channels;
    }

    /**
     * The pid list begins with the PCR on the first stream's pid, then the PMT, PAT and SDT pids,
     * followed by the streams in order; an empty streams array throws at streams[0].
     */
    private static Channel channel(Mux mux, int tsid, int serviceId, int pmtPid, String name,
                                   Service.ServiceType type, int lcn, Pid... streams) {
        final ArrayList<Pid> pids = new ArrayList<>(Arrays.asList(new Pid(streams[0].pid, Pid.PidType.PCR_PID),
                new Pid(pmtPid, Pid.PidType.PMET_PID), new Pid(0, Pid.PidType.PAT_PID), new Pid(17, Pid.PidType.SDT_PID)));
        pids.addAll(Arrays.asList(streams));
        final Service service = new Service(tsid, serviceId, "Test Network", name, null, Service.ServiceStatus.RUNNING, type);
        return new Channel(mux, service, pids, lcn, AspectRatio.DEFAULT, null, null);
    }

    /**
     * Stores the channels, starts the app from the splash screen and runs until the TV screen
     * plays the selected one.
     */
    public TvActivity startTv(ArrayList<Channel> channels) throws Exception {
        // Channels are stored before the launch, so the app starts with a channel list already
        // saved.
        ChannelStorage.save(app, channels);
        launch(SplashScreen.class);
        // Any status other than the loading text ends the wait, so callers still check what it
        // says; the wait fails after 30 s.
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top() instanceof TvActivity && !statusText().equals(app.getString(R.string.status_loading));
            }
        }, 30000);
        return (TvActivity) top();
    }

    /**
     * The TV screen's status line; empty while a TV channel plays.
     */
    public String statusText() {
        final TextView status = (TextView) top().findViewById(R.id.tv_status);
        // A hidden line counts as empty whatever text it holds, so an empty result only says that
        // nothing is shown.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    public <T extends Activity> T launch(Class<T> activityClass) {
        // Goes through the private launch so the new screen joins the stack and the screen below
        // pauses and stops.
        return activityClass.cast(launch(new Intent(app, activityClass)));
    }

    /**
     * The user leaves the app (Home): the top screen pauses and stops, and the service shows its
     * notification.
     */
    public void home() {
        // Only the top screen is paused and stopped; away then keeps step, launch and close from
        // pausing it again. An empty stack throws here.
        stack.get(stack.size() - 1).pause().stop();
        away = true;
    }

    /**
     * The user taps the service's notification.
     */
    public void tapNotification() throws Exception {
        // Sending the content intent records a started activity, which step then routes into
        // launch, or into onNewIntent for a singleTop screen of that class on top.
        shadowOf(service.get()).getLastForegroundNotification().contentIntent.send();
        step();
    }

    public Activity top() {
        // Null on an empty stack; callers such as statusText assume a screen is there.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * The activities on the stack, the bottom one first.
     */
    public List<Activity> activities() {
        final List<Activity> activities = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : stack) activities.add(controller.get());
        return activities;
    }

    /**
     * Runs the main looper and the host's duties until the condition holds.
     */
    public void runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The deadline is wall-clock time, not looper time; step runs before each test of the
        // condition, so even a condition that is already true gets one step.
        final long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for the app");
            // The short real sleep gives driver and service threads time between rounds.
            Thread.sleep(10);
        }
    }

    /**
     * Moves the main looper's clock on, running what falls due, as time passing on a device.
     */
    public void advance(long millis) {
        // idleFor moves the paused looper's clock and runs the delayed messages that fall due;
        // step then handles what they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        step();
    }

    public void step() {
        // Draining first lets posted work issue its starts before they are collected.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Each startService intent reaches onStartCommand through the controller with the next
        // start id.
        while ((started = shadowApp.getNextStartedService()) != null) {
            // Robolectric records bindService's intents here too; only startService's carry extras.
            if (started.getExtras() != null) service.withIntent(started).startCommand(0, ++startId);
        }
        ShadowActivity.IntentForResult next;
        // The driver's scheme gets the configured answer, delivered to the top screen; an intent
        // for this app's own package becomes a launch; anything else, such as e-mail or the store,
        // is only recorded.
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            final Intent intent = next.intent;
            if (intent.getData() != null && "dtvdriver".equals(intent.getData().getScheme())) {
                // With driverAnswer null nothing is delivered, so the requesting screen keeps
                // waiting.
                if (driverAnswer != null) shadowOf(top()).receiveResult(intent, driverResultCode, driverAnswer);
            } else if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(intent);
            } else {
                outsideIntents.add(intent);
            }
        }
        // Walks down from the top so that removing index i keeps the lower indexes valid. With
        // stack [A, B], B finishing and not away: B pauses, A restarts and resumes, and then B
        // stops and is destroyed, as Android orders it.
        for (int i = stack.size() - 1; i >= 0; i--) {
            final ActivityController<? extends Activity> controller = stack.get(i);
            if (!controller.get().isFinishing()) continue;
            stack.remove(i);
            // After the removal, i equals the new size only for what was the last element.
            final boolean wasTop = i == stack.size() && !away;
            if (wasTop) controller.pause();
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            controller.stop().destroy();
        }
        // Idles again so the callbacks from the lifecycle changes above run within this same step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A singleTop screen of the same class on top gets onNewIntent instead of a new instance.
     * Otherwise the new screen is set up above the old one, which pauses before and stops after.
     * Either way the user is back in the app, so away is cleared.
     */
    private Activity launch(Intent intent) {
        final Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        final ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // A finishing or hidden screen below is not paused again; step handles the teardown of a
        // finishing one.
        final boolean shown = below != null && !below.get().isFinishing() && !away;
        away = false;
        if (below != null && below.get().getClass() == activityClass && isSingleTop(intent.getComponent())) {
            if (shown) below.pause();
            return below.newIntent(intent).restart().resume().get();
        }
        if (shown) below.pause();
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        stack.add(controller);
        // setup takes the new screen through create, start, resume and visible in one call.
        controller.setup();
        if (shown) below.stop();
        return controller.get();
    }

    private boolean isSingleTop(ComponentName component) {
        try {
            // Reads launchMode from the manifest through the package manager; a component not
            // declared there fails the test.
            return app.getPackageManager().getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Ends what the test started: its screens, the service's instance, then the driver.
     */
    @Override
    public void close() {
        // Only the top screen can be shown; the lower ones are already stopped and are only
        // destroyed. After home() the top is stopped as well, so it is only destroyed.
        boolean shown = !away;
        while (!stack.isEmpty()) {
            final ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
            if (shown) controller.pause().stop();
            controller.destroy();
            shown = false;
        }
        final DvbInstance instance = instance();
        // Null when the app never started the service; an instance that has already ended is left
        // alone.
        if (instance != null && instance.isAlive()) instance.stop();
        driver.close();
    }

    /**
     * The service's instance; null before the app has started it.
     */
    public DvbInstance instance() {
        try {
            // The field is private, so reflection reads it; if it is renamed, every call ends in
            // an AssertionError.
            final Field field = DvbService.class.getDeclaredField("dvbInstance");
            field.setAccessible(true);
            return (DvbInstance) field.get(service.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
