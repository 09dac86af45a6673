// Stand-in for an obfuscated primitive-collections class (com.b.a.l): a set of ints, handing on
// to java.util.HashSet.
package com.b.a;

import java.util.HashSet;

public class l {
    private final HashSet<Integer> set;

    public l(int initialCapacity) {
        set = new HashSet<>(initialCapacity);
    }

    /** True when key is in the set. */
    public boolean b(int key) {
        return set.contains(key);
    }

    /** Adds key; true when it was not there before. */
    public boolean a(int key) {
        return set.add(key);
    }
}
