/*
 * Pairs an internal vertex id with an existence value that can be changed after construction.
 * Equality, hashing and ordering all use both fields, so two records for the same id with
 * different existence are distinct.
 */
package com.datastax.dsegraphloader.impl.loader.vertex;

import com.datastax.dsegraphloader.impl.mapping.Loader;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class GetOrCreateVertexRecord implements Comparable {

    private final InternalVertexId internalVertexId;

    private Loader.Existence existence;

    public GetOrCreateVertexRecord(InternalVertexId internalVertexId, Loader.Existence existence) {
        this.internalVertexId = internalVertexId;
        this.existence = existence;
    }

    public InternalVertexId getInternalVertexId() {
        return internalVertexId;
    }

    public Loader.Existence getExistence() {
        return existence;
    }

    /**
     * Changing existence changes hashCode and equals, so a record stored in a hash-based set or
     * map should not be updated in place.
     */
    public void updateExistence(Loader.Existence existence) {
        this.existence = existence;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append("{");
        sb.append("\"vertexId\":").append(internalVertexId).append(",");
        sb.append("\"existence\":").append(existence);
        sb.append("}").append("]");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(internalVertexId).append(existence).toHashCode();
    }

    @Override
    public int compareTo(Object o) {
        // Compares hash values only, so unequal records whose hashes collide compare as 0.
        if (this.hashCode() == o.hashCode()) return 0;
        else return this.hashCode() > o.hashCode() ? 1 : -1;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (other == this) return true;
        // Requires an exact class match, so a subclass instance never equals this one.
        if (other.getClass() != getClass()) {
            return false;
        }
        GetOrCreateVertexRecord oth = (GetOrCreateVertexRecord) other;
        return new EqualsBuilder().append(this.internalVertexId, oth.internalVertexId).append(this.existence, oth.existence).isEquals();
    }
}
