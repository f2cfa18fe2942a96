// Stand-in for the DSE graph server's schema model: a property key (see README: stubs/).
package com.datastax.bdp.graph.api.model;

import com.datastax.bdp.graph.api.Named;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class PropertyKey implements Named {
    private final Schema schema;
    private final String name;
    private final ValueType dataType;
    private final Cardinality cardinality;
    private final Duration ttl;
    private final Set<PropertyKey> metaKeys = new LinkedHashSet<>();

    PropertyKey(Schema schema, String name, ValueType dataType, Cardinality cardinality, Duration ttl) {
        this.schema = schema;
        this.name = name;
        this.dataType = dataType;
        this.cardinality = cardinality;
        this.ttl = ttl;
    }

    @Override
    public String name() {
        return name;
    }

    public ValueType dataType() {
        return dataType;
    }

    public Cardinality cardinality() {
        return cardinality;
    }

    public Optional<Duration> ttl() {
        return Optional.ofNullable(ttl);
    }

    /** The meta-property keys of this key. */
    public Collection<PropertyKey> propertyKeys() {
        return metaKeys;
    }

    public void addPropertyKey(String key) {
        metaKeys.add(schema.existingKey(key));
    }

    /** Keys are equal by name, so an id key equals the property key of the same name. */
    @Override
    public final boolean equals(Object o) {
        return o instanceof PropertyKey && name.equals(((PropertyKey) o).name);
    }

    @Override
    public final int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Builder {
        private final Schema schema;
        private final String name;
        private ValueType dataType;
        private Cardinality cardinality = Cardinality.Single;
        private Duration ttl;
        private boolean ifNotExists;
        private final List<String> metaKeys = new ArrayList<>();

        Builder(Schema schema, String name) {
            this.schema = schema;
            this.name = name;
        }

        public Builder dataType(ValueType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder single() {
            cardinality = Cardinality.Single;
            return this;
        }

        public Builder multiple() {
            cardinality = Cardinality.Multiple;
            return this;
        }

        public Builder ttl(Duration ttl) {
            this.ttl = ttl;
            return this;
        }

        public Builder ifNotExists() {
            ifNotExists = true;
            return this;
        }

        public Builder addPropertyKeys(String... keys) {
            metaKeys.addAll(List.of(keys));
            return this;
        }

        public PropertyKey add() {
            return Schema.register(schema.propertyKeys, "Property key", name, ifNotExists, () -> {
                if (dataType == null) throw new IllegalArgumentException("Property key needs a data type: " + name);
                PropertyKey key = new PropertyKey(schema, name, dataType, cardinality, ttl);
                metaKeys.forEach(key::addPropertyKey);
                return key;
            });
        }
    }
}
