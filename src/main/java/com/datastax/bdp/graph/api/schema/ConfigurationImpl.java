package com.datastax.bdp.graph.api.schema;

import com.datastax.bdp.graph.api.model.config.GraphConfig;
import com.google.common.base.Preconditions;

import java.util.stream.Collectors;

/**
 * set, get, exists and unset act on the option named last through option().
 */
public class ConfigurationImpl {

    private final GraphConfig config;
    private String option;

    ConfigurationImpl(GraphConfig config) {
        this.config = config;
    }

    void option(String configOption) {
        this.option = configOption;
    }

    void set(Object value) {
        config.set(currentOption(), value);
    }

    Object get() {
        return config.get(currentOption());
    }

    boolean exists() {
        return config.exists(currentOption());
    }

    void unset() {
        config.unset(currentOption());
    }

    /**
     * One statement per option that is set. Strings are double-quoted; other values are printed as
     * they are.
     */
    String describe() {
        return config.options().entrySet().stream()
                .map(e -> "schema.config().option(" + SchemaImpl.quote(e.getKey()) + ").set("
                        + (e.getValue() instanceof String ? SchemaImpl.quote((String) e.getValue()) : e.getValue()) + ")")
                .collect(Collectors.joining(SchemaImpl.NL));
    }

    private String currentOption() {
        Preconditions.checkState(option != null, "No configuration option named");
        return option;
    }
}
