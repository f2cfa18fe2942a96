/*
 * Collects load counts, latency samples and cache promotion totals from writer threads, and logs
 * them on a single scheduled thread. Writers add to the counters through the synchronized report
 * methods, append samples under each latency list's own lock, and add promotion totals under
 * promotedLock. report() snapshots the counters, logs queue stats, promotion averages and
 * percentiles, then logs how much each counter grew since the previous report. close() cancels the
 * schedule and then runs one final report on the caller's thread.
 */
package com.datastax.dsegraphloader.reporting;

import com.datastax.dsegraphloader.datastructures.CountingBlockingQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Reporter {

    private static final Logger log = LoggerFactory.getLogger(Reporter.class);

    /**
     * Written under the instance lock but read without it in report(), so volatile lets the
     * reporting thread see the latest totals.
     */
    public volatile long vertex = 0;
    public volatile long edge = 0;
    public volatile long property = 0;
    public volatile long anonymous = 0;

    public LongAdder totalInserts = new LongAdder();

    /**
     * Snapshots from the previous report(), used only there to work out per-interval deltas.
     */
    private long lastVertexCount = 0;
    private long lastEdgeCount = 0;
    private long lastPropertyCount = 0;
    private long lastAnonymousCount = 0;

    private long numPromoted = 0;
    private long promotedDuration = 0;
    /**
     * Keyed by load name; adding a queue under an existing name replaces the earlier one.
     */
    private final Map<String, CountingBlockingQueue> queues = new ConcurrentHashMap<>();
    /**
     * Guards numPromoted and promotedDuration, which vertexesPromoted adds to and report() reads
     * and resets.
     */
    private Object promotedLock = new Object();

    /**
     * Each list is also its own lock: writers append under it and getPercentiles drains under it.
     */
    ArrayList<Double> cacheLatencies = new ArrayList<>();
    ArrayList<Double> queryLatencies = new ArrayList<>();

    ScheduledExecutorService exec;


    public Reporter(int intervalInSeconds) {
        this.exec = Executors.newSingleThreadScheduledExecutor();
        // The first report runs one second after construction, then every intervalInSeconds;
        // scheduled runs do not overlap each other.
        exec.scheduleAtFixedRate(() -> report(), 1, intervalInSeconds, TimeUnit.SECONDS);
    }

    public void report() {
        // Read each counter once so the delta and total lines use the same values while writers
        // keep adding.
        final long vertexCountCopy = vertex;
        final long edgeCountCopy = edge;
        final long propertyCountCopy = property;
        final long anonymousCountCopy = anonymous;

        queues.forEach((queueName, queue) -> {
            double throughput = queue.getItemsPerSecond();
            int queueSize = queue.size();

            if (throughput > 0) {
                log.debug("Input queue [{}] throughput is [{}] items/s", queueName, throughput);
            }
            if (queueSize > 0) {
                log.debug("Input queue [{}] has [{}] entries", queueName, queueSize);
            }
        });

        synchronized (promotedLock) {
            // The check prevents division by zero; the average is integer division, e.g. 7
            // vertices in 100ms logs 14ms.
            if (numPromoted > 0) {
                log.debug("Promoted {} vertices to the persistent cache in {}ms avg put time: {}ms", numPromoted, promotedDuration, promotedDuration / numPromoted);
                // Reset so the next report covers only promotions since this one.
                numPromoted = 0;
                promotedDuration = 0;
            }
        }


        getPercentiles(queryLatencies, "query times");
        getPercentiles(cacheLatencies, "cache lookups");


        // E.g. vertex at 1500 with lastVertexCount 1000 gives 500 for this interval; nothing is
        // logged if no counter grew.
        long[] numbers = {vertexCountCopy - lastVertexCount, edgeCountCopy - lastEdgeCount,
                propertyCountCopy - lastPropertyCount, anonymousCountCopy - lastAnonymousCount};
        if (Arrays.stream(numbers).anyMatch(l -> l > 0)) {
            log.info("ADD Request for {} vertices {} edges {} properties {} anonymous", numbers[0], numbers[1], numbers[2], numbers[3]);
            log.info("Current total additions: {} vertices {} edges {} properties {} anonymous", vertexCountCopy, edgeCountCopy, propertyCountCopy, anonymousCountCopy);
            log.info("{} total elements written", totalInserts.sum());
        }

        // Stored after logging so the next report measures from here.
        lastVertexCount = vertexCountCopy;
        lastEdgeCount = edgeCountCopy;
        lastPropertyCount = propertyCountCopy;
        lastAnonymousCount = anonymousCountCopy;
    }

    /**
     * Needs at least two samples; with zero or one the list is kept and carried into the next
     * report. Writers block on the list's lock while percentiles are computed.
     */
    private static void getPercentiles(ArrayList<Double> latencies, String name) {
        synchronized (latencies) {
            if (latencies.size() > 1) {
                Percentile pct = new Percentile();
                double[] latenciesArray = latencies.stream().mapToDouble(d -> d).toArray();
                pct.setData(latenciesArray);
                // Percentile.evaluate expects a percentage in (0, 100]
                double p50 = pct.evaluate(50), p80 = pct.evaluate(80), p90 = pct.evaluate(90), p95 = pct.evaluate(95), p99 = pct.evaluate(99), p999 = pct.evaluate(99.9), p9999 = pct.evaluate(99.99);
                log.debug("{} {}: p50 {}µs, p80 {}µs, p90 {}µs, p95 {}µs, p99 {}µs, p99.9 {}µs, p99.99 {}µs", name, latencies.size(), p50, p80, p90, p95, p99, p999, p9999);
                // Cleared so each report covers only samples taken since the previous one.
                latencies.clear();
            }
        }
    }

    /**
     * Synchronized because += on a volatile is not atomic, so concurrent writers could lose
     * updates without it.
     */
    public synchronized void reportVertexAdded(long numWrites) {
        vertex += numWrites;
        totalInserts.add(numWrites);
    }

    public synchronized void reportRelationAdded(long anonymous, long properties, long edges) {
        this.anonymous += anonymous;
        this.property += properties;
        this.edge += edges;
        // totalInserts gets the sum of all three, e.g. 2, 3 and 4 adds 9.
        totalInserts.add(anonymous + properties + edges);
    }

    public void vertexLookup(long duration) {
        synchronized (cacheLatencies) {
            this.cacheLatencies.add((double) duration);
        }
    }

    public void reportLoaderQueryTime(long duration) {
        synchronized (queryLatencies) {
            this.queryLatencies.add((double) duration);
        }

    }

    public synchronized void vertexesPromoted(long count, long duration) {
        synchronized (promotedLock) {
            numPromoted += count;
            promotedDuration += duration;
        }
    }

    public void close() {
        // shutdownNow cancels future runs without waiting for one in progress; the report that
        // follows logs whatever accumulated since the last run.
        exec.shutdownNow();
        report();
    }

    public <E> void addQueue(String loadName, CountingBlockingQueue<E> queue) {
        queues.put(loadName, queue);
    }
}
