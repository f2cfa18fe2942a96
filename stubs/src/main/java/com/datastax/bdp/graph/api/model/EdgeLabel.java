// Stand-in for the DSE graph server's schema model: an edge label (see README: stubs/).
package com.datastax.bdp.graph.api.model;

import com.datastax.bdp.graph.api.Named;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class EdgeLabel implements Named {
    private final Schema schema;
    private final String name;
    private final Cardinality cardinality;
    private final Duration ttl;
    private final Set<PropertyKey> propertyKeys = new LinkedHashSet<>();

    EdgeLabel(Schema schema, String name, Cardinality cardinality, Duration ttl) {
        this.schema = schema;
        this.name = name;
        this.cardinality = cardinality;
        this.ttl = ttl;
    }

    @Override
    public String name() {
        return name;
    }

    public Cardinality cardinality() {
        return cardinality;
    }

    public Collection<PropertyKey> propertyKeys() {
        return propertyKeys;
    }

    public Optional<Duration> ttl() {
        return Optional.ofNullable(ttl);
    }

    public void addPropertyKey(String key) {
        propertyKeys.add(schema.existingKey(key));
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Builder {
        private final Schema schema;
        private final String name;
        private Cardinality cardinality = Cardinality.Multiple;
        private Duration ttl;
        private boolean ifNotExists;
        private final List<String> propertyKeys = new ArrayList<>();

        Builder(Schema schema, String name) {
            this.schema = schema;
            this.name = name;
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
            propertyKeys.addAll(List.of(keys));
            return this;
        }

        public EdgeLabel add() {
            return Schema.register(schema.edgeLabels, "Edge label", name, ifNotExists, () -> {
                EdgeLabel label = new EdgeLabel(schema, name, cardinality, ttl);
                propertyKeys.forEach(label::addPropertyKey);
                return label;
            });
        }
    }
}
