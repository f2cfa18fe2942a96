/*
 * Collects per-loader count snapshots and aggregates them. Each loader builds a Record from its
 * counters and passes it to add. getSum folds all records into one total, and getMax picks, for
 * each Weight, the single record with the largest weight. A read-write lock serializes add against
 * the two readers, and because the lock is static it is shared by every LoadStatistic instance.
 */
package com.datastax.dsegraphloader.impl.loader.preparation;

import com.datastax.dsegraphloader.impl.mapping.Loader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class LoadStatistic {

    /**
     * Plain counters for one loader: vertices split by existence, then edges, then properties
     * split by whether their owner was a vertex.
     */
    public static class Record {
        public long presentVertexCount;
        public long maybeVertexCount;
        public long absentVertexCount;

        public long edgeCount;
        public long vertexPropertyCount;
        public long elementPropertyCount;

        /**
         * Zero record, used as the starting point for sums and maxima.
         */
        private Record() {
            presentVertexCount = 0;
            maybeVertexCount = 0;
            absentVertexCount = 0;
            edgeCount = 0;
            vertexPropertyCount = 0;
            elementPropertyCount = 0;
        }

        /**
         * Snapshots the current counter values; the map must hold an entry for PRESENT, MAYBE and
         * ABSENT, since a missing one makes get return null.
         */
        public Record(EnumMap<Loader.Existence,AtomicLong> vertexCounters, AtomicLong edgeCounter,
                      AtomicLong vertexPropertyCounter, AtomicLong elementPropertyCounter) {
            presentVertexCount = vertexCounters.get(Loader.Existence.PRESENT).get();
            maybeVertexCount = vertexCounters.get(Loader.Existence.MAYBE).get();
            absentVertexCount = vertexCounters.get(Loader.Existence.ABSENT).get();
            edgeCount = edgeCounter.get();
            vertexPropertyCount = vertexPropertyCounter.get();
            elementPropertyCount = elementPropertyCounter.get();
        }

        public long getWeight(Weight weight) {
            return weight.getWeight(this);
        }

        /**
         * Adds the other record into this one field by field; the argument is left unchanged.
         */
        public void add(Record other) {
            presentVertexCount += other.presentVertexCount;
            maybeVertexCount += other.maybeVertexCount;
            absentVertexCount += other.absentVertexCount;

            edgeCount += other.edgeCount;
            vertexPropertyCount += other.vertexPropertyCount;
            elementPropertyCount += other.elementPropertyCount;
        }

        public String toString() {
            return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }


    }

    /**
     * Ways to reduce a Record to one number for ranking.
     */
    public enum Weight {

        VERTEX("Sum of vertex counts"),
        TOTAL("Sum of vertex, edge, and vertex-property counts");

        private final String description;

        Weight(String desc) {
            this.description = desc;
        }

        /**
         * Example: absent 2, maybe 1, present 3, edges 4, vertex properties 5 and element
         * properties 6 give VERTEX 6 and TOTAL 15; element properties never count.
         */
        public long getWeight(Record record) {
            switch (this) {
                case TOTAL:
                    return record.absentVertexCount+record.maybeVertexCount+record.presentVertexCount
                            +record.edgeCount+record.vertexPropertyCount;
                case VERTEX:
                    return record.absentVertexCount+record.maybeVertexCount+record.presentVertexCount;
            }
            // Reached only if a constant is added without a matching case.
            throw new AssertionError();
        }

        public String toString() {
            return this.name() + " (" + description + ")";
        }

    }


    private static ReadWriteLock rwlock = new ReentrantReadWriteLock();

    private final List<Record> records;

    public LoadStatistic() {
        this.records = new ArrayList<>(500);
    }

    public void add(Record record) {
        rwlock.writeLock().lock();
        try {
            records.add(record);
        } finally {
            rwlock.writeLock().unlock();
        }
    }

    /**
     * Builds a fresh zero record and adds every stored record into it, so an empty statistic
     * yields all zeros and stored records are not modified.
     */
    public Record getSum() {
        rwlock.readLock().lock();
        try {
            Record sum = new Record();
            for (Record record : records) {
                sum.add(record);
            }
            return sum;
        } finally {
            rwlock.readLock().unlock();
        }
    }

    /**
     * Each weight starts at a zero record, and a record replaces the current one only when
     * strictly heavier. On ties the earliest added record wins, and if no record is heavier the
     * zero placeholder stays. The map holds the stored Record objects themselves.
     */
    public EnumMap<Weight, Record> getMax() {
        EnumMap<Weight,Record> max = new EnumMap<Weight,Record>(Weight.class);
        // Filled before taking the lock, since it touches no shared state.
        for (Weight w : Weight.values()) max.put(w,new Record());
        rwlock.readLock().lock();
        try {
            for (Record record : records) {
                for (Weight w : Weight.values()) {
                    if (record.getWeight(w)>max.get(w).getWeight(w)) max.put(w,record);
                }
            }
        } finally {
            rwlock.readLock().unlock();
        }
        return max;
    }

}
