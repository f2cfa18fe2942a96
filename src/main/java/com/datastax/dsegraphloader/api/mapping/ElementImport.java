package com.datastax.dsegraphloader.api.mapping;

import java.util.Collections;
import java.util.Map;

/**
 * Self-typed base of every mapping: R is the concrete mapping type, so each method returns that
 * type and calls chain without casts. The bound is the raw ElementImport type.
 */
public interface ElementImport<R extends ElementImport>
{
    /**
     * Sets the primary key from a mapping of table column names to property key names.
     *
     * @param fieldNamesToPropertyKeyNames the mapping from table columns to property key names
     * @return the element mapping with the provided primary key-value pairs
     */
    R key(Map<String, String> fieldNamesToPropertyKeyNames);

    /**
     * Sets a primary key from one table column to the target property key.
     * @param fieldName the name of the table column whose value is used as key value
     * @param propertyKeyName the name of the primary key
     * @return the element mapping with the provided primary key
     */
    default R key(String fieldName, String propertyKeyName)
    {
        // singletonMap yields an immutable one-entry map, so an implementation of key(Map) that
        // modifies it gets UnsupportedOperationException.
        return key(Collections.singletonMap(fieldName, propertyKeyName));
    }

    /**
     * Sets a primary key name based on a table column with the same name.
     *
     * @param fieldNameEqualsPropertyKeyName name of the table column and primary key name
     * @return the element mapping with the provided primary key
     */
    default R key(String fieldNameEqualsPropertyKeyName)
    {
        // One name serves as both column and key: key("id") equals key("id", "id") and a key map
        // of id to id.
        return key(fieldNameEqualsPropertyKeyName, fieldNameEqualsPropertyKeyName);
    }

    /**
     * The instance described by this element mapping must already exist in the graph, otherwise
     * the DSE graph loader will skip this row.
     *
     * @return the element mapping with the {@code exists} condition applied
     */
    R exists();

    /**
     * The instance described by this element mapping must not already exist in the graph.
     *
     * @return the element mapping with the {@code isNew} condition applied
     */
    R isNew();

    /**
     * Maps the table column with the name {@code fieldName} to the property key with the name
     * {@code propertyKeyName}.
     *
     * @param fieldName       the name of the table column whose value is used as property value
     * @param propertyKeyName the name of the property key
     * @return the element mapping with the property key-field pair
     */
    R property(String fieldName, String propertyKeyName);

    /**
     * Ignore the table column for this element.
     *
     * @param fieldName the name of the table column to ignore for this element
     * @return the element mapping with the ignored table column
     */
    R ignore(String fieldName);
}
