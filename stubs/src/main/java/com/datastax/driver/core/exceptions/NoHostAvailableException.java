// Stand-in for the DSE Java driver's NoHostAvailableException, written from the loader's calls (see README: stubs/).
package com.datastax.driver.core.exceptions;

public class NoHostAvailableException extends DriverException {
    public NoHostAvailableException(String message) {
        super(message);
    }

    public NoHostAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
