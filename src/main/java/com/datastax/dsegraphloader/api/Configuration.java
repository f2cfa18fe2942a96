package com.datastax.dsegraphloader.api;

/**
 * A configuration option with a name, a data type, a description, an optional default
 * and a check for acceptable values.
 */
public interface Configuration {

    public String getName();

    public Class getDataType();

    public String getDescription();

    public <T extends Object> T getDefault();

    public boolean hasDefault();

    /**
     * Tells whether a value is acceptable for this option; ClusterBuilder.set rejects any value
     * that fails it.
     */
    public boolean verify(Object value);

}
