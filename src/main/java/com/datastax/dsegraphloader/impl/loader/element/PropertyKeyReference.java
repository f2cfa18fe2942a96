/*
 * A named property key whose cardinality may be widened later; equality and hashing use only the
 * name.
 */
package com.datastax.dsegraphloader.impl.loader.element;

import com.datastax.bdp.graph.api.model.Cardinality;

public class PropertyKeyReference extends SchemaElementReference {

    private final String name;
    /**
     * Volatile so that a widening made by one thread is seen by readers on other threads.
     */
    private volatile Cardinality cardinality;

    public PropertyKeyReference(String name, Cardinality cardinality) {
        this.name = name;
        this.cardinality = cardinality;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public ElementType type() {
        return ElementType.VERTEX_PROPERTY;
    }

    public Cardinality cardinality() {
        return cardinality;
    }

    /**
     * Only the Single-to-Multiple change is made; any other observation leaves the cardinality as
     * it is, so it never narrows.
     */
    public void updateCardinality(Cardinality observed) {
        if (observed == Cardinality.Multiple && cardinality == Cardinality.Single) {
            synchronized (this) {
                this.cardinality = Cardinality.Multiple;
            }
        }
    }

}
