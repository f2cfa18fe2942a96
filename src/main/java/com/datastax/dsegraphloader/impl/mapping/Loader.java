/*
 * Backend contract through which the mapping classes create and look up graph elements of a
 * generic element type. Existence tells the backend whether an element must already exist, must
 * not exist, or may go either way, and VertexLabel describes how a label identifies its vertices.
 */
package com.datastax.dsegraphloader.impl.mapping;

import java.util.Map;
import java.util.Set;

public interface Loader<Element> {

    void setProperty(Element elementToId, String propertyKey, Object value, Existence existence);

    Element addVertexProperty(Element elementToId, String propertyKey, Object value, String[] keyPropertyKeys, Existence existence);

    Element addEdge(Element outVertex, String edgeLabel, Element inVertex, String[] keyPropertyKeys, Existence existence);

    Element addAnonymousVertex(VertexLabel vertexLabel);

    Element getVertexById(Object id);

    Element getVertexByCustomId(VertexLabel vertexLabel, Map<String,Object> properties, Existence existence);

    Element getVertexByUid(VertexLabel vertexLabel, Map<String,Object> properties, Existence existence);

    VertexLabel getVertexLabel(String vertexLabel);

    /**
     * When true, vertices are still resolved, but edges, vertex properties and leftover properties
     * are skipped by the mapping classes.
     */
    default boolean loadIdentifiableVerticesOnly() { return false; }


    enum Existence {
        PRESENT, ABSENT, MAYBE
    }

    interface VertexLabel {

        /**
         * VertexImportImpl treats false as a custom id built from idPropertyKeys.
         */
        boolean hasStandardId();

        Set<String> idPropertyKeys();

        String name();

    }
}
