/*
 * Checked exception built from a message, a cause, or both, so callers must catch or declare it.
 */
package com.datastax.dsegraphloader.exception;

public class TemporaryException extends Exception {
    public TemporaryException(String message) {
        super(message);
    }

    public TemporaryException(Throwable throwable) {
        super(throwable);
    }

    public TemporaryException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
