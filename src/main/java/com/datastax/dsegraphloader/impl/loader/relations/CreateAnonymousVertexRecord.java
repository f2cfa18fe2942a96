/*
 * Stands for a vertex created without a known id. It always reports type VERTEX and existence
 * ABSENT, and it receives a vertex handle later through setIdentifier. Until then hasIdentifier is
 * false, getIdentifier and getVertexId throw, and hashCode and compareTo work from an unset
 * identifier.
 */
package com.datastax.dsegraphloader.impl.loader.relations;

import com.datastax.dsegraphloader.impl.loader.element.ElementType;
import com.datastax.dsegraphloader.impl.loader.vertex.VertexHandle;
import com.datastax.dsegraphloader.impl.mapping.Loader;
import com.google.common.base.Preconditions;

import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class CreateAnonymousVertexRecord implements VertexHandle, CreateRecord, Comparable {

    public final String label;

    private VertexHandle identifier = null;

    public CreateAnonymousVertexRecord(String label) {
        this.label=label;
    }

    public void setIdentifier(VertexHandle vid) {
        this.identifier = vid;
    }

    public boolean hasIdentifier() {
        return identifier!=null;
    }

    public VertexHandle getIdentifier() {
        // Throws IllegalArgumentException when no handle has been set, so getVertexId also fails
        // before setIdentifier is called.
        Preconditions.checkArgument(identifier!=null);
        return identifier;
    }

    @Override
    public ElementType getType() {
        return ElementType.VERTEX;
    }

    @Override
    public Loader.Existence getExistence() {
        return Loader.Existence.ABSENT;
    }

    @Override
    public void updateExistence(Loader.Existence existence) {
        //Existence of an anonymous vertex is always ABSENT
    }

    @Override
    public Map<String, Object> getVertexId() {
        return getIdentifier().getVertexId();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append("{");
        sb.append("\"label\":").append(label).append(",");
        sb.append("\"vertexHandle\":").append(identifier);
        sb.append("}").append("]");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // The hash depends only on the identifier, not the label, so it changes once setIdentifier
        // is called.
        return new HashCodeBuilder().append(identifier).toHashCode();
    }

    @Override
    public int compareTo(Object o) {
        // Orders by hash value alone. Records with equal hashes, such as two whose identifier is
        // still unset, compare as 0.
        if (this.hashCode() == o.hashCode()) return 0;
        else return this.hashCode() > o.hashCode() ? 1 : -1;
    }

}
