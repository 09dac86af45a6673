/*
 * Builds the broadcast with TsBuilder, writes it to a temporary folder and hands that folder to a
 * Host offering DVBT and DVBT2. The host runs the app until the runUntil condition holds, with a
 * limit of 60000. The condition itself prints each activity the first time it appears.
 */
package info.welbedor.aerialtv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.welbedor.aerialtv.activities.splash.SplashScreen;
import info.welbedor.aerialtv.activities.tune.TuneStartActivity;
import info.welbedor.aerialtv.dvbservice.DeliverySystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Starts the app as a device would: writes a small broadcast for the stand-in driver to serve,
 * launches the splash screen, lets the host answer the driver handshake and start the service,
 * and runs until the channel search screen shows. Prints each screen's visible texts and saves a
 * picture of the last one to target/app-start.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        final File air = Files.createTempDirectory("air").toFile();
        // Whole seconds since the epoch; the event below starts 600 seconds before this moment.
        final long now = System.currentTimeMillis() / 1000;
        final TsBuilder.Broadcast broadcast = new TsBuilder.Broadcast();
        // Three services over two muxes: News One and Radio Two on the first, Sport Three on the
        // second, plus one event for service 0x101.
        broadcast.mux(658000000L, 1, 0x2242)
                .tv(0x101, 0x100, "News One", 1, 0x111, 0x112, "eng")
                .radio(0x201, 0x200, "Radio Two", 2, 0x211, "eng")
                .event(0x101, 1, now - 600, 3600, "Evening News", "Headlines of the day")
                .mux(674000000L, 2, 0x2242)
                .tv(0x301, 0x300, "Sport Three", 3, 0x311, 0x312, "eng");
        broadcast.writeTo(air);

        // try-with-resources closes the host even when a step throws.
        try (final Host host = new Host(air, DeliverySystem.DVBT, DeliverySystem.DVBT2)) {
            host.launch(SplashScreen.class);
            // Remembers activities already printed, so each screen is printed once although the
            // condition is checked many times.
            final Set<Activity> shown = new HashSet<>();
            host.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    for (Activity activity : host.activities()) {
                        if (shown.add(activity)) print(activity);
                    }
                    return host.top() instanceof TuneStartActivity;
                }
            }, 60000);
            // Advances 1000 more before the picture is taken, giving the final screen time to
            // settle.
            host.advance(1000);
            save(host.top().getWindow().getDecorView(), new File("target/app-start.png"));
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        // Math.max(1, …) keeps the bitmap at least 1×1, since createBitmap rejects zero sizes.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
