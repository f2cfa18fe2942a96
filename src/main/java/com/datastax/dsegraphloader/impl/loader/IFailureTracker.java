/*
 * Declares callbacks that receive a message and a cause for fatal, per-element and temporary
 * driver failures, plus a step that takes the current list of insert records.
 */
package com.datastax.dsegraphloader.impl.loader;

import com.datastax.dsegraphloader.exception.InsertRecordException;
import com.datastax.dsegraphloader.impl.loader.relations.CreateRecord;

import java.util.List;

public interface IFailureTracker {

    void handleFatalFailure(String message, Throwable e);

    void handleElementFailures(String message, InsertRecordException e);

    void handleElementFailures(String message, Throwable e);

    void handleTemporaryDriverFailure(String message, Throwable e);

    void verifyVertexesAndPrune(List<CreateRecord> currentInsertions);

}
