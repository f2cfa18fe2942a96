/*
 * Holds the settings shared by graph sources: the vertex key map, and whether vertex ids and edge
 * ids are copied into the output, which subclasses pass on to the inputs they create.
 */
package com.datastax.dsegraphloader.impl.input.graph;

import com.datastax.dsegraphloader.api.GraphSource;
import com.datastax.dsegraphloader.api.VertexKeyMap;

public abstract class AbstractGraphSource implements GraphSource {
    protected final VertexKeyMap vertexKeyMap;
    protected final boolean withVertexId;
    protected final boolean withEdgeId;

    protected AbstractGraphSource(VertexKeyMap vertexKeyMap, boolean withVertexId, boolean withEdgeId) {
        this.vertexKeyMap = vertexKeyMap;
        this.withVertexId = withVertexId;
        this.withEdgeId = withEdgeId;
    }
}
