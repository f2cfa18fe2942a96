/*
 * Base for internal vertex ids built from a header plus an array of identifying values, where
 * subclasses supply the header. Equality and hashing combine the header uid with the values
 * compared by deep content. toString pairs each header key with the value at the same index.
 */
package com.datastax.dsegraphloader.impl.loader.vertex;

import java.io.Serializable;
import java.util.Arrays;

public abstract class BaseInternalVertexId implements InternalVertexId,Serializable {

    /**
     * Public, and returned directly by getValues, so changing the array's contents changes
     * hashCode and equals.
     */
    public final Object[] values;

    public BaseInternalVertexId(Object[] values) {
        this.values=values;
    }

    @Override
    public Object[] getValues() {
        return values;
    }

    protected int getHeaderUid() {
        return getHeader().getUid();
    }

    @Override
    public int hashCode() {
        // Combines header uid and values, e.g. uid 3 with values hash 10 gives 97. Nested arrays hash
        // by content, as equals compares them.
        return getHeaderUid()*29 + Arrays.deepHashCode(getValues());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        else if (other==null || !(other instanceof BaseInternalVertexId)) return false;
        BaseInternalVertexId oth = (BaseInternalVertexId)other;
        return oth.getHeaderUid()==getHeaderUid() && Arrays.deepEquals(getValues(),oth.getValues());
    }

    @Override
    public String toString() {
        return toString(this);
    }

    public static String toString(InternalVertexId vid) {
        StringBuilder s= new StringBuilder();
        s.append("vertex[").append(vid.getHeader().getVertexLabel().name()).append("]");
        s.append("[");
        String[] keys = vid.getHeader().getIdentifyingKeys();
        // Loops over the values, not the keys, so it needs the header to have at least one key per
        // value, which ClientInternalVertexId checks with verify.
        for (int i = 0; i < vid.getValues().length; i++) {
            if (i>0) s.append(", ");
            s.append(keys[i]).append("=").append(vid.getValues()[i]);
        }
        s.append("]");
        return s.toString();
    }

}
