// Stand-in for the DSE graph server's schema model: a property key that is part of a vertex label's id (see README: stubs/).
package com.datastax.bdp.graph.api.model;

public class IdPropertyKey extends PropertyKey {
    public enum Type {
        Partition, Clustering
    }

    private final Type type;

    IdPropertyKey(PropertyKey key, Type type) {
        super(null, key.name(), key.dataType(), key.cardinality(), key.ttl().orElse(null));
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
