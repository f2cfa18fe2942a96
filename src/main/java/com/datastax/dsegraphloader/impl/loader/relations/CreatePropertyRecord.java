/*
 * Records one key and value to set as a property on the vertex named by a handle. Its type is
 * VERTEX_PROPERTY. Extra properties set on this record go to the base record's map, next to the
 * uniqueness keys and existence.
 */
package com.datastax.dsegraphloader.impl.loader.relations;

import com.datastax.dsegraphloader.impl.loader.element.ElementType;
import com.datastax.dsegraphloader.impl.loader.vertex.VertexHandle;
import com.datastax.dsegraphloader.impl.mapping.Loader;

public class CreatePropertyRecord extends AbstractRelationRecord {

    public final VertexHandle vertex;
    public final String key;
    public final Object value;


    public CreatePropertyRecord(VertexHandle vertex, String key, Object value, final String[] uniquenessKeys, final Loader.Existence existence) {
        super(uniquenessKeys,existence);
        this.vertex = vertex;
        this.key=key;
        this.value=value;
    }

    @Override
    public ElementType getType() {
        return ElementType.VERTEX_PROPERTY;
    }

    @Override
    public String toString() {
        // Lists key, value, vertex handle and the extra properties in one bracketed, JSON-like
        // line with unquoted values.
        StringBuilder sb = new StringBuilder();
        sb.append("[").append("{");
        sb.append("\"key\":").append(key).append(",");
        sb.append("\"value\":").append(value).append(",");
        sb.append("\"vertexHandle\":").append(vertex).append(",");
        sb.append("\"properties\":").append(getProperties());
        sb.append("}").append("]");
        return sb.toString();
    }
}
