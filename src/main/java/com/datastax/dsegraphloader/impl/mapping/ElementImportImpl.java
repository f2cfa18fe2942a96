/*
 * Shared base for the element mapping builders: it holds the key-field mapping, field-to-property
 * renames, ignored fields and the existence mode, and reports every validation failure through
 * verify, which prefixes the parent field name and passes it to the loading customizer. loadFrom
 * fans a collection out into single records for the subclass's loadSingleFrom.
 * setRemainingProperties writes each non-ignored field as a property, and getLabel resolves labels
 * for vertices and edges.
 */
package com.datastax.dsegraphloader.impl.mapping;

import com.datastax.dsegraphloader.api.mapping.ElementImport;
import com.datastax.dsegraphloader.api.mapping.VertexImport;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public abstract class ElementImportImpl<R extends ElementImport> implements ElementImport<R> {

    protected final LoadingCustomizer loadingCustomizer;
    protected final String parentField;
    /**
     * Starts at the customizer's default; exists() and isNew() override it, and ABSENT is passed
     * on to nested vertex properties.
     */
    protected Loader.Existence existence;
    /**
     * Empty until key() installs an immutable copy; key() refuses a second call.
     */
    protected Map<String, String> keyFields = Collections.EMPTY_MAP;
    protected final Map<String, String> propertyFieldMapping = new HashMap<>(5);
    private final Set<String> ignoredFields = new HashSet<>(3);

    /**
     * Memoized result of getKeyPropertyNames, computed on its first call.
     */
    private AtomicReference<String[]> keyPropertyNames = new AtomicReference<>();

    public ElementImportImpl(LoadingCustomizer loadingCustomizer, String parentField) {
        this.loadingCustomizer = loadingCustomizer;
        if (parentField != null) this.parentField = parentField.trim();
        else this.parentField = parentField;
        this.existence = loadingCustomizer.defaultElementExistence();
    }

    public ElementImportImpl(LoadingCustomizer loadingCustomizer) {
        // Builders with no parent field use "root" as their field name in messages and label
        // fallback.
        this(loadingCustomizer, "root");
    }

    protected abstract R getThis();

    protected void verify() {
    }

    /**
     * Property names come in the key map's value order, e.g. {uid=userId} gives [userId]; with no
     * key an empty array is cached.
     */
    protected String[] getKeyPropertyNames() {
        String[] result = keyPropertyNames.get();
        if (result == null) {
            if (keyFields.isEmpty()) {
                result = new String[0];
            } else {
                result = keyFields.values().toArray(new String[keyFields.size()]);
            }
            keyPropertyNames.set(result);
        }
        assert result != null;
        return result;
    }

    public <E> void loadFrom(Object data, E parent, Loader<E> loader) {
        // Each element of an Iterable or array is loaded as its own record with the same parent; a
        // Map is not Iterable, so it is loaded as one record.
        if (data instanceof Iterable) {
            for (Object singleton : (Iterable<?>) data) {
                loadSingleFrom(singleton, parent, loader);
            }
        } else if (data instanceof Object[]) {
            for (Object singleton : (Object[]) data) {
                loadSingleFrom(singleton, parent, loader);
            }
        } else {
            loadSingleFrom(data, parent, loader);
        }
    }

    protected abstract <E> E loadSingleFrom(Object data, E parent, Loader<E> loader);

    protected <E> void setRemainingProperties(Map<?, ?> dataMap, E element, Set<String> additionalIgnoreFields, Loader<E> loader) {
        // Properties are skipped in the identifiable-vertices pass. Every key field is checked
        // before any property is written, so a record missing a key fails before partial writes.
        if (loader.loadIdentifiableVerticesOnly()) return;

        //Check if all key fields are present so we can fail early
        for (String keyField : keyFields.keySet()) {
            verify(dataMap.containsKey(keyField), "Missing required key field %s in data [%s]", keyField, dataMap);
        }
        for (Map.Entry<?, ?> entry : dataMap.entrySet()) {
            verify(entry.getKey() != null && entry.getKey() instanceof String, "Expected string field name: %s", entry.getKey());
            String fieldName = (String) entry.getKey();
            if (additionalIgnoreFields.contains(fieldName) || ignoredFields.contains(fieldName)) continue;
            Object value = entry.getValue();
            String keyName;
            // Name precedence is explicit property mapping, then key mapping, then the field name
            // itself; e.g. property("nm", "name") writes field nm as key name.
            if (propertyFieldMapping.containsKey(fieldName)) keyName = propertyFieldMapping.get(fieldName);
            else if (keyFields.containsKey(fieldName)) keyName = keyFields.get(fieldName);
            else keyName = fieldName;
            // Only vertex imports turn a collection or map value into a nested vertex-property
            // import keyed by the resolved name; other elements set the value as is.
            if (this instanceof VertexImport &&
                    (value instanceof Iterable || value instanceof Object[] || value instanceof Map)) {
                VertexPropertyImportImpl vp = new VertexPropertyImportImpl(this.loadingCustomizer, fieldName, keyName);
                inferExistenceOfDependent(vp);
                vp.loadFrom(value, element, loader);
            } else {
                loader.setProperty(element, keyName, value, existence);
            }
        }
    }

    protected void inferExistenceOfDependent(ElementImportImpl e) {
        // Only ABSENT is passed down; other modes leave the dependent at its own default.
        if (existence == Loader.Existence.ABSENT) e.isNew();
    }

    public void verify(boolean condition, String msg, Object... args) {
        if (!condition) {
            String message = "[On field '%s'] " + msg;
            // Arguments shift by one so parentField fills the prefix placeholder; e.g. parentField
            // "person", msg "Invalid: %s", arg "x" yields format "[On field '%s'] Invalid: %s"
            // with args [person, x].
            Object[] arguments = new Object[1 + (args == null ? 0 : args.length)];
            arguments[0] = parentField;
            if (args != null && args.length > 0) System.arraycopy(args, 0, arguments, 1, args.length);
            loadingCustomizer.error(message, arguments);
        }
    }

    @Override
    public R key(Map<String, String> field2PropertyKeyMapping) {
        // Also rejects a null or empty mapping and blank field or property names.
        verify(keyFields.isEmpty(), "Vertex key has already been defined: %s", keyFields);
        verify(field2PropertyKeyMapping != null && !field2PropertyKeyMapping.isEmpty(), "Cannot specify an empty key mapping");
        for (Map.Entry<String, String> entry : field2PropertyKeyMapping.entrySet()) {
            verify(StringUtils.isNotBlank(entry.getKey()), "Invalid id field name: %s", entry.getKey());
            verify(StringUtils.isNotBlank(entry.getValue()), "Invalid property key name: %s", entry.getValue());
        }
        this.keyFields = ImmutableMap.copyOf(field2PropertyKeyMapping);
        return getThis();
    }

    @Override
    public R exists() {
        existence = Loader.Existence.PRESENT;
        return getThis();
    }

    @Override
    public R isNew() {
        existence = Loader.Existence.ABSENT;
        return getThis();
    }

    @Override
    public R property(String fieldName, String propertyKeyName) {
        verify(StringUtils.isNotBlank(fieldName), "Invalid field name: %s", fieldName);
        verify(StringUtils.isNotBlank(propertyKeyName), "Invalid property key name: %s", propertyKeyName);
        this.propertyFieldMapping.put(fieldName, propertyKeyName);
        return getThis();
    }

    @Override
    public R ignore(String fieldName) {
        verify(StringUtils.isNotBlank(fieldName), "Invalid field name: %s", fieldName);
        ignoredFields.add(fieldName);
        return getThis();
    }

    protected String getLabel(Object data, String labelName, String labelField) {
        // Precedence is fixed name, then the label read from the named field in the data, then the
        // parent field name adjusted by the customizer for vertices or edges; e.g. an edge under
        // field "knows" gets adjustEdgeLabelName("knows").
        if (StringUtils.isNotBlank(labelName)) return labelName;
        if (StringUtils.isNotBlank(labelField)) {
            verify(data instanceof Map, "Could not extract label from data: %s", data);
            // The field value is cast to String, so a non-string label fails with
            // ClassCastException.
            String label = (String) ((Map) data).get(labelField);
            verify(label != null, "Could not determine label [%s] for: %s", labelField, data);
            return label;
        }
        if (StringUtils.isNotBlank(this.parentField)) {
            // A one-character field name cannot serve as a label.
            verify(this.parentField.length() > 1, "Field name [%s] is too short to be used automatically as a label. Need to set the label explicitly.", this.parentField);
            if (this instanceof VertexImportImpl) {
                return loadingCustomizer.adjustVertexLabelName(this.parentField);
            } else if (this instanceof EdgeImportImpl) {
                return loadingCustomizer.adjustEdgeLabelName(this.parentField);
            }
        }
        // Reached when no source applies, including a non-blank parent field on a subclass that is
        // neither a vertex nor an edge.
        verify(false, "No label has been specified");
        return null;
    }

}
