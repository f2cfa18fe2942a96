/*
 * Vertex handle backed by a header and values. Default methods turn the values into a map keyed by
 * the header's keys, optionally adding the label under the label key.
 */
package com.datastax.dsegraphloader.impl.loader.vertex;

import com.datastax.shaded.tinkerpop.gremlin.structure.T;

import java.util.HashMap;
import java.util.Map;

public interface InternalVertexId extends VertexHandle {

    public InternalVertexHeader getHeader();

    public Object[] getValues();

    public default Map<String,Object> getValuesAsMap() {
        Object[] values = getValues();
        // Each call builds a new map, so callers may add entries to it, as getValuesPlusLabelAsMap
        // does with the label.
        Map<String,Object> idMap = new HashMap<>(values.length+2);
        String[] keys = getHeader().getIdentifyingKeys();
        for (int i = 0; i < values.length; i++) {
            idMap.put(keys[i],values[i]);
        }
        return idMap;
    }

    public default Map<String,Object> getValuesPlusLabelAsMap() {
        Map<String,Object> idMap = getValuesAsMap();
        idMap.put(T.label.getAccessor(), getHeader().getVertexLabel().name());
        return idMap;
    }

    @Override
    public Map<String, Object> getVertexId();
}
