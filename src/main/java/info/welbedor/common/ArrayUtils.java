/*
 * Static list helpers that always return new ArrayLists and never change their inputs.
 */
package info.welbedor.common;

import java.util.ArrayList;
import java.util.List;

public final class ArrayUtils {
    private ArrayUtils() {}

    /**
     * A new list holding the items of first followed by those of second.
     */
    public static <T> List<T> concat(List<T> first, List<T> second) {
        // Sized up front to the combined length, so the two addAll calls need no regrowth.
        final List<T> result = new ArrayList<>(first.size() + second.size());
        result.addAll(first);
        result.addAll(second);
        return result;
    }

    /**
     * The toString of each item, in order.
     */
    public static ArrayList<String> toStringList(List<?> items) {
        final ArrayList<String> result = new ArrayList<>(items.size());
        for (Object item : items) {
            // String.valueOf turns a null item into "null" instead of throwing.
            result.add(String.valueOf(item));
        }
        return result;
    }
}
