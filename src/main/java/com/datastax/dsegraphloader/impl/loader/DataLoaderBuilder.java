/*
 * Collects vertex and edge input mappings, option values and a graph connection, then runs the
 * load and attaches reporter totals to the result. Each vertices or edges call stores a holder
 * that keeps the input and the mapping callback. Each connect call picks an embedded or a remote
 * driver and replaces any earlier choice. execute needs a driver and at least one mapping, hands
 * everything to DataLoaderImpl, and closes the reporter whether or not loading succeeds. Holders
 * build a new importer on every request by running their mapper against a new import object, whose
 * customizer reflects the config at that moment.
 */
package com.datastax.dsegraphloader.impl.loader;

import com.datastax.driver.dse.DseCluster;
import com.datastax.dsegraphloader.api.DataInput;
import com.datastax.dsegraphloader.api.DataLoader;
import com.datastax.dsegraphloader.api.LoadingResult;
import com.datastax.dsegraphloader.api.VertexKeyMap;
import com.datastax.dsegraphloader.api.mapping.EdgeImport;
import com.datastax.dsegraphloader.api.mapping.ElementImport;
import com.datastax.dsegraphloader.api.mapping.VertexImport;
import com.datastax.dsegraphloader.impl.input.database.ReporterResult;
import com.datastax.dsegraphloader.impl.loader.driver.DseGraphDriverImpl;
import com.datastax.dsegraphloader.impl.loader.driver.EmbeddedGraphDriverImpl;
import com.datastax.dsegraphloader.impl.loader.driver.GraphDriver;
import com.datastax.dsegraphloader.impl.loader.element.SchemaReference;
import com.datastax.dsegraphloader.impl.loader.vertex.VertexCache;
import com.datastax.dsegraphloader.impl.mapping.EdgeImportImpl;
import com.datastax.dsegraphloader.impl.mapping.ElementImportImpl;
import com.datastax.dsegraphloader.impl.mapping.Loader;
import com.datastax.dsegraphloader.impl.mapping.LoadingCustomizer;
import com.datastax.dsegraphloader.impl.mapping.VertexImportImpl;
import com.datastax.dsegraphloader.reporting.Reporter;
import com.datastax.dsegraphloader.reporting.SupportsReporting;
import com.datastax.dsegraphloader.util.GroovyUtil;
import com.datastax.shaded.tinkerpop.gremlin.structure.Graph;
import com.google.common.base.Preconditions;

import groovy.lang.Closure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLoaderBuilder implements DataLoader {

    Logger log = LoggerFactory.getLogger(DataLoaderBuilder.class);

    private final List<VertexImportHolder> vertices = new ArrayList<>();
    private final List<EdgeImportHolder> edges = new ArrayList<>();
    private final DataLoaderConfig configuration = new DataLoaderConfig();
    /**
     * Passed unchanged to DataLoaderImpl when execute runs.
     */
    private Optional<SchemaReference> schema;
    private VertexCache.Factory vertexCacheFactory;

    private GraphDriver driver;

    public DataLoaderBuilder(Optional<SchemaReference> schema, VertexCache.Factory vertexCacheFactory) {
        this.schema = schema;
        this.vertexCacheFactory = vertexCacheFactory;
    }

    // ################## INITIALIZATION #####################


    @Override
    public<E> void vertices(String name, DataInput<E> input, Consumer<VertexImport> vertexMapper) {
        Preconditions.checkArgument(input!=null && vertexMapper!=null,"Need to provide input and mapper");
        // A blank or null name falls back to the input's own name. Holders are appended without
        // any check for repeated names.
        if (StringUtils.isBlank(name)) name = input.getName();
        vertices.add(new VertexImportHolder(name,input,vertexMapper));
    }

    @Override
    public <E> void edges(String name, DataInput<E> input, Consumer<EdgeImport> edgeMapper) {
        Preconditions.checkArgument(input!=null && edgeMapper!=null,"Need to provide input and mapper");
        if (StringUtils.isBlank(name)) name = input.getName();
        edges.add(new EdgeImportHolder(name,input,edgeMapper));
    }

    @Override
    public void config(Configuration option, Object value) {
        // Goes through DataLoaderConfig.put, which rejects a value that the option's verify check
        // refuses.
        configuration.put(option,value);
    }

    @Override
    public void setVertexUniqueKeys(VertexKeyMap vertexKeyMap) {
        configuration.setVertexKeyMap(vertexKeyMap);
    }

    @Override
    public void connect(DseCluster cluster) {
        Preconditions.checkArgument(cluster!=null,"Need to provide valid cluster");
        // Overwrites any driver set by an earlier connect call, so the last connection given is
        // the one used.
        driver = new DseGraphDriverImpl(cluster);
    }

    @Override
    public void connect(Graph graph) {
        Preconditions.checkArgument(graph!=null,"Need to provide valid graph");
        driver = new EmbeddedGraphDriverImpl(graph);
    }

    // ################## EXECUTION #####################

    public LoadingResult execute() {
        Preconditions.checkArgument(driver!=null,"Need to specify connection to graph database");
        Preconditions.checkArgument(!vertices.isEmpty() || !edges.isEmpty(),
                "Need to specify at least one input data mapping");

        // The reporting interval is read through DataLoaderConfig.get, so the option's default is
        // used when it was never set.
        Reporter reporter = new Reporter((Integer) configuration.get(DataLoader.Configuration.REPORTING_INTERVAL));
        LoadingResult loadingResult;
        try {
            // Only drivers that implement SupportsReporting are registered with the reporter.
            if (driver instanceof SupportsReporting)
                ((SupportsReporting)driver).registerReporter(reporter);

            DataLoaderImpl loaderImpl = new DataLoaderImpl(driver, vertices, edges, configuration, reporter, schema, vertexCacheFactory);

            // If loading throws, no reporter result is built and the exception propagates after
            // the finally block.
            loadingResult = loaderImpl.execute();
                        // +++ Build Reporter Data +++

            ReporterResult reporterResult = new ReporterResult();
            // Counter values are copied only after loading has returned, so they reflect the whole
            // run.
            reporterResult.setVertex(reporter.vertex);
            reporterResult.setEdge(reporter.edge);
            reporterResult.setProperty(reporter.property);
            reporterResult.setAnonymous(reporter.anonymous);
            reporterResult.setTotal(reporter.totalInserts);

            loadingResult.setReporterResult(reporterResult);

        } finally {
            // Runs on both the success path and the failure path, so the reporter is always closed
            // once it has been created.
            reporter.close();
        }

        return loadingResult;
    }


    // ################## CUSTOMIZER ####################


    private static class LoaderCustomizer extends LoadingCustomizer.DefaultImpl {

        /**
         * ABSENT when LOAD_NEW is set, otherwise MAYBE (see of).
         */
        private final Loader.Existence defaultExistence;
        private final VertexKeyMap vertexKeyMap;

        private LoaderCustomizer(Loader.Existence defaultExistence, VertexKeyMap vertexKeyMap) {
            this.defaultExistence = defaultExistence;
            this.vertexKeyMap = vertexKeyMap;
        }

        @Override
        public Consumer convert2Lambda(Object consumer) {
            // Only Groovy closures are accepted; any other object is passed to error before the
            // cast is attempted.
            if (!(consumer instanceof Closure))
                error("Expected a groovy closure but got: %s",consumer);
            return GroovyUtil.convert2Consumer((Closure)consumer);
        }

        @Override
        public Loader.Existence defaultElementExistence() {
            return defaultExistence;
        }

        @Override
        public Map<String, String> keyFields(String vertexLabel) {
            // Comes from the config's VertexKeyMap, which is VertexKeyMap.EMPTY unless
            // setVertexUniqueKeys was called.
            return vertexKeyMap.getKeyMapping(vertexLabel);
        }

        @Override
        public String adjustVertexLabelName(String label) {
            // The label is cut to its leading alphanumeric run before the default adjustment is
            // applied; edge labels below get the same treatment.
            return super.adjustVertexLabelName(getAlphaNumericSub(label));
        }

        @Override
        public String adjustEdgeLabelName(String label) {
            return super.adjustEdgeLabelName(getAlphaNumericSub(label));
        }

        // Leading run of letters and digits of the trimmed label
        private String getAlphaNumericSub(String label) {
            // Worked example: " person-v2 " trims to "person-v2". The loop sets result to "pe",
            // then "per", and so on up to "person", and stops at '-'.
            label = label.trim();
            String result = "";
            for (int pos = 0; pos<label.length(); pos++) {
                if (!Character.isLetterOrDigit(label.charAt(pos)))
                    break;
                // Result is only set from the second character on. A one-character run such as
                // "a-b" leaves it empty, and a label that starts with a symbol never enters this
                // branch.
                if (pos>0) result = label.substring(0,pos+1);
            }
            // Runs shorter than two characters, including empty ones, are reported as invalid.
            if (result.length()<2) error("Invalid label name: %s",label);
            return result;
        }

        static LoaderCustomizer of(DataLoaderConfig config) {
            Loader.Existence existence = Loader.Existence.MAYBE;
            // With LOAD_NEW true, elements are treated as not yet present.
            if ((Boolean)config.get(DataLoader.Configuration.LOAD_NEW)) existence= Loader.Existence.ABSENT;
            return new LoaderCustomizer(existence, config.getVertexKeyMap());
        }

    }


    // ################### Mapping Holders #################

    public static class EdgeImportHolder extends ElementImportHolder {

        private final Consumer<EdgeImport> mapper;

        private EdgeImportHolder(String name, DataInput input, Consumer<EdgeImport> mapper) {
            super(name, input, mapper);
            this.mapper = mapper;
        }

        @Override
        public void verify(DataLoaderConfig config) {
            // Verification builds a complete importer, running the user's mapper, and then checks
            // the result.
            getImporter(config).verify();
        }

        @Override
        public EdgeImportImpl getImporter(DataLoaderConfig config) {
            // A new customizer is built from the config on each call, so option changes made
            // between calls are picked up.
            EdgeImportImpl edge = new EdgeImportImpl(LoaderCustomizer.of(config),name);
            mapper.accept(edge);
            return edge;
        }

        @Override
        public Consumer<EdgeImport> getMapper() {
            return mapper;
        }
    }

    public static class VertexImportHolder extends ElementImportHolder {

        private final Consumer<VertexImport> mapper;

        private VertexImportHolder(String name, DataInput input, Consumer<VertexImport> mapper) {
            super(name, input, mapper);
            this.mapper = mapper;
        }

        public void verify(DataLoaderConfig config) {
            getImporter(config).verify();
        }

        public VertexImportImpl getImporter(DataLoaderConfig config) {
            // Same pattern as the edge holder: a new vertex import, filled in by the mapper, is
            // built on every call.
            VertexImportImpl vertex = new VertexImportImpl(LoaderCustomizer.of(config),name,false);
            mapper.accept(vertex);
            return vertex;
        }

        public Consumer<VertexImport> getMapper() {
            return mapper;
        }
    }

    public static abstract class ElementImportHolder<E> {

        protected final String name;
        protected final DataInput<E> input;
        protected final Consumer<? extends ElementImport> mapper;

        /**
         * Private, so only the holder classes nested in this builder can extend it.
         */
        private ElementImportHolder(String name, DataInput<E> input, Consumer<? extends ElementImport> mapper) {
            this.name = name;
            this.input = input;
            this.mapper = mapper;
        }

        /**
         * Returns the input as given to vertices or edges.
         */
        public DataInput getInput() {
            return input;
        }

        public abstract void verify(DataLoaderConfig config);

        public abstract ElementImportImpl getImporter(DataLoaderConfig config);

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }

        public Consumer<? extends ElementImport> getMapper() {
            return mapper;
        }
    }

}
