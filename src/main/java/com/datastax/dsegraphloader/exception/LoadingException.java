/*
 * Unchecked exception for loading failures, built from a message, a cause, or both; callers need
 * not declare it.
 */
package com.datastax.dsegraphloader.exception;

public class LoadingException extends RuntimeException {

    public LoadingException(String message) {
        super(message);
    }

    public LoadingException(Throwable throwable) {
        super(throwable);
    }

    public LoadingException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
