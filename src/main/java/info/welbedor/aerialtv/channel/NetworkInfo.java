/*
 * Builds a two-level lookup from transport stream id to service id to logical channel number,
 * filled by merging other NetworkInfo objects into it. merge only adds or overwrites and never
 * removes, so repeated merges build up the tables, and get answers -1 when a number is missing.
 */
package info.welbedor.aerialtv.channel;

import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * Logical channel numbers from the NIT: a transport stream id maps to a table of service id to
 * logical channel number.
 */
public class NetworkInfo {
    private final SparseArray<SparseIntArray> map;

    public NetworkInfo(SparseArray<SparseIntArray> map) {
        // The map is kept as given, so merges also change the caller's map.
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
        // For example, merging {1: {10: 7, 11: 8}, 2: {}} into {1: {10: 5}} gives {1: {10: 7, 11:
        // 8}, 2: {}}.
        for (int i = 0; i < other.map.size(); i++) {
            final int transportStreamId = other.map.keyAt(i);
            final SparseIntArray valuesToMergeIn = other.map.valueAt(i);
            if (valuesToMergeIn.size() > 0) {
                for (int j = 0; j < valuesToMergeIn.size(); j++) {
                    final int serviceId = valuesToMergeIn.keyAt(j);
                    final int lcn = valuesToMergeIn.valueAt(j);
                    SparseIntArray serviceLcns = map.get(transportStreamId);
                    // A stream's table is created on its first entry, so an existing table keeps
                    // its other services.
                    if (serviceLcns == null) {
                        serviceLcns = new SparseIntArray();
                        map.put(transportStreamId, serviceLcns);
                    }
                    serviceLcns.put(serviceId, lcn);
                }
            } else {
                // An existing table is left as it is.
                if (map.get(transportStreamId) == null) {
                    map.put(transportStreamId, new SparseIntArray());
                }
            }
        }
    }

    /**
     * Checks the outer key only; this is true even when its table is empty.
     */
    public boolean contains(int transportStreamId) {
        return map.get(transportStreamId) != null;
    }

    /**
     * Returns -1 when either key is absent.
     */
    public int get(int transportStreamId, int serviceId) {
        SparseIntArray serviceLcns = map.get(transportStreamId);
        // A stored lcn of -1 reads the same as a missing one.
        return serviceLcns == null ? -1 : serviceLcns.get(serviceId, -1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkInfo networkInfo = (NetworkInfo) o;

        return map.equals(networkInfo.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
