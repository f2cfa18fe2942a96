/*
 * Vertex-property mappings are configured by the consumer passed to VertexImport.vertexProperty;
 * an empty consumer is the default.
 */
package com.datastax.dsegraphloader.api.mapping;

public interface VertexPropertyImport extends ElementImport<VertexPropertyImport> {
    VertexPropertyImport value(String value);

}
