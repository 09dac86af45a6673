/*
 * A comparator by enum declaration order, for sorting delivery systems.
 */
package info.welbedor.common;

import info.welbedor.aerialtv.dvbservice.DeliverySystem;

import java.util.Comparator;

/**
 * Orders delivery systems as the enum declares them.
 */
public class DeliverySystemComparator implements Comparator<DeliverySystem> {
    @Override
    public int compare(DeliverySystem lhs, DeliverySystem rhs) {
        // Ordinals are small and non-negative, so the subtraction cannot overflow.
        return lhs.ordinal() - rhs.ordinal();
    }
}
