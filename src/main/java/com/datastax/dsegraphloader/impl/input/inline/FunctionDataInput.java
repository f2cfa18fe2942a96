/*
 * Produces an in-memory stream of map records by calling a generator with each record's index, up
 * to a configurable count. Each getData call returns a new iterator that copies the count at that
 * moment, so a later count call affects only iterators created afterwards. Records are passed on
 * unchanged, and each instance gets a numbered name.
 */
package com.datastax.dsegraphloader.impl.input.inline;

import com.datastax.dsegraphloader.impl.input.AutoClosableIterator;
import com.datastax.dsegraphloader.impl.input.BasicDataInput;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

public class FunctionDataInput extends BasicDataInput<Map> {

    /**
     * Shared by all instances so that each one draws a distinct number for its name.
     */
    private static final AtomicInteger GLOBAL_COUNTER = new AtomicInteger(0);

    public static final int DEFAULT_NUM_RECORDS = 1000;

    private final int identifier = GLOBAL_COUNTER.incrementAndGet();

    private int numRecords;
    private final Function<Integer,Map> generator;

    public FunctionDataInput(Supplier<Map> generator) {
        // Adapts an index-free supplier by ignoring the record index it is given.
        this(i -> generator.get());
    }

    public FunctionDataInput(Function<Integer,Map> generator) {
        Preconditions.checkArgument(generator!=null);
        this.generator = generator;
        this.numRecords = DEFAULT_NUM_RECORDS;
    }

    public FunctionDataInput count(int numRecords) {
        // Zero and negative counts are rejected. Until this is called, DEFAULT_NUM_RECORDS
        // applies.
        Preconditions.checkArgument(numRecords>0,"Invalid number: %s",numRecords);
        this.numRecords = numRecords;
        return this;
    }

    @Override
    public AutoClosableIterator<Map> getData() throws Exception {
        return new AutoClosableIterator<Map>() {

            private int recordNo = 0;
            private int maxRecords = numRecords;

            @Override
            public void close() throws Exception {

            }

            @Override
            public boolean hasNext() {
                return recordNo<maxRecords;
            }

            @Override
            public Map next() {
                if (!hasNext()) throw new NoSuchElementException();
                // The post-increment passes the current index before advancing, so with a count of
                // 3 the generator is called with 0, 1 and 2.
                return generator.apply(recordNo++);
            }
        };
    }

    @Override
    public Function getDataTransformerInternal() {
        return Function.identity();
    }

    @Override
    public Class<Map> getInputType() {
        return Map.class;
    }

    @Override
    public String getName() {
        // The counter starts at 0 and is incremented before use, so the first instance created
        // gets the name "Function#1".
        return "Function#" + identifier;
    }
}
