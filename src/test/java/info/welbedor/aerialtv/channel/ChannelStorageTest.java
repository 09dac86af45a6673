package info.welbedor.aerialtv.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import info.welbedor.aerialtv.channel.Pid.PidType;
import info.welbedor.aerialtv.channel.Service.ServiceStatus;
import info.welbedor.aerialtv.channel.Service.ServiceType;
import info.welbedor.aerialtv.dvbservice.DeliverySystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The channel list as JSON: round trip, required fields, damaged files, replaceChannel.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File file = new File(context.getFilesDir(), "channels.json");

    private final Channel news = new Channel(Mux.createMhz(658, 8, DeliverySystem.DVBT),
            new Service(1, 0x10, "Net", "News One", null, ServiceStatus.RUNNING, ServiceType.TV),
            new ArrayList<>(Arrays.asList(new Pid(0x101, PidType.H262_VIDEO), new Pid(0x102, PidType.MPEG_1_AUDIO))),
            1, AspectRatio.DEFAULT, null, null);
    private final Channel radio = new Channel(Mux.create(474166667L, 7000000L, DeliverySystem.DVBT2),
            new Service(2, 0x20, null, "Radio Two", "ca", ServiceStatus.NOT_RUNNING, null),
            new ArrayList<Pid>(), -1, AspectRatio.CROP, "fra", "eng");

    @Before
    @After
    public void forgetCache() throws Exception {
        // the storage keeps a process-wide cache; load must read the file here
        Field cache = ChannelStorage.class.getDeclaredField("cachedChannels");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    @Test
    public void saveThenLoadGivesEqualChannels() throws Exception {
        ChannelStorage.save(context, new ArrayList<>(Arrays.asList(news, radio)));
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertEquals("lcn -1 is left out", 1, json.split("\"lcn\"").length - 1);
        assertEquals("null preference left out", 1, json.split("\"prefAudio\"").length - 1);

        forgetCache();
        Pair<List<Channel>, Boolean> loaded = ChannelStorage.load(context);
        assertEquals(Arrays.asList(news, radio), loaded.first);
        assertFalse(loaded.second);
        assertEquals(-1, loaded.first.get(1).lcn);
        assertEquals(AspectRatio.CROP, loaded.first.get(1).aspectRatio);
        assertEquals("fra", loaded.first.get(1).preferredAudio);
    }

    @Test
    public void damagedFileKeepsChannelsBeforeTheDamage() throws Exception {
        ChannelStorage.save(context, new ArrayList<>(Arrays.asList(news)));
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        String good = json.substring("{\"channels\":[".length(), json.length() - 2);
        String service = "\"service\":{\"serviceId\":1,\"status\":\"RUNNING\"}";
        String mux = "\"mux\":{\"freq\":1,\"bandwidth\":1}";
        String[] damaged = {
                "{" + service + ",\"mux\":{\"bandwidth\":1}}",
                "{\"service\":{\"status\":\"RUNNING\"}," + mux + "}",
                "{\"service\":{\"serviceId\":1}," + mux + "}",
                "{" + service + "," + mux + ",\"pids\":[{\"rawPid\":5}]}",
                "{" + service + "}",
                "{" + service + "," + mux + ",\"lcn\":",
        };
        for (String bad : damaged) {
            Files.write(file.toPath(), ("{\"channels\":[" + good + "," + bad + "]}").getBytes(StandardCharsets.UTF_8));
            forgetCache();
            Pair<List<Channel>, Boolean> loaded = ChannelStorage.load(context);
            assertTrue(bad, loaded.second);
            assertEquals(bad, Arrays.asList(news), loaded.first);
        }
    }

    @Test
    public void replaceChannelSavesOnlyWhenSomethingMatched() throws Exception {
        Channel wide = news.withAspectRatio(AspectRatio.SIXTEEN_NINE);
        ChannelStorage.save(context, new ArrayList<>(Arrays.asList(news, radio, news)));
        assertTrue(file.delete());
        assertFalse(ChannelStorage.replaceChannel(context, wide, radio));
        assertFalse("nothing saved", file.exists());

        assertTrue(ChannelStorage.replaceChannel(context, news, wide));
        assertEquals(Arrays.asList(wide, radio, wide), ChannelStorage.load(context).first);
        forgetCache();
        assertEquals(Arrays.asList(wide, radio, wide), ChannelStorage.load(context).first);
    }
}
