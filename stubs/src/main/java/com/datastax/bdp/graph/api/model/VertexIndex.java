// Stand-in for the DSE graph server's schema model: a materialized, secondary or search index of a vertex label (see README: stubs/).
package com.datastax.bdp.graph.api.model;

import com.datastax.bdp.graph.api.Named;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class VertexIndex implements Named {
    public enum Type {
        Materialized, Secondary, Search
    }

    /** How a search index treats one key; the default option adds nothing to the key. */
    public static class IndexOption {
        public enum Text {
            FULLTEXT, STRING
        }

        static final IndexOption DEFAULT = new IndexOption(null);

        private final String description;

        IndexOption(String description) {
            this.description = description;
        }

        public boolean isDefault() {
            return description == null;
        }

        /** The schema call that selects this option, e.g. asText() or asGeo(0.1, 0.2). */
        public String describe() {
            return description;
        }
    }

    private final VertexLabel vertexLabel;
    private final String name;
    private Type type;
    private final Map<String, IndexedPropertyKey> propertyKeys = new LinkedHashMap<>();

    VertexIndex(VertexLabel vertexLabel, String name) {
        this.vertexLabel = vertexLabel;
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public Collection<IndexedPropertyKey> propertyKeys() {
        return propertyKeys.values();
    }

    public void remove() {
        vertexLabel.vertexIndices.remove(name);
    }

    public void removePropertyKey(String key) {
        propertyKeys.remove(key);
    }

    public static class Builder {
        private final VertexIndex index;
        private boolean ifNotExists;

        Builder(VertexIndex index) {
            this.index = index;
        }

        private Builder type(Type type) {
            index.type = type;
            return this;
        }

        public Builder materialized() {
            return type(Type.Materialized);
        }

        public Builder secondary() {
            return type(Type.Secondary);
        }

        public Builder search() {
            return type(Type.Search);
        }

        private Builder key(String key, IndexOption option) {
            index.vertexLabel.schema.existingKey(key);
            index.propertyKeys.put(key, new IndexedPropertyKey(key, option));
            return this;
        }

        public Builder byPropertyKey(String key) {
            return key(key, IndexOption.DEFAULT);
        }

        public Builder byPropertyKeyAsText(String key, IndexOption.Text text) {
            return key(key, new IndexOption(text == IndexOption.Text.FULLTEXT ? "asText()" : "asString()"));
        }

        public Builder byPropertyKeyAsCartesian(String key, double minX, double minY, double maxX, double maxY,
                                                Double maxDistErr, Double distErrPct) {
            String bounds = minX + ", " + minY + ", " + maxX + ", " + maxY;
            return key(key, new IndexOption("asCartesian(" + bounds
                + (maxDistErr == null ? "" : ", " + maxDistErr + ", " + distErrPct) + ")"));
        }

        public Builder byPropertyKeyAsGeo(String key, double maxDistErr, double distErrPct) {
            return key(key, new IndexOption("asGeo(" + maxDistErr + ", " + distErrPct + ")"));
        }

        public Builder ifNotExists() {
            ifNotExists = true;
            return this;
        }

        public VertexIndex add() {
            if (index.type == null) throw new IllegalArgumentException("Index type not given for index: " + index.name);
            return Schema.register(index.vertexLabel.vertexIndices, "Index", index.name, ifNotExists, () -> index);
        }
    }
}
