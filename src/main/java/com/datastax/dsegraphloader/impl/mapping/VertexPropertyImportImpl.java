/*
 * Maps one field to a vertex property on the parent vertex. A map value supplies the property
 * value from a single field and hands its other fields to the new vertex property through
 * setRemainingProperties, while a non-map value is used as the property value directly.
 */
package com.datastax.dsegraphloader.impl.mapping;

import com.datastax.dsegraphloader.api.mapping.VertexPropertyImport;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class VertexPropertyImportImpl extends ElementImportImpl<VertexPropertyImport> implements VertexPropertyImport {

    private final String propertyKey;

    /**
     * Null means the value is read from the field named after the property key.
     */
    private String valueFieldName = null;

    public VertexPropertyImportImpl(LoadingCustomizer loadingCustomizer, String parentField, String propertyKey) {
        super(loadingCustomizer, parentField);
        verify(StringUtils.isNotBlank(propertyKey),"Invalid property key: %s",propertyKey);
        this.propertyKey = propertyKey;
    }

    @Override
    public VertexPropertyImport value(String fieldName) {
        verify(StringUtils.isNotBlank(fieldName),"Invalid field name: %s",fieldName);
        valueFieldName = fieldName;
        return this;
    }

    @Override
    protected VertexPropertyImport getThis() {
        return this;
    }

    @Override
    protected <E> E loadSingleFrom(Object data, E parent, Loader<E> loader) {
        // VertexImportImpl calls this only with a resolved vertex and skips vertex properties in
        // identifiable-only mode.
        assert parent!=null;
        assert !loader.loadIdentifiableVerticesOnly();
        if (data instanceof Map) {
            Map<?,?> dataMap = (Map) data;
            // Example: property key name, no value field, and data {name=x, weight=3} give the
            // value x, and weight is passed on as a remaining field.
            String valueField = valueFieldName==null?propertyKey:valueFieldName;
            Object value = dataMap.get(valueField);
            verify(value!=null, "Provided map does not contain property value on field [%s]: %s", valueField, dataMap);
            E vp = loader.addVertexProperty(parent, propertyKey, value, getKeyPropertyNames(), existence);
            super.setRemainingProperties((Map)data,vp,Collections.singleton(valueField),loader);
            return vp;
        } else {
            // A bare value leaves nothing to look up, so value field names or field mappings are
            // refused.
            verify(valueFieldName==null&&propertyFieldMapping.isEmpty(),"Provided field names or mappings but data is not a map: %s", data);
            return loader.addVertexProperty(parent, propertyKey, data, getKeyPropertyNames(), existence);
        }
    }

}
