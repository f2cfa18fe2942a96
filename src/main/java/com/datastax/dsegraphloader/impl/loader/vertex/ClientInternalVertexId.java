/*
 * Vertex id that holds its header directly. The constructor requires a non-null header whose key
 * count matches the number of values.
 */
package com.datastax.dsegraphloader.impl.loader.vertex;

import com.google.common.base.Preconditions;

import java.util.Map;

public class ClientInternalVertexId extends BaseInternalVertexId {

    private final InternalVertexHeader header;

    public ClientInternalVertexId(InternalVertexHeader header, Object[]values) {
        super(values);
        Preconditions.checkArgument(header!=null && header.verify(values));
        this.header=header;
    }

    @Override
    public InternalVertexHeader getHeader() {
        return header;
    }

    @Override
    public Map<String,Object> getVertexId() {
        // Only a header whose keys are vertex ids can produce an id map: the values keyed by name,
        // plus the label. Any other header throws UnsupportedOperationException.
        if (getHeader().isDirectlyIdentifiable()) {
            return getValuesPlusLabelAsMap();
        } else throw new UnsupportedOperationException("Can only derive vertex ids for those with custom ids");
    }
}
