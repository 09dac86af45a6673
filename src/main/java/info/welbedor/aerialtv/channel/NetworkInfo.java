package info.welbedor.aerialtv.channel;

import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * A two-level sparse table: an outer key maps to a table of inner key to int value.
 */
public class NetworkInfo {
    private final SparseArray<SparseIntArray> map;

    public NetworkInfo(SparseArray<SparseIntArray> map) {
        this.map = map;
    }

    public NetworkInfo() {
        this(new SparseArray<SparseIntArray>());
    }

    /**
     * Entries from other overwrite equal keys, and existing tables are extended, not replaced. An
     * outer key with an empty table is still added, so contains reports it.
     */
    public void merge(NetworkInfo other) {
        for (int i = 0; i < other.map.size(); i++) {
            final int keyPid = other.map.keyAt(i);
            final SparseIntArray valuesToMergeIn = other.map.valueAt(i);
            if (valuesToMergeIn.size() > 0) {
                for (int j = 0; j < valuesToMergeIn.size(); j++) {
                    final int streamId = valuesToMergeIn.keyAt(j);
                    final int pid = valuesToMergeIn.valueAt(j);
                    SparseIntArray sparseIntArray = map.get(keyPid);
                    if (sparseIntArray == null) {
                        sparseIntArray = new SparseIntArray();
                        map.put(keyPid, sparseIntArray);
                    }
                    sparseIntArray.put(streamId, pid);
                }
            } else {
                if (map.get(keyPid) == null) {
                    map.put(keyPid, new SparseIntArray());
                }
            }
        }
    }

    /**
     * Checks the outer key only; this is true even when its table is empty.
     */
    public boolean contains(int pid) {
        return map.get(pid) != null;
    }

    /**
     * Returns -1 when either key is absent.
     */
    public int get(int key, int pid) {
        SparseIntArray sparseIntArray = map.get(key);
        return sparseIntArray == null ? -1 : sparseIntArray.get(pid, -1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkInfo pidMap = (NetworkInfo) o;

        return map.equals(pidMap.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
