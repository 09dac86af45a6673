package info.welbedor.aerialtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import info.welbedor.aerialtv.activities.tvactivity.TvActivity;
import info.welbedor.aerialtv.dvbservice.DeliverySystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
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
    public void tvChannelPlaysAsTv() throws Exception {
        final TvActivity tv = host.startTv(Host.airChannels());
        assertEquals("", host.statusText());
    }
}
