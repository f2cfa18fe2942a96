/*
 * A checked failure from inserting a batch of CreateRecord items. It carries the batch, stored as
 * given, and getRecords returns it to whoever handles the failure.
 */
package com.datastax.dsegraphloader.exception;

import com.datastax.dsegraphloader.impl.loader.relations.CreateRecord;

import java.util.List;

public class CreateRecordsException extends InsertRecordException {

    private final List<CreateRecord> records;

    public CreateRecordsException(String message, List<CreateRecord> elements) {
        super(message);
        this.records = elements;
    }

    public CreateRecordsException(Throwable throwable, List<CreateRecord> elements) {
        super(throwable);
        this.records = elements;
    }

    public List<CreateRecord> getRecords() {
        return records;
    }

}
