// Stand-in for the DSE Java driver's QueryOptions, written from the loader's calls (see README: stubs/).
package com.datastax.driver.core;

public class QueryOptions {
    private ConsistencyLevel consistencyLevel = ConsistencyLevel.LOCAL_ONE;

    public QueryOptions setConsistencyLevel(ConsistencyLevel consistencyLevel) {
        this.consistencyLevel = consistencyLevel;
        return this;
    }

    public ConsistencyLevel getConsistencyLevel() {
        return consistencyLevel;
    }
}
