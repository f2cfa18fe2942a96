/*
 * Loader for a first pass that only gathers vertex get-or-create records: every lookup returns
 * ElementHandle.NONE, and property and edge operations throw. Because loadIdentifiableVerticesOnly
 * returns true, the mapping code skips labels, edges and properties in this pass. completeLoad
 * sends the gathered records to the driver in one batch, checks that the result count matches, and
 * promotes the results into the shared VertexCache.
 */
package com.datastax.dsegraphloader.impl.loader.vertex;

import com.datastax.dsegraphloader.impl.loader.InternalLoader;
import com.datastax.dsegraphloader.impl.loader.driver.SafeGraphDriver;
import com.datastax.dsegraphloader.impl.loader.element.SchemaReference;
import com.datastax.dsegraphloader.impl.loader.element.VertexLabelReference;
import com.datastax.dsegraphloader.impl.mapping.Loader;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VertexLoader implements InternalLoader<ElementHandle> {

    private final SchemaReference schema;
    private final VertexCache cache;
    private final SafeGraphDriver driver;
    /**
     * Pending records in the order they were queued; their index must line up with the driver's
     * result list.
     */
    private final List<GetOrCreateVertexRecord> vertices;

    public VertexLoader(SafeGraphDriver driver, SchemaReference schema, VertexCache cache, int noRecords) {
        this.schema = schema;
        this.cache = cache;
        this.driver = driver;
        this.vertices = new ArrayList<>(noRecords);
    }


    @Override
    public void setProperty(ElementHandle element, String keyName, Object value, Loader.Existence existence) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ElementHandle addVertexProperty(ElementHandle element, String keyName, Object value, String[] keys, Loader.Existence existence) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ElementHandle addEdge(ElementHandle outVertex, String label, ElementHandle inVertex, String[] keys, Loader.Existence existence) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ElementHandle addAnonymousVertex(Loader.VertexLabel vertexLabel) {
        return ElementHandle.NONE;
    }

    @Override
    public ElementHandle getVertexById(Object id) {
        return ElementHandle.NONE;
    }

    @Override
    public ElementHandle getVertexByCustomId(Loader.VertexLabel vertexLabel, Map<String, Object> keyMap, Loader.Existence existence) {
        // Records expected to exist already need no create, so they are not queued; custom-id
        // records are not deduplicated through the cache, so each call queues one.
        if(existence != Loader.Existence.PRESENT) {
            InternalVertexId vid = cache.getIdentifier((VertexLabelReference)vertexLabel, keyMap, true);
            vertices.add(new GetOrCreateVertexRecord(vid, existence));
        }
        return ElementHandle.NONE;
    }

    @Override
    public ElementHandle getVertexByUid(Loader.VertexLabel vertexLabel, Map<String, Object> keyMap, Loader.Existence existence) {
        InternalVertexId vid = cache.getIdentifier((VertexLabelReference)vertexLabel, keyMap, false);
        // putIfAbsent returns null only the first time an identifier is seen, so e.g. two rows
        // with the same uid keys queue a single record.
        if (cache.putIfAbsent(vid) == null) { //only add if it wasn't already there
            vertices.add(new GetOrCreateVertexRecord(vid, existence));
        }
        return ElementHandle.NONE;
    }

    @Override
    public VertexLabelReference getVertexLabel(String labelName) {
        return schema.vertexLabel(labelName);
    }

    @Override
    public boolean loadIdentifiableVerticesOnly() {
        return true;
    }

    @Override
    public void completeLoad() {
        // A null result from the driver means nothing is promoted; a count mismatch throws before
        // promote, leaving those identifiers in the in-memory map.
        if(!vertices.isEmpty()){
            List<Map> vertexIds = driver.tryGetOrCreateVertices(vertices);
            if(vertexIds==null) {
                //No vertex ids returned, nothing to promote
                return;
            }
            Preconditions.checkArgument(vertexIds.size()==vertices.size(), "Number of get-or-create records [%s] doesn't match number of returned vertices [%s]",
                    vertices.size(),vertexIds.size());
            cache.promote(vertices, vertexIds);
        }
    }

}
