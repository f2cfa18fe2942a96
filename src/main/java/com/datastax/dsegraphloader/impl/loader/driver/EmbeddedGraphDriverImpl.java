/*
 * Implements the graph driver against an in-process TinkerPop Graph. The constructor scans every
 * vertex and edge once to build a SchemaReference of labels, vertex id components and property key
 * cardinalities. updateSchema only merges new definitions into that in-memory schema.
 * getOrCreateVertices resolves each record to a map id, either taken directly from the record or
 * found by label and key values, creating the vertex when its existence allows. add then writes
 * edges and vertex properties, and anonymous vertices are tied to their records through
 * VertexProxy identifiers. Both write methods commit once per batch when the graph supports
 * transactions.
 */
package com.datastax.dsegraphloader.impl.loader.driver;

import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.driver.core.VersionNumber;
import com.datastax.dsegraphloader.exception.LoadingException;
import com.datastax.dsegraphloader.exception.TemporaryException;
import com.datastax.dsegraphloader.impl.loader.element.EdgeLabelReference;
import com.datastax.dsegraphloader.impl.loader.element.IndexDefinition;
import com.datastax.dsegraphloader.impl.loader.element.PropertyKeyDefinition;
import com.datastax.dsegraphloader.impl.loader.element.Registration;
import com.datastax.dsegraphloader.impl.loader.element.SchemaElementDefinition;
import com.datastax.dsegraphloader.impl.loader.element.SchemaReference;
import com.datastax.dsegraphloader.impl.loader.element.VertexLabelReference;
import com.datastax.dsegraphloader.impl.loader.relations.CreateAnonymousVertexRecord;
import com.datastax.dsegraphloader.impl.loader.relations.CreateEdgeRecord;
import com.datastax.dsegraphloader.impl.loader.relations.CreatePropertyRecord;
import com.datastax.dsegraphloader.impl.loader.relations.CreateRecord;
import com.datastax.dsegraphloader.impl.loader.vertex.GetOrCreateVertexRecord;
import com.datastax.dsegraphloader.impl.loader.vertex.InternalVertexId;
import com.datastax.dsegraphloader.impl.loader.vertex.VertexHandle;
import com.datastax.dsegraphloader.impl.mapping.Loader;
import com.datastax.dsegraphloader.util.SystemInfo;
import com.datastax.shaded.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversal;
import com.datastax.shaded.tinkerpop.gremlin.structure.Edge;
import com.datastax.shaded.tinkerpop.gremlin.structure.Element;
import com.datastax.shaded.tinkerpop.gremlin.structure.Graph;
import com.datastax.shaded.tinkerpop.gremlin.structure.T;
import com.datastax.shaded.tinkerpop.gremlin.structure.Vertex;
import com.datastax.shaded.tinkerpop.gremlin.structure.VertexProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedGraphDriverImpl implements GraphDriver {

    private static final Logger log = LoggerFactory.getLogger(EmbeddedGraphDriverImpl.class);
    /**
     * Key of the single-entry map id that addVertex gives new vertices. During schema inference, a
     * map id holding only this key counts as a standard id.
     */
    private static final String DEFAULT_ID_KEY = "uuid";

    private final Graph graph;
    /**
     * Produces a fresh random UUID string on each call, used as the id value for created vertices.
     */
    private final Supplier<String> uuidSupplier = () -> UUID.randomUUID().toString();

    /**
     * Not final because updateSchema replaces it when the call is not a dry run.
     */
    private SchemaReference schema;

    public EmbeddedGraphDriverImpl(Graph graph) {
        this.graph = graph;
        // Inference reads the whole graph, so building this driver costs time proportional to the
        // graph size.
        this.schema = inferSchema(graph);
    }

    /**
     * Collects vertex labels with their id component keys, edge labels and property key
     * cardinalities, then feeds them to a schema builder. For vertex labels, put overwrites, so
     * the last vertex seen with a label decides that label's id components.
     */
    private SchemaReference inferSchema(Graph graph) {
        Map<String,Set<String>> vlabels = new HashMap<>(100);
        Set<String> elabels = new HashSet<>(100);
        Map<String,Cardinality> keys = new HashMap<>(200);

        Iterator<Vertex> iterator = graph.vertices();
        while (iterator.hasNext()) {
            Vertex next = iterator.next();
            Object vid = next.id();
            Set<String> idComps = Collections.emptySet();
            if (vid instanceof Map) {
                Map<String, Object> vidMap = (Map<String, Object>) vid;
                // Examples: id {uuid: u} gives no components, which means a standard id; {name: n}
                // gives {name}; {uuid: u, name: n} has size 2, so it gives both keys; an empty map
                // gives no components.
                if (vidMap.size()>1 || (!vidMap.isEmpty() && !vidMap.containsKey(DEFAULT_ID_KEY))) {
                    idComps = vidMap.keySet();
                }
            }
            vlabels.put(next.label(), idComps);
            for (String pKey : next.keys()) {
                int size = Iterators.size(next.properties(pKey));
                // A key becomes Multiple as soon as any vertex holds more than one value for it,
                // and Multiple is never downgraded. For example, one value on A gives Single, two
                // on B give Multiple, and one on C leaves it Multiple.
                if (!keys.containsKey(pKey) || (keys.get(pKey)== Cardinality.Single && size > 1)) {
                    keys.put(pKey, size>1?Cardinality.Multiple:Cardinality.Single);
                }
                // Meta-property keys are recorded as Single only when not already known, so they
                // never override a cardinality derived from vertex properties.
                Iterator<VertexProperty<Object>> propertyIterator = next.properties(pKey);
                while (propertyIterator.hasNext()) {
                    Iterator<String> metaKeyIterator = propertyIterator.next().keys().iterator();
                    while (metaKeyIterator.hasNext()) {
                        String metaKey = metaKeyIterator.next();
                        if (!keys.containsKey(metaKey)) {
                            keys.put(metaKey, Cardinality.Single);
                        }
                    }
                }
            }
        }
        Iterator<Edge> edgeIterator = graph.edges();
        while (edgeIterator.hasNext()) {
            Edge next = edgeIterator.next();
            elabels.add(next.label());
            // Edge property keys follow the same first-seen-as-Single rule as meta-property keys.
            for (String metaKey : next.keys()) {
                if (!keys.containsKey(metaKey)) {
                    keys.put(metaKey, Cardinality.Single);
                }
            }
        }

        SchemaReference.Builder schemaBuilder = new SchemaReference.Builder();
        for (Map.Entry<String, Set<String>> vlabel : vlabels.entrySet()) {
            // The standard-id flag is true exactly when no custom id components were found for the
            // label.
            schemaBuilder.addVertexLabel(vlabel.getKey(), vlabel.getValue().isEmpty(), vlabel.getValue());
        }
        for (String elabel : elabels) {
            schemaBuilder.addEdgeLabel(elabel);
        }
        for (Map.Entry<String, Cardinality> propertyKey : keys.entrySet()) {
            schemaBuilder.addPropertyKey(propertyKey.getKey(), propertyKey.getValue());
        }

        // Rolls back the read transaction left open by the scan, so no transaction stays pending
        // after construction.
        if (graph.features().graph().supportsTransactions()) {
            graph.tx().rollback();
        }
        return schemaBuilder.build();
    }

    @Override
    public SchemaReference getSchema() throws TemporaryException {
        return schema;
    }

    @Override
    public String updateSchema(Collection<? extends SchemaElementDefinition> schemaElements,
                               Collection<Registration> registrations,
                               Collection<IndexDefinition> indexes,
                               boolean dryRun) throws TemporaryException {
        // Starts from the current schema and adds each definition. Anything that is neither a
        // vertex label nor an edge label reference is handled as a property key definition.
        SchemaReference.Builder schemaBuilder = new SchemaReference.Builder();
        schemaBuilder.addAll(schema);
        for (SchemaElementDefinition def : schemaElements) {
            if (def instanceof VertexLabelReference) {
                VertexLabelReference vlabel = (VertexLabelReference) def;
                schemaBuilder.addVertexLabel(vlabel.name(), vlabel.hasStandardId(),vlabel.idPropertyKeys());
            } else if (def instanceof EdgeLabelReference) {
                schemaBuilder.addEdgeLabel(((EdgeLabelReference) def).name());
            } else {
                PropertyKeyDefinition key = (PropertyKeyDefinition)def;
                schemaBuilder.addPropertyKey(key.name(), key.cardinality());
            }
        }
        //TODO: process indexes
        SchemaReference newSchema = schemaBuilder.build();
        // A dry run still builds the merged schema but keeps the current one. The summary returned
        // is a fixed string either way.
        if (!dryRun) this.schema = newSchema;
        return "Internal SchemaReference is used for embedded graph tests";
    }

    @Override
    public List<Map> getOrCreateVertices(List<GetOrCreateVertexRecord> vertices) throws TemporaryException {
        // Returns one id per record, in the same order as the input list.
        List<Map> ids = new ArrayList<>(vertices.size());
        for (GetOrCreateVertexRecord vertex : vertices) {
            InternalVertexId vid = vertex.getInternalVertexId();
            Map id;
            // The record's map id is used as is, and a vertex with that id and label is added only
            // when none exists yet.
            if (vid.getHeader().isDirectlyIdentifiable()) { //direct identifiable - no need to look for this vertex
                id = vid.getVertexId();
                if (!graph.vertices(id).hasNext()) graph.addVertex(T.label, vid.getHeader().getVertexLabel().name(), T.id, id);
            } else { //We need to query for this ID and retrieve the vertex id or create it
                Vertex v = null;
                // ABSENT skips the lookup and PRESENT forbids creation below. Any other value,
                // such as MAYBE set by SafeGraphDriver on a retry, looks up first and then creates
                // if nothing was found.
                if (vertex.getExistence()!= Loader.Existence.ABSENT) {
                    GraphTraversal<Vertex, Vertex> query = graph.traversal().V().hasLabel(vid.getHeader().getVertexLabel().name());
                    for (Map.Entry<String, Object> entry : vid.getValuesAsMap().entrySet()) {
                        query.has(entry.getKey(), entry.getValue());
                    }
                    if (query.hasNext()) {
                        v = query.next();
                        // A lookup that matches two or more vertices fails instead of picking one.
                        if (query.hasNext()) throw new IllegalArgumentException("Not unique: " + vid.toString());
                    }
                }
                if (v == null && vertex.getExistence()!= Loader.Existence.PRESENT) {
                    // The new vertex gets a generated uuid id, and its identifying values become
                    // properties so later lookups with the same values find it.
                    v = addVertex(vid.getHeader().getVertexLabel().name());
                    for (Map.Entry<String, Object> entry : vid.getValuesAsMap().entrySet()) {
                        try {
                            v.property(entry.getKey(), entry.getValue());
                        } catch (Exception ex) {
                            // A failed write becomes a LoadingException with context, naming a null
                            // key or null value when that was the cause.
                            if (entry.getKey() == null) {
                                throw new LoadingException(String.format("Null property key encountered while loading %s, for label %s, for values %s", vid, v.label(), entry), ex);
                            }
                            if (entry.getValue() == null) {
                                throw new LoadingException(String.format("Null property value encountered while loading %s, for label %s, for values %s", vid, v.label(), entry), ex);
                            }
                            throw new LoadingException(String.format("Could not set property while loading %s, for label %s, for values %s", vid, v.label(), entry), ex);
                        }

                    }
                }
                // Reached with null only when existence is PRESENT and no vertex matched.
                Preconditions.checkArgument(v != null, "Could not find vertex: %s", vid);
                id = (Map)v.id();
            }
            ids.add(id);
        }
        // A single commit covers the whole batch. An exception thrown earlier leaves the batch's
        // writes uncommitted.
        if (graph.features().graph().supportsTransactions()) graph.tx().commit();
        return ids;
    }

    private Vertex addVertex(String vlabel) {
        return graph.addVertex(T.label, vlabel,
                T.id, Collections.singletonMap(DEFAULT_ID_KEY, uuidSupplier.get()));
    }

    /**
     * Anonymous records keep a VertexProxy identifier after their first creation, so the edge pass
     * and the property pass resolve the same record to the same vertex. Without createIfAbsent an
     * uncreated anonymous record yields null. Other handles are looked up by id, and
     * getOnlyElement throws if zero or several vertices match.
     */
    private Vertex getVertex(VertexHandle vhandle, boolean createIfAbsent) {
        if (vhandle instanceof CreateAnonymousVertexRecord) {
            CreateAnonymousVertexRecord cvr = (CreateAnonymousVertexRecord) vhandle;
            if (cvr.hasIdentifier()) {
                return ((VertexProxy) cvr.getIdentifier()).getVertex();
            } else {
                if (createIfAbsent) {
                    Vertex v = addVertex(cvr.label);
                    cvr.setIdentifier(new VertexProxy(v));
                    return v;
                } else {
                    return null;
                }
            }
        } else {
            return Iterators.getOnlyElement(graph.vertices(vhandle.getVertexId()));
        }
    }

    private void setProperties(Element element, Map<String,Object> properties) {
        for (Map.Entry<String, Object> prop : properties.entrySet()) {
            element.property(prop.getKey(), prop.getValue());
        }
    }

    /**
     * With uniqueness keys, only those keys that have a non-null value filter the traversal;
     * otherwise every property filters it. For example, keys [since] with {since: 2010, weight:
     * 0.5} adds only has(since, 2010). Empty keys with empty properties return the traversal
     * unchanged.
     */
    private <E> GraphTraversal<Vertex,E> qualifyTraversal(GraphTraversal<Vertex,E> traversal, String[] keys, Map<String, Object> properties) {
        if (keys.length > 0) {
            for (String key : keys) {
                if (properties.get(key)!=null) traversal = traversal.has(key,properties.get(key));
            }
        } else {
            for (Map.Entry<String, Object> prop : properties.entrySet()) {
                traversal = traversal.has(prop.getKey(), prop.getValue());
            }
        }
        return traversal;
    }

    @Override
    public void add(List<CreateRecord> additions) throws TemporaryException {
        // All edge records are processed before any property records.
        for (CreateEdgeRecord cer : Iterables.filter(additions, CreateEdgeRecord.class)) {
            Edge addedEdge = null;
            if (cer.getExistence()!= Loader.Existence.ABSENT) {
                GraphTraversal<Vertex,Edge> traversal;
                Vertex vout = getVertex(cer.out, false);
                Vertex vin = getVertex(cer.in, false);
                if (vout != null) {
                    // When the out vertex exists, the search covers its outgoing edges with the
                    // label. If the in vertex also exists, the as/select pair keeps only edges
                    // whose head is that vertex while still returning the edge.
                    traversal = graph.traversal().V(vout).outE(cer.label);
                    traversal = qualifyTraversal(traversal, cer.getUniquenessKeys(), cer.getProperties());
                    if (vin != null) {
                        traversal = traversal.as("e").inV().is(vin).select("e");
                    }
                } else if (vin != null) {
                    // With only the in vertex known, incoming edges of the label are matched
                    // without any check on their tail.
                    traversal = graph.traversal().V(vin).inE(cer.label);
                    traversal = qualifyTraversal(traversal, cer.getUniquenessKeys(), cer.getProperties());
                } else {
                    // Neither endpoint exists yet, so no edge can match; it is created below.
                    traversal = null;
                }
                // The first matching edge is reused; when none is found, the edge is created
                // below.
                addedEdge = traversal == null ? null : traversal.tryNext().orElse(null);
            }
            if (addedEdge == null) {
                // Creating endpoints here also creates anonymous vertices and records them on
                // their records for later lookups.
                Vertex vout = getVertex(cer.out, true);
                Vertex vin = getVertex(cer.in, true);
                addedEdge = vout.addEdge(cer.label, vin);
            }
            // Properties are written to both reused and new edges, so existing values under the
            // same keys are overwritten.
            setProperties(addedEdge, cer.getProperties());
        }
        for (CreatePropertyRecord cpr : Iterables.filter(additions, CreatePropertyRecord.class)) {
            // An anonymous vertex that no edge has created yet is created here.
            Vertex v = getVertex(cpr.vertex, true);
            if (v != null) {
                VertexProperty addedProperty = null;
                if (cpr.getExistence()!= Loader.Existence.ABSENT) {
                    // Matches an existing property with the same key and value, then narrows the
                    // match by the record's meta-properties.
                    GraphTraversal<Vertex, ?> traversal = graph.traversal().V(v).properties(cpr.key).hasValue(cpr.value);
                    traversal = qualifyTraversal(traversal, cpr.getUniquenessKeys(), cpr.getProperties());
                    addedProperty = (VertexProperty) traversal.tryNext().orElse(null);
                }
                if (addedProperty == null) {
                    // List cardinality appends another value under the key instead of replacing
                    // the existing ones.
                    addedProperty = v.property(VertexProperty.Cardinality.list, cpr.key, cpr.value);
                }
                setProperties(addedProperty, cpr.getProperties());
            }
        }
        if (graph.features().graph().supportsTransactions()) graph.tx().commit();
    }

    @Override
    public void close() {
        // A failure to close is logged and not rethrown.
        try {
            graph.close();
        } catch (Exception e) {
            log.error("Could not close graph",e);
        }
    }

    @Override
    public Set<VersionNumber> dseVersions() {
        // Reports a single version, the one given by SystemInfo.
        return ImmutableSet.of(SystemInfo.version());
    }

    /**
     * Handle given to an anonymous record once its vertex is created. getVertexId exposes that
     * vertex's map id.
     */
    private final class VertexProxy implements VertexHandle {
        private final Vertex vertex;

        public VertexProxy(Vertex vertex) {
            this.vertex = vertex;
        }

        Vertex getVertex() {
            return vertex;
        }

        @Override
        public Map<String, Object> getVertexId() {
            return (Map)getVertex().id();
        }
    }

}
