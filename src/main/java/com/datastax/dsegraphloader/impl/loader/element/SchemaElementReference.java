/*
 * Base for named schema elements: identity is the pair of element type and name, so subclasses
 * that agree on both are equal whatever else they hold.
 */
package com.datastax.dsegraphloader.impl.loader.element;

public abstract class SchemaElementReference {

    public abstract String name();

    public abstract ElementType type();

    @Override
    public int hashCode() {
        // Multiplying the type's hash keeps same-named elements of different kinds apart, such as
        // a vertex label and an edge label both called knows.
        return type().hashCode()*1100342 + name().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        else if (other==null || !(other instanceof SchemaElementReference)) return false;
        SchemaElementReference oth = (SchemaElementReference)other;
        return this.type()==oth.type() && this.name().equals(oth.name());
    }

    @Override
    public String toString() {
        String result;
        switch (type()) {
            case VERTEX:
                result = "vertexLabel";
                break;
            case EDGE:
                result = "edgeLabel";
                break;
            case VERTEX_PROPERTY:
                result = "propertyKey";
                break;
            default: throw new AssertionError();
        }
        return  result + "[" + name() + "]";
    }

}
