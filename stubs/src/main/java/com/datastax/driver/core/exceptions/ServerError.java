// Stand-in for the DSE Java driver's ServerError, written from the loader's calls (see README: stubs/).
package com.datastax.driver.core.exceptions;

public class ServerError extends DriverException {
    public ServerError(String message) {
        super(message);
    }

    public ServerError(String message, Throwable cause) {
        super(message, cause);
    }
}
