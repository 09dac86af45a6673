/*
 * Appends a fixed unit after a space to any value; SpinnerSelector takes one to label its items.
 */
package info.welbedor.common;

/**
 * Labels a value with its unit, for example 8 and "MHz" give "8 MHz".
 */
public class UnitFormatter {
    private final String unit;

    public UnitFormatter(String unit) {
        this.unit = unit;
    }

    public String format(Object value) {
        return value + " " + unit;
    }
}
