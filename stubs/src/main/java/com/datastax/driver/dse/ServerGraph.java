// Stand-in for a graph of the DSE graph server (see README: stubs/): a TinkerGraph with a schema model.
// Vertex ids are maps: a label with partition/clustering keys gets {~label, its id keys}, any other
// label a generated {~label, community_id, member_id}.
package com.datastax.driver.dse;

import com.datastax.bdp.graph.api.model.IdPropertyKey;
import com.datastax.bdp.graph.api.model.Schema;
import com.datastax.bdp.graph.api.model.VertexLabel;
import com.datastax.shaded.tinkerpop.gremlin.process.computer.GraphComputer;
import com.datastax.shaded.tinkerpop.gremlin.structure.Edge;
import com.datastax.shaded.tinkerpop.gremlin.structure.Graph;
import com.datastax.shaded.tinkerpop.gremlin.structure.T;
import com.datastax.shaded.tinkerpop.gremlin.structure.Transaction;
import com.datastax.shaded.tinkerpop.gremlin.structure.Vertex;
import com.datastax.shaded.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;

public class ServerGraph implements Graph {
    private final TinkerGraph tinker;
    private final Schema schema = new Schema();
    private final AtomicLong communities = new AtomicLong();

    ServerGraph() {
        BaseConfiguration configuration = new BaseConfiguration();
        configuration.setProperty(TinkerGraph.GREMLIN_TINKERGRAPH_VERTEX_ID_MANAGER, TinkerGraph.DefaultIdManager.ANY.name());
        tinker = TinkerGraph.open(configuration);
    }

    public Schema schemaModel() {
        return schema;
    }

    TinkerGraph tinker() {
        return tinker;
    }

    /** Keeps a TinkerGraph index on every key that a vertex index of the schema names. */
    void indexVertexIndexKeys() {
        // DSE answers vertex-index lookups from its own indexes, but here keys are indexed in
        // TinkerGraph only after a script has run, so lookups inside the script that declares the
        // index run without one, giving the same results more slowly.
        schema.vertexLabels().forEach(l -> l.vertexIndices().forEach(i -> i.propertyKeys().forEach(k -> {
            if (!tinker.getIndexedKeys(Vertex.class).contains(k.name())) tinker.createIndex(k.name(), Vertex.class);
        })));
    }

    @Override
    public Vertex addVertex(Object... keyValues) {
        Map<Object, Object> given = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) given.put(keyValues[i], keyValues[i + 1]);
        if (given.containsKey(T.id)) return tinker.addVertex(keyValues);
        // Labels and properties that the schema does not define are stored all the same here,
        // while DSE in its Production schema mode rejects them.
        String label = given.containsKey(T.label) ? given.get(T.label).toString() : Vertex.DEFAULT_LABEL;
        Map<String, Object> id = new LinkedHashMap<>();
        id.put(T.label.getAccessor(), label);
        VertexLabel vertexLabel = schema.vertexLabel(label);
        if (vertexLabel != null && !vertexLabel.hasStandardId()) {
            for (IdPropertyKey key : vertexLabel.idPropertyKeys()) {
                if (given.get(key.name()) == null)
                    throw new IllegalArgumentException("Missing id key " + key.name() + " for vertex label " + label);
                id.put(key.name(), given.get(key.name()));
            }
        } else {
            id.put("community_id", communities.incrementAndGet());
            id.put("member_id", 0L);
        }
        Object[] withId = Arrays.copyOf(keyValues, keyValues.length + 2);
        withId[keyValues.length] = T.id;
        withId[keyValues.length + 1] = id;
        return tinker.addVertex(withId);
    }

    @Override
    public <C extends GraphComputer> C compute(Class<C> graphComputerClass) {
        return tinker.compute(graphComputerClass);
    }

    @Override
    public GraphComputer compute() {
        return tinker.compute();
    }

    @Override
    public Iterator<Vertex> vertices(Object... vertexIds) {
        return tinker.vertices(vertexIds);
    }

    @Override
    public Iterator<Edge> edges(Object... edgeIds) {
        return tinker.edges(edgeIds);
    }

    @Override
    public Transaction tx() {
        return tinker.tx();
    }

    @Override
    public void close() {
        tinker.close();
    }

    @Override
    public Variables variables() {
        return tinker.variables();
    }

    @Override
    public Configuration configuration() {
        return tinker.configuration();
    }

    @Override
    public Features features() {
        return tinker.features();
    }
}
