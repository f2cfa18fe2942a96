/*
 * Defines the loader's entry points: callers connect it to a graph cluster or a graph, set
 * options, and then register named vertex or edge loads from data inputs. Connection and option
 * overloads funnel into the abstract connect methods and into config(Configuration, Object), so
 * implementations receive only a resolved cluster or graph and a typed option. A map of options is
 * checked key by key against the Configuration enum, which holds each option's type, default and
 * range check. Loads are described either directly through vertices and edges, or fluently with
 * load(input), whose builder fills in a name and forwards to those same two methods.
 */
package com.datastax.dsegraphloader.api;

import com.datastax.driver.dse.DseCluster;
import com.datastax.dsegraphloader.api.mapping.EdgeImport;
import com.datastax.dsegraphloader.api.mapping.VertexImport;
import com.datastax.dsegraphloader.impl.input.database.DseGraphLoaderConfig;
import com.datastax.dsegraphloader.util.GroovyUtil;
import com.google.common.base.Preconditions;

import groovy.lang.Closure;

import java.net.UnknownHostException;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public interface DataLoader {


    String NAME_KEY = "name";

    String FROM_KEY = "from";

    String VERTEX_KEY = "vertex";

    String EDGE_KEY = "edge";


    /**
     * Starts a fluent load; nothing reaches the loader until asVertices or asEdges is called on
     * the returned builder, which then calls back into this loader.
     */
    default <E> IndividualLoadBuilder<E> load(DataInput<E> input) {
        return new IndividualLoadBuilder<E>(input, this);
    }

    <E> void vertices(String name, DataInput<E> input, Consumer<VertexImport> vertexMapper);

    <E> void edges(String name, DataInput<E> input, Consumer<EdgeImport> edgeMapper);

    /**
     * Builds the cluster and hands it to connect(DseCluster), where both option-based overloads
     * end up.
     */
    default void connect(ClusterBuilder clusterBuilder) throws UnknownHostException {
        connect(clusterBuilder.build());
    }

    default void connect(Map<?, ?> options) throws UnknownHostException {
        connect(ClusterBuilder.of(options));
    }

    void connect(DseCluster cluster);

    void connect(com.datastax.shaded.tinkerpop.gremlin.structure.Graph graph);

    /**
     * Null or empty maps do nothing. Each key is stringified and handled on its own, in the map's
     * iteration order, so an unknown key throws after earlier entries are already applied; a null
     * key becomes the text "null", which matches no option and is rejected.
     */
    default void config(Map<?, ?> options) {
        if (options == null || options.isEmpty()) return;
        for (Map.Entry<?, ?> entry : options.entrySet()) {
            this.config(String.valueOf(entry.getKey()), entry.getValue());
        }

    }

    default void config(Object option, Object value) {
        this.config(String.valueOf(option), value);
    }

    /**
     * Lookup ignores case, so "batch_size" and "BATCH_SIZE" both resolve to BATCH_SIZE. Blank
     * names, null values and unknown names fail with IllegalArgumentException before the abstract
     * overload runs; the value's type and range are not checked here.
     */
    default void config(String option, Object value) {
        Preconditions.checkArgument(StringUtils.isNotBlank(option), "Need to specify option");
        Preconditions.checkArgument(value != null, "Value cannot be null");
        DataLoader.Configuration configOption = Configuration.of(option);
        Preconditions.checkArgument(configOption != null, "Unrecognized config option: %s", option);
        this.config(configOption, value);
    }

    void config(Configuration config, Object optionValue);

    void setVertexUniqueKeys(VertexKeyMap mapping);

    default void setVertexUniqueKeys(Map mapping) {
        this.setVertexUniqueKeys(VertexKeyMap.of(mapping));
    }

    /**
     * Each option carries its expected Java type, a range check, a default where null means none,
     * and a help text; getName and toString give the lower-case form, e.g. LOAD_VERTEX_THREADS
     * becomes load_vertex_threads.
     */
    public enum Configuration implements com.datastax.dsegraphloader.api.Configuration {
        /**
         * Options declared with an explicit class use the always-true check, so any non-null value
         * of that class passes verify, even a negative TIMEOUT.
         */
        TIMEOUT(Integer.class, 120000, "Number of milliseconds until a connection times out"),
        GRAPH(String.class, null, "The name of the graph to load into"),
        ADDRESS(String.class, null, "The ip address (and port) of the DSE Graph instance to connect to"),
        USERNAME(String.class, "", "The username used to authenticate with DSE"),
        PASSWORD(String.class, "", "The password used to authenticate with DSE"),
        SSL(Boolean.class, false, "Enable SSL"),
        KERBEROS(Boolean.class, false, "Enable Kerberos"),
        SASL(String.class, "", "An optional sasl protocol name used in conjunction with kerberos"),
        CREATE_TARGET_GRAPH(Boolean.class, false, "Create target graph if it doesn't exist"),
        CONSISTENCY_LEVEL(String.class, "ONE", "Consistency level for loading data"),
        REMOTE_HOSTS_PER_DC(Integer.class, 2, "Number of remote hosts to include in local quorum"),
        ALLOW_REMOTE_DCS_FOR_LOCAL_CONSISTENCY_LEVEL(Boolean.class, false, "Allow remote datacenters to satisfy local consistency levels."),
        READ_THREADS(10, "No of threads to use for reading data from data input"),
        LOAD_EDGE_THREADS(20, "No of threads to use for loading edge and property data into the graph (0 will force the value to be the number of nodes in the DC * 6)"),
        LOAD_VERTEX_THREADS(20, "No of threads to use for loading vertices into the graph (0 will force the value to the number of cores/2)"),
        DRYRUN(Boolean.FALSE, "Whether to only conduct a trial run to verify data integrity and schema consistency"),
        PREPARATION(Boolean.TRUE, "Whether to do a preparation run to analyze the data and update the schema (if necessary)"),
        PREPARATION_LIMIT(Long.MAX_VALUE, "The number of records that the preparation phase will use to attempt to determine if the schema should be updated."),
        CREATE_SCHEMA(Boolean.TRUE, "Whether to update or create the schema for missing schema elements"),
        SCHEMA_OUTPUT("proposed_schema.txt", "The name of the file to save the proposed schema in when executing a dry-run. Leave blank to disable"),
        VERTEX_COMPLETE(Boolean.FALSE, "The loader assumes that all vertexes referenced by properties and edges in this load are also included as vertexes of this load. No new vertices will be created from edge data or property data files"),
        BATCH_SIZE(20000, "Size of loading batches"),
        QUEUE_SIZE(20000, "Data retrieval queue size"),
        LOAD_NEW(Boolean.FALSE, "Whether the vertices loaded are new and do not yet exist in the graph"),
        DRIVER_RETRY_ATTEMPTS(5, "number of retry attempts, if greater than 0, requests will be re-submitted after some recoverable failures"),
        DRIVER_RETRY_DELAY(1 * 1000, "ms between driver retries"),
        ABORT_ON_NUM_FAILURES(100, "Number of failures after which loading is aborted, zero means unlimited"),
        REPORTING_INTERVAL(1, "Number of seconds between each progress report written to the log"),
        ABORT_ON_PREP_ERRORS(Boolean.TRUE, "Normally if errors occur in the preparation, or during the vertex insertion phase we abort, setting this to false will force the loader to continue up to the maximum number of allowed failures"),
        LOAD_FAILURE_LOG("load_failures.txt", "The name and location of the file where failed records will be stored"),
        SKIP_BLANK_VALUES(Boolean.TRUE, "Skip properties that contain blank/empty values"),
        IS_DATABASE(Boolean.FALSE, "Determine if the database is imported"),
        /**
         * These three also use the explicit-class constructor; LOADER_CONFIG is the only one of
         * them without a default.
         */
        CONFIG_TABLE(String.class, "B_DSE_LOADER_CONFIG", "Incremental extraction configuration tables"),
        LOG_TABLE(String.class, "B_DSE_LOADER_LOG", "Incremental extraction configuration tables"),
        LOADER_CONFIG(DseGraphLoaderConfig.class, null, "Incremental extraction configuration tables");
        private final Class<?> datatype;
        /**
         * Raw Predicate, so one field can hold the check for any option type; verify only calls it
         * after the datatype test has passed, which keeps the typed lambdas from receiving a value
         * of the wrong class.
         */
        private final Predicate verifier;
        private final Object defaultValue;
        private final String description;


        <T> Configuration(Class<T> datatype, Predicate<T> verifier, T defaultValue, String description) {
            this.datatype = datatype;
            this.verifier = verifier;
            this.defaultValue = defaultValue;
            this.description = description;
        }

        <T> Configuration(Class<T> datatype, T defaultValue, String description) {
            this(datatype, e -> true, defaultValue, description);
        }

        /**
         * An int default selects this constructor: the value must be an Integer of 0 or more, so 0
         * passes and -1 fails.
         */
        Configuration(int defaultValue, String description) {
            this(Integer.class, n -> n > -1, defaultValue, description);
        }

        Configuration(String defaultValue, String description) {
            this(String.class, StringUtils::isNotBlank, defaultValue, description);
        }

        Configuration(Boolean defaultValue, String description) {
            this(Boolean.class, b -> true, defaultValue, description);
        }

        /**
         * Selected by PREPARATION_LIMIT's Long.MAX_VALUE literal; the value must be a Long, so an
         * Integer fails the exact type test in verify.
         */
        Configuration(long defaultValue, String description) {
            this(Long.class, n -> n > -1L, defaultValue, description);
        }

        public String getName() {
            return this.name().toLowerCase();
        }

        public String getDescription() {
            return this.description;
        }

        public Class getDataType() {
            return this.datatype;
        }

        /**
         * Unchecked cast: the caller chooses T, and a wrong choice surfaces later as a
         * ClassCastException where the result is used.
         */
        public <T> T getDefault() {
            return (T) this.defaultValue;
        }

        /**
         * False for GRAPH, ADDRESS and LOADER_CONFIG; an empty-string default such as USERNAME's
         * still counts as a default.
         */
        public boolean hasDefault() {
            return this.getDefault() != null;
        }

        /**
         * Null and values of another class return false without running the check; e.g. BATCH_SIZE
         * verifies Integer 500 but rejects Long 500L and Integer -1.
         */
        public boolean verify(Object value) {
            return value != null && this.datatype.isInstance(value) ? this.verifier.test(value) : false;
        }

        /**
         * Linear, case-insensitive match on the constant name; an unknown name yields null rather
         * than an exception, leaving the error to the caller.
         */
        public static Configuration of(String name) {
            for (Configuration option : values()) {
                if (option.name().equalsIgnoreCase(name)) {
                    return option;
                }
            }

            return null;
        }

        public String toString() {
            return this.name().toLowerCase();
        }
    }


    /**
     * Holds one pending load: the input, the loader that created it, and an optional name that
     * must be set before asVertices or asEdges is called.
     */
    class IndividualLoadBuilder<E> {
        private final DataLoader loader;
        private final DataInput<E> input;
        private String name;


        /**
         * Private, so builders are created only inside DataLoader, as load() does; a null input
         * fails at once with IllegalArgumentException.
         */
        private IndividualLoadBuilder(DataInput<E> input, DataLoader loader) {
            Preconditions.checkArgument(input != null);
            this.input = input;
            this.loader = loader;
        }

        /**
         * Overrides the input's own name; a null or blank name is rejected rather than clearing an
         * earlier one.
         */
        public IndividualLoadBuilder name(String name) {
            Preconditions.checkArgument(StringUtils.isNotBlank(name), "Invalid name");
            this.name = name;
            return this;
        }


        /**
         * An explicit name wins; otherwise the input supplies it, which for a FileInput is the
         * file's base name.
         */
        private String getName() {
            return this.name != null ? this.name : this.input.getName();
        }

        /**
         * Keeps no record of earlier calls, so calling it twice forwards the same input to
         * loader.vertices twice.
         */
        public void asVertices(Consumer<VertexImport> vertexMapper) {
            this.loader.vertices(this.getName(), this.input, vertexMapper);
        }

        /**
         * The Groovy closure is converted to a Consumer and then takes the same path as the
         * Consumer overload.
         */
        public void asVertices(Closure closure) {
            this.asVertices(GroovyUtil.convert2Consumer(closure));
        }

        public void asEdges(Consumer<EdgeImport> edgeMapper) {
            this.loader.edges(this.getName(), this.input, edgeMapper);
        }

        public void asEdges(Closure closure) {
            this.asEdges(GroovyUtil.convert2Consumer(closure));
        }


    }

}
