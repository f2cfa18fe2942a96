// Stand-in for the DSE graph server's schema model: the built-in value types (see README: stubs/).
package com.datastax.bdp.graph.api.model;

public enum BasicValueType implements ValueType {
    Boolean, Smallint, Bigint, Int, Float, Double, Decimal, Varint, Timestamp, Duration, Text, Uuid, Inet, Blob,
    Point, Linestring, Polygon
}
