package com.datastax.bdp.graph.api.schema;

import com.datastax.bdp.graph.api.model.ValueType;

/**
 * Represents a Property Key definition.
 * <p>
 * A value type is selected first, then optionally the cardinality, properties and TTL,
 * and finally the property key is created:
 * <p>
 * <pre>
 * schema.propertyKey("age")
 *      .Int()
 *      .single()
 *      .create()
 * </pre>
 */
public class PropertyKey {

    /**
     * Each state object is created on first use and then reused, so every chain started from this
     * PropertyKey returns the same state instances. The states hold no data of their own and all
     * write into the shared impl.
     */
    private CreateOnly createState = null;
    private PropertiesOptions propertiesState = null;
    private DataTypeOptions dataTypeState = null;
    private AddOnly propertiesAddState = null;
    private CardinalityOptions cardinalityState = null;
    private TtlOptions ttlState = null;

    private CreateOnly getCreateState() {
        if (createState == null) {
            createState = new CreateOnly();
        }
        return createState;
    }

    private PropertiesOptions getPropertiesState() {
        if (propertiesState == null) {
            propertiesState = new PropertiesOptions();
        }
        return propertiesState;
    }

    private DataTypeOptions getDataTypeState() {
        if (dataTypeState == null) {
            dataTypeState = new DataTypeOptions();
        }
        return dataTypeState;
    }

    private AddOnly getPropertiesAddState() {
        if (propertiesAddState == null) {
            propertiesAddState = new AddOnly();
        }
        return propertiesAddState;
    }

    private CardinalityOptions getCardinalityState() {
        if (cardinalityState == null) {
            cardinalityState = new CardinalityOptions();
        }
        return cardinalityState;
    }

    private TtlOptions getTtlState() {
        if (ttlState == null) {
            ttlState = new TtlOptions();
        }
        return ttlState;
    }

    /**
     * Every builder step is recorded here. This class and its state classes only limit which call
     * may come next, through their return types.
     */
    private final PropertyKeyImpl impl;

    public PropertyKey(com.datastax.bdp.graph.api.model.Schema schema, String name) {
        this.impl = new PropertyKeyImpl(schema, name);
    }

    /**
     * Wraps an existing implementation, so settings made through this wrapper go onto that same
     * object.
     */
    public PropertyKey(PropertyKeyImpl implementation) {
        this.impl = implementation;
    }

    /**
     * Every value type selector records the type and leads to DataTypeOptions. From there
     * cardinality, properties, TTL, ifNotExists or create can follow.
     */
    public DataTypeOptions Linestring() {
        impl.Linestring();
        return getDataTypeState();
    }

    public DataTypeOptions type(final Class<?> type) {
        impl.type(type);
        return getDataTypeState();
    }

    public DataTypeOptions Timestamp() {
        impl.Timestamp();
        return getDataTypeState();
    }

    public DataTypeOptions Blob() {
        impl.Blob();
        return getDataTypeState();
    }

    /**
     * describe() and exists() do not move to another state, so they can be called at any point.
     */
    public String describe() {
        return impl.describe();
    }

    public DataTypeOptions Point() {
        impl.Point();
        return getDataTypeState();
    }

    public DataTypeOptions Decimal() {
        impl.Decimal();
        return getDataTypeState();
    }

    public DataTypeOptions Polygon() {
        impl.Polygon();
        return getDataTypeState();
    }

    public DataTypeOptions Text() {
        impl.Text();
        return getDataTypeState();
    }

    public DataTypeOptions type(final ValueType type) {
        impl.type(type);
        return getDataTypeState();
    }

    public DataTypeOptions Double() {
        impl.Double();
        return getDataTypeState();
    }

    public DataTypeOptions Bigint() {
        impl.Bigint();
        return getDataTypeState();
    }

    /**
     * Choosing properties before a value type leads to AddOnly, whose only step is add().
     * create() cannot be reached on this path.
     */
    public AddOnly properties(String first, String... properties) {
        impl.properties(first, properties);
        return getPropertiesAddState();
    }

    public DataTypeOptions Duration() {
        impl.Duration();
        return getDataTypeState();
    }

    public DataTypeOptions Uuid() {
        impl.Uuid();
        return getDataTypeState();
    }

    public DataTypeOptions Smallint() {
        impl.Smallint();
        return getDataTypeState();
    }

    public DataTypeOptions Inet() {
        impl.Inet();
        return getDataTypeState();
    }

    public DataTypeOptions Boolean() {
        impl.Boolean();
        return getDataTypeState();
    }

    public DataTypeOptions Float() {
        impl.Float();
        return getDataTypeState();
    }

    public boolean exists() {
        return impl.exists();
    }

    public DataTypeOptions Varint() {
        impl.Varint();
        return getDataTypeState();
    }

    public DataTypeOptions Int() {
        impl.Int();
        return getDataTypeState();
    }

    /**
     * Reached after selecting the cardinality; allows the setting of properties or TTL, or the creation of the property key.
     */
    public final class CardinalityOptions {
        /**
         * ifNotExists() always leads to CreateOnly, which allows only create(). It therefore
         * has to come last before creation.
         */
        public CreateOnly ifNotExists() {
            impl.ifNotExists();
            return getCreateState();
        }

        public void create() {
            impl.create();
        }

        public PropertiesOptions properties(String first, String... properties) {
            impl.properties(first, properties);
            return getPropertiesState();
        }

        /**
         * After the TTL, only ifNotExists or create remain. Properties must be chosen before the
         * TTL.
         */
        public TtlOptions ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlState();
        }
    }

    /**
     * Allows the setting of cardinality, properties or TTL on the property key.
     */
    public final class DataTypeOptions {

        public CreateOnly ifNotExists() {
            impl.ifNotExists();
            return getCreateState();
        }

        /**
         * single() and multiple() both lead to CardinalityOptions, which offers no cardinality step.
         * Cardinality can be chosen at most once in a chain.
         */
        public CardinalityOptions multiple() {
            impl.multiple();
            return getCardinalityState();
        }

        public void create() {
            impl.create();
        }

        /**
         * This state has no cardinality step, so cardinality has to be chosen before the
         * properties.
         */
        public PropertiesOptions properties(String first, String... properties) {
            impl.properties(first, properties);
            return getPropertiesState();
        }

        public TtlOptions ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlState();
        }

        public CardinalityOptions single() {
            impl.single();
            return getCardinalityState();
        }
    }

    /**
     * Provides the add() functionality after selecting properties without a value type.
     */
    public final class AddOnly {

        /**
         * This is the only step after properties were chosen without a value type.
         */
        public void add() { impl.add(); }

    }


    /**
     * Reached after selecting properties; allows the setting of TTL or the creation of the property key.
     */
    public final class PropertiesOptions {
        public CreateOnly ifNotExists() {
            impl.ifNotExists();
            return getCreateState();
        }

        public void create() {
            impl.create();
        }

        public TtlOptions ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlState();
        }
    }


    /**
     * Provides the create() functionality after selecting whether to use IF_NOT_EXISTS.
     */
    public final class CreateOnly {
        /**
         * Terminal step: nothing can be chained after create().
         */
        public void create() {
            impl.create();
        }
    }


    /**
     * Provides the create() functionality after having selected the TTL.
     */
    public final class TtlOptions {
        public CreateOnly ifNotExists() {
            impl.ifNotExists();
            return getCreateState();
        }

        public void create() {
            impl.create();
        }
    }
}
