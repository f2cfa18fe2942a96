package com.datastax.dsegraphloader.impl.input.graph;

import com.datastax.dsegraphloader.api.VertexKeyMap;
import com.datastax.shaded.tinkerpop.gremlin.structure.Edge;
import com.datastax.shaded.tinkerpop.gremlin.structure.Graph;
import com.datastax.shaded.tinkerpop.gremlin.structure.Property;
import com.datastax.shaded.tinkerpop.gremlin.structure.T;
import com.datastax.shaded.tinkerpop.gremlin.structure.Vertex;
import com.datastax.shaded.tinkerpop.gremlin.structure.io.GraphReader;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

/**
 * Maps each edge to its label, an optional id, its properties, and the data of both endpoints.
 */
public class EmbeddedGraphDBEdgeInput extends AbstractEmbeddedGraphDBInput<Edge> {
    protected final boolean withVertexId;

    public EmbeddedGraphDBEdgeInput(String name, Graph graph, String[] labels,
                                    VertexKeyMap vertexKeyMap, boolean withEdgeId, boolean withVertexId) {
        super(name, new ElementIteratorFactory<Edge>(graph, Edge.class, labels), vertexKeyMap, withEdgeId, Edge.class);
        this.withVertexId = withVertexId;
    }

    public EmbeddedGraphDBEdgeInput(String name, File file, GraphReader reader, String[] labels,
                                    VertexKeyMap vertexKeyMap, boolean withEdgeId, boolean withVertexId) {
        super(name, new ElementIteratorFactory<Edge>(file, reader, Edge.class, labels), vertexKeyMap, withEdgeId, Edge.class);
        this.withVertexId = withVertexId;
    }

    @Override
    public Function<Edge, Map<String, Object>> getDataTransformerInternal() {
        return edge -> {
            Map<String, Object> result = new HashMap<>();

            if (withId) result.put(T.id.getAccessor(), edge.id());
            result.put(T.label.getAccessor(), edge.label());
            Iterator<Property<Object>> itprop = edge.properties();
            while (itprop.hasNext()) {
                Property<Object> prop = itprop.next();
                result.put(prop.key(), prop.value());
            }
            // Each endpoint is the neighbour's data for the edge mapping's outV/inV vertex mapping:
            // its label, its id when withVertexId is set, and its unique key values. A missing key
            // value throws there.
            result.put("outV", vertexMap(edge.outVertex()));
            result.put("inV", vertexMap(edge.inVertex()));
            return result;
        };
    }

    private final Map<String, Object> vertexMap(Vertex v) {
        return EmbeddedGraphDBVertexInput.getVertexIdMap(v, withVertexId, vertexKeyMap);
    }
}
