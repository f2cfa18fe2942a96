// Stand-in for the DSE graph server's schema model: an edge label connecting two vertex labels (see README: stubs/).
package com.datastax.bdp.graph.api.model;

import com.datastax.shaded.tinkerpop.gremlin.structure.Direction;

public class Adjacency {
    private final VertexLabel vertexLabel;
    private final EdgeLabel edgeLabel;
    private final Direction direction;
    private final VertexLabel otherLabel;

    Adjacency(VertexLabel vertexLabel, EdgeLabel edgeLabel, Direction direction, VertexLabel otherLabel) {
        this.vertexLabel = vertexLabel;
        this.edgeLabel = edgeLabel;
        this.direction = direction;
        this.otherLabel = otherLabel;
    }

    public VertexLabel vertexLabel() {
        return vertexLabel;
    }

    public EdgeLabel edgeLabel() {
        return edgeLabel;
    }

    public Direction direction() {
        return direction;
    }

    public VertexLabel otherLabel() {
        return otherLabel;
    }
}
