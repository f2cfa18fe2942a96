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
    private PropertyKey__2 createState = null;
    private PropertyKey__4 propertiesState = null;
    private PropertyKey__0 dataTypeState = null;
    private PropertyKey__1 propertiesAddState = null;
    private PropertyKey__3 cardinalityState = null;
    private PropertyKey__5 ttlState = null;

    private PropertyKey__2 getCreateState() {
        if (createState == null) {
            createState = new PropertyKey__2();
        }
        return createState;
    }

    private PropertyKey__4 getPropertiesState() {
        if (propertiesState == null) {
            propertiesState = new PropertyKey__4();
        }
        return propertiesState;
    }

    private PropertyKey__0 getDataTypeState() {
        if (dataTypeState == null) {
            dataTypeState = new PropertyKey__0();
        }
        return dataTypeState;
    }

    private PropertyKey__1 getPropertiesAddState() {
        if (propertiesAddState == null) {
            propertiesAddState = new PropertyKey__1();
        }
        return propertiesAddState;
    }

    private PropertyKey__3 getCardinalityState() {
        if (cardinalityState == null) {
            cardinalityState = new PropertyKey__3();
        }
        return cardinalityState;
    }

    private PropertyKey__5 getTtlState() {
        if (ttlState == null) {
            ttlState = new PropertyKey__5();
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
     * Every value type selector records the type and leads to PropertyKey__0. From there
     * cardinality, properties, TTL, ifNotExists or create can follow.
     */
    public PropertyKey__0 Linestring() {
        impl.Linestring();
        return getDataTypeState();
    }

    public PropertyKey__0 type(final Class<?> type) {
        impl.type(type);
        return getDataTypeState();
    }

    public PropertyKey__0 Timestamp() {
        impl.Timestamp();
        return getDataTypeState();
    }

    public PropertyKey__0 Blob() {
        impl.Blob();
        return getDataTypeState();
    }

    /**
     * describe() and exists() do not move to another state, so they can be called at any point.
     */
    public String describe() {
        return impl.describe();
    }

    public PropertyKey__0 Point() {
        impl.Point();
        return getDataTypeState();
    }

    public PropertyKey__0 Decimal() {
        impl.Decimal();
        return getDataTypeState();
    }

    public PropertyKey__0 Polygon() {
        impl.Polygon();
        return getDataTypeState();
    }

    public PropertyKey__0 Text() {
        impl.Text();
        return getDataTypeState();
    }

    public PropertyKey__0 type(final ValueType type) {
        impl.type(type);
        return getDataTypeState();
    }

    public PropertyKey__0 Double() {
        impl.Double();
        return getDataTypeState();
    }

    public PropertyKey__0 Bigint() {
        impl.Bigint();
        return getDataTypeState();
    }

    /**
     * Choosing properties before a value type leads to PropertyKey__1, whose only step is add().
     * create() cannot be reached on this path.
     */
    public PropertyKey__1 properties(String first, String... properties) {
        impl.properties(first, properties);
        return getPropertiesAddState();
    }

    public PropertyKey__0 Duration() {
        impl.Duration();
        return getDataTypeState();
    }

    public PropertyKey__0 Uuid() {
        impl.Uuid();
        return getDataTypeState();
    }

    public PropertyKey__0 Smallint() {
        impl.Smallint();
        return getDataTypeState();
    }

    public PropertyKey__0 Inet() {
        impl.Inet();
        return getDataTypeState();
    }

    public PropertyKey__0 Boolean() {
        impl.Boolean();
        return getDataTypeState();
    }

    public PropertyKey__0 Float() {
        impl.Float();
        return getDataTypeState();
    }

    public boolean exists() {
        return impl.exists();
    }

    public PropertyKey__0 Varint() {
        impl.Varint();
        return getDataTypeState();
    }

    public PropertyKey__0 Int() {
        impl.Int();
        return getDataTypeState();
    }

    /**
     * Reached after selecting the cardinality; allows the setting of properties or TTL, or the creation of the property key.
     */
    public final class PropertyKey__3 {
        /**
         * ifNotExists() always leads to PropertyKey__2, which allows only create(). It therefore
         * has to come last before creation.
         */
        public PropertyKey__2 ifNotExists() {
            impl.ifNotExists();
            return getCreateState();
        }

        public void create() {
            impl.create();
        }

        public PropertyKey__4 properties(String first, String... properties) {
            impl.properties(first, properties);
            return getPropertiesState();
        }

        /**
         * After the TTL, only ifNotExists or create remain. Properties must be chosen before the
         * TTL.
         */
        public PropertyKey__5 ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlState();
        }
    }

    /**
     * Allows the setting of cardinality, properties or TTL on the property key.
     */
    public final class PropertyKey__0 {

        public PropertyKey__2 ifNotExists() {
            impl.ifNotExists();
            return getCreateState();
        }

        /**
         * single() and multiple() both lead to PropertyKey__3, which offers no cardinality step.
         * Cardinality can be chosen at most once in a chain.
         */
        public PropertyKey__3 multiple() {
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
        public PropertyKey__4 properties(String first, String... properties) {
            impl.properties(first, properties);
            return getPropertiesState();
        }

        public PropertyKey__5 ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlState();
        }

        public PropertyKey__3 single() {
            impl.single();
            return getCardinalityState();
        }
    }

    /**
     * Provides the add() functionality after selecting properties without a value type.
     */
    public final class PropertyKey__1 {

        /**
         * This is the only step after properties were chosen without a value type.
         */
        public void add() { impl.add(); }

    }


    /**
     * Reached after selecting properties; allows the setting of TTL or the creation of the property key.
     */
    public final class PropertyKey__4 {
        public PropertyKey__2 ifNotExists() {
            impl.ifNotExists();
            return getCreateState();
        }

        public void create() {
            impl.create();
        }

        public PropertyKey__5 ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlState();
        }
    }


    /**
     * Provides the create() functionality after selecting whether to use IF_NOT_EXISTS.
     */
    public final class PropertyKey__2 {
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
    public final class PropertyKey__5 {
        public PropertyKey__2 ifNotExists() {
            impl.ifNotExists();
            return getCreateState();
        }

        public void create() {
            impl.create();
        }
    }
}
