/*
 * A vertex label with a flag for standard ids and an immutable set of the property keys that make
 * up custom ids.
 */
package com.datastax.dsegraphloader.impl.loader.element;

import com.datastax.dsegraphloader.impl.mapping.Loader;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class VertexLabelReference extends SchemaElementReference implements Loader.VertexLabel, SchemaElementDefinition {

    private final String name;
    private final boolean hasStandardId;
    private final Set<String> idKeys;


    public VertexLabelReference(String name, boolean hasStandardId, Set<String> idKeys) {
        this.name = name;
        this.hasStandardId = hasStandardId;
        // Copied into an immutable set, so later changes to the caller's set do not affect this
        // label; a null set or element throws NullPointerException.
        this.idKeys = ImmutableSet.copyOf(idKeys);
    }

    @Override
    public boolean hasStandardId() {
        return hasStandardId;
    }

    @Override
    public Set<String> idPropertyKeys() {
        return idKeys;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public ElementType type() {
        return ElementType.VERTEX;
    }

}
