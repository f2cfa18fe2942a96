package com.datastax.bdp.graph.api.schema;

/**
 * Fluent builder. Each EdgeLabel__N type limits which calls may come next, and all of them write
 * to the same impl. Each state object is created once and reused, so every call changes the shared
 * impl rather than a copy.
 */
public class EdgeLabel {

    private final EdgeLabelImpl impl;
    private EdgeLabel__0 connectionState = null;
    private EdgeLabel__5 connectionsState = null;
    private EdgeLabel__3 propertiesState = null;
    private EdgeLabel__4 ttlState = null;
    private EdgeLabel__1 ifNotExistsState = null;
    private EdgeLabel__2 cardinalityState = null;

    private EdgeLabel__3 getPropertiesState() {
        if (propertiesState == null)
            propertiesState = new EdgeLabel__3();
        return propertiesState;
    }

    private EdgeLabel__0 getConnectionState() {
        if (connectionState == null)
            connectionState = new EdgeLabel__0();
        return connectionState;
    }

    private EdgeLabel__4 getTtlState() {
        if (ttlState == null)
            ttlState = new EdgeLabel__4();
        return ttlState;
    }

    private EdgeLabel__5 getConnectionsState() {
        if (connectionsState == null)
            connectionsState = new EdgeLabel__5();
        return connectionsState;
    }

    private EdgeLabel__2 getCardinalityState() {
        if (cardinalityState == null)
            cardinalityState = new EdgeLabel__2();
        return cardinalityState;
    }

    private EdgeLabel__1 getIfNotExistsState() {
        if (ifNotExistsState == null)
            ifNotExistsState = new EdgeLabel__1();
        return ifNotExistsState;
    }

    /**
     * State after connection() on the label itself. It still offers both add() and create(), so
     * connections can be added to an existing label.
     */
    public final class EdgeLabel__0 {
        public EdgeLabel__0() {
        }

        public void add() {
            impl.add();
        }

        public void create() {
            impl.create();
        }

        public EdgeLabel__0 connection(String incoming, String outgoing) {
            impl.connection(incoming, outgoing);
            return getConnectionState();
        }

        /**
         * The first outgoing type and each extra one are all paired with the same incoming type.
         * For example, ("person", "person", "robot") records (person, person), then (person,
         * robot).
         */
        @SafeVarargs public final EdgeLabel__0 connection(String incomingType, String outgoingType, String... outgoingTypes) {
            EdgeLabel__0 result = connection(incomingType, outgoingType);
            for (String ogt : outgoingTypes) result.connection(incomingType, ogt);
            return result;
        }

        public EdgeLabel__4 ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlState();
        }

        public EdgeLabel__1 ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsState();
        }
    }

    /**
     * Reached after properties were set, after cardinality was chosen, or after properties() was
     * called on this chain. It has no add(), so such a chain can only create.
     */
    public final class EdgeLabel__5 {
        public EdgeLabel__5() {
        }

        public void create() {
            impl.create();
        }

        public EdgeLabel__5 connection(String incoming, String outgoing) {
            impl.connection(incoming, outgoing);
            return getConnectionsState();
        }

        @SafeVarargs public final EdgeLabel__5 connection(String incomingType, String outgoingType, String... outgoingTypes) {
            EdgeLabel__5 result = connection(incomingType, outgoingType);
            for (String ogt : outgoingTypes) result.connection(incomingType, ogt);
            return result;
        }

        public EdgeLabel__4 ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlState();
        }

        public EdgeLabel__1 ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsState();
        }
    }

    /**
     * State after properties() on the label. add() is still allowed here, but any connection()
     * moves to EdgeLabel__5, which can only create.
     */
    public final class EdgeLabel__3 {
        public EdgeLabel__3() {
        }

        public void add() {
            impl.add();
        }

        public void create() {
            impl.create();
        }

        public EdgeLabel__5 connection(String incoming, String outgoing) {
            impl.connection(incoming, outgoing);
            return getConnectionsState();
        }

        @SafeVarargs public final EdgeLabel__5 connection(String incomingType, String outgoingType, String... outgoingTypes) {
            EdgeLabel__5 result = connection(incomingType, outgoingType);
            for (String ogt : outgoingTypes) result.connection(incomingType, ogt);
            return result;
        }

        public EdgeLabel__4 ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlState();
        }

        public EdgeLabel__1 ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsState();
        }
    }

    /**
     * After ttl() the only remaining choices are ifNotExists() and create().
     */
    public final class EdgeLabel__4 {
        public EdgeLabel__4() {
        }

        public void create() {
            impl.create();
        }

        public EdgeLabel__1 ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsState();
        }
    }

    /**
     * Terminal state: ifNotExists() must be the last option before create().
     */
    public final class EdgeLabel__1 {
        public EdgeLabel__1() {
        }

        public void create() {
            impl.create();
        }
    }

    /**
     * State after single() or multiple(). Both share this one instance.
     */
    public final class EdgeLabel__2 {
        public EdgeLabel__2() {
        }

        public void create() {
            impl.create();
        }

        public EdgeLabel__5 connection(String incoming, String outgoing) {
            impl.connection(incoming, outgoing);
            return getConnectionsState();
        }

        @SafeVarargs public final EdgeLabel__5 connection(String incomingType, String outgoingType, String... outgoingTypes) {
            EdgeLabel__5 result = connection(incomingType, outgoingType);
            for (String ogt : outgoingTypes) result.connection(incomingType, ogt);
            return result;
        }

        public EdgeLabel__1 ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsState();
        }

        public EdgeLabel__4 ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlState();
        }

        /**
         * Moves to EdgeLabel__5, so once cardinality is set the properties can only be used with
         * create(), not add().
         */
        public EdgeLabel__5 properties(String propertyName, String... otherNames) {
            impl.properties(propertyName, otherNames);
            return getConnectionsState();
        }
    }

    public EdgeLabel(com.datastax.bdp.graph.api.model.Schema schema, String name) {
        this.impl = new EdgeLabelImpl(schema, name);
    }

    public EdgeLabel(EdgeLabelImpl implementation) {
        this.impl = implementation;
    }

    public String describe() {
        return impl.describe();
    }

    /**
     * Creates the label with no options set; any connections recorded earlier are registered too.
     */
    public void create() {
        impl.create();
    }

    public boolean exists() {
        return impl.exists();
    }

    public EdgeLabel__0 connection(String incoming, String outgoing) {
        impl.connection(incoming, outgoing);
        return getConnectionState();
    }

    /**
     * Short for:
     *
     * <code>
     *     schema.edgeLabel('knows')
     *           .connection('person', 'person')
     *           .connection('person', 'robot')
     *           .create();
     * </code>
     */
    @SafeVarargs public final EdgeLabel__0 connection(String incoming, String outgoing, String... moreOutgoing) {
        EdgeLabel__0 result = connection(incoming, outgoing);
        for (String ogt : moreOutgoing) result.connection(incoming, ogt);
        return result;
    }

    public EdgeLabel__1 ifNotExists() {
        impl.ifNotExists();
        return getIfNotExistsState();
    }

    public EdgeLabel__2 single() {
        impl.single();
        return getCardinalityState();
    }

    public EdgeLabel__4 ttl(int timeToLiveInSeconds) {
        impl.ttl(timeToLiveInSeconds);
        return getTtlState();
    }

    /**
     * Unlike properties() after single() or multiple(), this keeps add() available, so keys can be
     * appended to a label that already exists.
     */
    public EdgeLabel__3 properties(String propertyName, String... otherPropertyNames) {
        impl.properties(propertyName, otherPropertyNames);
        return getPropertiesState();
    }

    public EdgeLabel__2 multiple() {
        impl.multiple();
        return getCardinalityState();
    }
}
