/*
 * Adds uniqueness keys and a mutable property map to a create record, for handles that can carry
 * their own properties.
 */
package com.datastax.dsegraphloader.impl.loader.relations;

import com.datastax.dsegraphloader.impl.loader.vertex.ElementHandle;

import java.util.Map;

public interface RelationRecord extends ElementHandle, CreateRecord {

    public String[] getUniquenessKeys();

    public void setProperty(String key, Object value);

    public Map<String, Object> getProperties();

    public default Object[] getPropertiesAsArray() {
        // Flattens the map into alternating key and value slots; for example, {weight=5} becomes
        // [weight, 5]. An empty map gives an empty array.
        Map<String,Object> properties = getProperties();
        Object[] result = new Object[properties.size()*2];
        int pos = 0;
        for (Map.Entry<String, Object> prop : properties.entrySet()) {
            result[pos]=prop.getKey();
            result[pos+1]=prop.getValue();
            pos+=2;
        }
        return result;
    }

}
