/*
 * Adapts an element iterator factory into a data input: each call to getData asks the factory for
 * a fresh iterator and wraps it as a closable iterator that casts every element to the declared
 * type X. The name, id flag and vertex key map are held for subclasses, which turn each element
 * into a map.
 */
package com.datastax.dsegraphloader.impl.input.graph;

import com.datastax.dsegraphloader.api.VertexKeyMap;
import com.datastax.dsegraphloader.impl.input.AutoClosableIterator;
import com.datastax.dsegraphloader.impl.input.BasicDataInput;
import com.datastax.shaded.tinkerpop.gremlin.structure.Element;

import java.util.Iterator;

public abstract class AbstractEmbeddedGraphDBInput<X extends Element> extends BasicDataInput<X> {
    protected final String name;
    private final ElementIteratorFactory verticesOrEdges;
    protected final boolean withId;
    protected final VertexKeyMap vertexKeyMap;
    private final Class<X> clazz;

    public AbstractEmbeddedGraphDBInput(String name, ElementIteratorFactory verticesOrEdges,
                                        VertexKeyMap vertexKeyMap, boolean withId, Class<X> clazz) {
        this.name = name;
        this.verticesOrEdges = verticesOrEdges;
        this.vertexKeyMap = vertexKeyMap;
        this.withId = withId;
        this.clazz = clazz;
    }

    @Override
    public AutoClosableIterator<X> getData() throws Exception {
        // Each call gets a new iterator from the factory, so two calls walk the elements
        // independently of each other.
        Iterator<? extends Element> elements = verticesOrEdges.getIterator();
        return new AutoClosableIterator<X>() {

            @Override
            public void close() throws Exception {
            }

            @Override
            public boolean hasNext() {
                return elements.hasNext();
            }

            @Override
            public X next() {
                // The cast is unchecked, so it relies on the factory having been built for the
                // same class as X; a mismatch only shows up as a ClassCastException where the
                // element is used.
                return (X)elements.next();
            }
        };
    }

    @Override
    public Class<X> getInputType() {
        return clazz;
    }

    @Override
    public String getName() {
        return name;
    }
}
