package info.welbedor.aerialtv.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import info.welbedor.aerialtv.dvbservice.DeliverySystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Country scan tables and the aspect ratio modes.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryAndAspectTest {
    private static final EnumSet<DeliverySystem> T = EnumSet.of(DeliverySystem.DVBT);
    private static final EnumSet<DeliverySystem> T2 = EnumSet.of(DeliverySystem.DVBT2);

    @Test
    public void countryTables() {
        List<Mux> t2 = Country.FINLAND.getChannels(T2);
        assertEquals(22, t2.size());
        assertEquals(Mux.create(177500000, 7000000, DeliverySystem.DVBT2), t2.get(0));
        assertEquals(Mux.createMhz(498, 8, DeliverySystem.DVBT2), t2.get(8));
        for (Mux mux : t2) assertSame(DeliverySystem.DVBT2, mux.deliverySystem);

        // both systems: declaration order, same-frequency pairs kept
        ArrayList<Mux> all = Country.FINLAND.getChannels(EnumSet.of(DeliverySystem.DVBT, DeliverySystem.DVBT2));
        assertEquals(Mux.createMhz(498, 8, DeliverySystem.DVBT), all.get(10));
        assertEquals(Mux.createMhz(498, 8, DeliverySystem.DVBT2), all.get(11));
        assertEquals(Mux.createMhz(506, 8, DeliverySystem.DVBT2), all.get(12));
        assertEquals(Mux.createMhz(506, 8, DeliverySystem.DVBT), all.get(13));
        assertTrue(Country.NORWAY.getChannels(T2).isEmpty());

        assertEquals(T2, Country.FINLAND.getMissingSystems(T));
        assertTrue(Country.NORWAY.getMissingSystems(T).isEmpty());
        assertEquals(T, Country._ALL_6_MHZ.getMissingSystems(T2));
        assertEquals(EnumSet.of(DeliverySystem.DVBT, DeliverySystem.DVBT2),
                Country._ALL_8_MHZ.getMissingSystems(EnumSet.noneOf(DeliverySystem.class)));

        assertSame(Country.FINLAND, Country.fromCode("fi"));
        assertSame(Country.FINLAND, Country.fromCode("FIN"));
        assertSame(Country.UNITED_KINGDOM, Country.fromCode("Gb"));
        assertSame(Country.UNITED_KINGDOM, Country.fromCode("gbr"));
        assertNull(Country.fromCode("us"));
    }

    @Test
    public void aspectRatioSizes() {
        // a 1920x1200 view, a 16:9 stream
        assertSize(1920, 1080, AspectRatio.ORIGINAL.calculate(1920, 1200, 16, 9));
        assertSize(2133, 1200, AspectRatio.CROP.calculate(1920, 1200, 16, 9));
        assertSize(1920, 1200, AspectRatio.STRETCH.calculate(1920, 1200, 16, 9));
        assertSize(1600, 1200, AspectRatio.FOUR_THREE.calculate(1920, 1200, 16, 9));
        // a 1920x1080 view, a 4:3 stream
        assertSize(1920, 1440, AspectRatio.CROP.calculate(1920, 1080, 4, 3));
        // a portrait view, a 4:3 stream
        assertSize(1080, 607, AspectRatio.SIXTEEN_NINE.calculate(1080, 1920, 4, 3));

        assertSame(AspectRatio.CROP, AspectRatio.fromName("CROP", AspectRatio.DEFAULT));
        assertSame(AspectRatio.STRETCH, AspectRatio.fromName("ZOOM", AspectRatio.STRETCH));
        assertSame(AspectRatio.DEFAULT, AspectRatio.fromName(null, AspectRatio.DEFAULT));
    }

    private static void assertSize(int width, int height, AspectRatio.Size size) {
        assertEquals(width + "x" + height, size.width + "x" + size.height);
    }
}
