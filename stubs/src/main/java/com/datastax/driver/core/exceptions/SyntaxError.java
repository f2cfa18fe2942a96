// Stand-in for the DSE Java driver's SyntaxError, written from the loader's calls (see README: stubs/).
package com.datastax.driver.core.exceptions;

public class SyntaxError extends DriverException {
    public SyntaxError(String message) {
        super(message);
    }

    public SyntaxError(String message, Throwable cause) {
        super(message, cause);
    }
}
