package info.welbedor.aerialtv.transport;

/**
 * Class for tracking whether or not all data has been collected for a given array of elements
 */
public class SlotTracker {

    private int size = 0;
    private int count = 0;

    private boolean[] flags = new boolean[10];

    /**
     * Sizes of zero or below are ignored. The same size keeps the current flags; call reset() to
     * clear them. The array only grows.
     */
    void setSize(int size) {
        if (this.size == size) return;
        if (size <= 0) return;
        if (this.flags.length < size) {
            this.flags = new boolean[size];
        }
        this.size = size;
        reset();
    }

    void reset() {
        count = 0;
        // reset array
        for (int i = 0; i < size; i++) {
            flags[i] = false;
        }
    }

    /**
     * Out-of-range indices count as already set, so markSet ignores them and duplicates.
     */
    boolean isUnset(int idx) { return size > 0 && idx < size && idx >= 0 && !flags[idx]; }

    void markSet(int idx) {
        if (isUnset(idx)) {
            count++;
            flags[idx] = true;
        }
    }

    /**
     * This is true before any setSize, because 0 == 0.
     */
    boolean isComplete() {
        return count == size;
    }
}
