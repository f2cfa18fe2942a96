package com.datastax.dsegraphloader.api.mapping;

/**
 * A vertex that is a neighbor of another vertex, that is, they are connected through an edge.
 */
public interface NeighborVertexImport extends VertexImport<NeighborVertexImport> {
    /**
     * Identifies this neighbor vertex by its vertex ID.
     *
     * @return a neighbor vertex mapping identified by its ID
     */
    NeighborVertexImport id();

    /**
     * Uses the given {@code labelName} as the fixed label of the neighbor vertex.
     *
     * @param labelName the fixed label value to use
     * @return a neighbor vertex mapping with the fixed label
     */
    @Override
    NeighborVertexImport label(String labelName);
}
