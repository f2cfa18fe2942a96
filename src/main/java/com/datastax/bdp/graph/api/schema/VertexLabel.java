/*
 * Wraps a VertexLabelImpl in a fluent builder that limits which call can come next. Each builder
 * call forwards its arguments to the same-named impl method, then returns an inner step object
 * that exposes only the calls allowed at that point. The chain ends with create, add or remove,
 * which also go straight to impl. Every step object reaches the one shared impl through its
 * enclosing VertexLabel, so impl receives one call per step, in chain order. Step objects are
 * created lazily and then reused, one per kind for each VertexLabel.
 */
package com.datastax.bdp.graph.api.schema;

import com.datastax.bdp.graph.api.model.Schema;

public class VertexLabel {

    /**
     * The only state shared by every step object, since the inner classes are non-static and read
     * this field from the enclosing instance. It is final, so all steps of one VertexLabel always
     * drive the same impl.
     */
    private final VertexLabelImpl impl;

    public boolean exists() {
        return impl.exists();
    }

    /**
     * Builds its own impl from the schema and label name; nothing here checks whether that label
     * exists.
     */
    public VertexLabel(Schema schema, String label) {
        impl = new VertexLabelImpl(schema, label);
    }

    /**
     * Wraps an existing impl as given, so several wrappers built around one impl all forward to
     * that same object.
     */
    public VertexLabel(VertexLabelImpl impl) {
        this.impl = impl;
    }

    /**
     * Unlike the index path, outE and inE on PartitionOptions go straight to AddOptions with no by
     * step, so this path ends in add rather than create.
     */
    public PartitionOptions partition() {
        impl.partition();
        return getPartitionOptions();
    }

    /**
     * The index name reaches impl before the index kind is chosen; IndexOptions then picks the
     * kind, or remove.
     */
    public IndexOptions index(String index) {
        impl.index(index);
        return getIndexOptions();
    }

    public PropertyOptions properties() {
        impl.properties();
        return getPropertyOptions();
    }

    public CacheOptions cache() {
        impl.cache();
        return getCacheOptions();
    }

    public CreateOnly ifNotExists() {
        impl.ifNotExists();
        return getCreateOnly();
    }

    public TtlOptions ttl(int ttl) {
        impl.ttl(ttl);
        return getTtlOptions();
    }

    /**
     * Entry to the key-based create path. For example,
     * partitionKey("a").clusteringKey("b").properties("c").ttl(60).create() makes
     * impl.partitionKey, impl.clusteringKey, impl.properties, impl.ttl and impl.create calls in
     * that order.
     */
    public PartitionKey partitionKey(String keyName, String...otherKeyNames) {
        impl.partitionKey(keyName, otherKeyNames);
        return getPartitionKey();
    }


    /**
     * The separate first parameter means callers always pass at least one key; otherKeys may be
     * empty and is passed to impl unchanged.
     */
    public PropertyOptions properties(String key, String...otherKeys) {
        impl.properties(key, otherKeys);
        return getPropertyOptions();
    }

    public String describe() {
        return impl.describe();
    }

    public void create() {
        impl.create();
    }

    /**
     * Each cached* field below holds at most one step instance, created on first request and
     * returned on every later request. The step classes have no fields of their own, so sharing an
     * instance only saves allocation; starting a second chain on the same VertexLabel hands back
     * the same objects.
     */
    private CreateOnly cachedCreateOnly;

    /**
     * Returned after ifNotExists on a create path, so create is the only call left.
     */
    public final class CreateOnly {

        public void create() {
            impl.create();
        }

    }

    /**
     * Lazy getter; every get* method below follows this same pattern for its own field.
     */
    private CreateOnly getCreateOnly() {
        if (cachedCreateOnly == null) {
            cachedCreateOnly = new CreateOnly();
        }

        return cachedCreateOnly;
    }

    private IndexOptions cachedIndexOptions;

    private IndexOptions getIndexOptions() {
        if (cachedIndexOptions == null) {
            cachedIndexOptions = new IndexOptions();
        }

        return cachedIndexOptions;
    }

    /**
     * Reached only through index(String); search leads to SearchOptions, remove ends the chain,
     * and every other method leads to IndexBy.
     */
    public final class IndexOptions {

        public void remove() {
            impl.remove();
        }

        public IndexBy materialized() {
            impl.materialized();
            return getIndexBy();
        }

        public IndexBy bothE(String label) {
            impl.bothE(label);
            return getIndexBy();
        }

        /**
         * Passes the label array to impl as a single call, whereas the varargs by methods below
         * call impl once per name.
         */
        public IndexBy bothE(String... labels) {
            impl.bothE(labels);
            return getIndexBy();
        }

        public IndexBy property(String index) {
            impl.property(index);
            return getIndexBy();
        }

        public SearchOptions search() {
            impl.search();
            return getSearchOptions();
        }

        public IndexBy outE(String label) {
            impl.outE(label);
            return getIndexBy();
        }

        public IndexBy inE(String label) {
            impl.inE(label);
            return getIndexBy();
        }

        public IndexBy secondary() {
            impl.secondary();
            return getIndexBy();
        }

    }

    private IndexBy cachedIndexBy;

    private IndexBy getIndexBy() {
        if (cachedIndexBy == null) {
            cachedIndexBy = new IndexBy();
        }

        return cachedIndexBy;
    }

    /**
     * Forces exactly one by call between choosing an index kind and adding it.
     */
    public final class IndexBy {

        public AddOptions by(String index) {
            impl.by(index);
            return getAddOptions();
        }

    }

    private AddOptions cachedAddOptions;

    private AddOptions getAddOptions() {
        if (cachedAddOptions == null) {
            cachedAddOptions = new AddOptions();
        }

        return cachedAddOptions;
    }

    public final class AddOptions {

        public void add() {
            impl.add();
        }

        /**
         * This ifNotExists makes the same impl call as the top-level one, but returns AddOnly
         * instead of CreateOnly because this chain ends in add.
         */
        public AddOnly ifNotExists() {
            impl.ifNotExists();
            return getAddOnly();
        }

    }

    private AddOnly cachedAddOnly;

    private AddOnly getAddOnly() {
        if (cachedAddOnly == null) {
            cachedAddOnly = new AddOnly();
        }

        return cachedAddOnly;
    }

    public final class AddOnly {

        public void add() {
            impl.add();
        }

    }

    private SearchOptions cachedSearchOptions;

    private SearchOptions getSearchOptions() {
        if (cachedSearchOptions == null) {
            cachedSearchOptions = new SearchOptions();
        }

        return cachedSearchOptions;
    }

    /**
     * Search indexes name their fields through by, or choose properties, which leads only to
     * remove.
     */
    public final class SearchOptions {

        public IndexType by(String index) {
            impl.by(index);
            return getIndexType();
        }

        @SafeVarargs
        public final IndexType by(String index, String...otherIndexes) {
            IndexType indexType = by(index);
            for(String otherIndex: otherIndexes) {
                indexType.by(otherIndex);
            }
            return indexType;
        }

        /**
         * Under search, properties leads only to remove, unlike the top-level properties, which
         * leads to add or create.
         */
        public RemoveOnly properties() {
            impl.properties();
            return getRemoveOnly();
        }

        public RemoveOnly properties(String key, String...otherKeys) {
            impl.properties(key, otherKeys);
            return getRemoveOnly();
        }

    }

    private RemoveOnly cachedRemoveOnly;

    private RemoveOnly getRemoveOnly() {
        if (cachedRemoveOnly == null) {
            cachedRemoveOnly = new RemoveOnly();
        }

        return cachedRemoveOnly;
    }

    public final class RemoveOnly {

        public void remove() {
            impl.remove();
        }

    }

    private IndexType cachedIndexType;

    private IndexType getIndexType() {
        if (cachedIndexType == null) {
            cachedIndexType = new IndexType();
        }

        return cachedIndexType;
    }

    /**
     * by returns this same cached instance, so more fields can be named before a type is chosen;
     * each as* method sets a type and moves to IndexKeys.
     */
    public final class IndexType {

        public void add() {
            impl.add();
        }

        /**
         * Both error values go to impl unchanged; no range check is made here.
         */
        public IndexKeys asGeo(double maxDistErr, double distErrPct) {
            impl.asGeo(maxDistErr, distErrPct);
            return getIndexKeys();
        }

        public IndexKeys asCartesian(double minX, double minY, double maxX, double maxY, double maxDistErr, double distErrPct) {
            impl.asCartesian(minX, minY, maxX, maxY, maxDistErr, distErrPct);
            return getIndexKeys();
        }

        public IndexType by(String index) {
            impl.by(index);
            return getIndexType();
        }

        @SafeVarargs
        public final IndexType by(String index, String...otherIndexes) {
            IndexType indexType = by(index);
            for(String otherIndex: otherIndexes) {
                indexType.by(otherIndex);
            }
            return indexType;
        }

        public IndexKeys asString() {
            impl.asString();
            return getIndexKeys();
        }

        public AddOnly ifNotExists() {
            impl.ifNotExists();
            return getAddOnly();
        }

        public IndexKeys asText() {
            impl.asText();
            return getIndexKeys();
        }

        /**
         * The four-bound form sends no error values, unlike the six-argument overload above.
         */
        public IndexKeys asCartesian(double minX, double minY, double maxX, double maxY) {
            impl.asCartesian(minX, minY, maxX, maxY);
            return getIndexKeys();
        }

    }

    private IndexKeys cachedIndexKeys;

    private IndexKeys getIndexKeys() {
        if (cachedIndexKeys == null) {
            cachedIndexKeys = new IndexKeys();
        }

        return cachedIndexKeys;
    }

    /**
     * Another by here goes back to IndexType, so calls can alternate, such as
     * by("a").asText().by("b").asString().add().
     */
    public final class IndexKeys {

        public void add() {
            impl.add();
        }

        public IndexType by(String index) {
            impl.by(index);
            return getIndexType();
        }

        @SafeVarargs
        public final IndexType by(String index, String...otherIndexes) {
            // Same per-name loop as SearchOptions.by, but started from this class's single by
            // call.
            IndexType indexType = by(index);
            for(String otherIndex: otherIndexes) {
                indexType.by(otherIndex);
            }
            return indexType;
        }

        public AddOnly ifNotExists() {
            impl.ifNotExists();
            return getAddOnly();
        }
    }

    private CacheEdges cachedCacheEdges;

    private CacheEdges getCacheEdges() {
        if (cachedCacheEdges == null) {
            cachedCacheEdges = new CacheEdges();
        }

        return cachedCacheEdges;
    }

    /**
     * Reached only from cache(); ttl here returns AddOnly, so a cache entry ends in add.
     */
    public final class CacheEdges {

        public void remove() {
            impl.remove();
        }

        public AddOnly ttl(int ttl) {
            impl.ttl(ttl);
            return getAddOnly();
        }

    }

    private TtlOptions cachedTtlOptions;

    private TtlOptions getTtlOptions() {
        if (cachedTtlOptions == null) {
            cachedTtlOptions = new TtlOptions();
        }

        return cachedTtlOptions;
    }

    /**
     * ttl can follow partitionKey, clusteringKey, properties, or the top-level call, and always
     * leads here, where only ifNotExists or create remain.
     */
    public final class TtlOptions {

        public CreateOnly ifNotExists() {
            impl.ifNotExists();
            return getCreateOnly();
        }

        public void create() {
            impl.create();
        }

    }

    private PartitionKey cachedPartitionKey;

    private PartitionKey getPartitionKey() {
        if (cachedPartitionKey == null) {
            cachedPartitionKey = new PartitionKey();
        }

        return cachedPartitionKey;
    }

    /**
     * Only this step offers clusteringKey; ClusteringKey has no way to call it again.
     */
    public final class PartitionKey {

        public ClusteringKey clusteringKey(String key, String...otherKeys) {
            impl.clusteringKey(key, otherKeys);
            return getClusteringKey();
        }

        public PropertiesOptions properties() {
            impl.properties();
            return getPropertiesOptions();
        }

        public CreateOnly ifNotExists() {
            impl.ifNotExists();
            return getCreateOnly();
        }

        public TtlOptions ttl(int ttl) {
            impl.ttl(ttl);
            return getTtlOptions();
        }

        /**
         * Two-argument form, so at least one key name is always passed; otherKeys may be empty.
         */
        public PropertiesOptions properties(String key, String...otherKeys) {
            impl.properties(key, otherKeys);
            return getPropertiesOptions();
        }

        public void create() {
            impl.create();
        }

    }

    private ClusteringKey cachedClusteringKey;

    private ClusteringKey getClusteringKey() {
        if (cachedClusteringKey == null) {
            cachedClusteringKey = new ClusteringKey();
        }

        return cachedClusteringKey;
    }

    public final class ClusteringKey {

        public PropertiesOptions properties() {
            impl.properties();
            return getPropertiesOptions();
        }

        public CreateOnly ifNotExists() {
            impl.ifNotExists();
            return getCreateOnly();
        }

        public TtlOptions ttl(int ttl) {
            impl.ttl(ttl);
            return getTtlOptions();
        }

        public PropertiesOptions properties(String key, String...otherKeys) {
            impl.properties(key, otherKeys);
            return getPropertiesOptions();
        }

        public void create() {
            impl.create();
        }

    }

    private PropertiesOptions cachedPropertiesOptions;

    private PropertiesOptions getPropertiesOptions() {
        if (cachedPropertiesOptions == null) {
            cachedPropertiesOptions = new PropertiesOptions();
        }

        return cachedPropertiesOptions;
    }

    /**
     * Returned by properties after a key step; unlike PropertyOptions it has no add, so a keyed
     * chain ends in create.
     */
    public final class PropertiesOptions {

        public CreateOnly ifNotExists() {
            impl.ifNotExists();
            return getCreateOnly();
        }

        public TtlOptions ttl(int ttl) {
            impl.ttl(ttl);
            return getTtlOptions();
        }

        public void create() {
            impl.create();
        }

    }

    private PropertyOptions cachedPropertyOptions;

    private PropertyOptions getPropertyOptions() {
        if (cachedPropertyOptions == null) {
            cachedPropertyOptions = new PropertyOptions();
        }

        return cachedPropertyOptions;
    }

    /**
     * Returned by the top-level properties calls and offers add besides the create path, so
     * existing properties can be added to the label.
     */
    public final class PropertyOptions {

        public void add() {
            impl.add();
        }

        public CreateOnly ifNotExists() {
            impl.ifNotExists();
            return getCreateOnly();
        }

        public TtlOptions ttl(int ttl) {
            impl.ttl(ttl);
            return getTtlOptions();
        }

        public void create() {
            impl.create();
        }

    }

    private CacheOptions cachedCacheOptions;

    private CacheOptions getCacheOptions() {
        if (cachedCacheOptions == null) {
            cachedCacheOptions = new CacheOptions();
        }

        return cachedCacheOptions;
    }

    /**
     * Each of the four methods forwards its own selection and then leads to CacheEdges, where
     * remove or ttl follows.
     */
    public final class CacheOptions {

        public CacheEdges bothE(String label) {
            impl.bothE(label);
            return getCacheEdges();
        }

        public CacheEdges bothE(String... labels) {
            impl.bothE(labels);
            return getCacheEdges();
        }

        public CacheEdges properties() {
            impl.properties();
            return getCacheEdges();
        }

        public CacheEdges properties(String key, String...otherKeys) {
            impl.properties(key, otherKeys);
            return getCacheEdges();
        }

    }

    private PartitionOptions cachedPartitionOptions;

    private PartitionOptions getPartitionOptions() {
        if (cachedPartitionOptions == null) {
            cachedPartitionOptions = new PartitionOptions();
        }

        return cachedPartitionOptions;
    }

    /**
     * Holds only edge-direction calls; there is no bothE variant here, unlike IndexOptions and
     * CacheOptions.
     */
    public final class PartitionOptions {

        public AddOptions outE(String label) {
            impl.outE(label);
            return getAddOptions();
        }

        public AddOptions inE(String label) {
            impl.inE(label);
            return getAddOptions();
        }

    }

}
