/*
 * resume, pause and stop post their work to a main-looper handler, so the timing fields and the
 * tick runnable are only touched on the main thread, whichever thread calls them. While counting,
 * tick fires after each watched second, writes the stored count less one, tells the listeners and
 * posts itself again. pause cancels it and keeps the partial second, so the next resume fires the
 * first tick early. getLevel reads the stored count each time, so a value written elsewhere under
 * the same key is used at the next tick or check.
 */
package info.welbedor.aerialtv.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import info.welbedor.aerialtv.billing.store.PurchaseManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The viewing trial. Viewing time is counted only between resume() and pause(), and the time left
 * is kept in the TV screen's preferences, where SettingsStore.updateTrialTime writes it too, so it
 * survives restarts. Listeners hear on the main thread: once a second the seconds left, and
 * onTrialExpired when the time is used up or playback resumes after it was. A purchased app does
 * not count down.
 */
public class BackoffController {
    /**
     * Length of the viewing trial in seconds.
     */
    public static final int TRIAL_SECONDS = 30 * 60;
    /**
     * The name Activity.getPreferences gives TvActivity's preferences.
     */
    public static final String PREFERENCES_NAME = "activities.tvactivity.TvActivity";
    public static final String KEY_TRIAL_SECONDS_LEFT = "trialSecondsLeft";

    public interface Listener {
        void onTrialTick(int secondsLeft);

        void onTrialExpired();
    }

    private final SharedPreferences preferences;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets listeners be added or removed from any thread, even during a notification
     * loop.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Main thread only. countedMillis is the part of the current second already watched before
     * the last pause; resumedAt is when counting last (re)started, or -1 while paused.
     */
    private long countedMillis = 0;
    private long resumedAt = -1;
    /**
     * Volatile because stop sets it on the caller's thread before the main thread reads it.
     */
    private volatile boolean stopped = false;

    public BackoffController(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Playback has started: counting goes on, or, with the trial used up, listeners are told it
     * has expired.
     */
    public void resume() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // resumedAt != -1 means a tick is already posted, so a repeated resume doesn't
                // post a second one.
                if (stopped || resumedAt != -1 || PurchaseManager.isPurchased()) return;
                if (getLevel() <= 0) {
                    // resumedAt stays -1 here, so every resume while the trial is expired notifies
                    // again.
                    notifyExpired();
                } else {
                    resumedAt = SystemClock.uptimeMillis();
                    // With 400 ms counted before a pause, the first tick comes 600 ms after
                    // resuming.
                    handler.postDelayed(tick, 1000 - countedMillis);
                }
            }
        });
    }

    /**
     * Playback has stopped or is being changed; the part of a second already watched is kept.
     */
    public void pause() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (resumedAt == -1) return;
                handler.removeCallbacks(tick);
                // With 300 ms counted and 500 ms since the resume, 800 ms are kept; the cap at 999
                // keeps the next delay at least 1 ms.
                countedMillis = Math.min(999, countedMillis + SystemClock.uptimeMillis() - resumedAt);
                resumedAt = -1;
            }
        });
    }

    /**
     * Ends the timer for good.
     */
    public void stop() {
        // Set at once rather than in the posted runnable, so resumes and ticks already queued see
        // it and do nothing.
        stopped = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(tick);
                resumedAt = -1;
            }
        });
    }

    /**
     * True once the trial has run out and the app is not purchased.
     */
    public boolean isBelowThreshold() {
        return !PurchaseManager.isPurchased() && getLevel() <= 0;
    }

    /**
     * The seconds of viewing left in the trial.
     */
    public int getLevel() {
        // Preferences that were never written give the full trial, and a negative stored count
        // reads as 0.
        return Math.max(0, preferences.getInt(KEY_TRIAL_SECONDS_LEFT, TRIAL_SECONDS));
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The watched second is complete, so nothing partial carries over; resumedAt is set
            // again below only if counting goes on.
            countedMillis = 0;
            resumedAt = -1;
            if (stopped || PurchaseManager.isPurchased()) return;

            // From 1800 stored, 1799 is written and sent; at 1 left, 0 is written and listeners
            // hear of expiry right after the tick.
            final int left = getLevel() - 1;
            preferences.edit().putInt(KEY_TRIAL_SECONDS_LEFT, left).apply();
            for (Listener listener : listeners) {
                listener.onTrialTick(Math.max(0, left));
            }

            if (left <= 0) {
                notifyExpired();
            } else {
                resumedAt = SystemClock.uptimeMillis();
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void notifyExpired() {
        for (Listener listener : listeners) {
            listener.onTrialExpired();
        }
    }
}
