// Stand-in for the DSE Java driver's InvalidQueryException, written from the loader's calls (see README: stubs/).
package com.datastax.driver.core.exceptions;

public class InvalidQueryException extends DriverException {
    public InvalidQueryException(String message) {
        super(message);
    }

    public InvalidQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
