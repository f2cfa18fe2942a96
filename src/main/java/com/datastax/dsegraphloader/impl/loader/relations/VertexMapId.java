/*
 * Wraps a vertex id map so it can serve as a vertex handle; getVertexId returns that same map.
 */
package com.datastax.dsegraphloader.impl.loader.relations;

import com.datastax.dsegraphloader.impl.loader.vertex.VertexHandle;

import java.util.Map;

public class VertexMapId implements VertexHandle {

    private final Map<String,Object> id;

    public VertexMapId(Map<String,Object> id) {
        this.id=id;
    }

    public VertexMapId(Object id) {
        // Unchecked cast: a non-null argument that is not a Map fails here with
        // ClassCastException.
        this((Map<String,Object>)id);
    }

    @Override
    public Map<String,Object> getVertexId() {
        return id;
    }

}
