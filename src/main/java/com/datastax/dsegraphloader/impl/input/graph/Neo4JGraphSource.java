/*
 * Opens a Neo4j graph from the given configuration and exposes it as an embedded graph source
 * under the given name, so vertices and edges are read through traversals on that opened graph.
 */
package com.datastax.dsegraphloader.impl.input.graph;

import com.datastax.dsegraphloader.api.VertexKeyMap;
import com.datastax.shaded.tinkerpop.gremlin.neo4j.structure.Neo4jGraph;
import com.datastax.shaded.tinkerpop.gremlin.structure.Graph;

import org.apache.commons.configuration.Configuration;

public class Neo4JGraphSource extends EmbeddedGraphDBSource {
    public Neo4JGraphSource(String name,
                            Configuration configuration, VertexKeyMap vertexKeyMap,
                            boolean withVertexId, boolean withEdgeId) {
        super(name, fromConfiguration(configuration),
                vertexKeyMap, withVertexId, withEdgeId);
    }

    /**
     * Called before the superclass constructor runs, so the graph is open once construction
     * finishes, and any failure to open it surfaces from the constructor.
     */
    private static Graph fromConfiguration(Configuration configuration) {
        return Neo4jGraph.open(configuration);
    }
}
