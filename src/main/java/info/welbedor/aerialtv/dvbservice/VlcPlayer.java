/*
 * Plays the transport stream read from a file descriptor through LibVLC and keeps it running with
 * watchdogs. setConfig stores the channel and restarts playback. After a Playing event, a delayed
 * check looks at the streams seen and the video output state, then reports playing, reports audio
 * only, or restarts. Errors, repeated video outputs, a stalled clock and hardware decoder failures
 * also go through restart, which allows four attempts in close succession before giving up. attach
 * and detach bind the surfaces and keep their size matched to the container and the video aspect.
 */
package info.welbedor.aerialtv.dvbservice;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import info.welbedor.aerialtv.channel.AspectRatio;
import info.welbedor.aerialtv.channel.Channel;
import info.welbedor.aerialtv.tools.DelayedRunner;
import info.welbedor.common.Log;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

class VlcPlayer {
	private static final String TAG = VlcPlayer.class.getSimpleName();

	/**
	 * Subtitle tracks whose names contain "Teletext - [...]" are left out of the choice.
	 */
	private static final Pattern TELETEXT_PATTERN = Pattern.compile("Teletext - \\[.*?\\]");

	/**
	 * The choose methods receive null when VLC lists no tracks of that kind, and a null answer
	 * leaves VLC's track unchanged.
	 */
	interface PlayerCallback {
		/** VLC is now rendering elements to the screen */
		void onPlaying();
		/** VLC has stopped rendering to the screen */
		void onStopped();
		/** VLC has encountered an error and will not resume without intervention */
		void onGiveUp();

		TrackInfo chooseSubtitleTrack(List<TrackInfo> availableSubtitleTracks);
		TrackInfo chooseAudioTrack(List<TrackInfo> availableAudioTracks);
	}

	private final PlayerCallback callback;
	private final Resources resources;

	private final LibVLC libVlc;
	private final MediaPlayer mediaPlayer;

	// Runs the various watchdogs
	private final DelayedRunner runner = new DelayedRunner();

	// Stores channel configuration
	private volatile Channel config;
	private final FileDescriptor mediaFd;
	/**
	 * Restarts since the last resetState; restart gives up once four have been used.
	 */
	private int resetCount = 0;
	/**
	 * Hardware decoder errors since the last resetState; the first two keep acceleration on, and
	 * the third and later turn it off.
	 */
	private int hwFailures = 0;
	/**
	 * Video size already scaled by the sample aspect ratio in onNewLayout; both start at 1 until
	 * the first layout arrives.
	 */
	private long videoWidth = 1;
	private long videoHeight = 1;

	private SurfaceHolder holder;
	private SurfaceView videoView;

	private SurfaceHolder subtitleHolder;
	private SurfaceView subtitleView;

	private View container;

	private volatile boolean hasVideo = false;
	private volatile boolean hasAudio = false;
	private volatile boolean voutReady = false;
	private volatile boolean hwAccelEnabled = true;
	private volatile long lastResetTime = 0;

	VlcPlayer(Context ctx, FileDescriptor fd, PlayerCallback callback) {
		this.callback = callback;
		this.resources = ctx.getResources();

		ArrayList<String> options = new ArrayList<>();
		options.add("--aout=opensles");
		options.add("--video-filter=deinterlace");
		options.add("--deinterlace=-1");
		options.add("--sout-deinterlace-mode=bob");
		options.add("--vbi-opaque");
		libVlc = new LibVLC(ctx, options);

		mediaPlayer = new MediaPlayer(libVlc);
		mediaPlayer.setEventListener(eventListener);
		mediaFd = fd;
	}

	void attach(SurfaceView videoView, SurfaceView subtitleView, View container) {
		// Each entry point returns early once either native object is released, so calls after
		// release do nothing.
		if (libVlc.isReleased() || mediaPlayer.isReleased()) return;

		subtitleView.setZOrderMediaOverlay(true);
		subtitleView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

		IVLCVout vout = mediaPlayer.getVLCVout();
		vout.setVideoView(videoView);
		vout.setSubtitlesView(subtitleView);
		vout.addCallback(voutCallback);
		vout.attachViews();

		this.container = container;
		this.videoView = videoView;
		this.holder = this.videoView.getHolder();
		this.subtitleView = subtitleView;
		this.subtitleHolder = this.subtitleView.getHolder();
		subtitleView.setZOrderMediaOverlay(true);
		subtitleHolder.setFormat(PixelFormat.TRANSLUCENT);

		holder.setKeepScreenOn(true);
		// Container size changes resize the surfaces through layoutListener until detach removes
		// it.
		container.addOnLayoutChangeListener(layoutListener);
	}

	void detach() {
		if (libVlc.isReleased() || mediaPlayer.isReleased()) return;

		container.removeOnLayoutChangeListener(layoutListener);
		holder.setKeepScreenOn(false);

		IVLCVout vout = mediaPlayer.getVLCVout();
		vout.removeCallback(voutCallback);
		vout.detachViews();

		// Clearing container makes any updateLayout still queued return without touching the
		// views.
		holder = null;
		videoView = null;
		container = null;
	}

	public void release() {
		if (libVlc.isReleased() || mediaPlayer.isReleased()) return;

		// Views are detached first, so the layout listener and keep-screen-on flag are undone
		// before the native player is released.
		if (mediaPlayer.getVLCVout().areViewsAttached()) detach();

		stopPlayback();
		mediaPlayer.release();
		libVlc.release();
		runner.shutdown();
	}

	void setConfig(Channel config) {
		if (libVlc.isReleased() || mediaPlayer.isReleased()) return;

		this.config = config;
		// A new channel starts with a fresh attempt budget and hardware decoding on.
		resetState();
		restart();
	}

	private void resetState() {
		hwAccelEnabled = true;
		resetCount = 0;
		hwFailures = 0;
	}

	private void restart() {
		long thisCall = System.currentTimeMillis();
		// A restart more than 30 seconds after the previous one clears the counters. Example:
		// restarts at 0, 10, 20, 25 and 28 seconds use attempts one to four, and the fifth call
		// gives up.
		if (thisCall - lastResetTime > 30000) resetState();
		lastResetTime = thisCall;

		stopPlayback();

		if (resetCount++ < 4) {
			Log.debug(TAG, "Resetting with HW acceleration " + (hwAccelEnabled ? "enabled" : "disabled"));

			Media m = new Media(libVlc, mediaFd);
			// A new Media is built on each attempt, so the current hwAccelEnabled value is
			// applied; the second argument forces that choice.
			m.setHWDecoderEnabled(hwAccelEnabled, true);
			mediaPlayer.setMedia(m);
			mediaPlayer.play();
			m.release();
		} else {
			Log.warn(TAG, "Can't tune. Giving up");
			callback.onGiveUp();
		}
	}

	void stopPlayback() {
		if (libVlc.isReleased() || mediaPlayer.isReleased()) return;

		// When VLC is not playing there is nothing to stop and no watchdog is armed.
		if (!mediaPlayer.isPlaying()) return;

		// A safety measure to make sure we don't get stuck.
		runner.cancel(mediaCheck);
		// mediaCheck is cancelled so it cannot start a restart during the stop. The frozen timeout
		// is armed around the blocking stop call and throws if the stop has not returned within 10
		// seconds.
		runner.schedule(frozenTimeout, 10*1000);
		mediaPlayer.stop();
		runner.cancel(frozenTimeout);
	}

	private void updateLayout() {
		if (container == null) return;

		// The size is computed on the UI thread through post, and container is checked again there
		// because detach may have run in between.
		container.post(new Runnable() {
			@Override
			public void run() {
				if (container == null) return;

				int displayWidth = container.getWidth();
				int displayHeight = container.getHeight();

				AspectRatio aspectRatio = config != null ? config.aspectRatio : AspectRatio.DEFAULT;
				// The channel's aspect setting applies; with no channel set, AspectRatio.DEFAULT
				// is used.
				AspectRatio.Size scaledSize = aspectRatio.calculate(displayWidth, displayHeight, videoWidth, videoHeight);

				holder.setFixedSize(scaledSize.width, scaledSize.height);
				subtitleHolder.setFixedSize(scaledSize.width, scaledSize.height);

				ViewGroup.LayoutParams lp = videoView.getLayoutParams();
				lp.width = scaledSize.width;
				lp.height = scaledSize.height;
				videoView.setLayoutParams(lp);
				videoView.invalidate();

				// The subtitle surface reuses the video's LayoutParams object, so both views get
				// the same size.
				subtitleView.setLayoutParams(lp);
				subtitleView.invalidate();
			}
		});
	}

	private void selectSubtitleTrack() {
		MediaPlayer.TrackDescription[] tracks = mediaPlayer.getSpuTracks();

		// If there are no subtitle tracks, just inform the player with null
		if (tracks == null) {
			callback.chooseSubtitleTrack(null);
			return;
		}

		List<TrackInfo> trackInfos = new ArrayList<>(tracks.length);
		for (MediaPlayer.TrackDescription t : tracks) {
			if (t.name != null && TELETEXT_PATTERN.matcher(t.name).find()) {
				Log.warn(TAG, "Teletext discovered but currently unsupported");
				continue;
			}

			trackInfos.add(new TrackInfo(resources, t));
		}

		TrackInfo track = callback.chooseSubtitleTrack(trackInfos);

		// The chosen TrackInfo carries the VLC description, and its id selects the track.
		if (track != null) mediaPlayer.setSpuTrack(track.description.id);
	}

	private void selectAudioTrack() {
		MediaPlayer.TrackDescription[] tracks = mediaPlayer.getAudioTracks();

		if (tracks == null) {
			callback.chooseAudioTrack(null);
			return;
		}

		List<TrackInfo> trackInfos = new ArrayList<>(tracks.length);
		for (MediaPlayer.TrackDescription t : tracks)
			trackInfos.add(new TrackInfo(resources, t));

		TrackInfo track = callback.chooseAudioTrack(trackInfos);

		if (track != null) mediaPlayer.setAudioTrack(track.description.id);
	}

	private final MediaPlayer.EventListener eventListener = new MediaPlayer.EventListener() {
		// frozenCount counts TimeChanged events with an unchanged time, and voutCount counts Vout
		// events after the first one.
		private int frozenCount = 0;
		private int voutCount = 0;
		private long lastTimeChanged = 0;

		@Override
		public void onEvent(VLCEvent event) {
			handleEvent((MediaPlayer.Event) event);
		}

		public void handleEvent(MediaPlayer.Event event) {
			switch (event.type) {
				case MediaPlayer.Event.Playing:
					// Each Playing event starts a fresh round: the counters and stream flags are
					// cleared and mediaCheck is scheduled 5 seconds ahead.
					voutCount = 0;
					frozenCount = 0;

					runner.schedule(mediaCheck, 5000);

					hasAudio = false;
					hasVideo = false;
					voutReady = false;
					break;
				case MediaPlayer.Event.Stopped:
					runner.cancel(mediaCheck);
					break;
				case MediaPlayer.Event.ESAdded:
					int type = event.getEsChangedType();

					switch (type) {
						case Media.Track.Type.Video:
							hasVideo = true;
							break;
						case Media.Track.Type.Audio:
							hasAudio = true;
							break;
					}

					// Allow 5s for video to vout
					if (hasVideo) runner.schedule(mediaCheck, 5000);
					break;
				case MediaPlayer.Event.Vout:
					// The first Vout marks the output ready and settles the pending mediaCheck
					// through cancelOrRun. After that, the seventh further Vout restarts playback.
					if (!voutReady) {
						voutCount = 0;
						voutReady = true;
						runner.cancelOrRun(mediaCheck, true);
					} else if (voutCount++ > 5) {
						Log.warn(TAG, "Too many VOUTs. Resetting.");
						restart();
					}

					break;
				case MediaPlayer.Event.TimeChanged:
					// A new time clears the counter; the same time seen seven more times in a row
					// restarts playback.
					if (event.getTimeChanged() != lastTimeChanged) {
						lastTimeChanged = event.getTimeChanged();
						frozenCount = 0;
					} else if (frozenCount++ > 5) {
						Log.warn(TAG, "Seems like time is frozen. Resetting." );
						restart();
					}
					break;
				case MediaPlayer.Event.EncounteredError:
					Log.warn(TAG, "Encountered Error. Resetting.");
					restart();
					break;
			}
		}
	};

	private final Runnable mediaCheck = new Runnable() {
		@Override
		public void run() {
			// Audio and video with a ready output mean playing, and audio alone means onStopped
			// with keep-screen-on cleared. No streams, video alone, or video without output all
			// restart.
			if (!hasVideo && !hasAudio) {
				Log.warn(TAG, "Looks like player failed to find video or audio. Resetting.");
				restart();
			} else if (hasVideo && hasAudio) {
				if (voutReady) {
					if (holder != null) holder.setKeepScreenOn(true);

					// Listeners learn the state through the callback before they are asked for
					// subtitle and audio tracks.
					callback.onPlaying();
					selectSubtitleTrack();
					selectAudioTrack();
				} else {
					Log.warn(TAG, "Video track discovered but nothing has been rendered yet. Resetting.");
					restart();
				}
			} else if (hasAudio) {
				if (holder != null) holder.setKeepScreenOn(false);
				callback.onStopped();
				selectSubtitleTrack();
				selectAudioTrack();
			} else {
				Log.warn(TAG, "Only video found. Resetting.");
				restart();
			}
		}
	};

	private final Runnable frozenTimeout = new Runnable() {
		@Override
		public void run() {
			throw new RuntimeException("VLC is frozen");
		}
	};

	/**
	 * Registered in attach and removed in detach.
	 */
	private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// Only a new container size needs new surface sizes; updateLayout's own relayout of the
			// surfaces must not start another round.
			if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) updateLayout();
		}
	};

	private final IVLCVout.Callback voutCallback = new IVLCVout.Callback() {

		@Override
		public void onNewLayout(IVLCVout ivlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
			// Example: 720x576 with a sample aspect ratio of 16:15 gives 11520 by 8640, a 4:3
			// shape; the long casts keep the products from overflowing int.
			videoWidth = (long) width * sarNum;
			videoHeight = (long) height * sarDen;
			updateLayout();
		}

		@Override
		public void onSurfacesCreated(IVLCVout ivlcVout) {
		}

		@Override
		public void onSurfacesDestroyed(IVLCVout ivlcVout) {
		}

		@Override
		public void onHardwareAccelerationError(IVLCVout ivlcVout) {
			Log.warn(TAG, "Hardware acceleration error");
			// The first two hardware errors retry with acceleration on, and from the third it
			// stays off until resetState turns it back on.
			hwAccelEnabled = hwFailures++ < 2;
			restart();
		}
	};
}
