package com.datastax.dsegraphloader.api.mapping;

import com.datastax.shaded.tinkerpop.gremlin.structure.Direction;

import java.util.function.Consumer;

/**
 * Vertex mapping, self-typed like ElementImport. Only the inherited methods return R. The ones
 * declared here return plain VertexImport, so a subtype that wants its own type back after them
 * must override them, as NeighborVertexImport does for label.
 */
public interface VertexImport<R extends VertexImport> extends ElementImport<R> {
    /**
     * Uses the given {@code labelName} as the fixed label of the vertex.
     *
     * @param labelName the fixed label value to use
     * @return this vertex mapping with the fixed label
     */
    VertexImport label(String labelName);

    /**
     * Uses the table column with the name {@code fieldName} as the label value of the vertex.
     *
     * @param fieldName the name of the table column whose value is used as label
     * @return this vertex mapping with one label from the column value
     */
    VertexImport labelField(String fieldName);

    /**
     * Uses the table column with the name {@code fieldName} as the vertex ID value.
     *
     * @param fieldName the name of the table column whose value is used as vertex ID
     * @return this vertex mapping with the vertex ID from the column value
     */
    VertexImport id(String fieldName);

    /**
     * Maps the table column to a vertex property, further described by the given
     * {@code vertexPropertyMapper}.
     */
    VertexImport vertexProperty(String fieldName, String propertyKeyName, Consumer<VertexPropertyImport> vertexPropertyMapper);

    /**
     * Same as {@link #vertexProperty(String, String, Consumer)} but defined in textual JSON format.
     */
    VertexImport vertexProperty(String fieldName, String propertyKeyName, Object vertexPropertyMapper);

    /**
     * Maps the table column with the name {@code fieldName} to the property key with the name
     * {@code propertyKeyName}.
     *
     * @param fieldName       the name of the table column whose value is used as property value
     * @param propertyKeyName the name of the property key
     * @return the element mapping with the property key-field pair
     */
    default VertexImport vertexProperty(String fieldName, String propertyKeyName) {
        // The empty lambda sets nothing further, so the three-argument form must accept a mapper
        // that configures no meta-properties.
        return vertexProperty(fieldName, propertyKeyName, vp -> {
        });
    }

    /**
     * One name as column and property key: vertexProperty("age") maps column age to key age with a
     * no-op mapper.
     */
    default VertexImport vertexProperty(String fieldNameEqualsPropertyKeyName) {
        return vertexProperty(fieldNameEqualsPropertyKeyName, fieldNameEqualsPropertyKeyName);
    }

    default VertexImport vertexProperty(String fieldNameEqualsPropertyKeyName, Consumer<VertexPropertyImport> vertexPropertyMapper) {
        return vertexProperty(fieldNameEqualsPropertyKeyName, fieldNameEqualsPropertyKeyName, vertexPropertyMapper);
    }

    /**
     * A String mapper never reaches this overload: vertexProperty(name, "...") resolves to the
     * (String, String) form and takes the text as the property key name. vertexProperty(name,
     * null) does not compile, as the String, Consumer and Object forms all apply and neither
     * String nor Consumer is more specific.
     */
    default VertexImport vertexProperty(String fieldNameEqualsPropertyKeyName, Object vertexPropertyMapper) {
        return vertexProperty(fieldNameEqualsPropertyKeyName, fieldNameEqualsPropertyKeyName, vertexPropertyMapper);
    }

    /**
     * Maps the table column to an incident edge in the given {@code direction}, described by the
     * given {@code edgeMapper}.
     */
    VertexImport edge(String fieldName, String edgeLabelName, Direction direction, Consumer<IncidentEdgeImport> edgeMapper);

    /**
     * Same as {@link #edge(String, String, Direction, Consumer)} but defined in textual JSON format.
     */
    VertexImport edge(String fieldName, String edgeLabelName, Direction direction, Object edgeMapper);

    /**
     * Maps the table column with the name {@code fieldName} to an out-edge with the name
     * {@code edgeLabelName} based on the edge mapping defined in the given {@code edgeMapper}.
     *
     * @param fieldName     the name of the table column whose value is used as the other-vertex ID in the out-edge
     * @param edgeLabelName the label of the edge
     * @param edgeMapper    the edge mapping defined by an {@link IncidentEdgeImport}
     * @return this vertex mapping with an out-edge mapping
     */
    default VertexImport outE(String fieldName, String edgeLabelName, Consumer<IncidentEdgeImport> edgeMapper) {
        // Direction.OUT: the mapped vertex is the tail of the edge and the column value identifies
        // the vertex at the head.
        return edge(fieldName, edgeLabelName, Direction.OUT, edgeMapper);
    }

    /**
     * Same as {@link #outE(String, String, Consumer)} but defined in textual JSON format.
     *
     * @param fieldName     the name of the table column whose value is used as the other-vertex ID in the out-edge
     * @param edgeLabelName the label of the edge
     * @param edgeMapper    the edge mapping defined by an {@link IncidentEdgeImport}
     * @return this vertex mapping with an out-edge mapping
     */
    default VertexImport outE(String fieldName, String edgeLabelName, Object edgeMapper) {
        return edge(fieldName, edgeLabelName, Direction.OUT, edgeMapper);
    }

    /**
     * One name as column and edge label: outE("knows", m) equals outE("knows", "knows", m).
     */
    default VertexImport outE(String fieldNameEqualsEdgeLabelName, Consumer<IncidentEdgeImport> edgeMapper) {
        return outE(fieldNameEqualsEdgeLabelName, fieldNameEqualsEdgeLabelName, edgeMapper);
    }

    default VertexImport outE(String fieldNameEqualsEdgeLabelName, Object edgeMapper) {
        return outE(fieldNameEqualsEdgeLabelName, fieldNameEqualsEdgeLabelName, edgeMapper);
    }

    /**
     * Same as {@link #outE(String, String, Consumer)} for the normally incoming edge to this vertex.
     *
     * @param fieldName     the name of the table column whose value is used as the other-vertex ID in the in-edge
     * @param edgeLabelName the label of the edge
     * @param edgeMapper    the edge mapping defined by an {@link IncidentEdgeImport}
     * @return this vertex mapping with an in-edge mapping
     */
    default VertexImport inE(String fieldName, String edgeLabelName, Consumer<IncidentEdgeImport> edgeMapper) {
        // Direction.IN: the mapped vertex is the head, and the column value identifies the tail
        // vertex.
        return edge(fieldName, edgeLabelName, Direction.IN, edgeMapper);
    }

    /**
     * Same as {@link #outE(String, String, Object)} for the normally incoming edge to this vertex.
     *
     * @param fieldName     the name of the table column whose value is used as the other-vertex ID in the in-edge
     * @param edgeLabelName the label of the edge
     * @param edgeMapper    the edge mapping defined by an {@link IncidentEdgeImport}
     * @return this vertex mapping with an in-edge mapping
     */
    default VertexImport inE(String fieldName, String edgeLabelName, Object edgeMapper) {
        return edge(fieldName, edgeLabelName, Direction.IN, edgeMapper);
    }

    /**
     * Same as {@link #outE(String, Consumer)} except for the normally incoming edge to this vertex.
     *
     * @param fieldNameEqualsEdgeLabelName the name of the table column used as edge label and
     *                                     as the other-vertex ID in the in-edge
     * @param edgeMapper                   the edge mapping defined by an {@link IncidentEdgeImport}
     * @return this vertex mapping with an in-edge mapping
     */
    default VertexImport inE(String fieldNameEqualsEdgeLabelName, Consumer<IncidentEdgeImport> edgeMapper) {
        return inE(fieldNameEqualsEdgeLabelName, fieldNameEqualsEdgeLabelName, edgeMapper);
    }

    /**
     * Same as {@link #outE(String, Object)} except for the normally incoming edge to this
     * vertex.
     *
     * @param fieldNameEqualsEdgeLabelName the name of the table column used as edge label and
     *                                     as the other-vertex ID in the in-edge
     * @param edgeMapper                   the edge mapping defined by an {@link IncidentEdgeImport}
     * @return this vertex mapping with an in-edge mapping
     */
    default VertexImport inE(String fieldNameEqualsEdgeLabelName, Object edgeMapper) {
        return inE(fieldNameEqualsEdgeLabelName, fieldNameEqualsEdgeLabelName, edgeMapper);
    }

    /**
     * Maps the table column to a neighbor vertex connected in the given {@code direction}, described
     * by the given {@code vertexMapper}.
     */
    VertexImport neighbor(String fieldName, String edgeLabelName, Direction direction, Consumer<NeighborVertexImport> vertexMapper);

    /**
     * Same as {@link #neighbor(String, String, Direction, Consumer)} but defined in textual JSON format.
     */
    VertexImport neighbor(String fieldName, String edgeLabelName, Direction direction, Object vertexMapper);

    /**
     * Unlike outE, which configures the edge, this configures the vertex across it via neighbor.
     * It passes Direction.OUT just as outE does. A null mapper picks the Consumer form.
     */
    default VertexImport outV(String fieldName, String edgeLabelName, Consumer<NeighborVertexImport> vertexMapper) {
        return neighbor(fieldName, edgeLabelName, Direction.OUT, vertexMapper);
    }

    default VertexImport outV(String fieldName, String edgeLabelName, Object vertexMapper) {
        return neighbor(fieldName, edgeLabelName, Direction.OUT, vertexMapper);
    }

    /**
     * Column name doubles as edge label: outV("created", m) equals outV("created", "created", m).
     */
    default VertexImport outV(String fieldNameEqualsEdgeLabelName, Consumer<NeighborVertexImport> vertexMapper) {
        return outV(fieldNameEqualsEdgeLabelName, fieldNameEqualsEdgeLabelName, vertexMapper);
    }

    default VertexImport outV(String fieldNameEqualsEdgeLabelName, Object vertexMapper) {
        return outV(fieldNameEqualsEdgeLabelName, fieldNameEqualsEdgeLabelName, vertexMapper);
    }

    /**
     * Direction.IN counterpart of outV. inV(name, m) likewise reuses one name as column and label.
     */
    default VertexImport inV(String fieldName, String edgeLabelName, Consumer<NeighborVertexImport> vertexMapper) {
        return neighbor(fieldName, edgeLabelName, Direction.IN, vertexMapper);
    }

    default VertexImport inV(String fieldName, String edgeLabelName, Object vertexMapper) {
        return neighbor(fieldName, edgeLabelName, Direction.IN, vertexMapper);
    }

    default VertexImport inV(String fieldNameEqualsEdgeLabelName, Consumer<NeighborVertexImport> vertexMapper) {
        return inV(fieldNameEqualsEdgeLabelName, fieldNameEqualsEdgeLabelName, vertexMapper);
    }

    default VertexImport inV(String fieldNameEqualsEdgeLabelName, Object vertexMapper) {
        return inV(fieldNameEqualsEdgeLabelName, fieldNameEqualsEdgeLabelName, vertexMapper);
    }
}
