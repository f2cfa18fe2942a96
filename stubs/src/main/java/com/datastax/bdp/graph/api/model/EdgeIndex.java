// Stand-in for the DSE graph server's schema model: an index over a vertex label's incident edges of one label (see README: stubs/).
package com.datastax.bdp.graph.api.model;

import com.datastax.bdp.graph.api.Named;
import com.datastax.shaded.tinkerpop.gremlin.structure.Direction;

import java.util.ArrayList;
import java.util.List;

public class EdgeIndex implements Named {
    private final VertexLabel vertexLabel;
    private final String name;
    private final String edgeLabel;
    private Direction direction = Direction.BOTH;
    private final List<String> propertyKeys = new ArrayList<>();

    EdgeIndex(VertexLabel vertexLabel, String name, String edgeLabel) {
        this.vertexLabel = vertexLabel;
        this.name = name;
        this.edgeLabel = edgeLabel;
    }

    @Override
    public String name() {
        return name;
    }

    public Direction direction() {
        return direction;
    }

    public String edgeLabel() {
        return edgeLabel;
    }

    public List<String> propertyKeys() {
        return propertyKeys;
    }

    public void remove() {
        vertexLabel.edgeIndices.remove(name);
    }

    public static class Builder {
        private final EdgeIndex index;
        private boolean ifNotExists;

        Builder(EdgeIndex index) {
            this.index = index;
        }

        public Builder out() {
            index.direction = Direction.OUT;
            return this;
        }

        public Builder in() {
            index.direction = Direction.IN;
            return this;
        }

        public Builder both() {
            index.direction = Direction.BOTH;
            return this;
        }

        public Builder byPropertyKey(String key) {
            index.vertexLabel.schema.existingKey(key);
            index.propertyKeys.add(key);
            return this;
        }

        public Builder ifNotExists() {
            ifNotExists = true;
            return this;
        }

        public EdgeIndex add() {
            index.vertexLabel.schema.existingEdgeLabel(index.edgeLabel);
            return Schema.register(index.vertexLabel.edgeIndices, "Index", index.name, ifNotExists, () -> index);
        }
    }
}
