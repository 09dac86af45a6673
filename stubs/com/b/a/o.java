// Stand-in for an obfuscated primitive-collections class (com.b.a.o): the int-keyed map, handing
// on to java.util.HashMap.
package com.b.a;

import com.collections.primitives.cursors.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class o<V> implements p<V> {
    private final HashMap<Integer, V> map;

    public o(int initialCapacity) {
        map = new HashMap<>(initialCapacity);
    }

    @Override
    public V b(int key) {
        return map.get(key);
    }

    @Override
    public V a(int key) {
        return map.remove(key);
    }

    @Override
    public V a(int key, V value) {
        return map.put(key, value);
    }

    @Override
    public void c() {
        map.clear();
    }

    @Override
    public int a() {
        return map.size();
    }

    /**
     * A snapshot of the keys, so the map may change while the caller walks it.
     */
    @Override
    public Iterable<a> b() {
        List<a> entries = new ArrayList<>(map.size());
        for (Integer key : map.keySet())
            entries.add(new a(key));
        return entries;
    }
}
