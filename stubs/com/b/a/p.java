// Stand-in for an obfuscated primitive-collections interface (com.b.a.p): a map with int keys.
package com.b.a;

import com.collections.primitives.cursors.a;

public interface p<V> {
    /** Gets the value for key, or null when absent. */
    V b(int key);

    /** Removes key; returns its previous value or null. */
    V a(int key);

    /** Puts value under key; returns the previous value or null. */
    V a(int key, V value);

    /** Removes all entries. */
    void c();

    /** Number of entries. */
    int a();

    /** The entries; each one's field b is its key. */
    Iterable<a> b();
}
