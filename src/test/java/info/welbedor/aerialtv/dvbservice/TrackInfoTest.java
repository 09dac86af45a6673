package info.welbedor.aerialtv.dvbservice;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import info.welbedor.aerialtv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.videolan.libvlc.MediaPlayer;

/**
 * Track names from the player shown in the device language.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class TrackInfoTest {

    @Test
    public void trackNamesAreLocalised() {
        Resources base = RuntimeEnvironment.getApplication().getResources();
        // the app has English strings only: marked ones show which resource each word became
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                if (id == R.string.track) return "<track>";
                if (id == R.string.disabled) return "<disabled>";
                if (id == R.string.dvb_subtitles) return "<dvb_subtitles>";
                return super.getString(id);
            }
        };
        String[][] cases = {
                {"Track 1 - [english]", "<track> 1 - [Englisch]"},
                {"Disable", "<disabled>"},
                {"disabled", "<disabled>"},
                {"DVB subtitles - [french]", "<dvb_subtitles> - [Französisch]"},
                {"Audio  german [xyz] []", "Audio  Deutsch [xyz] []"},
        };
        for (String[] c : cases) {
            TrackInfo track = new TrackInfo(resources, new MediaPlayer.TrackDescription(1, c[0]));
            assertEquals(c[0], track.getName());
            assertEquals(c[1], track.getDisplayName());
        }
    }
}
