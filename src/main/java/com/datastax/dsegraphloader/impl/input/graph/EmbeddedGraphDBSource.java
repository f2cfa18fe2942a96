/*
 * Wraps an already open graph as a graph source. Each call to vertices or edges builds a new input
 * over that graph, restricted to the given labels, and passes on the shared key map and id flags.
 * Edge inputs also get the vertex id flag, so endpoint data is built the same way as vertex data.
 */
package com.datastax.dsegraphloader.impl.input.graph;

import com.datastax.dsegraphloader.api.DataInput;
import com.datastax.dsegraphloader.api.VertexKeyMap;
import com.datastax.shaded.tinkerpop.gremlin.structure.Edge;
import com.datastax.shaded.tinkerpop.gremlin.structure.Graph;
import com.datastax.shaded.tinkerpop.gremlin.structure.Vertex;

import java.util.Collection;

public class EmbeddedGraphDBSource extends AbstractGraphSource {
    private final String name;
    private final Graph graph;

    public EmbeddedGraphDBSource(String name, Graph graph, VertexKeyMap vertexKeyMap,
                                 boolean withVertexId, boolean withEdgeId) {
        super(vertexKeyMap, withVertexId, withEdgeId);
        this.name = name;
        this.graph = graph;
    }

    @Override
    public DataInput<Vertex> vertices(Collection<String> labels) {
        return new EmbeddedGraphDBVertexInput(name, graph, toArray(labels), vertexKeyMap, withVertexId);
    }

    @Override
    public DataInput<Edge> edges(Collection<String> labels) {
        return new EmbeddedGraphDBEdgeInput(name, graph, toArray(labels), vertexKeyMap, withEdgeId, withVertexId);
    }

    /**
     * An empty collection gives an empty array, which the factory treats as no label filter.
     */
    public static String[] toArray(Collection<String> c) {
        return c.toArray(new String[c.size()]);
    }
}
