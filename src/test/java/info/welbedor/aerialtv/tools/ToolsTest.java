package info.welbedor.aerialtv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * BitReader, DelayedRunner and ItemScroller.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void bitReaderReadsAcrossByteBoundaries() {
        byte[] data = new byte[8];
        new Random(20240101L).nextBytes(data);
        long all = ByteBuffer.wrap(data).getLong();
        BitReader reader = new BitReader();
        for (int width = 1; width <= 16; width++) {
            for (int start = 0; start < 16; start++) {
                reader.setBuffer(data);
                reader.skipBits(start);
                long expected = (all >>> (64 - start - width)) & ((1L << width) - 1);
                assertEquals("width " + width + " at bit " + start, expected, reader.readBits(width));
                assertEquals(start + width, reader.getBitPosition());
            }
        }
        reader.setBuffer(data);
        for (int bit = 63; bit >= 0; bit--) {
            assertEquals(((all >>> bit) & 1) == 1, reader.readBoolean());
        }
    }

    @Test
    public void delayedRunnerRunsReschedulesAndCancels() throws InterruptedException {
        DelayedRunner runner = new DelayedRunner();
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch aRan = new CountDownLatch(1);
        final long[] aRanAt = new long[1];
        Runnable a = new Runnable() {
            @Override
            public void run() {
                aRanAt[0] = System.currentTimeMillis();
                ran.add("a");
                aRan.countDown();
            }
        };
        Runnable b = record(ran, "b"), c = record(ran, "c"), d = record(ran, "d"), e = record(ran, "e");
        long start = System.currentTimeMillis();
        // scheduled at once after construction, and b and e due in the same millisecond
        runner.schedule(e, 100);
        runner.schedule(a, 60);
        runner.schedule(a, 400); // replaces the earlier time
        runner.schedule(b, 100);
        runner.schedule(c, 150);
        runner.cancel(c);
        runner.schedule(d, 60_000);
        runner.cancelOrRun(d, true); // pending: runs at once, here
        assertEquals(Arrays.asList("d"), ran);
        runner.cancelOrRun(c, true); // cancelled: does not run
        runner.cancelOrRun(d, true); // already ran: does not run again

        assertTrue(aRan.await(5, TimeUnit.SECONDS));
        assertTrue(aRanAt[0] - start >= 390);
        runner.shutdown();
        assertTrue(ran.containsAll(Arrays.asList("d", "b", "e", "a")));
        assertEquals(Arrays.asList("d", "a"), Arrays.asList(ran.get(0), ran.get(3)));
    }

    @Test
    public void itemScrollerWithPreselectedValueNotInListSelectsNothing() {
        final ItemScroller scroller = new ItemScroller(RuntimeEnvironment.getApplication(), null);
        final List<String> selected = new ArrayList<>();
        scroller.setItems(Arrays.asList("a", "b"), new ItemScroller.Listener<String>() {
            @Override
            public void onItemSelected(String item) {
                selected.add(item);
            }

            @Override
            public void onPress() {}
        }, "c");
        scroller.layout(0, 0, 400, 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(selected.isEmpty());
    }

    private static Runnable record(final List<String> ran, final String name) {
        return new Runnable() {
            @Override
            public void run() {
                ran.add(name);
            }
        };
    }
}
