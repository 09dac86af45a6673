/*
 * Posts the caller's hide runnable to a main-looper handler, so it runs on the main thread, and
 * every method that touches the held set or the released flag locks on this object. release is
 * final: it clears the held states, and the check in scheduleHide stops any later scheduling.
 */
package info.welbedor.aerialtv.activities.tvactivity;

import android.os.Handler;
import android.os.Looper;

import java.util.EnumSet;
import java.util.Set;

/**
 * Decides when the TV overlay fades out. While any state holds the overlay no hide is pending;
 * once none does, a hide runs a few seconds after the last show. Callable from any thread.
 */
class OverlayController {
    private static final long HIDE_DELAY_MS = 5000;

    enum OverlayState {
        CHANNEL_TUNE,
        SEARCH_FOCUSED,
        PURCHASE_REQUIRED
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hide;
    private final Set<OverlayState> heldStates = EnumSet.noneOf(OverlayState.class);
    private boolean released = false;

    OverlayController(Runnable hide) {
        this.hide = hide;
    }

    /**
     * A held state cancels the pending hide; releasing the last held state schedules one.
     */
    synchronized void setState(OverlayState state, boolean held) {
        if (held) {
            heldStates.add(state);
            handler.removeCallbacks(hide);
        } else if (heldStates.remove(state) && heldStates.isEmpty()) {
            scheduleHide();
        }
    }

    /**
     * Called on every show: the pending hide is cancelled and, while nothing holds the overlay,
     * a new one is scheduled.
     */
    synchronized void cancelHide() {
        handler.removeCallbacks(hide);
        if (heldStates.isEmpty()) scheduleHide();
    }

    synchronized void release() {
        released = true;
        heldStates.clear();
        handler.removeCallbacks(hide);
    }

    private void scheduleHide() {
        // After release, setState and cancelHide still cancel the pending hide but never post a
        // new one.
        if (!released) handler.postDelayed(hide, HIDE_DELAY_MS);
    }
}
