package info.welbedor.aerialtv.activities.tvactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.database.Cursor;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import info.welbedor.aerialtv.Host;
import info.welbedor.aerialtv.R;
import info.welbedor.aerialtv.activities.epg.EpgActivity;
import info.welbedor.aerialtv.channel.AspectRatio;
import info.welbedor.aerialtv.channel.Channel;
import info.welbedor.aerialtv.channel.ChannelStorage;
import info.welbedor.aerialtv.dvbservice.DeliverySystem;
import info.welbedor.aerialtv.dvbservice.TrackInfo;
import info.welbedor.aerialtv.epg.EventStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.concurrent.Callable;

/**
 * Watching: playing, switching and searching channels, the programme guide, and the choices
 * kept on a channel (aspect ratio, audio and subtitle track, the selected channel).
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private Host host;
    private TvActivity tv;

    @Before
    public void setUp() throws Exception {
        host = new Host(Host.writeAir(), DeliverySystem.DVBT);
        tv = host.startTv(Host.airChannels());
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void tvPlaysAsTvRadioAsRadioAndChannelsSwitch() throws Exception {
        assertEquals("", host.statusText());

        pick("Radio Two");
        waitForStatus("Radio: Radio Two");

        pick("Sport Three");
        assertEquals("Sport Three", selected().getServiceName());
        waitForStatus("");
    }

    @Test
    public void signalShowsTopFrameOnCleanSignalAlsoAfterReturn() throws Exception {
        assertEquals(R.drawable.signal_4, signalFrameAfterPolls());
        host.home();
        host.tapNotification();
        assertEquals(tv, host.top());
        assertEquals(R.drawable.signal_4, signalFrameAfterPolls());
    }

    @Test
    public void searchBoxPicksChannel() throws Exception {
        final AutoCompleteTextView search = (AutoCompleteTextView) tv.findViewById(R.id.tv_chan_search);
        final ListView popup = new ListView(tv);
        popup.setAdapter(search.getAdapter());
        assertEquals("2. Radio Two", popup.getItemAtPosition(1));

        search.getOnItemClickListener().onItemClick(popup, null, 1, 1);
        waitForStatus("Radio: Radio Two");
    }

    @Test
    public void guideListsEventsFromStream() throws Exception {
        final Channel news = channels().get(0);
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final EventStore store = new EventStore(tv);
                final Cursor events = store.queryEvents(news, Calendar.getInstance());
                final boolean stored = events.getCount() > 0;
                events.close();
                store.close();
                return stored;
            }
        }, 20000);

        shadowOf(tv).clickMenuItem(R.id.action_epg);
        host.step();
        final EpgActivity guide = (EpgActivity) host.top();
        final ListView events = (ListView) guide.findViewById(R.id.epg_list);
        assertEquals(1, events.getCount());
        final View row = events.getAdapter().getView(0, null, events);
        assertTrue(((TextView) row.findViewById(android.R.id.text1)).getText().toString().endsWith("Evening News"));
        assertEquals("Headlines of the day", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void aspectRatioIsKeptOnChannelAndUsedForPicture() throws Exception {
        shadowOf(tv).clickMenuItem(R.id.action_asp_ratio);
        chooseInList(AspectRatio.FOUR_THREE.ordinal());
        assertEquals(AspectRatio.FOUR_THREE, channels().get(0).aspectRatio);

        final SurfaceView surface = (SurfaceView) tv.findViewById(R.id.tv_surface);
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final ViewGroup.LayoutParams size = surface.getLayoutParams();
                return size.width > 0 && size.width * 3 == size.height * 4;
            }
        }, 20000);
    }

    @Test
    public void audioAndSubtitleChoicesAreKeptAndUsed() throws Exception {
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tv.audioTracks != null && tv.subtitleTracks != null;
            }
        }, 20000);
        assertEquals("[Track 1 - [English], Track 2 - [French]]", tv.audioTracks.subList(1, 3).toString());

        shadowOf(tv).clickMenuItem(R.id.action_audio);
        chooseInList(2);
        waitForStatus("");
        shadowOf(tv).clickMenuItem(R.id.action_subtitles);
        chooseInList(1);

        final Channel news = channels().get(0);
        assertEquals("Track 2 - [French]", news.preferredAudio);
        assertEquals("DVB subtitles - [English]", news.preferredSub);
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tv.audioTracks != null && tv.subtitleTracks != null;
            }
        }, 20000);
        final TrackInfo audio = tv.chooseAudio(news, tv.audioTracks);
        final TrackInfo subtitle = tv.chooseSubtitle(news, tv.subtitleTracks);
        assertEquals("Track 2 - [French]", audio.getName());
        assertEquals("DVB subtitles - [English]", subtitle.getName());
    }

    @Test
    public void channelListDialogSelectsChannel() throws Exception {
        shadowOf(tv).clickMenuItem(R.id.action_channels);
        chooseInList(2);
        assertEquals("Sport Three", selected().getServiceName());
        waitForStatus(tv.getString(R.string.status_loading));
        waitForStatus("");
    }

    /**
     * The signal indicator's frame after three status polls.
     */
    private int signalFrameAfterPolls() throws Exception {
        final long end = System.currentTimeMillis() + 3000;
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        }, 5000);
        return shadowOf(((ImageView) tv.findViewById(R.id.tv_signal)).getDrawable()).getCreatedFromResId();
    }

    private Channel selected() {
        return new ChannelStore(tv.getPreferences(0)).getSelectedChannel(channels());
    }

    private java.util.List<Channel> channels() {
        return ChannelStorage.load(tv).first;
    }

    private void pick(String name) {
        final ViewGroup items = (ViewGroup) ((ViewGroup) ((ViewGroup) tv.findViewById(R.id.tv_chan_switch)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            final TextView item = (TextView) items.getChildAt(i);
            if (item.getText().toString().equals(name)) item.performClick();
        }
        host.step();
    }

    private void chooseInList(int position) {
        host.step();
        final DialogFragment fragment = (DialogFragment) tv.getFragmentManager().findFragmentByTag("ListDialog");
        final ListView list = ((AlertDialog) fragment.getDialog()).getListView();
        list.performItemClick(null, position, position);
        host.step();
    }

    private void waitForStatus(final String status) throws Exception {
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.statusText().equals(status);
            }
        }, 20000);
    }
}
