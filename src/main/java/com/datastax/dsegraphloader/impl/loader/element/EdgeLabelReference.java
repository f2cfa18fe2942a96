/*
 * Names an edge label; equality, hashing and printing come from the base class, keyed on the EDGE
 * type and this name.
 */
package com.datastax.dsegraphloader.impl.loader.element;

public class EdgeLabelReference extends SchemaElementReference implements SchemaElementDefinition {

    private final String name;


    public EdgeLabelReference(String name) {
        this.name = name;
    }

    @Override
    public String name() {
        return name ;
    }

    @Override
    public ElementType type() {
        return ElementType.EDGE ;
    }

}
