/*
 * Internal vertex id that also carries its resolved vertex id map. It keeps its header as an int
 * uid because the header reference is transient. After deserialization, getHeader throws until
 * initializeHeader looks the header up by uid in a factory. Hashing and equality use the stored
 * uid, so they work before then.
 */
package com.datastax.dsegraphloader.impl.loader.vertex;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Map;

public class PersistedInternalVertexId extends BaseInternalVertexId implements Serializable {

    private final int vertexHeaderUid;
    private final Map<String,Object> vertexId;

    private transient InternalVertexHeader header = null;

    public PersistedInternalVertexId(InternalVertexId vid, Map<String, Object> vertexId) {
        this(vid.getHeader(),vid.getValues(), vertexId);
    }

    public PersistedInternalVertexId(InternalVertexHeader header, Object[] values, Map<String,Object> vertexId) {
        super(values);
        vertexHeaderUid=header.getUid();
        this.vertexId = vertexId;
        this.header=header;
    }

    @Override
    public InternalVertexHeader getHeader() {
        if (header==null) throw new IllegalStateException("Header has not yet been initialized");
        return header;
    }

    void initializeHeader(InternalVertexHeader.Factory headerFactory) {
        this.header = headerFactory.get(vertexHeaderUid);
        // Fails with IllegalArgumentException if the factory has no header with this uid.
        Preconditions.checkArgument(header!=null,"Header could not be found for: %s",vertexHeaderUid);
    }

    @Override
    public int getHeaderUid() {
        return vertexHeaderUid;
    }

    @Override
    public Map<String, Object> getVertexId() {
        return vertexId;
    }
}
