// Stand-in for the DSE Java driver's ConsistencyLevel, written from the loader's calls (see README: stubs/).
package com.datastax.driver.core;

public enum ConsistencyLevel {
    ANY, ONE, TWO, THREE, QUORUM, ALL, LOCAL_QUORUM, EACH_QUORUM, SERIAL, LOCAL_SERIAL, LOCAL_ONE
}
