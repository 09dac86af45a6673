/*
 * Runs the full-screen TV player screen. It connects to a DVB instance, enters a TuningMode,
 * attaches the video and subtitle surfaces, and lists the stored channels in a scroller and a
 * search box. Control arrives in order: onResume calls connectToService, onInstanceReady stores
 * the instance, binds the player and loads channels, and onPause unbinds again. Tuning results,
 * track choices and trial ticks come back through the ScanCallbacks methods. Those methods update
 * the status display, the overlay and the audio and subtitle lists that the options menu reads.
 * Overlay visibility is driven by showOverlay and by a delayed hide runnable handed to
 * OverlayController, which holds the overlay while any of its states is set.
 */
package info.welbedor.aerialtv.activities.tvactivity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import info.welbedor.aerialtv.R;
import info.welbedor.aerialtv.activities.epg.EpgActivity;
import info.welbedor.aerialtv.activities.tune.TuneStartActivity;
import info.welbedor.aerialtv.activities.tvactivity.OverlayController.OverlayState;
import info.welbedor.aerialtv.billing.store.PurchaseManager;
import info.welbedor.aerialtv.channel.AspectRatio;
import info.welbedor.aerialtv.channel.Channel;
import info.welbedor.aerialtv.channel.ChannelStorage;
import info.welbedor.aerialtv.channel.ScanCallbacks;
import info.welbedor.aerialtv.dialog.AboutDialog;
import info.welbedor.aerialtv.dialog.ConfirmDialog;
import info.welbedor.aerialtv.dialog.ListDialog;
import info.welbedor.aerialtv.dvbservice.ConnectionLostActivity;
import info.welbedor.aerialtv.dvbservice.DvbInstance;
import info.welbedor.aerialtv.dvbservice.TrackInfo;
import info.welbedor.aerialtv.dvbservice.TuningMode;
import info.welbedor.aerialtv.tools.BugReporter;
import info.welbedor.aerialtv.tools.FullscreenHelper;
import info.welbedor.aerialtv.tools.ItemScroller;
import info.welbedor.common.ArrayUtils;
import info.welbedor.common.Log;
import info.welbedor.common.billing.PurchaseCallback;
import info.welbedor.common.BaseActivity.DialogResult;
import info.welbedor.common.BaseActivity.ResultCallback;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TvActivity extends ConnectionLostActivity implements SettingsStore.Listener, ScanCallbacks {
    private static final String TAG = TvActivity.class.getSimpleName();
    /**
     * Set in onInstanceReady and cleared in onErrors; null means there is no live instance, which
     * exitApp checks before deciding between stop and finish.
     */
    private volatile DvbInstance dvbInstance;
    /**
     * Null until an instance is ready, and again after onErrors or stopAndForgetTuner; while null,
     * channelListener ignores picks of a new channel.
     */
    private volatile TuningMode tuningMode;

    private StatusDisplay statusDisplay;
    private ItemScroller channelScroller;
    private LinearLayout headerLayout;
    private AutoCompleteTextView searchView;
    private ChannelStore channelStore;

    /**
     * True while this activity is registered as a listener on tuningMode and the surfaces are
     * attached; it makes bindTuningMode and unbindTuningMode run once per pairing.
     */
    private volatile boolean serviceBound = false;
    /**
     * One-shot flag from the launch intent; loadChannels consumes it the first time it finds no
     * channels.
     */
    private boolean autoLaunchTune = false;

    /**
     * Filled by chooseAudio and chooseSubtitle and cleared when the scroller is pressed;
     * onCreateOptionsMenu shows the audio and subtitle items only when these lists are non-empty.
     */
    List<TrackInfo> audioTracks;
    List<TrackInfo> subtitleTracks;
    private SettingsStore settingsStore;

    /**
     * The channel last sent to startTuning by channelListener; SelectionCallback edits only this
     * channel and does nothing while it is null.
     */
    private Channel currentChannel;

    /**
     * Built in onCreate with hideOverlayDelayed as the action to run when the overlay may hide.
     */
    private OverlayController overlayController;

    /**
     * Used only while no channels are stored, when the scroller holds a single "no channels"
     * label; both events just hold the overlay open.
     */
    private final ItemScroller.Listener<String> placeholderListener = new ItemScroller.Listener<String>() {
        @Override
        public void onItemSelected(String item) {
            overlayController.setState(OverlayState.CHANNEL_TUNE, true);
            showOverlay();
        }

        @Override
        public void onPress() {
            overlayController.setState(OverlayState.CHANNEL_TUNE, true);
            showOverlay();
        }
    };

    private final ItemScroller.Listener<Channel> channelListener = new ItemScroller.Listener<Channel>() {
        @Override
        public void onItemSelected(final Channel chan) {
            // Picking the channel already playing only releases the CHANNEL_TUNE hold on the
            // overlay. Any other pick is tuned only while tuningMode exists; otherwise
            // currentChannel stays unchanged.
            if (chan.equals(currentChannel)) {
                overlayController.setState(OverlayState.CHANNEL_TUNE, false);
                showOverlay();
            } else if (tuningMode != null) {
                statusDisplay.setStatus(StatusDisplay.Status.CHANNEL_LOADING);
                tuningMode.startTuning(chan);
                // Channels are reloaded from storage on each pick, so the selection is saved
                // against the current stored list.
                final List<Channel> channels = ChannelStorage.load(getApplicationContext()).first;
                channelStore.setSelectedChannel(chan, channels);
                currentChannel = chan;
            }
        }

        @Override
        public void onPress() {
            // Pressing holds the overlay and forgets the track lists; after the menu rebuild the
            // audio and subtitle items stay hidden until the next tune reports tracks again.
            overlayController.setState(OverlayState.CHANNEL_TUNE, true);
            subtitleTracks = null;
            audioTracks = null;
            supportInvalidateOptionsMenu();
            showOverlay();
        }
    };

    /**
     * The flag travels as an intent extra and is read back in onCreate by readAutoLaunchExtra.
     */
    public static void start(Activity a, boolean autoLaunchTune) {
        final Intent intent = new Intent(a, TvActivity.class);
        intent.putExtra("autoLaunchTune", autoLaunchTune);
        a.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before the first showOverlay call below and before any listener that sets
        // overlay states.
        overlayController = new OverlayController(hideOverlayDelayed);

        FullscreenHelper.enterImmersiveMode(this);
        setContentView(R.layout.activity_tv);
        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.tv_toolbar);
        setSupportActionBar(toolbar);

        readAutoLaunchExtra(getIntent());

        // Both stores read the activity's own private preferences, so the selected channel and the
        // settings persist across launches.
        settingsStore = new SettingsStore(this, this, getPreferences(MODE_PRIVATE));
        channelStore = new ChannelStore(getPreferences(MODE_PRIVATE));

        statusDisplay = new StatusDisplay(this);
        // Shows loading until a tune callback reports a result or loadChannels finds no channels.
        statusDisplay.setStatus(StatusDisplay.Status.CHANNEL_LOADING);

        channelScroller = (ItemScroller) findViewById(R.id.tv_chan_switch);
        searchView = (AutoCompleteTextView) findViewById(R.id.tv_chan_search);
        headerLayout = (LinearLayout) findViewById(R.id.tv_header);

        findViewById(R.id.tv_top_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverlay();
            }
        });

        // Initialize purchase button
        final Button purchaseBtn = (Button)findViewById(R.id.overlay_purchase_btn);
        purchaseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase();
            }
        });
        // When getPrice returns null, the button falls back to the plain purchase label without a
        // price.
        if (PurchaseManager.getPrice() != null) {
            purchaseBtn.setText(getString(R.string.purchase_with_price, PurchaseManager.getPrice()));
        } else {
            purchaseBtn.setText(R.string.purchase);
        }

        showOverlay();

        // While the search box has focus, SEARCH_FOCUSED holds the overlay open. Losing focus,
        // including the clearFocus done by hideOverlayRunnable and by a search pick, empties the
        // text, releases the hold and closes the soft keyboard.
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    overlayController.setState(OverlayState.SEARCH_FOCUSED, true);
                } else {
                    searchView.setText("");
                    overlayController.setState(OverlayState.SEARCH_FOCUSED, false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
    }

    private void readAutoLaunchExtra(Intent intent) {
        if (intent != null) {
            // The current field value is the default, so an intent without the extra keeps
            // autoLaunchTune false.
            autoLaunchTune = intent.getBooleanExtra("autoLaunchTune", autoLaunchTune);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        overlayController.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the player and this activity's listener are detached; tuningMode and the status
        // listener stay, and onInstanceReady rebinds on return.
        unbindTuningMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        connectToService();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) showOverlay();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press reveals the overlay before the default key handling runs.
        showOverlay();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        final List<Channel> channels = ChannelStorage.load(getApplicationContext()).first;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (!channels.isEmpty()) {
                    // D-pad up opens the programme guide for the stored selected channel; the key
                    // is consumed even when there are no channels.
                    EpgActivity.start(TvActivity.this, channelStore.getSelectedChannel(channels));
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
            || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Rebuilds the toolbar menu when the orientation changes to landscape or portrait.
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_YES falls back to the default back handling, while RESULT_NO and a cancelled
        // dialog both call exitApp; any other result does nothing.
        ConfirmDialog.showConfirmWithLabels(this,
                getString(R.string.confirm_minimize_exit),
                getString(R.string.minimize),
                getString(R.string.exit),
                new ResultCallback<Void>() {
            @Override
            public void onResult(DialogResult res, Void v) {
                switch (res) {
                    case RESULT_YES:
                        TvActivity.super.onBackPressed();
                        break;
                    case RESULT_NO:
                        exitApp();
                        break;
                }
            }

            @Override
            public void onCancel() {
                exitApp();
            }
        });
    }

    /**
     * Requires tuningMode to be non-null. Attaches the video surface, the subtitle surface and the
     * frame to the player.
     */
    private void bindTuningMode() {
        // Precondition: tuningMode is non-null. A second call while bound is ignored, so the
        // listener is never added twice.
        if (!serviceBound) {
            tuningMode.addListener(this);
            tuningMode.attachPlayer((SurfaceView)findViewById(R.id.tv_surface),
                    (SurfaceView)findViewById(R.id.subtitles_surface),
                    findViewById(R.id.tv_frame));
            serviceBound = true;
        }
    }

    private void unbindTuningMode() {
        // When serviceBound is true, tuningMode is non-null, because only bindTuningMode sets the
        // flag and only onErrors and this method clear it.
        if (serviceBound) {
            tuningMode.removeListener(this);
            tuningMode.detachPlayer();
            serviceBound = false;
        }
    }

    /**
     * Drops every reference to the lost instance. serviceBound is cleared directly instead of
     * through unbindTuningMode, so the only call made on tuningMode is removing the status listener.
     */
    @Override
    protected void onErrors(LinkedList<Exception> exceptions) {
        if (tuningMode != null) tuningMode.removeListener(statusDisplay.getListener());
        serviceBound = false;
        dvbInstance = null;
        tuningMode = null;
        // The fields are cleared before the base class handles the errors, so later calls see no
        // instance and no binding.
        super.onErrors(exceptions);
    }

    @Override
    protected void onInstanceReady(DvbInstance instance) {
        dvbInstance = instance;
        // A fresh TuningMode is requested from the instance on every call, and it replaces any
        // earlier one.
        tuningMode = dvbInstance.enterMode(TuningMode.FACTORY);
        // onInstanceReady runs on each start and resume: the listener is registered once.
        tuningMode.removeListener(statusDisplay.getListener());
        tuningMode.addListener(statusDisplay.getListener());

        // Binding is skipped if serviceBound is still true from an earlier pairing.
        bindTuningMode();
        loadChannels();
    }

    private void loadChannels() {
        // first is the stored channel list; second tells whether reading the stored channels
        // failed.
        final Pair<List<Channel>, Boolean> pair = ChannelStorage.load(getApplicationContext());
        final List<Channel> channels = pair.first;
        final boolean didCrash = pair.second;

        if (!channels.isEmpty()) {
            populateSearch();

            // The scroller starts at the channel that channelStore remembers as selected.
            channelScroller.setItems(channels, channelListener, channelStore.getSelectedChannel(channels));
            // Even when some channels loaded, a failed read offers a rescan. Accepting it drops
            // the tuner and opens the tuning setup screen, and declining keeps the loaded
            // channels.
            if (didCrash) {
                ConfirmDialog.showConfirm(this, getString(R.string.cannot_parse_channels_text), new ResultCallback<Void>() {
                    @Override
                    public void onResult(DialogResult res, Void v) {
                        if (res == DialogResult.RESULT_YES) {
                            stopAndForgetTuner();
                            startActivity(new Intent(TvActivity.this, TuneStartActivity.class));
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Ignore
                    }
                });
            }
        } else {
            // With no channels, the status shows that tuning is impossible and the scroller gets a
            // single placeholder label tied to placeholderListener.
            statusDisplay.setStatus(StatusDisplay.Status.CANNOT_TUNE);
            final String noChannels = getString(R.string.no_channels);
            channelScroller.setItems(Collections.singletonList(noChannels), placeholderListener, noChannels);

            // Setup opens automatically at most once per flag, because the flag is cleared right
            // after.
            if (autoLaunchTune) {
                showChannelSetup();
                autoLaunchTune = false;
            }
        }
    }

    /**
     * Builds the autocomplete list. Each label is "lcn. name", or the bare service name when lcn
     * is -1. For example, lcn 5 with name News gives "5. News". When two channels share a label,
     * the map keeps the later one, while the list shows both entries.
     */
    private void populateSearch() {
        final List<Channel> channels = ChannelStorage.load(getApplicationContext()).first;
        final List<String> channelNames = new ArrayList<>(channels.size());
        final Map<String, Channel> channelsMap = new HashMap<>();

        for (Channel c : channels) {
            final String chanName;
            if (c.lcn == -1) {
                chanName = c.getServiceName();
            } else {
                chanName = c.lcn + ". " + c.getServiceName();
            }
            channelNames.add(chanName);
            channelsMap.put(chanName, c);
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.select_dialog_item,
                channelNames);
        searchView.setAdapter(adapter);
        // Suggestions appear from the first typed character.
        searchView.setThreshold(1);
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FullscreenHelper.hideNavigation(TvActivity.this);
                // The clicked item is a label string, which is looked up in the label map built
                // above.
                final Channel selected = channelsMap.get(parent.getItemAtPosition(position));
                if (selected != null) {
                    searchView.clearFocus();
                    final List<Channel> c = ChannelStorage.load(getApplicationContext()).first;
                    // The scroller is reset with the whole stored list and the picked channel as
                    // its selection.
                    channelScroller.setItems(c, channelListener, selected);
                }
            }
        });
    }

    @Override
    public void onRadioTuned(Channel chan) {
        Log.info(TAG, "Tuned to radio: " + chan.getServiceName());
        // Radio shows the service name in the status text and releases the CHANNEL_TUNE hold, so
        // the overlay can hide again.
        statusDisplay.setStatusText(StatusDisplay.Status.RADIO_PLAYING, chan.getServiceName());
        overlayController.setState(OverlayState.CHANNEL_TUNE, false);
        showOverlay();
    }

    @Override
    public void onTvTuned(Channel chan) {
        Log.info(TAG, "Tuned to TV: " + chan.getServiceName() + " with pids " + chan.pids);
        statusDisplay.setStatus(StatusDisplay.Status.TV_PLAYING);

        overlayController.setState(OverlayState.CHANNEL_TUNE, false);
        showOverlay();
    }

    @Override
    public void onTuneFailed(Channel chan, IOException ex) {
        Log.warn(TAG, "Cannot tune to " + chan.getServiceName() + " with pids " + chan.pids + " due to " + ex);
        Log.exception(ex);
        // Unlike the two tuned callbacks, this one leaves the CHANNEL_TUNE overlay state
        // unchanged.
        statusDisplay.setStatus(StatusDisplay.Status.CANNOT_TUNE);

        showOverlay();
    }

    @Override
    public TrackInfo chooseSubtitle(Channel chan, List<TrackInfo> availableTracks) {
        // The menu is rebuilt so the subtitle item reflects the new list. Matching runs in two
        // passes: first on raw names, then on display names. Null is returned when the list is
        // null or nothing equals preferredSub.
        subtitleTracks = availableTracks;
        supportInvalidateOptionsMenu();

        if (availableTracks != null) {
            for (TrackInfo info : availableTracks) {
                if (info.getName().equals(chan.preferredSub)) {
                    Log.info(TAG, "Setting subtitle track " + info + " due to raw name match");
                    return info;
                }
            }

            for (TrackInfo info : availableTracks) {
                if (info.getDisplayName().equals(chan.preferredSub)) {
                    Log.info(TAG, "Setting subtitle track " + info + " due to raw localized name match");
                    return info;
                }
            }
        } else {
            Log.info(TAG, "No subtitles");
        }
        return null;
    }

    @Override
    public TrackInfo chooseAudio(Channel chan, List<TrackInfo> availableTracks) {
        // Same two-pass match as chooseSubtitle, against preferredAudio; a null list or no match
        // returns null.
        audioTracks = availableTracks;
        supportInvalidateOptionsMenu();

        if (availableTracks != null) {
            for (TrackInfo info : availableTracks) {
                if (info.getName().equals(chan.preferredAudio)) {
                    Log.info(TAG, "Setting audio track " + info + " due to raw name match");
                    return info;
                }
            }

            for (TrackInfo info : availableTracks) {
                if (info.getDisplayName().equals(chan.preferredAudio)) {
                    Log.info(TAG, "Setting audio track " + info + " due to raw name match");
                    return info;
                }
            }
        } else {
            Log.info(TAG, "No audio tracks");
        }
        return null;
    }

    @Override
    public void onTrialExpired() {
        // PURCHASE_REQUIRED holds the overlay open until markPurchased clears it.
        statusDisplay.setStatus(StatusDisplay.Status.PURCHASE_REQUIRED);

        overlayController.setState(OverlayState.PURCHASE_REQUIRED, true);
        showOverlay();
    }

    @Override
    public void onTrialTick(int seconds) {
        // Each tick stores the remaining trial time and refreshes the status message.
        settingsStore.updateTrialTime(seconds);
        final String statusText = getString(R.string.trial_mode, formatTrialTime(seconds));
        statusDisplay.setMessage(statusText);
    }

    /**
     * Picks a wording by the remaining time. For example, 150 seconds gives ceil(2.5) = 3 minutes
     * and 91 seconds gives ceil(1.52) = 2 minutes. 61 to 90 seconds reads about a minute, 31 to 60
     * reads less than a minute, and 30 or below shows the raw seconds.
     */
    private String formatTrialTime(int seconds) {
        if (seconds > 90) {
            return getString(R.string.timer_minutes, (int)Math.ceil(seconds / 60f));
        } else if (seconds > 60) {
            return getString(R.string.timer_about_a_minute);
        } else if (seconds > 30) {
            return getString(R.string.timer_less_than_minute);
        }
        return getString(R.string.timer_seconds, seconds);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_tv_actions, menu);
        // The purchase item is hidden once bought, and the audio and subtitle items need at least
        // one known track.
        menu.findItem(R.id.action_purchase).setVisible(!PurchaseManager.isPurchased());
        menu.findItem(R.id.action_audio).setVisible(audioTracks != null && !audioTracks.isEmpty());
        menu.findItem(R.id.action_subtitles).setVisible(subtitleTracks != null && !subtitleTracks.isEmpty());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final List<Channel> channels = ChannelStorage.load(getApplicationContext()).first;
        switch (item.getItemId()) {
            case R.id.action_purchase:
                // tuningMode is used without a null check here, so this branch expects a bound
                // instance. An inactive tuner shows the settings prompt with the current signal
                // level instead of buying.
                if (tuningMode.isTunerActive()) {
                    purchase();
                } else {
                    settingsStore.showPurchasePrompt(tuningMode.getSignalLevel());
                }
                return true;
            case R.id.action_channels:
                if (!channels.isEmpty()) {
                    showChannelEditor();
                } else {
                    showChannelSetup();
                }
                return true;
            case R.id.action_epg:
                if (!channels.isEmpty()) {
                    EpgActivity.start(TvActivity.this, channelStore.getSelectedChannel(channels));
                } else {
                    showChannelSetup();
                }
                return true;
            case R.id.action_asp_ratio:
                // The aspect ratio labels come from each value's string resource instead of
                // toString.
                showSelectionArray(getString(R.string.asp_ratio), AspectRatio.values(),
                        new SelectionCallback<AspectRatio>() {
                    @Override
                    public String label(AspectRatio item) {
                        return getString(item.getStringResId());
                    }

                    @Override
                    Channel withSelection(Channel curr, AspectRatio selection) {
                        return curr.withAspectRatio(selection);
                    }
                });
                return true;
            case R.id.action_subtitles:
                // The chosen entry is mapped back to a raw track name when some track's display
                // name equals it; the last such track wins, and otherwise the entry is stored as
                // is. This matches the raw-name pass of chooseSubtitle.
                showSelection(getString(R.string.subtitles), ArrayUtils.toStringList(subtitleTracks),
                        new SelectionCallback<String>() {
                    @Override
                    Channel withSelection(Channel curr, String selection) {
                        String sub = selection;
                        for (TrackInfo i : subtitleTracks) {
                            if (i.getDisplayName().equals(selection)) sub = i.getName();
                        }
                        return curr.withPreferredSub(sub);
                    }
                });
                return true;
            case R.id.action_audio:
                // Same mapping as the subtitle case, using audioTracks and preferredAudio.
                showSelection(getString(R.string.audio), ArrayUtils.toStringList(audioTracks),
                        new SelectionCallback<String>() {
                    @Override
                    Channel withSelection(Channel curr, String selection) {
                        String sel = selection;
                        for (TrackInfo i : audioTracks) {
                            if (i.getDisplayName().equals(selection)) sel = i.getName();
                        }
                        return curr.withPreferredAudio(sel);
                    }

                });
                return true;
            case R.id.action_tune:
                showChannelSetup();
                return true;
            case R.id.action_info:
                AboutDialog.showAbout(this);
                return true;
            case R.id.action_exit:
                exitApp();
                return true;
            case R.id.action_report_bug:
                // A report is sent only after an explicit yes.
                ConfirmDialog.showConfirm(this, getString(R.string.email_report_confirm),
                        new ResultCallback<Void>() {
                    @Override
                    public void onResult(DialogResult res, Void v) {
                        if (res == DialogResult.RESULT_YES) {
                            BugReporter.sendReport(getApplicationContext());
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Ignore: nothing is sent
                    }
                });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showChannelEditor() {
        ChannelEditDialog.show(this, new ResultCallback<Channel>() {
            @Override
            public void onResult(DialogResult res, Channel result) {
                // An OK result becomes the stored selected channel; the list is reloaded for every
                // result.
                if (res == DialogResult.RESULT_OK) {
                    final List<Channel> c = ChannelStorage.load(getApplicationContext()).first;
                    channelStore.setSelectedChannel(result, c);
                }
                loadChannels();
            }

            @Override
            public void onCancel() {
                Log.error(TAG, "Cannot launch channel edit dialog");
            }
        });
    }

    /**
     * finish is called directly when there is no live instance, none yet or a lost one.
     */
    private void exitApp() {
        if (dvbInstance != null && dvbInstance.isAlive()) {
            // With a live instance, only stop is called here and finish is not called.
            dvbInstance.stop();
        } else {
            Log.error(TAG, "Connection with device was lost. Calling finish");
            finish();
        }
    }

    /**
     * Requires dvbInstance and tuningMode to be non-null. The player is unbound before the mode is
     * exited. Afterwards tuningMode is null, so channel selections are ignored until a new instance
     * arrives.
     */
    private void stopAndForgetTuner() {
        unbindTuningMode();
        // The status listener is removed too, since onInstanceReady adds it again for the next
        // mode.
        tuningMode.removeListener(statusDisplay.getListener());
        dvbInstance.exitMode(tuningMode);
        tuningMode = null;
        currentChannel = null;
    }

    private void showChannelSetup() {
        final Pair<List<Channel>, Boolean> pair = ChannelStorage.load(getApplicationContext());
        final List<Channel> channels = pair.first;
        final boolean didCrash = pair.second;

        // A rescan is started without asking when there is nothing to lose, either no channels or
        // an unreadable store; otherwise the user must confirm deleting them.
        if (channels.isEmpty() || didCrash) {
            stopAndForgetTuner();
            startActivity(new Intent(this, TuneStartActivity.class));
        } else {
            ConfirmDialog.showConfirm(this, getString(R.string.delete_channels_text), new ResultCallback<Void>() {
                @Override
                public void onResult(DialogResult res, Void v) {
                    if (res == DialogResult.RESULT_YES) {
                        stopAndForgetTuner();
                        startActivity(new Intent(TvActivity.this, TuneStartActivity.class));
                    }
                }

                @Override
                public void onCancel() {
                    // Ignore: the channels stay
                }
            });
        }
    }

    /**
     * Can be called from any thread, because the work runs through runOnUiThread. It cancels any
     * pending hide first, so each call restarts the idle period.
     */
    final void showOverlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayController.cancelHide();
                FullscreenHelper.hideNavigation(TvActivity.this);

                getSupportActionBar().show();

                // Views are made visible before fading in, since a finished hide left them
                // INVISIBLE.
                channelScroller.setVisibility(View.VISIBLE);
                headerLayout.setVisibility(View.VISIBLE);

                // setListener(null) drops the fade-out listener, which ViewPropertyAnimator would
                // otherwise keep and which sets the views INVISIBLE when an animation ends.
                channelScroller.animate().alpha(1f).setDuration(500).setListener(null);
                headerLayout.animate().alpha(1f).setDuration(500).setListener(null);
            }
        });
    }

    /**
     * Fades the scroller and header over 500 ms, then makes them INVISIBLE so the layout keeps
     * their space. Clearing search focus releases SEARCH_FOCUSED through the focus listener.
     */
    private final Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            FullscreenHelper.hideNavigation(TvActivity.this);
            searchView.clearFocus();

            channelScroller.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    channelScroller.setVisibility(View.INVISIBLE);
                }
            });
            headerLayout.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    headerLayout.setVisibility(View.INVISIBLE);
                }
            });
        }
    };

    /**
     * Given to OverlayController; it routes the hide through runOnUiThread so views are touched
     * only on the UI thread, whichever thread runs it.
     */
    private final Runnable hideOverlayDelayed = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(hideOverlayRunnable);
        }
    };

    @Override
    public void purchase() {
         // An existing purchase skips the store flow and goes straight to markPurchased; the
         // failure toast is posted to the UI thread.
         if (PurchaseManager.isPurchased()) {
            markPurchased();
        } else {
            PurchaseManager.startPurchase(TvActivity.this, new PurchaseCallback() {
                @Override
                public void onPurchased() {
                    markPurchased();
                }

                @Override
                public void onFailed() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TvActivity.this, R.string.purchase_sorry, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }
    }

    private void markPurchased() {
        // Clears the purchase hold, shows thanks and rebuilds the menu so the purchase item hides.
        // It then restarts tuning on the stored selected channel, which needs a non-null
        // tuningMode.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayController.setState(OverlayState.PURCHASE_REQUIRED, false);
                Toast.makeText(TvActivity.this, R.string.purchase_thanks, Toast.LENGTH_SHORT).show();
                supportInvalidateOptionsMenu();
                final List<Channel> channels = ChannelStorage.load(getApplicationContext()).first;
                tuningMode.startTuning(channelStore.getSelectedChannel(channels));
                statusDisplay.clearMessage();
            }
        });
    }

    /**
     * Serves as both the item labeler and the result handler of a list dialog. A confirmed pick is
     * applied to currentChannel through withSelection and written back to storage.
     */
    abstract class SelectionCallback<T extends Serializable> implements ListDialog.ItemLabeler<T>, ResultCallback<T> {
        @Override
        public void onResult(DialogResult res,  T result) {
            // Takes a local copy so the null check and the update use the same channel.
            final Channel curr = currentChannel;
            if (res == DialogResult.RESULT_OK && curr != null) {
                final Channel updated = withSelection(curr, result);
                // Channels are reloaded only when storage reports that the replacement happened.
                if (ChannelStorage.replaceChannel(getApplicationContext(), curr, updated)) {
                    loadChannels();
                }
            }
        }

        abstract Channel withSelection(Channel curr, T result);

        @Override
        public String label(T item) {
            // A null item is shown as "???" instead of failing.
            return item == null ? "???" : item.toString();
        }

        @Override
        public void onCancel() {
            Log.error(TAG, "Cannot launch channel selection dialog");
        }
    }

    private <T extends Serializable> void showSelection(String title, List<T> items, SelectionCallback<T> callback) {
        // The same callback object is passed twice, once as the labeler and once as the result
        // handler.
        ListDialog.showList(this, title, items, callback, callback);
    }

    private <T extends Serializable> void showSelectionArray(String title, T[] items, SelectionCallback<T> callback) {
        ListDialog.showListArray(this, title, items, callback, callback);
    }
}
