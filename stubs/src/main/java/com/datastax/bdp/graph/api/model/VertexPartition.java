// Stand-in for the DSE graph server's schema model: a vertex label partitioned by its edges of one label (see README: stubs/).
package com.datastax.bdp.graph.api.model;

import com.datastax.shaded.tinkerpop.gremlin.structure.Direction;

public class VertexPartition {
    private final String edgeLabel;
    private final Direction direction;

    VertexPartition(String edgeLabel, Direction direction) {
        this.edgeLabel = edgeLabel;
        this.direction = direction;
    }

    public String edgeLabel() {
        return edgeLabel;
    }

    public Direction direction() {
        return direction;
    }

    public static class Builder {
        private final VertexLabel vertexLabel;
        private final VertexPartition partition;
        private boolean ifNotExists;

        Builder(VertexLabel vertexLabel, VertexPartition partition) {
            this.vertexLabel = vertexLabel;
            this.partition = partition;
        }

        public Builder ifNotExists() {
            ifNotExists = true;
            return this;
        }

        public VertexPartition add() {
            vertexLabel.schema.existingEdgeLabel(partition.edgeLabel);
            for (VertexPartition p : vertexLabel.partitions) {
                if (p.edgeLabel.equals(partition.edgeLabel) && p.direction == partition.direction) {
                    if (ifNotExists) return p;
                    throw new IllegalArgumentException("Partition already exists: " + partition.edgeLabel);
                }
            }
            vertexLabel.partitions.add(partition);
            return partition;
        }
    }
}
