/*
 * Holds the state shared by edge and vertex-property records. That state is the uniqueness keys,
 * an existence value that can be replaced later, and a mutable map of extra properties that
 * callers fill through setProperty.
 */
package com.datastax.dsegraphloader.impl.loader.relations;

import com.datastax.dsegraphloader.impl.mapping.Loader;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractRelationRecord implements RelationRecord {

    private final String[] uniquenessKeys;
    /**
     * getProperties returns this map directly, so later setProperty calls show up to anyone
     * holding it. A repeated key keeps only its last value.
     */
    private final Map<String,Object> properties = new HashMap<>(6);

    private Loader.Existence existence;

    protected AbstractRelationRecord(String[] uniquenessKeys, Loader.Existence existence) {
        Preconditions.checkArgument(uniquenessKeys!=null && existence!=null);
        this.uniquenessKeys=uniquenessKeys;
        this.existence=existence;
    }

    @Override
    public String[] getUniquenessKeys() {
        return uniquenessKeys;
    }

    @Override
    public Loader.Existence getExistence() {
        return existence;
    }

    @Override
    public void updateExistence(Loader.Existence existence) {this.existence=existence;}

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key,value);
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }
}
