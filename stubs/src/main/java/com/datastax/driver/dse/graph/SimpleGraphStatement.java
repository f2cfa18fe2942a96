// Stand-in for the DSE Java driver's SimpleGraphStatement, written from the loader's calls (see README: stubs/).: a Groovy script with named values.
package com.datastax.driver.dse.graph;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SimpleGraphStatement extends GraphStatement {
    private final String query;
    private final Map<String, Object> values;

    public SimpleGraphStatement(String query) {
        this(query, Collections.emptyMap());
    }

    public SimpleGraphStatement(String query, Map<String, Object> values) {
        this.query = query;
        this.values = new HashMap<>(values);
    }

    @Override
    public String getQueryString() {
        return query;
    }

    @Override
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }
}
