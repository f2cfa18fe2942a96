// Stand-in for the DSE Java driver's DriverException, written from the loader's calls (see README: stubs/).: the root of the driver's unchecked errors.
package com.datastax.driver.core.exceptions;

public class DriverException extends RuntimeException {
    public DriverException(String message) {
        super(message);
    }

    public DriverException(String message, Throwable cause) {
        super(message, cause);
    }
}
