// Stand-in for an obfuscated primitive-collections cursor (com.collections.primitives.cursors.a):
// one entry of an int-keyed map, as com.b.a.p's entries hand it out.
package com.collections.primitives.cursors;

public class a {
    /** The entry's int key. */
    public int b;

    public a(int key) {
        this.b = key;
    }
}
