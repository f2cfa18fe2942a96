/*
 * A bounded FIFO queue that counts successful insertions so a caller can poll the enqueue rate.
 * Each successful offer or put bumps a LongAdder. getItemsPerSecond drains that count and divides
 * it by the time since its previous call or since construction.
 */
package com.datastax.dsegraphloader.datastructures;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

public class CountingBlockingQueue<E> extends ArrayBlockingQueue<E> {

    /**
     * Insertions since the last rate poll. A LongAdder lets concurrent producers increment without
     * contending on a single counter.
     */
    LongAdder queuedItemCount;
    /**
     * nanoTime of the last rate poll, or of construction.
     */
    Long lastReportNanos;
    public CountingBlockingQueue(int capacity) {
        super(capacity);
        queuedItemCount = new LongAdder();
        lastReportNanos = System.nanoTime();
    }

    public CountingBlockingQueue(int capacity, boolean fair) {
        super(capacity, fair);
        queuedItemCount = new LongAdder();
        lastReportNanos = System.nanoTime();
    }

    public CountingBlockingQueue(int capacity, boolean fair, Collection<? extends E> c) {
        super(capacity, fair, c);
        queuedItemCount = new LongAdder();
        lastReportNanos = System.nanoTime();
    }

    public double getItemsPerSecond() {
        long currentTime = System.nanoTime();
        // Resetting makes each call cover only the interval since the previous one: 500 items over
        // 2 seconds gives 250.0.
        long currentItems = queuedItemCount.sumThenReset();
        double seconds = (currentTime - lastReportNanos) / 1_000_000_000d;
        lastReportNanos = currentTime;
        return currentItems / seconds;

    }

    @Override
    public boolean add(E e) {
        // The inherited add goes through offer, which counts the item.
        return super.add(e);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        // The inherited addAll adds each element through add, so offer counts each one.
        return super.addAll(c);
    }

    @Override
    public void put(E e) throws InterruptedException {
        super.put(e);
        // Counted only after the blocking insert returns; an interrupted put throws first and is
        // not counted.
        queuedItemCount.increment();
    }

    @Override
    public boolean offer(E e) {
        boolean retval = super.offer(e);
        // Rejected offers on a full queue are not counted.
        if (retval) queuedItemCount.increment();
        return retval;
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        boolean retval = super.offer(e, timeout, unit);
        if (retval) queuedItemCount.increment();
        return retval;
    }
}
