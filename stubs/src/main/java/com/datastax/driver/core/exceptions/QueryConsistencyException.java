// Stand-in for the DSE Java driver's QueryConsistencyException, written from the loader's calls (see README: stubs/).
package com.datastax.driver.core.exceptions;

public class QueryConsistencyException extends DriverException {
    public QueryConsistencyException(String message) {
        super(message);
    }

    public QueryConsistencyException(String message, Throwable cause) {
        super(message, cause);
    }
}
