/*
 * A checked failure from inserting a batch of GetOrCreateVertexRecord items. It holds the affected
 * list exactly as passed in, and getRecords returns it to the handler of the failure.
 */
package com.datastax.dsegraphloader.exception;

import com.datastax.dsegraphloader.impl.loader.vertex.GetOrCreateVertexRecord;

import java.util.List;

public class CreateVerticesException extends InsertRecordException {

    private final List<GetOrCreateVertexRecord> records;

    public CreateVerticesException(String message, List<GetOrCreateVertexRecord> elements) {
        super(message);
        this.records = elements;
    }

    public CreateVerticesException(Throwable throwable, List<GetOrCreateVertexRecord> elements) {
        super(throwable);
        this.records = elements;
    }
    
    public List<GetOrCreateVertexRecord> getRecords() {
        return records;
    }

}
