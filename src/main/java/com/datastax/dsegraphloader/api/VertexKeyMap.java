/*
 * Maps each vertex label to the set of property keys that identify its vertices. of() reads a
 * label-to-key or label-to-keys map, while Builder adds labels one call at a time and rejects
 * repeats; both reject blank labels and keys. Keys are stored in a set per label, so duplicates
 * collapse.
 */
package com.datastax.dsegraphloader.api;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class VertexKeyMap {

    /**
     * equals is not overridden here, so Graph's equals check against EMPTY matches only this very
     * instance, not other maps that happen to have no labels.
     */
    public static final VertexKeyMap EMPTY = new VertexKeyMap(HashMultimap.create()) ;

    private final HashMultimap<String,String> keyMap;

    private VertexKeyMap(HashMultimap<String, String> keyMap) {
        this.keyMap = keyMap;
    }

    /**
     * Labels with no keys give an empty set, as HashMultimap.get returns.
     */
    public Set<String> getKeys(String vertexLabel) {
        return keyMap.get(vertexLabel);
    }

    /**
     * Maps each key of the label to itself, so keys {name, ssn} give {name=name, ssn=ssn}; unknown
     * labels give an empty map.
     */
    public Map<String,String> getKeyMapping(String vertexLabel) {
        return (!keyMap.containsKey(vertexLabel))?Collections.EMPTY_MAP:
                    Maps.asMap(getKeys(vertexLabel), k -> k);
    }

    public static VertexKeyMap of(Map<String,Object> map) {
        HashMultimap<String,String> keyMap = HashMultimap.create();
        for (Map.Entry<String,Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Preconditions.checkArgument(StringUtils.isNotBlank(key), "Invalid label provided");
            Object value = entry.getValue();
            // A string adds one key and an iterable adds each element, which must be a non-blank
            // string; values of any other type are skipped, leaving that label out.
            if (value instanceof String) {
                Preconditions.checkArgument(StringUtils.isNotBlank((String)value), "Invalid key provided");
                keyMap.put(key,(String)value);
            } else if (value instanceof Iterable) {
                ((Iterable)value).forEach(o -> {
                    Preconditions.checkArgument(o instanceof String && StringUtils.isNotBlank((String)o), "Invalid key provided");
                    keyMap.put(key, (String)o);
                });
            }
        }
        return new VertexKeyMap(keyMap);
    }

    public static Builder with(String vertexLabel, String key) {
        return new Builder().with(vertexLabel,key);
    }

    public static Builder with(String vertexLabel, String key, String... keys) {
        return new Builder().with(vertexLabel, key, keys);
    }

    public static Builder with(String vertexLabel, Collection<String> keys) {
        return new Builder().with(vertexLabel, keys);
    }

    public static class Builder {

        private final HashMultimap<String,String> keyMap = HashMultimap.create();

        public Builder with(String vertexLabel, String key) {
            return with(vertexLabel, Collections.singletonList(key));
        }

        public Builder with(String vertexLabel, String key, String... keys) {
            List<String> keyList = new ArrayList<>();
            keyList.add(key);
            for (String k : keys) keyList.add(k);
            return with(vertexLabel, keyList);
        }

        public Builder with(String vertexLabel, Collection<String> keys) {
            Preconditions.checkArgument(StringUtils.isNotBlank(vertexLabel), "Invalid label provided");
            // A label may appear only once per builder, so all its keys must come in a single
            // call; an empty or null key collection is rejected.
            Preconditions.checkArgument(!keyMap.containsKey(vertexLabel), "Mapping for vertex label %s has already been specified", vertexLabel);
            Preconditions.checkArgument(keys != null && !keys.isEmpty(), "Need to specify at least one key");
            keys.forEach(o -> {
                Preconditions.checkArgument(StringUtils.isNotBlank(o), "Invalid key provided");
                keyMap.put(vertexLabel,o);
            });
            return this;
        }

        /**
         * The built map shares this builder's multimap, so with() calls after build() also show up
         * in it.
         */
        public VertexKeyMap build() {
            return new VertexKeyMap(keyMap);
        }

    }


}
