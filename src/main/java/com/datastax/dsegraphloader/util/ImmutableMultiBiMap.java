/*
 * Pairs a Multimap with a reverse HashMap from each value to its key, built once in the
 * constructor, so lookups work both ways. If a value sits under several keys, the reverse map
 * keeps the last key iterated.
 */
package com.datastax.dsegraphloader.util;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.HashMap;

public class ImmutableMultiBiMap<K, V> {

    public final Multimap<K, V> keyMap;
    public final HashMap<V,K> valuesMap;

    public ImmutableMultiBiMap(Multimap<K, V> keyMap) {
        this.keyMap = keyMap;
        this.valuesMap = new HashMap<>();

        keyMap.keySet().stream().forEach((K k) -> {
            final Collection<V> values = keyMap.get(k);
            values.stream().forEach((v) -> valuesMap.put(v,k));
        });
    }

    public K getKey(V value) {
        return valuesMap.get(value);
    }

    public Collection<V> getValues(K key) {
        return keyMap.get(key);
    }
}
