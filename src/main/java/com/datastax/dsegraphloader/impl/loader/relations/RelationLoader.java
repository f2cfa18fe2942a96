/*
 * Queues edges, vertex properties and anonymous vertices as create records in one list, and
 * completeLoad hands the whole list to the driver. Lookups add no records; they resolve handles
 * through the vertex cache or wrap a given id map. The add methods return the records themselves,
 * so properties set on them later land in records already queued.
 */
package com.datastax.dsegraphloader.impl.loader.relations;

import com.datastax.dsegraphloader.impl.loader.InternalLoader;
import com.datastax.dsegraphloader.impl.loader.driver.SafeGraphDriver;
import com.datastax.dsegraphloader.impl.loader.element.SchemaReference;
import com.datastax.dsegraphloader.impl.loader.element.VertexLabelReference;
import com.datastax.dsegraphloader.impl.loader.vertex.ElementHandle;
import com.datastax.dsegraphloader.impl.loader.vertex.InternalVertexId;
import com.datastax.dsegraphloader.impl.loader.vertex.VertexCache;
import com.datastax.dsegraphloader.impl.loader.vertex.VertexHandle;
import com.datastax.dsegraphloader.impl.mapping.Loader;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RelationLoader implements InternalLoader<ElementHandle> {

    /**
     * Empty key array used when setProperty falls back to a vertex property, so no uniqueness keys
     * apply.
     */
    private static final String[] NO_KEYS = new String[0];

    private final SchemaReference schema;
    private final VertexCache cache;
    private final SafeGraphDriver driver;

    private final List<CreateRecord> records;


    public RelationLoader(SafeGraphDriver driver, SchemaReference schema, VertexCache cache, int noRecords) {
        this.schema=schema;
        this.cache=cache;
        this.driver=driver;
        records = new ArrayList<>(noRecords);
    }

    @Override
    public void completeLoad() {
        // Skipped when nothing was queued. The list is not cleared here.
        if (!records.isEmpty()) driver.tryAdd(records);
    }

    @Override
    public void setProperty(ElementHandle elementHandle, String key, Object value, Loader.Existence existence) {
        // A record handle stores the property in its own map. Any other handle must be a vertex,
        // and it gets a new property record with no uniqueness keys.
        if (elementHandle instanceof RelationRecord) {
            ((RelationRecord)elementHandle).setProperty(key,value);
        } else {
            addVertexProperty(elementHandle, key,value,NO_KEYS,existence);
        }
    }

    @Override
    public ElementHandle addVertexProperty(ElementHandle elementHandle, String key, Object value,
                                 String[] uniquenessKeys, Loader.Existence existence) {
        // Any handle that is not a vertex handle, including an edge or property record, throws
        // IllegalArgumentException.
        Preconditions.checkArgument(elementHandle instanceof VertexHandle);
        CreatePropertyRecord prop = new CreatePropertyRecord((VertexHandle) elementHandle,key,value,uniquenessKeys,existence);
        records.add(prop);
        return prop;
    }

    @Override
    public ElementHandle addEdge(ElementHandle out, String label, ElementHandle in,
                           String[] uniquenessKeys, Loader.Existence existence) {
        // Both ends must be vertex handles. An anonymous vertex record qualifies, so an edge can
        // point at a vertex whose id is set later.
        Preconditions.checkArgument(out instanceof VertexHandle && in instanceof VertexHandle);
        CreateEdgeRecord edge = new CreateEdgeRecord((VertexHandle) out,(VertexHandle) in,label,uniquenessKeys,existence);
        records.add(edge);
        return edge;
    }

    @Override
    public ElementHandle addAnonymousVertex(Loader.VertexLabel vertexLabel) {
        CreateAnonymousVertexRecord vertex = new CreateAnonymousVertexRecord(vertexLabel.name());
        records.add(vertex);
        return vertex;
    }

    @Override
    public ElementHandle getVertexById(Object id) {
        // Only map ids are accepted, and the map is wrapped without a cache lookup.
        Preconditions.checkArgument(id!=null && id instanceof Map, "Invalid vertex id (only supporting map): %s",id);
        return new VertexMapId((Map) id);
    }

    @Override
    public ElementHandle getVertexByCustomId(Loader.VertexLabel vertexLabel, Map<String, Object> id, Loader.Existence existence) {
        // Passes true as the cache's final flag, while getVertexByUid passes false.
        return cache.getIdentifier((VertexLabelReference)vertexLabel,id,true);
    }

    @Override
    public ElementHandle getVertexByUid(Loader.VertexLabel vertexLabel, Map<String, Object> id, Loader.Existence existence) {
        InternalVertexId vid = cache.get((VertexLabelReference)vertexLabel,id,false);
        // A missing cache entry throws IllegalArgumentException naming the label and id, instead
        // of returning null.
        Preconditions.checkArgument(vid!=null, "Could not find vertex identifier (label: %s, id: %s)",vertexLabel,id);
        return vid;
    }

    @Override
    public VertexLabelReference getVertexLabel(String label) {
        return schema.vertexLabel(label);
    }

}
