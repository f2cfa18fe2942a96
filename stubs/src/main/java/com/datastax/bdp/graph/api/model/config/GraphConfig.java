// Stand-in for the DSE graph server's schema model: a graph's configuration options by name (see README: stubs/).
package com.datastax.bdp.graph.api.model.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GraphConfig {
    private final Map<String, Object> options = new LinkedHashMap<>();

    public Object get(String option) {
        return options.get(option);
    }

    public void set(String option, Object value) {
        options.put(option, value);
    }

    public boolean exists(String option) {
        return options.containsKey(option);
    }

    public void unset(String option) {
        options.remove(option);
    }

    public Map<String, Object> options() {
        return Collections.unmodifiableMap(options);
    }
}
