/*
 * Holds the counts produced by a loader run. The vertex, edge, property and anonymous counts are
 * plain Long values that stay null until set. The total is a LongAdder, so several threads can add
 * to it in place.
 */
package com.datastax.dsegraphloader.impl.input.database;

import java.util.concurrent.atomic.LongAdder;

public class ReporterResult {
    private Long vertex;
    private Long edge;
    private Long property;
    private Long anonymous;
    private LongAdder total;

    public Long getVertex() {
        return vertex;
    }

    public void setVertex(Long vertex) {
        this.vertex = vertex;
    }

    public Long getEdge() {
        return edge;
    }

    public void setEdge(Long edge) {
        this.edge = edge;
    }

    public Long getProperty() {
        return property;
    }

    public void setProperty(Long property) {
        this.property = property;
    }

    public Long getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(Long anonymous) {
        this.anonymous = anonymous;
    }

    /**
     * Returns the adder itself rather than a snapshot, so callers' increments change this result
     * directly; it is null until setTotal is called.
     */
    public LongAdder getTotal() {
        return total;
    }

    public void setTotal(LongAdder total) {
        this.total = total;
    }
}
