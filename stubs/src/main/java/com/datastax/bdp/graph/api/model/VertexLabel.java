// Stand-in for the DSE graph server's schema model: a vertex label with its id keys, properties, indexes,
// partitions, caches and connections (see README: stubs/).
package com.datastax.bdp.graph.api.model;

import com.datastax.bdp.graph.api.Named;
import com.datastax.shaded.tinkerpop.gremlin.structure.Direction;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class VertexLabel implements Named {
    /** The cache time of a cache given without a ttl. */
    static final Duration DEFAULT_CACHE_TIME = Duration.ofHours(1);

    final Schema schema;
    private final String name;
    private final Duration ttl;
    private final Set<IdPropertyKey> idPropertyKeys = new LinkedHashSet<>();
    private final Set<PropertyKey> propertyKeys = new LinkedHashSet<>();
    final Map<String, VertexIndex> vertexIndices = new LinkedHashMap<>();
    final Map<String, EdgeIndex> edgeIndices = new LinkedHashMap<>();
    final Map<String, PropertyIndex> propertyIndices = new LinkedHashMap<>();
    final List<VertexPartition> partitions = new ArrayList<>();
    private final List<CacheConfig> cacheConfigs = new ArrayList<>();
    private final List<Adjacency> adjacencies = new ArrayList<>();

    VertexLabel(Schema schema, String name, Duration ttl) {
        this.schema = schema;
        this.name = name;
        this.ttl = ttl;
    }

    @Override
    public String name() {
        return name;
    }

    /** A label created without id components gets generated ids. */
    public boolean hasStandardId() {
        return idPropertyKeys.isEmpty();
    }

    public Set<IdPropertyKey> idPropertyKeys() {
        return idPropertyKeys;
    }

    /** All keys of the label, its id keys included. */
    public Collection<PropertyKey> propertyKeys() {
        return propertyKeys;
    }

    public Optional<Duration> ttl() {
        return Optional.ofNullable(ttl);
    }

    public Collection<VertexIndex> vertexIndices() {
        return vertexIndices.values();
    }

    public Collection<EdgeIndex> edgeIndices() {
        return edgeIndices.values();
    }

    public Collection<PropertyIndex> propertyIndices() {
        return propertyIndices.values();
    }

    public Collection<VertexPartition> partitions() {
        return partitions;
    }

    public Collection<CacheConfig> cacheConfigs() {
        return cacheConfigs;
    }

    public Collection<Adjacency> adjacencies() {
        return adjacencies;
    }

    public void addPropertyKey(String key) {
        propertyKeys.add(schema.existingKey(key));
    }

    public void addAdjacency(String edgeLabel, Direction direction, String otherVertexLabel) {
        EdgeLabel label = schema.existingEdgeLabel(edgeLabel);
        VertexLabel other = schema.existingVertexLabel(otherVertexLabel);
        for (Adjacency a : adjacencies)
            if (a.edgeLabel() == label && a.direction() == direction && a.otherLabel() == other) return;
        adjacencies.add(new Adjacency(this, label, direction, other));
    }

    public VertexIndex.Builder buildVertexIndex(String indexName) {
        return new VertexIndex.Builder(new VertexIndex(this, indexName));
    }

    public EdgeIndex.Builder buildEdgeIndex(String indexName, String edgeLabel) {
        return new EdgeIndex.Builder(new EdgeIndex(this, indexName, edgeLabel));
    }

    public PropertyIndex.Builder buildPropertyIndex(String indexName, String propertyKey) {
        schema.existingKey(propertyKey);
        return new PropertyIndex.Builder(new PropertyIndex(this, indexName, propertyKey));
    }

    public VertexPartition.Builder buildPartition(String edgeLabel, Direction direction) {
        return new VertexPartition.Builder(this, new VertexPartition(edgeLabel, direction));
    }

    public VertexIndex vertexIndex(String indexName) {
        return vertexIndices.get(indexName);
    }

    public EdgeIndex edgeIndex(String indexName) {
        return edgeIndices.get(indexName);
    }

    public PropertyIndex propertyIndex(String indexName) {
        return propertyIndices.get(indexName);
    }

    /**
     * Caches the given edge labels (all edges when none is given) for the time given; a null time
     * takes the default and Duration.ZERO removes the cache setting.
     */
    public void setEdgeCacheTime(Duration time, String... edgeLabels) {
        List<EdgeLabel> labels = new ArrayList<>();
        for (String label : edgeLabels) labels.add(schema.existingEdgeLabel(label));
        if (labels.isEmpty()) labels.add(null);
        for (EdgeLabel label : labels) {
            cacheConfigs.removeIf(c -> !c.isPropertyCache() && c.edgeLabel() == label);
            if (!Duration.ZERO.equals(time)) cacheConfigs.add(new CacheConfig(label, false, time == null ? DEFAULT_CACHE_TIME : time));
        }
    }

    public void setPropertyCacheTime(Duration time) {
        cacheConfigs.removeIf(CacheConfig::isPropertyCache);
        if (!Duration.ZERO.equals(time)) cacheConfigs.add(new CacheConfig(null, true, time == null ? DEFAULT_CACHE_TIME : time));
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Builder {
        private final Schema schema;
        private final String name;
        private Duration ttl;
        private boolean ifNotExists;
        private final Map<String, IdPropertyKey.Type> idComponents = new LinkedHashMap<>();
        private final List<String> propertyKeys = new ArrayList<>();

        Builder(Schema schema, String name) {
            this.schema = schema;
            this.name = name;
        }

        public Builder ttl(Duration ttl) {
            this.ttl = ttl;
            return this;
        }

        public Builder ifNotExists() {
            ifNotExists = true;
            return this;
        }

        public Builder idComponent(String key, IdPropertyKey.Type type) {
            idComponents.put(key, type);
            return this;
        }

        public Builder addPropertyKeys(String... keys) {
            propertyKeys.addAll(List.of(keys));
            return this;
        }

        public VertexLabel add() {
            return Schema.register(schema.vertexLabels, "Vertex label", name, ifNotExists, () -> {
                VertexLabel label = new VertexLabel(schema, name, ttl);
                idComponents.forEach((key, type) -> {
                    label.idPropertyKeys.add(new IdPropertyKey(schema.existingKey(key), type));
                    label.addPropertyKey(key);
                });
                propertyKeys.forEach(label::addPropertyKey);
                return label;
            });
        }
    }
}
