/*
 * Base for named actions whose identity is the key alone: equals and hashCode compare only the key
 * and the exact runtime class, and displayName is used only by toString.
 */
package info.welbedor.aerialtv.tools;

public abstract class KeyedItem {

    private final String displayName;
    public final String key;

    public KeyedItem(String displayName, String key) {
        this.displayName = displayName;
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        KeyedItem that = (KeyedItem) o;

        return key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return displayName;
    }

    public abstract void execute();
}
