// Stand-in for the DSE Java driver's GraphNode, written from the loader's calls (see README: stubs/).: one result value, read as plain Java values.
package com.datastax.driver.dse.graph;

import java.util.Arrays;
import java.util.List;

public class GraphNode {
    private final Object value;

    public GraphNode(Object value) {
        this.value = value;
    }

    public boolean isArray() {
        return value instanceof List || value instanceof Object[];
    }

    private List<?> list() {
        if (value instanceof Object[]) return Arrays.asList((Object[]) value);
        if (value instanceof List) return (List<?>) value;
        throw new IllegalStateException("Not an array: " + value);
    }

    public int size() {
        return list().size();
    }

    public GraphNode get(int index) {
        return new GraphNode(list().get(index));
    }

    public String asString() {
        return value == null ? null : value.toString();
    }

    public boolean asBoolean() {
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(asString());
    }

    public <T> T as(Class<T> type) {
        return type.cast(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
