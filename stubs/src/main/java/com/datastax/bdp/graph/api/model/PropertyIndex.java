// Stand-in for the DSE graph server's schema model: an index over the meta-properties of a vertex property (see README: stubs/).
package com.datastax.bdp.graph.api.model;

import com.datastax.bdp.graph.api.Named;

import java.util.ArrayList;
import java.util.List;

public class PropertyIndex implements Named {
    private final VertexLabel vertexLabel;
    private final String name;
    private final String propertyKey;
    private final List<String> propertyKeys = new ArrayList<>();

    PropertyIndex(VertexLabel vertexLabel, String name, String propertyKey) {
        this.vertexLabel = vertexLabel;
        this.name = name;
        this.propertyKey = propertyKey;
    }

    @Override
    public String name() {
        return name;
    }

    public String propertyKey() {
        return propertyKey;
    }

    /** The meta-property keys indexed. */
    public List<String> propertyKeys() {
        return propertyKeys;
    }

    public void remove() {
        vertexLabel.propertyIndices.remove(name);
    }

    public static class Builder {
        private final PropertyIndex index;
        private boolean ifNotExists;

        Builder(PropertyIndex index) {
            this.index = index;
        }

        public Builder byMetaPropertyKey(String key) {
            index.vertexLabel.schema.existingKey(key);
            index.propertyKeys.add(key);
            return this;
        }

        public Builder ifNotExists() {
            ifNotExists = true;
            return this;
        }

        public PropertyIndex add() {
            return Schema.register(index.vertexLabel.propertyIndices, "Index", index.name, ifNotExists, () -> index);
        }
    }
}
