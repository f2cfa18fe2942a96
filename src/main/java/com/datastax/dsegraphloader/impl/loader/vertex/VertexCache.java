/*
 * Tracks which vertex identifiers have already been seen during a load, in two maps: an in-memory
 * map for identifiers registered but not yet confirmed by the graph, and a MapDB hash map in a
 * temporary file for identifiers promoted once the graph returns their vertex ids. Lookups check
 * the persisted map first, then the in-memory one. putIfAbsent registers new identifiers under a
 * shared read lock, and promote moves confirmed entries from memory to the file-backed map under
 * the exclusive write lock, so a reader never sees an entry missing from both maps mid-move.
 */
package com.datastax.dsegraphloader.impl.loader.vertex;

import com.datastax.dsegraphloader.impl.loader.element.VertexLabelReference;
import com.datastax.dsegraphloader.reporting.Reporter;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.mapdb.DB;
import org.mapdb.DBMaker;

public class VertexCache {

    private final ConcurrentMap<PersistedInternalVertexId, PersistedInternalVertexId> persistentCache;
    private final ConcurrentMap<InternalVertexId, InternalVertexId> temporaryCache;
    private final InternalVertexHeader.Factory headerFactory;
    /**
     * Static, so one lock is shared by every VertexCache instance; concurrent putIfAbsent calls
     * proceed together, while promote excludes them.
     */
    private static ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Reporter reporter;


    public VertexCache(InternalVertexHeader.Factory headerFactory, Reporter reporter) {
        this.headerFactory = headerFactory;
        this.reporter = reporter;
        temporaryCache = new ConcurrentHashMap<>();
        // Temporary-file database with transactions off and partial memory mapping; its files are
        // deleted on close and it closes at JVM shutdown, keeping promoted identifiers on disk
        // rather than in the heap.
        DB db = DBMaker.newTempFileDB().transactionDisable().mmapFileEnablePartial()
                .deleteFilesAfterClose().closeOnJvmShutdown().make();
        persistentCache = db.createHashMap("verticies").make();
    }

    /**
     * Returns null on a miss; on a hit, the header factory is attached to the stored entry before
     * it is handed out. Lookup time is reported in microseconds.
     */
    private InternalVertexId tryGetVertexIdFromPersistentStore(InternalVertexId vertexId) {
        long t1 = System.nanoTime();
        PersistedInternalVertexId retval = persistentCache.get(vertexId);
        if (retval != null) retval.initializeHeader(headerFactory);
        reporter.vertexLookup((System.nanoTime() - t1) / 1000);
        return retval;
    }

    /**
     * Copies the key map into parallel arrays in the map's iteration order, so keys[i] names
     * values[i]; e.g. {name="a", age=3} gives keys [name, age] and values ["a", 3], and the header
     * built from label, keys and flag is paired with those values.
     */
    public InternalVertexId getIdentifier(VertexLabelReference vertexLabel, Map<String, Object> keyMap, boolean areIdKeys) {
        String[] keys = new String[keyMap.size()];
        Object[] values = new Object[keyMap.size()];
        int pos = 0;
        for (Map.Entry<String, Object> entry : keyMap.entrySet()) {
            keys[pos] = entry.getKey();
            values[pos] = entry.getValue();
            pos++;
        }
        InternalVertexHeader vih = headerFactory.get(vertexLabel, keys, areIdKeys);
        return new ClientInternalVertexId(vih, values);
    }

    /**
     * Returns the existing identifier from either map, or null when this call inserted it into the
     * in-memory map; callers treat null as "first sighting, create it".
     */
    public InternalVertexId putIfAbsent(InternalVertexId vertexId) {
        InternalVertexId retval;
        readWriteLock.readLock().lock();
        try {
            retval = tryGetVertexIdFromPersistentStore(vertexId);
            if (retval == null) retval = temporaryCache.putIfAbsent(vertexId, vertexId);
        } finally {
            readWriteLock.readLock().unlock();
        }
        return retval;
    }

    public InternalVertexId get(VertexLabelReference vertexLabel, Map<String, Object> keyMap, boolean areIdKeys) {
        return get(getIdentifier(vertexLabel, keyMap, areIdKeys));
    }

    /**
     * Same lookup order as putIfAbsent but read-only; returns null when neither map holds the
     * identifier.
     */
    public InternalVertexId get(InternalVertexId vertexId) {
        InternalVertexId retval = tryGetVertexIdFromPersistentStore(vertexId);
        if (retval == null) retval = temporaryCache.get(vertexId);
        return retval;
    }

    /**
     * vertices and vertexIds are parallel lists, so the i-th returned id map belongs to the i-th
     * record. Only identifiers still present in the in-memory map are moved; records that never
     * went through putIfAbsent are skipped.
     */
    public void promote(List<GetOrCreateVertexRecord> vertices, List<Map> vertexIds) {
        long t1 = System.nanoTime();
        readWriteLock.writeLock().lock();
        try {
            for (int i = 0; i < vertexIds.size(); i++) {
                Map id = vertexIds.get(i);
                // A null id map fails with IllegalArgumentException; the finally block still
                // releases the lock and reports.
                Preconditions.checkArgument(id != null, "Expected vertex ids to be a map, but got: %s", id);
                InternalVertexId vertexId = vertices.get(i).getInternalVertexId();
                if (temporaryCache.remove(vertexId) != null) {
                    PersistedInternalVertexId persistedVertex = new PersistedInternalVertexId(vertexId, id);
                    // If an equal entry is already persisted, the first one is kept.
                    persistentCache.putIfAbsent(persistedVertex, persistedVertex);
                }
            }
        } finally {
            readWriteLock.writeLock().unlock();
            // Reports the batch size and elapsed time in milliseconds, even when the loop throws.
            reporter.vertexesPromoted(vertexIds.size(), (System.nanoTime() - t1) / 1000000);
        }
    }

    public static class Factory {

        public VertexCache newVertexCache(InternalVertexHeader.Factory headerFactory, Reporter reporter) {
            return new VertexCache(headerFactory, reporter);
        }

    }
}
