package com.datastax.dsegraphloader.api.mapping;

import java.util.function.Consumer;

/**
 * Edge seen from the vertex being mapped. That vertex is one end, so only the other end is
 * configured, through vertex/otherV or through inV and outV for a named direction. Unlike
 * EdgeImport, every end overload here requires a column name. A lambda can only match the Consumer
 * overloads. A null mapper also picks them, because Consumer is more specific than Object.
 */
public interface IncidentEdgeImport extends ElementImport<IncidentEdgeImport> {
    /**
     * Same as {@link #otherV(String, Consumer)}.
     *
     * @param fieldName    the name of the table column used as ID to the neighbor vertex
     * @param vertexMapper the mapping of the vertex used as neighbor described by a
     *                     {@link NeighborVertexImport}
     * @return this edge mapping with the other-vertex based on the column value
     */
    IncidentEdgeImport vertex(String fieldName, Consumer<NeighborVertexImport> vertexMapper);

    /**
     * Maps the table column with the name {@code fieldName} to the other-vertex of this edge mapping
     * defined in the given {@code vertexMapper}.
     *
     * @param fieldName    the name of the table column used as ID to the neighbor vertex
     * @param vertexMapper the mapping of the vertex used as neighbor described by a
     *                     {@link NeighborVertexImport}
     * @return this edge mapping with the other-vertex based on the column value
     */
    default IncidentEdgeImport otherV(String fieldName, Consumer<NeighborVertexImport> vertexMapper) {
        // otherV is only an alias: implementations override vertex, and otherV follows it.
        // Overriding otherV alone would make the two diverge.
        return vertex(fieldName, vertexMapper);
    }

    /**
     * Same as {@link #vertex(String, Consumer)} except for the normally incoming neighbor to the
     * incident edge.
     *
     * @param fieldName    the name of the table column used as ID to the neighbor vertex
     * @param vertexMapper the mapping of the vertex used as neighbor described by a
     *                     {@link NeighborVertexImport}
     * @return this edge mapping with the other-vertex based on the column value
     */
    IncidentEdgeImport inV(String fieldName, Consumer<NeighborVertexImport> vertexMapper);

    /**
     * Same as {@link #vertex(String, Consumer)} except for the normally outgoing neighbor to the
     * incident edge.
     *
     * @param fieldName    the name of the table column used as ID to the neighbor vertex
     * @param vertexMapper the mapping of the vertex used as neighbor described by a
     *                     {@link NeighborVertexImport}
     * @return this edge mapping with the other-vertex based on the column value
     */
    IncidentEdgeImport outV(String fieldName, Consumer<NeighborVertexImport> vertexMapper);

    /**
     * Same as {@link #otherV(String, Object)}.
     *
     * @param fieldName    the name of the table column used as ID to the neighbor vertex
     * @param vertexMapper the mapping of the vertex used as neighbor described by a
     *                     {@link NeighborVertexImport}
     * @return this edge mapping with the other-vertex based on the column value
     */
    IncidentEdgeImport vertex(String fieldName, Object vertexMapper);

    /**
     * Same as {@link #otherV(String, Consumer)} but defined in textual JSON format.
     *
     * @param fieldName    the name of the table column used as ID to the neighbor vertex
     * @param vertexMapper the mapping of the vertex used as neighbor described by a
     *                     {@link NeighborVertexImport}
     * @return this edge mapping with the other-vertex based on the column value
     */
    default IncidentEdgeImport otherV(String fieldName, Object vertexMapper) {
        // Alias for vertex(String, Object). A lambda never reaches this form, since Object is not
        // a functional interface; it resolves to the Consumer alias instead.
        return vertex(fieldName, vertexMapper);
    }

    /**
     * Same as {@link #vertex(String, Consumer)} but defined in textual JSON format except for the
     * normally incoming neighbor.
     *
     * @param fieldName    the name of the table column used as ID to the neighbor vertex
     * @param vertexMapper the mapping of the vertex used as neighbor described by a
     *                     {@link NeighborVertexImport}
     * @return this edge mapping with the other-vertex based on the column value
     */
    IncidentEdgeImport inV(String fieldName, Object vertexMapper);

    /**
     * Same as {@link #vertex(String, Consumer)} but defined in textual JSON format except for the
     * normally outgoing neighbor.
     *
     * @param fieldName    the name of the table column used as ID to the neighbor vertex
     * @param vertexMapper the mapping of the vertex used as neighbor described by a
     *                     {@link NeighborVertexImport}
     * @return this edge mapping with the other-vertex based on the column value
     */
    IncidentEdgeImport outV(String fieldName, Object vertexMapper);

    /**
     * Uses the given {@code labelName} as the fixed label of the edge.
     *
     * @param labelName the fixed label value to use
     * @return this edge mapping with the fixed label
     */
    IncidentEdgeImport label(String labelName);

    /**
     * Maps the value of the table column with the name {@code fieldName} to the label of the edge.
     *
     * @param fieldName the name of the table column used as edge label name
     * @return this edge mapping with the label from the column value
     */
    IncidentEdgeImport labelField(String fieldName);
}
