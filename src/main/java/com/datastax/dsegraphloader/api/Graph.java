/*
 * Fluent entry points that build a GraphSource from a path or from a database configuration.
 * file() returns a builder whose setters record format, unique keys, id flags and a DSE switch,
 * and nothing is checked on disk until open(). open() then chooses by what exists: a directory
 * becomes an embedded Neo4j source, an existing file a file-backed source, and anything else is
 * rejected. Configuration builders accept only non-null, non-empty configurations.
 */
package com.datastax.dsegraphloader.api;

import com.datastax.dsegraphloader.impl.input.graph.FileInMemoryGraphSource;
import com.datastax.dsegraphloader.impl.input.graph.Neo4JGraphSource;
import com.datastax.shaded.tinkerpop.gremlin.neo4j.structure.Neo4jGraph;
import com.google.common.base.Preconditions;

import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang3.StringUtils;

public class Graph implements InputFactory {

    public static GraphFileBuilder file(String filename) {
        return new GraphFileBuilder(filename);
    }

    public static GraphFromConfigBuilder neo4jFromConfig(Configuration configuration) {
        return new GraphFromConfigBuilder(configuration, GraphFromConfigBuilder.GraphDBType.NEO4J);
    }
    public static GraphFromConfigBuilder titanFromConfig(Configuration configuration) {
        return new GraphFromConfigBuilder(configuration, GraphFromConfigBuilder.GraphDBType.TITAN);
    }

    /**
     * open() builds a source only for NEO4J; any other type, including TITAN from titanFromConfig,
     * throws RuntimeException.
     */
    static class GraphFromConfigBuilder extends AbstractGraphFileBuilder {

        private final Configuration configuration;
        private final GraphDBType graphDBType;

        private GraphFromConfigBuilder(Configuration configuration, GraphDBType graphDBType) {
            Preconditions.checkNotNull(configuration);
            Preconditions.checkArgument(!configuration.isEmpty(), "Configuration is empty");
            this.configuration = configuration;
            this.graphDBType = graphDBType;
        }

        @Override
        public GraphSource open() {
            if (graphDBType == GraphDBType.NEO4J) {
               // Configuration sources use no unique-key mapping, include vertex ids and exclude
               // edge ids.
               return new Neo4JGraphSource("neo4j", configuration, VertexKeyMap.EMPTY, true , false);
            } else {
                throw new RuntimeException("Graph Source Not Supported");
            }
        }

        public enum GraphDBType {
            NEO4J, TITAN
        };

    }

    static class GraphFileBuilder extends AbstractGraphFileBuilder {

        private final String filename;
        /**
         * Null means open() derives the format from the file with
         * FileInMemoryGraphSource.extractFormat.
         */
        private String format = null;
        private VertexKeyMap vertexKeyMap = VertexKeyMap.EMPTY;
        protected boolean withVertexId = false;
        protected boolean withEdgeId = false;
        /**
         * When set, a single file is opened as a DSEFileGraphSource instead of a
         * FileInMemoryGraphSource.
         */
        private boolean dse = false;


        private GraphFileBuilder(String filename) {
            Preconditions.checkArgument(StringUtils.isNotBlank(filename), "Invalid filename");
            this.filename = filename;
        }

        public GraphFileBuilder format(String format) {
            Preconditions.checkArgument(StringUtils.isNotBlank(format), "Invalid format");
            this.format = format;
            return this;
        }

        public GraphFileBuilder setVertexUniqueKeys(VertexKeyMap vertexKeyMap) {
            this.vertexKeyMap = vertexKeyMap;
            return this;
        }

        public GraphFileBuilder setVertexUniqueKeys(Map vertexKeyMap) {
            return setVertexUniqueKeys(VertexKeyMap.of(vertexKeyMap));
        }

        public GraphFileBuilder withVertexId() {
            withVertexId = true;
            return this;
        }

        public GraphFileBuilder withEdgeId() {
            withEdgeId = true;
            return this;
        }

        public GraphFileBuilder gryo() {
            return format("gryo");
        }

        public GraphFileBuilder graphml() {
            return format("graphml");
        }

        public GraphFileBuilder graphson() {
            return format("graphson");
        }

        public GraphFileBuilder dse() {
            dse = true;
            return this;
        }

        @Override
        public GraphSource open() {
            java.io.File fromFile = new java.io.File(filename);

            // With no unique-key mapping, vertex ids are switched on even if withVertexId() was
            // never called, and the flag stays set on the builder for any later open().
            if (vertexKeyMap.equals(VertexKeyMap.EMPTY)) withVertexId = true;

            // A directory is treated as an embedded Neo4j store, with meta- and multi-properties
            // enabled and the Neo4j cache type set to "none" through the pass-through
            // configuration prefix.
            if (fromFile.isDirectory()) {
                final BaseConfiguration config = new BaseConfiguration();

                config.setProperty(Neo4jGraph.CONFIG_DIRECTORY, fromFile.getAbsolutePath());
                config.setProperty(Neo4jGraph.CONFIG_META_PROPERTIES, true);
                config.setProperty(Neo4jGraph.CONFIG_MULTI_PROPERTIES, true);
                config.setProperty(Neo4jGraph.CONFIG_CONF + ".cache_type", "none");
                return new Neo4JGraphSource("neo4j", config, vertexKeyMap, withVertexId, withEdgeId);
            } else if (fromFile.exists()) {
                return dse ?
                        new DSEFileGraphSource(fromFile, format == null ? FileInMemoryGraphSource.extractFormat(fromFile) : format,
                                vertexKeyMap, withVertexId, withEdgeId) :
                        new FileInMemoryGraphSource(fromFile, format == null ? FileInMemoryGraphSource.extractFormat(fromFile) : format,
                                vertexKeyMap, withVertexId, withEdgeId);
            } else {
                // Paths that are neither directories nor existing files fail here rather than in
                // file().
                throw new IllegalArgumentException("Invalid graph data source: " + filename);
            }
        }
    }
}
