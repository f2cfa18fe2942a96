/*
 * A schema DSL for defining an edge label. A chain of calls such as connection, properties, single
 * or multiple, ttl and ifNotExists records settings on one EdgeLabelImpl. The chain ends with
 * create() or add(), which applies those settings. The top-level methods start a chain, and each
 * returns a stage object whose methods return the next stage, so only certain call orders compile.
 * exists() and describe() query impl directly and need no chain.
 */
package com.datastax.bdp.graph.api.schema;

/**
 * Fluent builder. Each stage type limits which calls may come next, and all of them write
 * to the same impl. Each state object is created once and reused, so every call changes the shared
 * impl rather than a copy.
 */
public class EdgeLabel {

    /**
     * Receives every recorded setting. The stage objects keep nothing of their own, so a call made
     * through any stage reaches this same impl.
     */
    private final EdgeLabelImpl impl;
    private ConnectionOptions connectionState = null;
    private ConnectionsOptions connectionsState = null;
    private PropertiesOptions propertiesState = null;
    private TtlOptions ttlState = null;
    private CreateOnly ifNotExistsState = null;
    private CardinalityOptions cardinalityState = null;

    private PropertiesOptions getPropertiesState() {
        if (propertiesState == null)
            propertiesState = new PropertiesOptions();
        return propertiesState;
    }

    private ConnectionOptions getConnectionState() {
        if (connectionState == null)
            connectionState = new ConnectionOptions();
        return connectionState;
    }

    private TtlOptions getTtlState() {
        if (ttlState == null)
            ttlState = new TtlOptions();
        return ttlState;
    }

    private ConnectionsOptions getConnectionsState() {
        if (connectionsState == null)
            connectionsState = new ConnectionsOptions();
        return connectionsState;
    }

    private CardinalityOptions getCardinalityState() {
        if (cardinalityState == null)
            cardinalityState = new CardinalityOptions();
        return cardinalityState;
    }

    private CreateOnly getIfNotExistsState() {
        if (ifNotExistsState == null)
            ifNotExistsState = new CreateOnly();
        return ifNotExistsState;
    }

    /**
     * Stage after connection() on the label. Along with PropertiesOptions, it is one of only two
     * stages that offer add(), which registers properties and connections on a label that already
     * exists instead of creating it.
     */
    public final class ConnectionOptions {
        public ConnectionOptions() {
        }

        public void add() {
            impl.add();
        }

        public void create() {
            impl.create();
        }

        /**
         * Returns the same ConnectionOptions instance, so repeated connection() calls add pairs to
         * impl in the order they are called.
         */
        public ConnectionOptions connection(String incoming, String outgoing) {
            impl.connection(incoming, outgoing);
            return getConnectionState();
        }

        /**
         * Records the pair (incomingType, outgoingType), then one pair for each extra outgoing
         * type with the same incoming type. For example, ('person', 'person', 'robot') records
         * (person, person) and then (person, robot). With no extras, only the first pair is
         * recorded.
         */
        @SafeVarargs public final ConnectionOptions connection(String incomingType, String outgoingType, String... outgoingTypes) {
            ConnectionOptions result = connection(incomingType, outgoingType);
            for (String ogt : outgoingTypes) result.connection(incomingType, ogt);
            return result;
        }

        /**
         * Leaves the connection stage for TtlOptions, after which only ifNotExists() or create()
         * remain.
         */
        public TtlOptions ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlState();
        }

        public CreateOnly ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsState();
        }
    }

    /**
     * Stage reached from properties, cardinality or a further connection. More connections, ttl or
     * ifNotExists may follow, but it ends only in create(), never add(), so the label is created,
     * not extended.
     */
    public final class ConnectionsOptions {
        public ConnectionsOptions() {
        }

        public void create() {
            impl.create();
        }

        public ConnectionsOptions connection(String incoming, String outgoing) {
            impl.connection(incoming, outgoing);
            return getConnectionsState();
        }

        @SafeVarargs public final ConnectionsOptions connection(String incomingType, String outgoingType, String... outgoingTypes) {
            ConnectionsOptions result = connection(incomingType, outgoingType);
            for (String ogt : outgoingTypes) result.connection(incomingType, ogt);
            return result;
        }

        public TtlOptions ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlState();
        }

        public CreateOnly ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsState();
        }
    }

    /**
     * State after properties() on the label. add() is still allowed here, but any connection()
     * moves to ConnectionsOptions, which can only create.
     */
    public final class PropertiesOptions {
        public PropertiesOptions() {
        }

        public void add() {
            impl.add();
        }

        public void create() {
            impl.create();
        }

        public ConnectionsOptions connection(String incoming, String outgoing) {
            impl.connection(incoming, outgoing);
            return getConnectionsState();
        }

        @SafeVarargs public final ConnectionsOptions connection(String incomingType, String outgoingType, String... outgoingTypes) {
            ConnectionsOptions result = connection(incomingType, outgoingType);
            for (String ogt : outgoingTypes) result.connection(incomingType, ogt);
            return result;
        }

        public TtlOptions ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlState();
        }

        public CreateOnly ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsState();
        }
    }

    /**
     * No stage reached from here offers ttl() again, so a chain sets ttl at most once after this
     * point.
     */
    public final class TtlOptions {
        public TtlOptions() {
        }

        public void create() {
            impl.create();
        }

        public CreateOnly ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsState();
        }
    }

    /**
     * Final stage after ifNotExists(); create() is the only call left.
     */
    public final class CreateOnly {
        public CreateOnly() {
        }

        public void create() {
            impl.create();
        }
    }

    /**
     * Reached through single() or multiple(). Unlike PropertiesOptions it has no add(), so a chain
     * that sets cardinality can only end in create().
     */
    public final class CardinalityOptions {
        public CardinalityOptions() {
        }

        public void create() {
            impl.create();
        }

        public ConnectionsOptions connection(String incoming, String outgoing) {
            impl.connection(incoming, outgoing);
            return getConnectionsState();
        }

        @SafeVarargs public final ConnectionsOptions connection(String incomingType, String outgoingType, String... outgoingTypes) {
            ConnectionsOptions result = connection(incomingType, outgoingType);
            for (String ogt : outgoingTypes) result.connection(incomingType, ogt);
            return result;
        }

        public CreateOnly ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsState();
        }

        public TtlOptions ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlState();
        }

        /**
         * Moves to ConnectionsOptions, so once cardinality is set the properties can only be used with
         * create(), not add().
         */
        public ConnectionsOptions properties(String propertyName, String... otherNames) {
            impl.properties(propertyName, otherNames);
            return getConnectionsState();
        }
    }

    /**
     * EdgeLabelImpl asks the schema for a builder for this name when it is constructed; the chain
     * then configures that builder.
     */
    public EdgeLabel(com.datastax.bdp.graph.api.model.Schema schema, String name) {
        this.impl = new EdgeLabelImpl(schema, name);
    }

    /**
     * Uses the given impl as is; this wrapper's stage objects write to it.
     */
    public EdgeLabel(EdgeLabelImpl implementation) {
        this.impl = implementation;
    }

    public String describe() {
        return impl.describe();
    }

    /**
     * Applies whatever impl has recorded so far. On a fresh EdgeLabel, that means a label with no
     * properties or connections.
     */
    public void create() {
        impl.create();
    }

    /**
     * Checks the schema by name only, whatever the chain has recorded.
     */
    public boolean exists() {
        return impl.exists();
    }

    public ConnectionOptions connection(String incoming, String outgoing) {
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
    @SafeVarargs public final ConnectionOptions connection(String incoming, String outgoing, String... moreOutgoing) {
        ConnectionOptions result = connection(incoming, outgoing);
        for (String ogt : moreOutgoing) result.connection(incoming, ogt);
        return result;
    }

    public CreateOnly ifNotExists() {
        impl.ifNotExists();
        return getIfNotExistsState();
    }

    /**
     * Sets cardinality on impl's builder. CardinalityOptions then allows properties, connections,
     * ttl or ifNotExists before create().
     */
    public CardinalityOptions single() {
        impl.single();
        return getCardinalityState();
    }

    public TtlOptions ttl(int timeToLiveInSeconds) {
        impl.ttl(timeToLiveInSeconds);
        return getTtlState();
    }

    /**
     * Starts the only chain in which properties can later be applied with add() to a label that
     * already exists.
     */
    public PropertiesOptions properties(String propertyName, String... otherPropertyNames) {
        impl.properties(propertyName, otherPropertyNames);
        return getPropertiesState();
    }

    public CardinalityOptions multiple() {
        impl.multiple();
        return getCardinalityState();
    }
}
