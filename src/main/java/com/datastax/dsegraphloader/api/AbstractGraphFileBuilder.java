/*
 * Opens a delegate GraphSource lazily, on the first vertices or edges request, and sends every
 * later request to that same delegate, so subclasses only have to supply open().
 */
package com.datastax.dsegraphloader.api;

import com.datastax.shaded.tinkerpop.gremlin.structure.Edge;
import com.datastax.shaded.tinkerpop.gremlin.structure.Vertex;

import java.util.Collection;

public abstract class AbstractGraphFileBuilder implements GraphSource {

    private GraphSource proxySource = null;

    public abstract GraphSource open();

    private GraphSource getProxySource() {
        // The result is cached, so open() runs once per instance; if it returns null, it is called
        // again on the next request.
        if (proxySource == null) proxySource=open();
        return proxySource;
    }

    @Override
    public DataInput<Vertex> vertices(Collection<String> labels) {
        return getProxySource().vertices(labels);
    }

    @Override
    public DataInput<Edge> edges(Collection<String> labels) {
        return getProxySource().edges(labels);
    }
}
