/*
 * Exposes schema operations for one graph by forwarding every call to a SchemaImpl that works on a
 * graph schema model. The name-based methods return builders for property keys, edge labels and
 * vertex labels, while describe(), clear(), config() and traversal() act on the whole model.
 */
package com.datastax.bdp.graph.api.schema;

import com.datastax.shaded.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;

/**
 * Schema definition for a given graph.
 */
public class Schema {

    private final SchemaImpl impl;

    public Schema(com.datastax.bdp.graph.api.model.Schema model) {
        this.impl = new com.datastax.bdp.graph.api.schema.SchemaImpl(model);
    }

    public Schema(SchemaImpl implementation) {
        this.impl = implementation;
    }

    public PropertyKey propertyKey(String name) {
        return impl.propertyKey(name);
    }

    public EdgeLabel edgeLabel(String name) {
        return impl.edgeLabel(name);
    }

    public Configuration config() {
        return impl.config();
    }

    public void clear() {
        impl.clear();
    }

    public VertexLabel vertexLabel(String name) {
        return impl.vertexLabel(name);
    }

    public String describe() {
        return impl.describe();
    }

    /**
     * Creates a gremlin traversal source
     *
     * @return traversal source
     */
    public GraphTraversalSource traversal() {
        return impl.traversal();
    }
}
