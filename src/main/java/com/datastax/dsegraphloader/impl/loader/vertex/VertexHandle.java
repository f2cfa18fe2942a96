/*
 * Element handle that also exposes the vertex id as a field-to-value map.
 */
package com.datastax.dsegraphloader.impl.loader.vertex;

import java.util.Map;

public interface VertexHandle extends ElementHandle {

    Map<String, Object> getVertexId();

}
