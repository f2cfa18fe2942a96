/*
 * Describes how a vertex label is identified by an ordered array of key names, and whether those
 * keys are themselves the vertex id. The nested Factory keeps one shared header per equal label
 * and key array. It also indexes headers by a precomputed uid, so persisted ids can find their
 * header again from an int.
 */
package com.datastax.dsegraphloader.impl.loader.vertex;

import com.datastax.dsegraphloader.impl.loader.element.VertexLabelReference;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class InternalVertexHeader {

    private final VertexLabelReference vertexLabel;
    private final String[] identifyingKeys;
    private final boolean keysAreVertexIds;

    private final int hashCode;

    private InternalVertexHeader(VertexLabelReference vertexLabel, String[] identifyingKeys, boolean keysAreVertexIds) {
        Preconditions.checkArgument(vertexLabel != null && identifyingKeys != null);
        // Keys may count as vertex ids only for a label without a standard id.
        Preconditions.checkArgument(!keysAreVertexIds || !vertexLabel.hasStandardId());
        this.vertexLabel = vertexLabel;
        this.identifyingKeys = identifyingKeys;
        this.keysAreVertexIds = keysAreVertexIds;
        // Computed once from the label's hash and the key array's content. The same number serves
        // as hashCode and as the uid used for lookup.
        hashCode = vertexLabel.hashCode() * 47 + Arrays.hashCode(identifyingKeys);
    }

    public VertexLabelReference getVertexLabel() {
        return vertexLabel;
    }

    public String[] getIdentifyingKeys() {
        return identifyingKeys;
    }

    public boolean isDirectlyIdentifiable() {
        return keysAreVertexIds;
    }

    public int getUid() {
        return hashCode;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        else if (other == null || !getClass().isInstance(other)) return false;

        InternalVertexHeader oth = (InternalVertexHeader) other;
        // The cheap hash check runs first. Keys are then compared by content and in order, so the
        // same keys in another order form a different header.
        if (hashCode!=oth.hashCode) return false;
        else return oth.vertexLabel.equals(vertexLabel) && Arrays.deepEquals(identifyingKeys, oth.identifyingKeys);
    }

    @Override
    public String toString() {
        return vertexLabel + Arrays.toString(identifyingKeys);
    }

    public boolean verify(Object[] values) {
        // Checks only the number of values, not their types or nulls.
        return values!=null && values.length==identifyingKeys.length;
    }


    public static class Factory {

        private final ConcurrentMap<InternalVertexHeader, InternalVertexHeader> cache = new ConcurrentHashMap<>(100);
        private final ConcurrentMap<Integer, InternalVertexHeader> headerByUid = new ConcurrentHashMap<>(100);

        public InternalVertexHeader get(VertexLabelReference vertexLabel, String[] identifyingKeys) {
            return get(vertexLabel, identifyingKeys, false);
        }

        public InternalVertexHeader get(VertexLabelReference vertexLabel, String[] identifyingKeys, boolean keysAreVertexIds) {
            InternalVertexHeader vih = new InternalVertexHeader(vertexLabel, identifyingKeys, keysAreVertexIds);
            // putIfAbsent keeps the first header for an equal label and key array, so concurrent
            // callers all get the same instance. Only the call that inserted it adds it to the uid
            // index.
            InternalVertexHeader existing = cache.putIfAbsent(vih, vih);
            if (existing == null) {
                //We inserted this one:
                headerByUid.put(vih.getUid(), vih);
                return vih;
            } else return existing;
        }

        public InternalVertexHeader get(int headerUid) {
            // Returns null for a uid that no header created by this factory has.
            return headerByUid.get(headerUid);
        }

    }

}
