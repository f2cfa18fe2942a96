// Stand-in for the DSE Java driver's GraphStatement, written from the loader's calls (see README: stubs/).
package com.datastax.driver.dse.graph;

import com.datastax.driver.core.ConsistencyLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps internal options in a plain map and one consistency level; setters return this so calls
 * can be chained.
 */
public abstract class GraphStatement {
    private final Map<String, String> internalOptions = new HashMap<>();
    private ConsistencyLevel consistencyLevel;

    public GraphStatement setGraphInternalOption(String name, String value) {
        internalOptions.put(name, value);
        return this;
    }

    public String getGraphInternalOption(String name) {
        return internalOptions.get(name);
    }

    public GraphStatement setConsistencyLevel(ConsistencyLevel consistencyLevel) {
        this.consistencyLevel = consistencyLevel;
        return this;
    }

    public ConsistencyLevel getConsistencyLevel() {
        return consistencyLevel;
    }

    public abstract String getQueryString();

    public abstract Map<String, Object> getValues();
}
