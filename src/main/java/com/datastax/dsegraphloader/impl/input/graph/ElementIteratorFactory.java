/*
 * Produces an iterator over either vertices or edges, from an open graph through a traversal or by
 * streaming vertices out of a file with a graph reader. The class given at construction picks
 * vertices or edges, and an optional label array restricts the result by label. Each constructor
 * sets only one of graph or file, and getIterator checks graph first.
 */
package com.datastax.dsegraphloader.impl.input.graph;

import com.datastax.shaded.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversal;
import com.datastax.shaded.tinkerpop.gremlin.structure.Direction;
import com.datastax.shaded.tinkerpop.gremlin.structure.Edge;
import com.datastax.shaded.tinkerpop.gremlin.structure.Element;
import com.datastax.shaded.tinkerpop.gremlin.structure.Graph;
import com.datastax.shaded.tinkerpop.gremlin.structure.Vertex;
import com.datastax.shaded.tinkerpop.gremlin.structure.io.GraphReader;
import com.google.common.collect.Iterators;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ElementIteratorFactory<X extends Element> {
    private final File file;
    private final Graph graph;
    private GraphReader reader;
    private final Class<X> clazz;
    private final String[] labels;

    public ElementIteratorFactory(File file, GraphReader reader, Class<X> clazz, String[] labels) {
        this.file = file;
        this.reader = reader;
        this.clazz = clazz;
        this.labels = labels;
        this.graph = null;
    }

    public ElementIteratorFactory(Graph graph, Class<X> clazz, String[] labels) {
        this.graph = graph;
        this.clazz = clazz;
        this.labels = labels;
        this.file = null;
    }

    public Iterator<? extends Element> getIterator() throws IOException {
        Iterator<? extends Element> verticesOrEdges;
        if (graph != null) {
            GraphTraversal<? extends Element, ? extends Element> traversal = clazz.equals(Vertex.class) ?
                    graph.traversal().V() : graph.traversal().E();
            // A null or empty label array means no label filter.
            if (labels != null && labels.length > 0) {
                traversal = traversal.hasLabel(labels);
            }
            verticesOrEdges = traversal;
        } else if (file != null){

            // A new stream is opened on each call, so every iterator reads the file from its
            // start.
            FileInputStream is = new FileInputStream(file);
            Iterator<Vertex> vertices;
            // Direction.BOTH attaches both incoming and outgoing edges to each vertex read, and
            // the two lambdas unwrap the detached vertex and edge from their attachable wrappers.
            vertices = reader.readVertices(is, v -> (Vertex) v.get(), e -> (Edge) e.get(), Direction.BOTH);
            if (clazz.equals(Vertex.class)) {
                verticesOrEdges = vertices;
            }
            else if (clazz.equals(Edge.class)) {
                // Walks the incoming edges of each vertex so every edge is returned once
                verticesOrEdges = new Iterator<Edge>() {
                    Iterator<Edge> edges = null;
                    Direction direction = Direction.IN;

                    @Override
                    public boolean hasNext() {
                        // Loops past vertices with no incoming edges and returns false only once
                        // the vertices run out. Example: vertex A with none and B with two, so A's
                        // empty iterator resets edges to null, then B's edges are loaded and true
                        // is returned.
                        while (true) {
                            if (edges == null) {
                                if (!vertices.hasNext()) return false;
                                edges = vertices.next().edges(direction);
                            } else if (!edges.hasNext() && vertices.hasNext()) {
                                edges = vertices.next().edges(direction);
                            }
                            // A vertex without incoming edges resets the state and the loop moves
                            // on to the next one.
                            if (edges.hasNext()) return true;
                            edges = null;
                        }
                    }

                    @Override
                    public Edge next() {
                        // next never moves to another vertex itself, so hasNext must be called
                        // before each next; on a fresh iterator edges is null and it throws.
                        if (edges != null && (edges.hasNext() || vertices.hasNext())) return edges.next();
                        throw new NoSuchElementException();
                    }
                };
            } else {
                throw new UnsupportedOperationException("Can only iterate over Vertex or Edge.");
            }
            // For files the label filter runs after reading, so every element is still parsed and
            // labels must match exactly.
            if (labels != null && labels.length > 0) {
                List<String> wanted = Arrays.asList(labels);
                verticesOrEdges = Iterators.filter((Iterator<Element>) verticesOrEdges, it -> wanted.contains(it.label()));
            }
        } else {
            // Reached only when a constructor was passed a null graph or a null file.
            throw new IllegalArgumentException("Both graph and file are null.");
        }
        return verticesOrEdges;
    }
}
