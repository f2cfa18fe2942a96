/*
 * Pairs a parent schema element with a child it may be incident to, plus an optional third
 * element. With the third element set, the pairing counts as an edge-label registration; without
 * it, as a property-key one. Equality and hashing cover all three elements, and two absent third
 * elements count as equal.
 */
package com.datastax.dsegraphloader.impl.loader.element;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Represents the schema registration, i.e. the valid combinations for each schema element
 */
public class Registration {

    private final SchemaElementReference parent;
    private final SchemaElementReference child;
    private final SchemaElementReference other;

    public Registration(SchemaElementReference parent, SchemaElementReference child, SchemaElementReference other) {
        // Only the third element may be null; a null parent or child fails with
        // IllegalArgumentException.
        Preconditions.checkArgument(parent!=null && child!=null);
        this.parent = parent;
        this.child = child;
        this.other = other;
    }

    public Registration(SchemaElementReference parent, SchemaElementReference child) {
        this(parent,child, null);
    }

    public SchemaElementReference getParent() {
        return parent ;
    }

    public boolean isOut() {
        return true;
    }

    public SchemaElementReference getChild() {
        return child ;
    }

    public boolean forEdgeLabel() {
        return other!=null;
    }

    public boolean forPropertyKey() {
        return other==null;
    }

    public SchemaElementReference getOther() {
        return other ;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // Prints, for example, vertexLabel[person] hasIncidence(edgeLabel[knows])
        // vertexLabel[person], with the last part only when it is present.
        s.append(parent).append(" hasIncidence(").append(child).append(")");
        if (other!=null) s.append(" ").append(other);
        return s.toString();
    }

    @Override
    public int hashCode() {
        return Objects.hash(parent,child,other);
    }

    @Override
    public boolean equals(Object oth) {
        if (this == oth) return true;
        else if (oth==null || !getClass().isInstance(oth)) return false;
        Registration reg = (Registration)oth;
        if (!parent.equals(reg.parent) || !child.equals(reg.child)) return false;
        // Matches on the same reference, including both null, or on a non-null value equal to the
        // other's.
        return other == reg.other || (other!=null && other.equals(reg.other));
    }


}
