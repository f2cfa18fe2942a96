/*
 * Records one edge to create, with a label, running from the out vertex handle to the in vertex
 * handle. Its type is EDGE, and the shared base record holds its uniqueness keys, existence and
 * extra properties.
 */
package com.datastax.dsegraphloader.impl.loader.relations;

import com.datastax.dsegraphloader.impl.loader.element.ElementType;
import com.datastax.dsegraphloader.impl.loader.vertex.VertexHandle;
import com.datastax.dsegraphloader.impl.mapping.Loader;

public class CreateEdgeRecord extends AbstractRelationRecord {

    public final VertexHandle out;
    public final VertexHandle in;
    public final String label;


    public CreateEdgeRecord(VertexHandle out, VertexHandle in, String label, final String[] uniquenessKeys, final Loader.Existence existence) {
        super(uniquenessKeys,existence);
        this.out=out;
        this.in=in;
        this.label=label;
    }

    @Override
    public ElementType getType() {
        return ElementType.EDGE;
    }

    @Override
    public String toString() {
        // Values appear unquoted in this JSON-like line; for example, label knows gives
        // [{"label":knows,...}].
        StringBuilder sb = new StringBuilder();
        sb.append("[").append("{");
        sb.append("\"label\":").append(label).append(",");
        sb.append("\"out\":").append(out).append(",");
        sb.append("\"in\":").append(in).append(",");
        sb.append("\"properties\":").append(getProperties());
        sb.append("}").append("]");
        return sb.toString();
    }
}
