/*
 * Holds a schema's vertex labels, edge labels and property keys, each looked up by name, plus its
 * set of index definitions. A Builder collects these, and its add methods refuse a second element
 * of the same kind with the same name. build wraps the builder's collections into a
 * SchemaReference without copying them, so later builder calls also change that schema. Lookups
 * return null for names that are not present.
 */
package com.datastax.dsegraphloader.impl.loader.element;

import com.datastax.bdp.graph.api.model.Cardinality;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SchemaReference {

    private final Map<String, VertexLabelReference> vertexLabels;
    private final Map<String, EdgeLabelReference> edgeLabels;
    private final Map<String, PropertyKeyReference> propertyKeys;
    private final Set<IndexDefinition> indexes;

    private SchemaReference(Map<String, VertexLabelReference> vertexLabels, Map<String, EdgeLabelReference> edgeLabels,
                            Map<String, PropertyKeyReference> propertyKeys, Set<IndexDefinition> indexes) {
        this.vertexLabels = vertexLabels;
        this.edgeLabels = edgeLabels;
        this.propertyKeys = propertyKeys;
        this.indexes = indexes;
    }

    /**
     * Dispatches on kind to the matching map, so a name known only under another kind returns
     * null.
     */
    public SchemaElementReference get(ElementType type, String name) {
        switch (type) {
            case VERTEX: return vertexLabel(name);
            case EDGE: return edgeLabel(name);
            case VERTEX_PROPERTY: return propertyKey(name);
            default: throw new AssertionError();
        }
    }

    public VertexLabelReference vertexLabel(String name) {
        return vertexLabels.get(name);
    }

    /**
     * Iteration order follows the HashMap, not the order of insertion.
     */
    public Iterable<VertexLabelReference> vertexLabels() {
        return vertexLabels.values();
    }

    public EdgeLabelReference edgeLabel(String name) {
        return edgeLabels.get(name);
    }

    public Iterable<EdgeLabelReference> edgeLabels() {
        return edgeLabels.values();
    }

    public PropertyKeyReference propertyKey(String name) {
        return propertyKeys.get(name);
    }

    public Iterable<PropertyKeyReference> propertyKeys() {
        return propertyKeys.values();
    }

    public Iterable<IndexDefinition> indexes() {
        return indexes;
    }

    public static class Builder {

        private final Map<String, VertexLabelReference> vertexLabels = new HashMap<>();
        private final Map<String, EdgeLabelReference> edgeLabels = new HashMap<>();
        private final Map<String, PropertyKeyReference> propertyKeys = new HashMap<>();
        private final Set<IndexDefinition> indexes = new HashSet<>();

        /**
         * Standard ids with no id keys.
         */
        public void addVertexLabel(String name) {
            addVertexLabel(name, true, Collections.emptySet());
        }

        /**
         * Custom ids built from the given id keys.
         */
        public void addVertexLabel(String name, Set<String> idKeys) {
            addVertexLabel(name, false, idKeys);
        }

        /**
         * Copies the keys into a set, so duplicates collapse, then goes through the Set overload.
         */
        public void addVertexLabel(String name, boolean standardIds, Collection<String> idKeys) {
            addVertexLabel(name, standardIds, new HashSet<>(idKeys));
        }

        public void addVertexLabel(String name, boolean standardIds, Set<String> idKeys) {
            // A repeated vertex label name fails with IllegalArgumentException; the same check
            // guards edge labels and property keys.
            Preconditions.checkArgument(!vertexLabels.containsKey(name));
            vertexLabels.put(name, new VertexLabelReference(name, standardIds, idKeys));
        }

        public void addEdgeLabel(String name) {
            Preconditions.checkArgument(!edgeLabels.containsKey(name));
            edgeLabels.put(name, new EdgeLabelReference(name));
        }

        public void addPropertyKey(String name) {
            // Property keys start as Single unless told otherwise.
            addPropertyKey(name, Cardinality.Single);
        }

        public void addPropertyKey(String name, Cardinality cardinality) {
            Preconditions.checkArgument(!propertyKeys.containsKey(name));
            propertyKeys.put(name, new PropertyKeyReference(name, cardinality));
        }

        /**
         * The label must already be added: an unknown name yields null, which IndexDefinition
         * rejects, as it does empty or blank keys. Adding an equal index twice keeps only one.
         */
        public void addIndex(String vertexLabel, Collection<String> indexKeys) {
            indexes.add(new IndexDefinition(vertexLabels.get(vertexLabel), Sets.newHashSet(indexKeys)));
        }

        /**
         * Merges another schema with no duplicate check: entries whose name is already present
         * replace the existing ones.
         */
        public void addAll(SchemaReference schema) {
            this.vertexLabels.putAll(schema.vertexLabels);
            this.edgeLabels.putAll(schema.edgeLabels);
            this.propertyKeys.putAll(schema.propertyKeys);
            this.indexes.addAll(schema.indexes);
        }

        public SchemaReference build() {
            return new SchemaReference(vertexLabels, edgeLabels, propertyKeys, indexes);
        }
    }

}
