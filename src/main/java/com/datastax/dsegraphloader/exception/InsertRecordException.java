/*
 * Checked base for record-insertion failures. Its package-private constructors limit direct
 * construction and subclassing to this package.
 */
package com.datastax.dsegraphloader.exception;

public class InsertRecordException extends Exception {
    InsertRecordException(String message) {
        super(message);
    }

    InsertRecordException(String message, Throwable exception) {
        super(message, exception);
    }

    InsertRecordException(Throwable exception) {
        super(exception);
    }
}
