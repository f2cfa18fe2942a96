// Stand-in for the DSE graph server's schema model: a graph's property keys, vertex labels, edge labels
// and configuration, held in memory in creation order (see README: stubs/).
package com.datastax.bdp.graph.api.model;

import com.datastax.bdp.graph.api.model.config.GraphConfig;
import com.datastax.shaded.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import com.datastax.shaded.tinkerpop.gremlin.structure.T;
import com.datastax.shaded.tinkerpop.gremlin.structure.Vertex;
import com.datastax.shaded.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class Schema {
    /** The keys of a generated (standard) vertex id besides its label. */
    public static final Set<String> STANDARD_ID_KEYS = Set.of("community_id", "member_id");

    final Map<String, PropertyKey> propertyKeys = new LinkedHashMap<>();
    final Map<String, VertexLabel> vertexLabels = new LinkedHashMap<>();
    final Map<String, EdgeLabel> edgeLabels = new LinkedHashMap<>();
    private GraphConfig configuration = new GraphConfig();

    public Collection<PropertyKey> propertyKeys() {
        return propertyKeys.values();
    }

    public Collection<VertexLabel> vertexLabels() {
        return vertexLabels.values();
    }

    public Collection<EdgeLabel> edgeLabels() {
        return edgeLabels.values();
    }

    public boolean isStandardIdKey(PropertyKey key) {
        return STANDARD_ID_KEYS.contains(key.name());
    }

    public PropertyKey propertyKey(String name) {
        return propertyKeys.get(name);
    }

    public VertexLabel vertexLabel(String name) {
        return vertexLabels.get(name);
    }

    public EdgeLabel edgeLabel(String name) {
        return edgeLabels.get(name);
    }

    public PropertyKey.Builder buildPropertyKey(String name) {
        return new PropertyKey.Builder(this, name);
    }

    public VertexLabel.Builder buildVertexLabel(String name) {
        return new VertexLabel.Builder(this, name);
    }

    public EdgeLabel.Builder buildEdgeLabel(String name) {
        return new EdgeLabel.Builder(this, name);
    }

    public GraphConfig configuration() {
        return configuration;
    }

    public void clear() {
        propertyKeys.clear();
        vertexLabels.clear();
        edgeLabels.clear();
        configuration = new GraphConfig();
    }

    PropertyKey existingKey(String name) {
        PropertyKey key = propertyKeys.get(name);
        if (key == null) throw new IllegalArgumentException("Property key does not exist: " + name);
        return key;
    }

    /**
     * Adds what create makes under its name. An element already there is returned with
     * ifNotExists, and refused without it.
     */
    static <T> T register(Map<String, T> elements, String kind, String name, boolean ifNotExists, Supplier<T> create) {
        T existing = elements.get(name);
        if (existing != null) {
            if (ifNotExists) return existing;
            throw new IllegalArgumentException(kind + " already exists: " + name);
        }
        T element = create.get();
        elements.put(name, element);
        return element;
    }

    EdgeLabel existingEdgeLabel(String name) {
        EdgeLabel label = edgeLabels.get(name);
        if (label == null) throw new IllegalArgumentException("Edge label does not exist: " + name);
        return label;
    }

    VertexLabel existingVertexLabel(String name) {
        VertexLabel label = vertexLabels.get(name);
        if (label == null) throw new IllegalArgumentException("Vertex label does not exist: " + name);
        return label;
    }

    /**
     * A traversal over a snapshot of the schema: a vertex per property key, vertex label and edge
     * label (labelled so, with its name), "property" edges from an element to its keys and
     * "connection" edges between vertex labels, named by the edge label.
     */
    public GraphTraversalSource traversal() {
        TinkerGraph graph = TinkerGraph.open();
        Map<Object, Vertex> vertices = new HashMap<>();
        propertyKeys.values().forEach(k -> vertices.put(k, graph.addVertex(T.label, "propertyKey", "name", k.name())));
        vertexLabels.values().forEach(l -> vertices.put(l, graph.addVertex(T.label, "vertexLabel", "name", l.name())));
        edgeLabels.values().forEach(l -> vertices.put(l, graph.addVertex(T.label, "edgeLabel", "name", l.name())));
        vertexLabels.values().forEach(l -> {
            l.propertyKeys().forEach(k -> vertices.get(l).addEdge("property", vertices.get(propertyKeys.get(k.name()))));
            l.adjacencies().forEach(a -> vertices.get(l).addEdge("connection", vertices.get(a.otherLabel()), "edgeLabel", a.edgeLabel().name()));
        });
        edgeLabels.values().forEach(l -> l.propertyKeys().forEach(k -> vertices.get(l).addEdge("property", vertices.get(k))));
        return graph.traversal();
    }
}
