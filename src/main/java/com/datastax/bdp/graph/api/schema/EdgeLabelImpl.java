/*
 * Holds the state behind the EdgeLabel DSL and applies it to a Schema model. Cardinality, ttl and
 * ifNotExists go straight into a builder obtained from the schema at construction. Property names
 * and connection pairs are buffered in lists until create() or add() runs. create() puts the
 * properties into the builder and adds it, while add() attaches the properties to the stored
 * label. Both then register each pair as an OUT adjacency on its vertex label. describe() rebuilds
 * DSL text from the stored schema, not from the buffers.
 */
package com.datastax.bdp.graph.api.schema;

import com.datastax.bdp.graph.api.model.Adjacency;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.shaded.tinkerpop.gremlin.structure.Direction;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.javatuples.Pair;

public class EdgeLabelImpl {

    private final String name;
    /**
     * Not final because single, multiple, ifNotExists and ttl each store the builder returned to
     * them, so later calls and create() see every setting.
     */
    private com.datastax.bdp.graph.api.model.EdgeLabel.Builder builder;
    private final com.datastax.bdp.graph.api.model.Schema schema;
    /**
     * Property names in call order; duplicates are kept as given.
     */
    private final List<String> propertyKeys = new ArrayList<>();
    /**
     * Each pair holds (vertex label name, other label name). The first element names the vertex
     * label that receives the OUT adjacency.
     */
    private final List<Pair<String, String>> connections = new ArrayList<>();

    EdgeLabelImpl(com.datastax.bdp.graph.api.model.Schema schema, String name) {
        this.schema = schema;
        this.name = name;
        builder = schema.buildEdgeLabel(name);
    }

    void connection(String incoming, String outgoing) {
        connections.add(Pair.with(incoming, outgoing));
    }

    void properties(String propertyName, String... otherNames) {
        propertyKeys.add(propertyName);
        propertyKeys.addAll(Arrays.asList(otherNames));
    }

    void single() {
        builder = builder.single();
    }

    void multiple() {
        builder = builder.multiple();
    }

    void ifNotExists() {
        builder = builder.ifNotExists();
    }

    void ttl(int timeToLiveInSeconds) {
        // Seconds become a Duration here, and describeEdgeLabel turns it back with getSeconds().
        // For example, ttl(3600) is shown as .ttl(3600).
        builder = builder.ttl(Duration.ofSeconds(timeToLiveInSeconds));
    }

    String describe() {
        String result = describeEdgeLabel();

        String connectStr = describeConnections();
        // describeConnections returns an empty string when there are no outgoing adjacencies, so
        // the second line is added only when some exist.
        if (StringUtils.isNotBlank(connectStr)) result += "\n" + connectStr;

        return result;
    }

    String describeEdgeLabel() {
        com.datastax.bdp.graph.api.model.EdgeLabel edgeLabel = getEdgeLabel();

        StringBuilder s = new StringBuilder();

        s.append("schema.edgeLabel(").append("\"").append(edgeLabel.name()).append("\"").append(")");
        // Any cardinality other than Single is written as multiple().
        if (edgeLabel.cardinality() == Cardinality.Single) {
            s.append(".single()");
        } else {
            s.append(".multiple()");
        }

        if (!edgeLabel.propertyKeys().isEmpty()) {
            s.append(".properties(");
            s.append(edgeLabel.propertyKeys()
                            .stream()
                            .map(it -> "\"" + it.name() + "\"")
                            .collect(Collectors.joining(", ")));
            s.append(")");
        }

        if (edgeLabel.ttl().isPresent()) {
            s.append(".ttl(").append(edgeLabel.ttl().get().getSeconds()).append(")");
        }

        s.append(".create()");
        return s.toString();
    }

    /**
     * getEdgeLabel runs first, so a missing label throws before any adjacencies are looked at.
     */
    String describeConnections() {
        com.datastax.bdp.graph.api.model.EdgeLabel edgeLabel = getEdgeLabel();
        List<Adjacency> adjacencies = getAdjacencies();

        if (!adjacencies.isEmpty()) {
            StringBuilder s = new StringBuilder();
            s.append("schema.edgeLabel(").append("\"").append(edgeLabel.name()).append("\"").append(")");

            // Writes one connection() per adjacency: the owning vertex label first, then the other
            // label. This is the same argument order that registerConnections reads.
            adjacencies.forEach(adj -> {
                s.append(".connection(")
                        .append("\"")
                        .append(adj.vertexLabel().name())
                        .append("\"").append(", ")
                        .append("\"")
                        .append(adj.otherLabel().name())
                        .append("\"").append(")");
            });

            // Ends with add() rather than create(), so the text replays the connections onto the
            // label made by the first line.
            s.append(".add()");
            return s.toString();
        } else {
            return "";
        }
    }

    /**
     * The label must already exist. Properties go onto the stored label directly and the builder
     * is not used, so cardinality or ttl set in the chain is not applied here.
     */
    void add() {
        com.datastax.bdp.graph.api.model.EdgeLabel edgeLabel = getEdgeLabel();
        propertyKeys.forEach(it -> edgeLabel.addPropertyKey(it));
        registerConnections();
    }

    void create() {
        // Properties are put into the builder before builder.add(), and connections are registered
        // only after the label has been added.
        propertyKeys.forEach(pKey -> builder.addPropertyKeys(pKey));
        builder.add();
        registerConnections();
    }

    boolean exists() {
        return schema.edgeLabel(name) != null;
    }

    /**
     * Looks up each pair's first name. A missing vertex label throws IllegalArgumentException;
     * pairs handled before it stay registered, and a label made by create() stays added.
     */
    private void registerConnections() {
        connections.forEach(it -> {
            com.datastax.bdp.graph.api.model.VertexLabel outV = schema.vertexLabel(it.getValue0());
            if (outV == null) throw new IllegalArgumentException("Vertex label does not exist: " + it.getValue0());
            outV.addAdjacency(name, Direction.OUT, it.getValue1());
        });
    }

    private com.datastax.bdp.graph.api.model.EdgeLabel getEdgeLabel() {
        com.datastax.bdp.graph.api.model.EdgeLabel edgeLabel = schema.edgeLabel(name);
        if (edgeLabel == null)
            throw new IllegalArgumentException("Edge label does not exist: " + name);
        return edgeLabel;
    }

    /**
     * Scans every vertex label and keeps the OUT adjacencies whose edge label equals this one, so
     * each connection is listed once, from its owning vertex label's side.
     */
    private List<Adjacency> getAdjacencies() {
        com.datastax.bdp.graph.api.model.EdgeLabel edgeLabel = getEdgeLabel();
            return schema.vertexLabels()
                    .stream()
                    .flatMap(it ->
                            it.adjacencies()
                                    .stream()
                                    .filter(a -> a.direction() == Direction.OUT && a.edgeLabel().equals(edgeLabel)))
                    .collect(Collectors.toList());
    }
}
