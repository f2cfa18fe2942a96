/*
 * Wraps a schema property key builder behind the calls a Groovy schema script makes, such as
 * propertyKey('x').Text().single().create(). The constructor starts a builder for the name, and
 * every type, cardinality, ifNotExists and ttl call swaps in the builder that call returns.
 * Meta-property key names wait in a list until create() passes them to the builder and builds the
 * key, or until add() attaches them to a key already stored. exists(), add() and describe() look
 * the key up in the stored schema by the same name, and add() and describe() throw
 * IllegalArgumentException when it is absent.
 */
package com.datastax.bdp.graph.api.schema;

import com.datastax.bdp.graph.api.model.BasicValueType;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.api.model.ValueType;
import com.datastax.driver.dse.geometry.LineString;
import com.datastax.driver.dse.geometry.Point;
import com.datastax.driver.dse.geometry.Polygon;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.rowset.serial.SerialBlob;

/**
 * Meta-property keys are collected in a list and applied only on add() or create(). The value
 * type, cardinality, ttl and ifNotExists go straight to the builder, as in EdgeLabelImpl.
 */
public class PropertyKeyImpl {

    /**
     * The value type of each Java class that type(Class) accepts.
     */
    private static final Map<Class<?>, BasicValueType> CLASS_TYPES = ImmutableMap.<Class<?>, BasicValueType>builder()
            .put(Boolean.class, BasicValueType.Boolean).put(Short.class, BasicValueType.Smallint)
            .put(Byte.class, BasicValueType.Smallint).put(Long.class, BasicValueType.Bigint)
            .put(Integer.class, BasicValueType.Int).put(Float.class, BasicValueType.Float)
            .put(Double.class, BasicValueType.Double).put(BigDecimal.class, BasicValueType.Decimal)
            .put(BigInteger.class, BasicValueType.Varint).put(Timestamp.class, BasicValueType.Timestamp)
            .put(Instant.class, BasicValueType.Timestamp).put(Duration.class, BasicValueType.Duration)
            .put(String.class, BasicValueType.Text).put(UUID.class, BasicValueType.Uuid)
            .put(InetAddress.class, BasicValueType.Inet).put(Inet4Address.class, BasicValueType.Inet)
            .put(Inet6Address.class, BasicValueType.Inet).put(SerialBlob.class, BasicValueType.Blob)
            .put(Point.class, BasicValueType.Point).put(LineString.class, BasicValueType.Linestring)
            .put(Polygon.class, BasicValueType.Polygon).build();

    private final String name;
    /**
     * Reassigned by every setter with the builder the call returns, so each later call chains on
     * the latest one.
     */
    private com.datastax.bdp.graph.api.model.PropertyKey.Builder builder;
    private final com.datastax.bdp.graph.api.model.Schema schema;
    /**
     * Names in call order, duplicates kept; nothing here reaches the schema until create() or
     * add() runs.
     */
    private final List<String> propertyKeys = new ArrayList<>();

    PropertyKeyImpl(com.datastax.bdp.graph.api.model.Schema schema, String name) {
        this.schema = schema;
        this.name = name;
        builder = schema.buildPropertyKey(name);
    }

    void type(ValueType type) {
        builder = builder.dataType(type);
    }

    /**
     * The lookup is by exact class, so a class missing from CLASS_TYPES, a primitive such as
     * int.class, or a subclass not listed throws; Integer.class maps to Int and Byte.class to
     * Smallint.
     */
    void type(Class<?> type) {
        BasicValueType valueType = CLASS_TYPES.get(type);
        if (valueType == null) throw new IllegalArgumentException("Unsupported property key type: " + type);
        type(valueType);
    }

    /**
     * One method per value type so a script can write Text() or Int() without naming the enum;
     * each delegates to type(ValueType).
     */
    void Linestring() { type(BasicValueType.Linestring); }

    void Timestamp() { type(BasicValueType.Timestamp); }

    void Blob() { type(BasicValueType.Blob); }

    void Point() { type(BasicValueType.Point); }

    void Decimal() { type(BasicValueType.Decimal); }

    void Polygon() { type(BasicValueType.Polygon); }

    void Text() { type(BasicValueType.Text); }

    void Double() { type(BasicValueType.Double); }

    void Bigint() { type(BasicValueType.Bigint); }

    void Duration() { type(BasicValueType.Duration); }

    void Uuid() { type(BasicValueType.Uuid); }

    void Smallint() { type(BasicValueType.Smallint); }

    void Inet() { type(BasicValueType.Inet); }

    void Boolean() { type(BasicValueType.Boolean); }

    void Float() { type(BasicValueType.Float); }

    void Varint() { type(BasicValueType.Varint); }

    void Int() { type(BasicValueType.Int); }

    /**
     * The signature needs at least one name, and repeated calls keep appending, so
     * properties('a').properties('b') collects both.
     */
    void properties(String propertyName, String... otherNames) {
        propertyKeys.add(propertyName);
        propertyKeys.addAll(Arrays.asList(otherNames));
    }

    void single() {
        builder = builder.single();
    }

    void multiple() {
        builder = builder.multiple();
    }

    void ifNotExists() {
        builder = builder.ifNotExists();
    }

    /**
     * Whole seconds only; describe() prints Duration.getSeconds(), so ttl(3600) reads back as
     * .ttl(3600).
     */
    void ttl(int timeToLiveInSeconds) {
        builder = builder.ttl(java.time.Duration.ofSeconds(timeToLiveInSeconds));
    }

    /**
     * The meta-property keys reach the builder only at this point, so in a script they may come
     * before or after the type, cardinality and ttl calls.
     */
    void create() {
        propertyKeys.forEach(pKey -> builder.addPropertyKeys(pKey));
        builder.add();
    }

    /**
     * Adds the listed meta-property keys to an existing key; the builder settings are ignored.
     */
    void add() {
        // The lookup comes first, so a missing key throws before any meta-property key is
        // attached.
        com.datastax.bdp.graph.api.model.PropertyKey propertyKey = getPropertyKey();
        propertyKeys.forEach(it -> propertyKey.addPropertyKey(it));
    }

    boolean exists() {
        return schema.propertyKey(name) != null;
    }

    /**
     * Renders from the stored schema in the one order the fluent API accepts: value type,
     * cardinality, meta-properties, ttl.
     */
    String describe() {
        com.datastax.bdp.graph.api.model.PropertyKey propertyKey = getPropertyKey();

        StringBuilder s = new StringBuilder();
        s.append(SchemaImpl.PROPERTY_KEY_PREFIX).append(SchemaImpl.quote(propertyKey)).append(")");
        // The data type's string form becomes the call name; the test expects a key declared with
        // type(Integer) to read back as .Int().
        s.append(".").append(propertyKey.dataType()).append("()");
        // Any cardinality other than Single prints multiple(), so the line always carries one of
        // the two calls.
        s.append(propertyKey.cardinality() == Cardinality.Single ? ".single()" : ".multiple()");
        if (!propertyKey.propertyKeys().isEmpty()) {
            s.append(".properties(").append(SchemaImpl.toCommaSeparatedList(propertyKey.propertyKeys().stream())).append(")");
        }
        if (propertyKey.ttl().isPresent()) {
            s.append(".ttl(").append(propertyKey.ttl().get().getSeconds()).append(")");
        }
        // Always ends in create(), even for meta-property keys that arrived through add(), so
        // replaying the text builds the whole key in a single statement.
        s.append(".create()");
        return s.toString();
    }

    /**
     * Shared by add() and describe(), so both fail the same way on an unknown name.
     */
    private com.datastax.bdp.graph.api.model.PropertyKey getPropertyKey() {
        com.datastax.bdp.graph.api.model.PropertyKey propertyKey = schema.propertyKey(name);
        if (propertyKey == null)
            throw new IllegalArgumentException("Property key does not exist: " + name);
        return propertyKey;
    }
}
