/*
 * Wraps a ConfigurationImpl, either built from a GraphConfig or passed in, and gives access to
 * options in two steps. option(name) tells impl which option to target. The returned OptionValue
 * then forwards set, get, exists and unset to impl. describe() is passed straight through to impl.
 */
package com.datastax.bdp.graph.api.schema;

import com.datastax.bdp.graph.api.model.config.GraphConfig;

public class Configuration {

    private final ConfigurationImpl impl;
    /**
     * Created on the first option() call and reused after that. It holds no state of its own; the
     * option name and its value live in impl.
     */
    private OptionValue valueState = null;

    private OptionValue getValueState() {
        if (valueState == null)
            valueState = new OptionValue();
        return valueState;
    }

    public final class OptionValue {
        public OptionValue() {
        }

        public void set(Object value) {
            impl.set(value);
        }

        public Object get() {
            return impl.get();
        }

        public boolean exists() {
            return impl.exists();
        }

        public void unset() {
            impl.unset();
        }
    }

    public Configuration(GraphConfig config) {
        this.impl = new ConfigurationImpl(config);
    }

    public Configuration(ConfigurationImpl implementation) {
        this.impl = implementation;
    }

    /**
     * Records the option name on impl and returns the one cached OptionValue, so its
     * set/get/exists/unset act on whichever option was named last.
     */
    public OptionValue option(String configOption) {
        impl.option(configOption);
        return getValueState();
    }

    public String describe() {
        return impl.describe();
    }
}
