/*
 * Collects the steps of one fluent schema statement for a single vertex label and then applies
 * them to the model Schema. The constructor takes a label builder at once; later step methods
 * either set flags (cache, partition) or get an index or partition builder from the existing
 * label, and by(), ttl() and ifNotExists() refine whichever builders are already set. A final
 * create(), add() or remove() commits the collected state, so step order matters: index(name) must
 * come before the step that uses the name, and ifNotExists() only affects builders made before it.
 * describe() goes the other way and renders a stored label as statement text.
 */
package com.datastax.bdp.graph.api.schema;

import com.datastax.bdp.graph.api.model.EdgeIndex;
import com.datastax.bdp.graph.api.model.IdPropertyKey;
import com.datastax.bdp.graph.api.model.IndexedPropertyKey;
import com.datastax.bdp.graph.api.model.PropertyIndex;
import com.datastax.bdp.graph.api.model.VertexIndex;
import com.datastax.bdp.graph.api.model.VertexPartition;
import com.datastax.shaded.tinkerpop.gremlin.structure.Direction;
import com.google.common.base.Preconditions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Mutable and meant for one statement; which builder fields are non-null after the steps decides
 * what add() commits.
 */
public class VertexLabelImpl {
    /**
     * The label is looked up again by this name on each use, so changes made through the schema
     * are seen by later steps.
     */
    private final String vertexLabelName;
    private final com.datastax.bdp.graph.api.model.Schema schema;

    /**
     * by() checks these builders in the order vertex, property, edge and refines the first
     * non-null one.
     */
    private VertexIndex.Builder vertexIndexBuilder;
    private com.datastax.bdp.graph.api.model.VertexLabel.Builder vertexLabelBuilder;
    /**
     * Stays null until index() is called; outE/inE then build an edge index only when it is set.
     */
    private String indexName;
    private EdgeIndex.Builder edgeIndexBuilder;
    /**
     * create() and add() attach these keys; remove() uses them to drop only those keys from a
     * vertex index, and with a property cache a non-empty list is rejected.
     */
    private List<String> propertyKeys = new ArrayList<>();
    private List<String> edgeLabels = new ArrayList<>();
    private PropertyIndex.Builder propertyIndexBuilder;
    private boolean partition = false;
    private boolean cache = false;
    private ElementType cacheType = null;
    /**
     * Null unless ttl() was called; add() passes it as the cache time as is.
     */
    private Duration ttl = null;
    private VertexPartition.Builder partitionBuilder;
    /**
     * Last key given to by(); the asText/asString/asCartesian/asGeo steps apply their option to
     * this key.
     */
    private String propertyKey;

    private enum ElementType {PROPERTY, EDGE}

    /**
     * The label builder is taken here even if the label already exists; only create() commits it.
     */
    VertexLabelImpl(final com.datastax.bdp.graph.api.model.Schema schema, final String name) {
        this.schema = schema;
        this.vertexLabelName = name;
        this.vertexLabelBuilder = schema.buildVertexLabel(vertexLabelName);
    }

    boolean exists() {
        return schema.vertexLabel(vertexLabelName) != null;
    }

    void index(final String name) {
        this.indexName = name;
    }

    /**
     * Needs an earlier index(name) and an existing label, since getVertexLabel() throws otherwise.
     */
    void materialized() {
        this.vertexIndexBuilder = getVertexLabel().buildVertexIndex(indexName).materialized();
    }

    void secondary() {
        this.vertexIndexBuilder = getVertexLabel().buildVertexIndex(indexName).secondary();
    }

    void search() {
        this.vertexIndexBuilder = getVertexLabel().buildVertexIndex(indexName).search();
    }

    /**
     * Example: index("i").secondary().by("age") adds "age" to the vertex index, while
     * index("i").property("p").by("m") adds "m" as a meta-property key of the property index.
     */
    void by(final String propertyKey) {
        this.propertyKey = propertyKey;
        if (vertexIndexBuilder != null) {
            this.vertexIndexBuilder = vertexIndexBuilder.byPropertyKey(propertyKey);
        } else if (propertyIndexBuilder != null) {
            this.propertyIndexBuilder = propertyIndexBuilder.byMetaPropertyKey(propertyKey);
        } else if (edgeIndexBuilder != null) {
            this.edgeIndexBuilder = edgeIndexBuilder.byPropertyKey(propertyKey);
        } else {
            // Reached when by() comes before any index step.
            throw new AssertionError("Unplanned invocation");
        }
    }

    /**
     * Adds the last by() key again with the FULLTEXT option; asString below uses STRING instead.
     */
    void asText() {
        this.vertexIndexBuilder = vertexIndexBuilder.byPropertyKeyAsText(propertyKey, VertexIndex.IndexOption.Text.FULLTEXT);
    }

    void asString() {
        this.vertexIndexBuilder = vertexIndexBuilder.byPropertyKeyAsText(propertyKey, VertexIndex.IndexOption.Text.STRING);
    }

    void asCartesian(final double minX, final double minY, final double maxX, final double maxY, final double maxDistErr, final double distErrPct) {
        this.vertexIndexBuilder = vertexIndexBuilder.byPropertyKeyAsCartesian(propertyKey, minX, minY, maxX, maxY, maxDistErr, distErrPct);
    }

    void asCartesian(final double minX, final double minY, final double maxX, final double maxY) {
        // The shorter form passes null for both the distance-error and error-percentage arguments.
        this.vertexIndexBuilder = vertexIndexBuilder.byPropertyKeyAsCartesian(propertyKey, minX, minY, maxX, maxY, null, null);
    }

    void asGeo(final double maxDistErr, final double distErrPct) {
        this.vertexIndexBuilder = vertexIndexBuilder.byPropertyKeyAsGeo(propertyKey, maxDistErr, distErrPct);
    }

    /**
     * Index and partition are independent: with both index(name) and partition() set, one call
     * prepares both builders, and with neither it does nothing.
     */
    void outE(final String label) {
        if (indexName != null) {
            this.edgeIndexBuilder = getVertexLabel().buildEdgeIndex(indexName, label).out();
        }
        if (partition) {
            this.partitionBuilder = getVertexLabel().buildPartition(label, Direction.OUT);
        }
    }

    void inE(String label) {
        if (indexName != null) {
            this.edgeIndexBuilder = getVertexLabel().buildEdgeIndex(indexName, label).in();
        }
        if (partition) {
            this.partitionBuilder = getVertexLabel().buildPartition(label, Direction.IN);
        }
    }

    void cache() {
        cache = true;
    }

    /**
     * With cache() set, the label is only recorded as a cache target; otherwise an edge index on
     * both directions is built, which needs index(name) first.
     */
    void bothE(String label) {
        if (cache) {
            cacheType = ElementType.EDGE;
            edgeLabels.add(label);
        } else {
            this.edgeIndexBuilder = getVertexLabel().buildEdgeIndex(indexName, label).both();
        }
    }

    /**
     * A single label goes to bothE(String). For zero or several labels cache() is required, e.g.
     * cache().bothE("a","b") records [a, b] with type EDGE, while bothE("a","b") without cache
     * adds the labels and then throws.
     */
    void bothE(String... labels) {
        if (labels != null && labels.length == 1) {
            bothE(labels[0]);
            return;
        } else if (labels != null && labels.length > 0) {
            edgeLabels.addAll(Arrays.asList(labels));
        }

        if (cache) {
            cacheType = ElementType.EDGE;
        } else {
            throw new IllegalArgumentException("Need to specify exactly one edge label when building an edge index");
        }
    }


    /**
     * The keys are appended before the cache check, so the list has already grown when the
     * exception is thrown.
     */
    void properties(final String first, final String... properties) {
        propertyKeys.add(first);

        if (properties != null && properties.length > 0)
            propertyKeys.addAll(Arrays.asList(properties));

        if (cache) {
            throw new IllegalArgumentException("Can only cache ALL properties - not a subset");
        }
    }

    /**
     * Has an effect only after cache(), where it marks that all properties are cached.
     */
    void properties() {
        if (cache) {
            cacheType = ElementType.PROPERTY;
        }
    }

    /**
     * Builds a property index named by index(name) on the given key; by() then adds meta-property
     * keys to it.
     */
    void property(final String propertyKey) {
        this.propertyIndexBuilder = getVertexLabel().buildPropertyIndex(indexName, propertyKey);
    }

    /**
     * Example: ttl(60) gives a 60-second Duration, set as the label TTL and reused by add() as the
     * cache time.
     */
    void ttl(final int timeToLiveInSeconds) {
        Preconditions.checkArgument(timeToLiveInSeconds > 0, "Time-to-live is specified in seconds and must be a positive number. Given: %s", timeToLiveInSeconds);
        this.ttl = Duration.ofSeconds(timeToLiveInSeconds);
        this.vertexLabelBuilder = vertexLabelBuilder.ttl(this.ttl);
    }

    void partition() {
        partition = true;
    }

    /**
     * Marks only the builders that exist now, so it must follow the steps that create them.
     */
    void ifNotExists() {
        this.vertexLabelBuilder = vertexLabelBuilder.ifNotExists();
        if (vertexIndexBuilder != null) {
            this.vertexIndexBuilder = vertexIndexBuilder.ifNotExists();
        }
        if (propertyIndexBuilder != null) {
            this.propertyIndexBuilder = propertyIndexBuilder.ifNotExists();
        }
        if (edgeIndexBuilder != null) {
            this.edgeIndexBuilder = edgeIndexBuilder.ifNotExists();
        }
        if (partitionBuilder != null) {
            this.partitionBuilder = partitionBuilder.ifNotExists();
        }
    }

    /**
     * Each key becomes a Partition id component in argument order; clusteringKey below does the
     * same with Clustering.
     */
    void partitionKey(final String first, final String... properties) {
        vertexLabelBuilder = vertexLabelBuilder.idComponent(first, IdPropertyKey.Type.Partition);
        for (String pk : properties) {
            this.vertexLabelBuilder = vertexLabelBuilder.idComponent(pk, IdPropertyKey.Type.Partition);
        }
    }

    void clusteringKey(final String first, final String... properties) {
        this.vertexLabelBuilder = vertexLabelBuilder.idComponent(first, IdPropertyKey.Type.Clustering);
        for (String pk : properties) {
            this.vertexLabelBuilder = vertexLabelBuilder.idComponent(pk, IdPropertyKey.Type.Clustering);
        }
    }

    /**
     * Commits only the label builder with its keys; index or partition builders are not added
     * here.
     */
    void create() {
        propertyKeys.forEach(pk -> vertexLabelBuilder.addPropertyKeys(pk));
        vertexLabelBuilder.add();
    }

    /**
     * Works on a label that already exists: it attaches the keys first, then commits each pending
     * builder, then sets the cache time.
     */
    void add() {
        propertyKeys.forEach(it -> getVertexLabel().addPropertyKey(it));
        if (vertexIndexBuilder != null) {
            this.vertexIndexBuilder.add();
        }
        if (propertyIndexBuilder != null) {
            this.propertyIndexBuilder.add();
        }
        if (edgeIndexBuilder != null) {
            this.edgeIndexBuilder.add();
        }
        if (partitionBuilder != null) {
            this.partitionBuilder.add();
        }
        if (cacheType != null) {
            if (cacheType == ElementType.EDGE) {
                getVertexLabel().setEdgeCacheTime(ttl, edgeLabels.toArray(new String[edgeLabels.size()]));
            } else if (cacheType == ElementType.PROPERTY) {
                getVertexLabel().setPropertyCacheTime(ttl);
            } else {
                throw new AssertionError("Invalid cache type: " + cacheType);
            }
        }
    }

    /**
     * Looks up each index kind under indexName and drops any that is found. A vertex index is
     * dropped whole when no keys were given, and otherwise only the given keys are removed from
     * it. A cache is cleared by setting its time to Duration.ZERO.
     */
    void remove() {
        VertexIndex vertexIndex = getVertexLabel().vertexIndex(indexName);
        if (vertexIndex != null) {
            if (propertyKeys.isEmpty()) {
                vertexIndex.remove();
            } else {
                propertyKeys.forEach(it -> vertexIndex.removePropertyKey(it));
            }
        }
        EdgeIndex edgeIndex = getVertexLabel().edgeIndex(indexName);
        if (edgeIndex != null) {
            edgeIndex.remove();
        }
        PropertyIndex propertyIndex = getVertexLabel().propertyIndex(indexName);
        if (propertyIndex != null) {
            propertyIndex.remove();
        }
        if (cacheType != null) {
            if (cacheType == ElementType.EDGE) {
                getVertexLabel().setEdgeCacheTime(Duration.ZERO, edgeLabels.toArray(new String[edgeLabels.size()]));
            } else if (cacheType == ElementType.PROPERTY) {
                if (propertyKeys.isEmpty()) {
                    getVertexLabel().setPropertyCacheTime(Duration.ZERO);
                } else {
                    throw new IllegalArgumentException("Can only cache ALL properties - not a subset");
                }
            } else {
                throw new AssertionError("Invalid cache type: " + cacheType);
            }
        }
    }

    /**
     * Builds the create statement first, then one line per vertex index, edge index, property
     * index, partition and cache config, each starting with the label prefix and ending in
     * ".add()".
     */
    String describe() {
        final com.datastax.bdp.graph.api.model.VertexLabel vl = getVertexLabel();

        final StringBuilder s = new StringBuilder();
        s.append(vertexLabelDescription(vl));

        final Set<? extends IdPropertyKey> idKeys = vl.idPropertyKeys();
        // Id keys are printed only for a non-standard id; the clustering part appears only if some
        // key has the Clustering type.
        if (!idKeys.isEmpty() && !vl.hasStandardId()) {
            s.append(".partitionKey(");
            s.append(SchemaImpl.toCommaSeparatedList(idKeys.stream()
                    .filter(it -> it.getType() == IdPropertyKey.Type.Partition)));
            s.append(")");

            if (idKeys.stream().filter(it -> it.getType() == IdPropertyKey.Type.Clustering).count() > 0) {
                s.append(".clusteringKey(");
                s.append(SchemaImpl.toCommaSeparatedList(idKeys.stream()
                        .filter(it -> it.getType() == IdPropertyKey.Type.Clustering)));
                s.append(")");
            }
        }
        // Id keys are removed so they are not listed again under properties().
        final Set<com.datastax.bdp.graph.api.model.PropertyKey> remainingProperties = new HashSet<>(vl.propertyKeys());
        remainingProperties.removeAll(idKeys);
        if (!remainingProperties.isEmpty()) {
            s.append(".properties(");
            s.append(SchemaImpl.toCommaSeparatedList(remainingProperties.stream()));
            s.append(")");
        }
        if(vl.ttl().isPresent()){
            s.append(".ttl(").append(vl.ttl().get().getSeconds()).append(")");
        }
        s.append(".create()");
        vl.vertexIndices().forEach(it -> {
            s.append("\n" + vertexLabelDescription(vl));
            // The lower-case type name forms the step name, e.g. type SECONDARY prints
            // ".secondary()", matching the step methods above.
            s.append(".index(" + SchemaImpl.quote(it) + ")." + it.getType().name().toLowerCase() + "()");
            s.append(it.propertyKeys().stream()
                    .map(p -> ".by(" + SchemaImpl.quote(p) + ")" + searchParamsDescription(it, p))
                    .collect(Collectors.joining()));
            s.append(".add()");
        });
        vl.edgeIndices().forEach(it -> {
            s.append("\n" + vertexLabelDescription(vl));
            // Direction OUT prints "outE(...)", IN prints "inE(...)".
            s.append(".index(" + SchemaImpl.quote(it) + ")." + it.direction().name().toLowerCase() +
                    "E(" + SchemaImpl.quote(it.edgeLabel()) + ")");
            s.append(it.propertyKeys().stream()
                    .map(p -> ".by(" + SchemaImpl.quote(p) + ")")
                    .collect(Collectors.joining()));
            s.append(".add()");

        });
        vl.propertyIndices().forEach(it -> {
            s.append("\n" + vertexLabelDescription(vl));
            s.append(".index(" + SchemaImpl.quote(it) + ").property(" + SchemaImpl.quote(it.propertyKey()) + ")");
            s.append(it.propertyKeys().stream()
                    .map(p -> ".by(" + SchemaImpl.quote(p) + ")")
                    .collect(Collectors.joining()));
            s.append(".add()");
        });
        vl.partitions().forEach(it -> {
            s.append("\n" + vertexLabelDescription(vl));
            s.append(".partition()." + it.direction().name().toLowerCase() +
                    "E(" + SchemaImpl.quote(it.edgeLabel()) + ")");
            s.append(".add()");
        });
        vl.cacheConfigs().forEach(it -> {
            s.append("\n" + vertexLabelDescription(vl));
            s.append(".cache()");
            // An edge cache with no edge label prints an empty ".bothE()"; either kind ends with
            // its cache time in seconds.
            if (it.isPropertyCache()) {
                s.append(".properties()");
            } else {
                final com.datastax.bdp.graph.api.model.EdgeLabel el = it.edgeLabel();
                s.append(".bothE(");
                if (el != null) {
                    s.append(SchemaImpl.quote(el));
                }
                s.append(")");
            }
            s.append(".ttl(").append(it.cacheTime().getSeconds()).append(").add()");
        });
        return s.toString();
    }

    /**
     * Returns an empty string for the default option; otherwise the option's own text is added
     * after the key's by() step.
     */
    private String searchParamsDescription(final VertexIndex it,
                                           final IndexedPropertyKey p) {
        return p.getIndexOption().isDefault()
                ? ""
                : "." + p.getIndexOption().describe();
    }

    private String vertexLabelDescription(com.datastax.bdp.graph.api.model.VertexLabel vertexLabel) {
        return "schema.vertexLabel(" + SchemaImpl.quote(vertexLabel) + ")";
    }


    /**
     * Looks the label up again on each call and throws IllegalArgumentException when it is
     * missing, so every step that uses it needs the label to exist already.
     */
    private com.datastax.bdp.graph.api.model.VertexLabel getVertexLabel() {
        com.datastax.bdp.graph.api.model.VertexLabel vertexLabel = schema.vertexLabel(vertexLabelName);
        if (vertexLabel == null) {
            throw new IllegalArgumentException("Vertex label does not exist: " + vertexLabelName);
        }
        return vertexLabel;
    }
}
