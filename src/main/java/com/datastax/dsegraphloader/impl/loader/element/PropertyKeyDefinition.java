/*
 * Adds the Java class of a sample value to a property key reference.
 */
package com.datastax.dsegraphloader.impl.loader.element;

import com.datastax.bdp.graph.api.model.Cardinality;
import com.google.common.base.Preconditions;

import java.util.ArrayList;

public class PropertyKeyDefinition extends PropertyKeyReference implements SchemaElementDefinition {

    private final Class type;

    public PropertyKeyDefinition(String name, Cardinality cardinality, Object value) {
        super(name, cardinality);
        Preconditions.checkArgument(value!=null,"Need to provide value when defining property key");
        // For a non-empty ArrayList the class of its first element is kept; an empty list records
        // ArrayList itself.
        if(value instanceof ArrayList && !((ArrayList)value).isEmpty()) {
            type = ((ArrayList)value).get(0).getClass();
        } else {
            type = value.getClass();
        }
    }

    public Class getType() { return type; }

    @Override
    public String toString() {
        // Keeps only the part after the last dot, so key age with an Integer sample prints
        // propertyKey[age]:Integer; a class name ending in a dot prints whole.
        int lastDot = type.getName().lastIndexOf('.');
        if (lastDot+1>=type.getName().length()) lastDot = -1;
        return super.toString() + ":" + (lastDot>=0?type.getName().substring(lastDot+1):type.getName());
    }

}
