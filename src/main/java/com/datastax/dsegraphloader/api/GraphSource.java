/*
 * Graph-backed data source that exposes vertex and edge inputs filtered by label. vertices() and
 * edges() return builders that collect labels through hasLabel and are DataInputs themselves. The
 * first DataInput method called on a builder opens the real input from the source with the labels
 * gathered so far and caches it. Every later call, including map, filter and flatMap, goes to that
 * cached input.
 */
package com.datastax.dsegraphloader.api;

import com.datastax.dsegraphloader.impl.input.FunctionalDataInputWrapper;
import com.datastax.shaded.tinkerpop.gremlin.structure.Edge;
import com.datastax.shaded.tinkerpop.gremlin.structure.Element;
import com.datastax.shaded.tinkerpop.gremlin.structure.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.function.Function;
import java.util.function.Predicate;

public interface GraphSource extends DataSource {

    DataInput<Vertex> vertices(Collection<String> labels);

    default VerticesBuilder vertices() {
        return new VerticesBuilder(this);
    }

    DataInput<Edge> edges(Collection<String> labels);

    default EdgesBuilder edges() {
        return new EdgesBuilder(this);
    }


    class EdgesBuilder extends ElementBuilder<Edge> {

        private EdgesBuilder(GraphSource source) {
            super(source);
        }

        @Override
        protected DataInput open() {
            return source.edges(labels);
        }
    }

    class VerticesBuilder extends ElementBuilder<Vertex> {

        private VerticesBuilder(GraphSource source) {
            super(source);
        }

        @Override
        protected DataInput open() {
            return source.vertices(labels);
        }
    }

    abstract class ElementBuilder<E extends Element> implements DataInput<E> {

        protected final GraphSource source;
        /**
         * Labels accumulate over hasLabel calls, duplicates included, and count only if added
         * before the first DataInput call, since the input is opened once.
         */
        protected final List<String> labels = new ArrayList<>();
        private DataInput<E> proxyInput = null;

        private ElementBuilder(GraphSource source) {
            this.source = source;
        }

        public ElementBuilder<E> hasLabel(String... labels) {
            this.labels.addAll(Arrays.asList(labels));
            return this;
        }

        public ElementBuilder<E> hasLabel(Collection<String> labels) {
            this.labels.addAll(labels);
            return this;
        }

        protected abstract DataInput<E> open();

        /**
         * Opens on first use and returns the same input afterwards, so later label changes have no
         * effect.
         */
        private DataInput<E> getProxyInput() {
            if (proxyInput == null) proxyInput = open();
            return proxyInput;
        }

        @Override
        public Class<E> getInputType() {
            return getProxyInput().getInputType();
        }

        @Override
        public Function<E, Iterable<Map<String, Object>>> getDataTransformer() {
            return getProxyInput().getDataTransformer();
        }


        @Override
        public List<? extends Runnable> getDataLoaders(BlockingQueue<E> queue, DataInput.InputFailure<E> failureReporter, long prepLimit) {
            return getProxyInput().getDataLoaders(queue, failureReporter, prepLimit);
        }

        @Override
        public String getName() {
            return getProxyInput().getName();
        }

        /**
         * Each of these wraps the opened input with FunctionalDataInputWrapper and returns the
         * wrapper, not this builder.
         */
        @Override
        public DataInput<E> flatMap(Function<Map<String, Object>, Iterable<Map<String, Object>>> flatMap) {
            return FunctionalDataInputWrapper.ofFlatMap(getProxyInput(), flatMap);
        }

        @Override
        public DataInput<E> map(Function<Map<String, Object>, Map<String, Object>> map) {
            return FunctionalDataInputWrapper.ofMap(getProxyInput(), map);
        }

        @Override
        public DataInput<E> filter(Predicate<Map<String, Object>> filter) {
            return FunctionalDataInputWrapper.ofFilter(getProxyInput(), filter);
        }

    }
}
