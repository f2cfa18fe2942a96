/*
 * Describes an index as a vertex label plus a non-empty set of non-blank property key names,
 * validated and frozen at construction. Equality and the cached hash use only the label and the
 * keys, ignoring key order and the unique flag.
 */
package com.datastax.dsegraphloader.impl.loader.element;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class IndexDefinition {

    private final VertexLabelReference vertexLabel;
    private final boolean isUnique;
    private final Set<String> indexKeys;
    /**
     * Computed once in the constructor, since the label and keys are final and the key set cannot
     * change.
     */
    private final int hashcode;

    public IndexDefinition(VertexLabelReference vertexLabel, Set<String> indexKeys) {
        this(vertexLabel, indexKeys, false) ;
    }

    private IndexDefinition(VertexLabelReference vertexLabel, Set<String> indexKeys,
                    boolean isUnique) {
        Preconditions.checkArgument(vertexLabel != null && indexKeys != null && !indexKeys.isEmpty());
        this.vertexLabel = vertexLabel ;
        this.isUnique = isUnique ;
        // Each key is checked before copying, so a null, empty or whitespace-only key fails with
        // IllegalArgumentException naming that key.
        for (String key : indexKeys) {
            Preconditions.checkArgument(StringUtils.isNotBlank(key), "Invalid key: %s", key);
        }
        this.indexKeys = ImmutableSet.copyOf(indexKeys) ;
        this.hashcode = new HashCodeBuilder().append(vertexLabel).append(indexKeys).toHashCode();
    }

    public VertexLabelReference getVertexLabel() {
        return vertexLabel;
    }

    public boolean isUnique() {
        return isUnique ;
    }

    public Collection<String> getIndexKeys() {
        return indexKeys ;
    }

    /**
     * True when both use the same vertex label and the other's keys include all of this one's:
     * {name} subsumes {name, age}, but not the reverse.
     */
    public boolean subsumes(IndexDefinition other) {
        if (!this.vertexLabel.equals(other.vertexLabel)) return false;
        return other.indexKeys.containsAll(this.indexKeys);
    }

    @Override
    public String toString() {
        return vertexLabel + indexKeys.toString();
    }

    @Override
    public int hashCode() {
        return hashcode;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        else if (other==null || !getClass().isInstance(other)) return false;
        IndexDefinition oth = (IndexDefinition)other;
        return oth.vertexLabel.equals(vertexLabel) &&
                oth.indexKeys.equals(indexKeys);
    }


}
