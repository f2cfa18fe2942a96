/*
 * Dry-run loader that records what a load would touch instead of writing data. Each call resolves
 * labels and property keys through the shared SchemaDiscovery, registers which keys and edge
 * labels attach to which vertex labels, and bumps this loader's atomic counters; the returned
 * references are schema elements, not graph elements. A per-thread last-key marker infers
 * multi-valued vertex properties and is cleared whenever a vertex lookup or creation starts a new
 * vertex. completeLoad turns the counters into a LoadStatistic record.
 */
package com.datastax.dsegraphloader.impl.loader.preparation;

import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.dsegraphloader.impl.loader.InternalLoader;
import com.datastax.dsegraphloader.impl.loader.element.EdgeLabelReference;
import com.datastax.dsegraphloader.impl.loader.element.ElementType;
import com.datastax.dsegraphloader.impl.loader.element.PropertyKeyReference;
import com.datastax.dsegraphloader.impl.loader.element.SchemaElementReference;
import com.datastax.dsegraphloader.impl.loader.element.VertexLabelReference;
import com.datastax.dsegraphloader.impl.mapping.Loader;
import com.datastax.shaded.tinkerpop.gremlin.structure.T;
import com.google.common.base.Preconditions;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreparationLoader implements InternalLoader<SchemaElementReference> {

    private static final Logger log = LoggerFactory.getLogger(PreparationLoader.class);


    private final SchemaDiscovery schema;
    private final LoadStatistic statistics;

    /**
     * One counter per existence value, all filled in the constructor so every lookup in the map
     * finds an entry.
     */
    private final EnumMap<Loader.Existence,AtomicLong> vertexCounters;
    private final AtomicLong edgeCounter, vertexPropertyCount, elementPropertyCount;

    /**
     * Last property key set on the current vertex by this thread; it is null after a new vertex is
     * encountered.
     */
    private final ThreadLocal<String> lastSeenLabelKey = new ThreadLocal<>();

    public PreparationLoader(SchemaDiscovery schema, LoadStatistic statistics) {
        this.schema = schema;
        this.statistics = statistics;
        vertexCounters = new EnumMap<Loader.Existence,AtomicLong>(Loader.Existence.class);
        for (Loader.Existence e : Loader.Existence.values()) vertexCounters.put(e,new AtomicLong(0));
        edgeCounter = new AtomicLong(0);
        vertexPropertyCount = new AtomicLong(0);
        elementPropertyCount = new AtomicLong(0);
    }

    /**
     * Creates or finds the key, ties it to the owning element, and counts it as a vertex property
     * only when the owner is a vertex; any other owner counts as an element property.
     */
    private PropertyKeyReference discoverProperty(SchemaElementReference schemaReference, String keyName, Object o,
                                                 Cardinality cardinality) {
        PropertyKeyReference key = schema.propertyKey(keyName,o,cardinality);
        schema.register(schemaReference,key);
        if (schemaReference.type()== ElementType.VERTEX) vertexPropertyCount.incrementAndGet();
        else elementPropertyCount.incrementAndGet();
        return key;
    }

    // A key repeated back-to-back on the same vertex is treated as multi-valued
    private Cardinality determineCardinality(SchemaElementReference schemaReference, String key) {
        // Non-vertex owners are always single and leave the marker untouched.
        if (schemaReference.type() != ElementType.VERTEX) return Cardinality.Single;
        String lastKey = lastSeenLabelKey.get();
        // Example: keys name, name on one vertex give Single then Multiple, while name, age, name
        // give Single three times, because only the immediately preceding key is compared.
        if (lastKey!=null && lastKey.equals(key)) return Cardinality.Multiple;
        lastSeenLabelKey.set(key);
        return Cardinality.Single;
    }

    private void encounteredNewVertex() {
        lastSeenLabelKey.remove();
    }

    @Override
    public void setProperty(SchemaElementReference schemaReference, String keyName, Object value, Loader.Existence ex) {
        discoverProperty(schemaReference,keyName,value,determineCardinality(schemaReference,keyName));
    }

    @Override
    public SchemaElementReference addVertexProperty(SchemaElementReference schemaReference, String keyName, Object value, String[] keys, Loader.Existence ex) {
        assert schemaReference.type() == ElementType.VERTEX;
        // The key reference is returned, so properties set on it next are registered against the
        // key itself.
        return discoverProperty(schemaReference,keyName,value,determineCardinality(schemaReference,keyName));
    }

    @Override
    public SchemaElementReference addEdge(SchemaElementReference out, String edgeLabelName, SchemaElementReference in, String[] keys, Loader.Existence ex) {
        EdgeLabelReference elabel = schema.edgeLabel(edgeLabelName);
        // The out label, edge label and in label are stored as one registration; repeats collapse
        // into the existing entry.
        schema.register(out, elabel, in);
        edgeCounter.incrementAndGet();
        return elabel;
    }

    @Override
    public SchemaElementReference addAnonymousVertex(Loader.VertexLabel vertexLabel) {
        // A vertex created without an id is counted as absent; the label must be a
        // VertexLabelReference or the cast fails.
        vertexCounters.get(Loader.Existence.ABSENT).incrementAndGet();
        encounteredNewVertex();
        return (VertexLabelReference)vertexLabel;
    }

    @Override
    public SchemaElementReference getVertexById(Object id) {
        // Only map ids carrying a label entry are accepted; anything else raises
        // IllegalArgumentException before any counter changes.
        Preconditions.checkArgument(id!=null && id instanceof Map,"Invalid vertex id (only supporting map): %s",id);
        Map<Object, Object> idMap = (Map<Object,Object>)id;
        Preconditions.checkArgument(idMap.containsKey(T.label.getAccessor()),"Id doesn't contain label: %s",id);
        String label = idMap.get(T.label.getAccessor()).toString();
        // A lookup by existing id counts as a present vertex; the label value is converted with
        // toString.
        vertexCounters.get(Loader.Existence.PRESENT).incrementAndGet();
        encounteredNewVertex();
        return getVertexLabel(label);
    }

    @Override
    public SchemaElementReference getVertexByCustomId(Loader.VertexLabel vertexLabel, Map<String, Object> map, Loader.Existence ex) {
        vertexCounters.get(ex).incrementAndGet();
        // Id components are discovered with fixed Single cardinality, bypassing the repeated-key
        // check and leaving the marker unset until it is cleared below.
        for (Map.Entry<String,Object> props : map.entrySet()) {
            discoverProperty((VertexLabelReference)vertexLabel,props.getKey(),props.getValue(),Cardinality.Single);
        }
        encounteredNewVertex();
        return (VertexLabelReference)vertexLabel;
    }

    @Override
    public SchemaElementReference getVertexByUid(Loader.VertexLabel vertexLabel, Map<String, Object> map, Loader.Existence ex) {
        vertexCounters.get(ex).incrementAndGet();
        for (Map.Entry<String,Object> props : map.entrySet()) {
            discoverProperty((VertexLabelReference)vertexLabel,props.getKey(),props.getValue(),Cardinality.Single);
        }
        // Unlike the custom-id path, the id keys also become a candidate index on the label.
        schema.addIndex((VertexLabelReference)vertexLabel,map.keySet());
        encounteredNewVertex();
        return (VertexLabelReference)vertexLabel;
    }

    @Override
    public VertexLabelReference getVertexLabel(String name) {
        return schema.vertexLabel(name);
    }

    @Override
    public void completeLoad() {
        // Counters are not reset, so each call records the running totals since construction.
        statistics.add(new LoadStatistic.Record(vertexCounters,edgeCounter,vertexPropertyCount,elementPropertyCount));
    }
}
