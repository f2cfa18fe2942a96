package com.datastax.dsegraphloader.api.mapping;

import java.util.function.Consumer;

/**
 * Edge mapping whose inherited ElementImport calls return EdgeImport, so key, property, exists and
 * the rest chain with outV, inV and label. Each end has two pairs of overloads. The Consumer form
 * takes a callback. The Object form takes the mapping as a value, which the docs give as JSON. A
 * lambda can only target the Consumer form, since Object is not a functional interface. A null
 * mapper also resolves to the Consumer form, because Consumer is the more specific type. The forms
 * without fieldName name no column for the neighbor ID and leave identifying the neighbor to the
 * mapper.
 */
public interface EdgeImport extends ElementImport<EdgeImport> {
    /**
     * Maps the table column with the name {@code fieldName} to the out-vertex of this edge mapping
     * defined in the given {@code vertexMapper}.
     *
     * @param fieldName    the name of the table column used as ID to the neighbor vertex
     * @param vertexMapper the mapping of the vertex used as neighbor described by a
     *                     {@link NeighborVertexImport}
     * @return this edge mapping with the out-vertex based on the column value
     */
    EdgeImport outV(String fieldName, Consumer<NeighborVertexImport> vertexMapper);

    /**
     * Maps an out-neighbor of this edge based on the neighbor mapping defined in the given
     * {@code vertexMapper}.
     *
     * @param vertexMapper the mapping of the out-vertex described by a {@link NeighborVertexImport}
     * @return this edge mapping with the out-vertex
     */
    EdgeImport outV(Consumer<NeighborVertexImport> vertexMapper);

    /**
     * Same as {@link #outV(String, Consumer)} but defined in textual JSON format.
     *
     * @param fieldName    the name of the table column used as ID to the neighbor vertex
     * @param vertexMapper the mapping of the vertex used as neighbor described by a
     *                     {@link NeighborVertexImport}
     * @return this edge mapping with the out-vertex based on the column value
     */
    EdgeImport outV(String fieldName, Object vertexMapper);

    /**
     * Same as {@link #outV(Consumer)} but defined in textual JSON format.
     *
     * @param vertexMapper the mapping of the out-vertex described by a {@link NeighborVertexImport}
     * @return this edge mapping with the out-vertex
     */
    EdgeImport outV(Object vertexMapper);

    /**
     * Same as {@link #outV(String, Consumer)} except for the normally incoming neighbor to this
     * edge.
     *
     * @param fieldName    the name of the table column used as ID to the neighbor vertex
     * @param vertexMapper the mapping of the vertex used as neighbor described by a
     *                     {@link NeighborVertexImport}
     * @return this edge mapping with the in-vertex based on the column value
     */
    EdgeImport inV(String fieldName, Consumer<NeighborVertexImport> vertexMapper);

    /**
     * Same as {@link #outV(Consumer)} except for the normally incoming neighbor to this edge.
     *
     * @param vertexMapper the mapping of the in-vertex described by a {@link NeighborVertexImport}
     * @return this edge mapping with the in-vertex
     */
    EdgeImport inV(Consumer<NeighborVertexImport> vertexMapper);

    /**
     * Same as {@link #outV(String, Object)} except for the normally incoming neighbor to this
     * edge.
     *
     * @param fieldName    the name of the table column used as ID to the neighbor vertex
     * @param vertexMapper the mapping of the vertex used as neighbor described by a
     *                     {@link NeighborVertexImport}
     * @return this edge mapping with the in-vertex based on the column value
     */
    EdgeImport inV(String fieldName, Object vertexMapper);

    /**
     * Same as {@link #outV(Object)} except for the normally incoming neighbor to this edge.
     *
     * @param vertexMapper the mapping of the in-vertex described by a {@link NeighborVertexImport}
     * @return this edge mapping with the in-vertex
     */
    EdgeImport inV(Object vertexMapper);

    /**
     * Uses the given {@code labelName} as the fixed label of the edge.
     *
     * @param labelName the fixed label value to use
     * @return this edge mapping with the fixed label
     */
    EdgeImport label(String labelName);

    /**
     * Maps the value of the table column with the name {@code fieldName} to the label of the edge.
     *
     * @param fieldName the name of the table column used as edge label name
     * @return this edge mapping with the label from the column value
     */
    EdgeImport labelField(String fieldName);
}
