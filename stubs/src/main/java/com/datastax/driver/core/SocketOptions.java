// Stand-in for the DSE Java driver's SocketOptions, written from the loader's calls (see README: stubs/).
package com.datastax.driver.core;

public class SocketOptions {
    private int readTimeoutMillis = 12000;

    public SocketOptions setReadTimeoutMillis(int readTimeoutMillis) {
        this.readTimeoutMillis = readTimeoutMillis;
        return this;
    }

    public int getReadTimeoutMillis() {
        return readTimeoutMillis;
    }
}
