/*
 * Turns each vertex into a map. getVertexIdMap builds the identifying part (optional id, label and
 * unique key values), and the transformer adds every other property key as a list of value maps
 * carrying their meta-properties. The edge input also calls getVertexIdMap to describe both
 * endpoints, so a vertex gets the same identifying entries whether it is read as a vertex or as an
 * edge endpoint.
 */
package com.datastax.dsegraphloader.impl.input.graph;

import com.datastax.dsegraphloader.api.VertexKeyMap;
import com.datastax.shaded.tinkerpop.gremlin.structure.Graph;
import com.datastax.shaded.tinkerpop.gremlin.structure.Property;
import com.datastax.shaded.tinkerpop.gremlin.structure.T;
import com.datastax.shaded.tinkerpop.gremlin.structure.Vertex;
import com.datastax.shaded.tinkerpop.gremlin.structure.VertexProperty;
import com.datastax.shaded.tinkerpop.gremlin.structure.io.GraphReader;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class EmbeddedGraphDBVertexInput extends AbstractEmbeddedGraphDBInput<Vertex> {
    public EmbeddedGraphDBVertexInput(String name, Graph graph,
                                      String[] labels, VertexKeyMap vertexKeyMap,
                                      boolean withId) {
        super(name, new ElementIteratorFactory<Vertex>(graph, Vertex.class, labels), vertexKeyMap, withId, Vertex.class);
    }

    public EmbeddedGraphDBVertexInput(String name, File file, GraphReader reader, String[] labels, VertexKeyMap vertexKeyMap, boolean withId) {
        super(name, new ElementIteratorFactory<Vertex>(file, reader, Vertex.class, labels), vertexKeyMap, withId, Vertex.class);
    }

    @Override
    public Function<Vertex, Map<String, Object>> getDataTransformerInternal() {
        return vertex -> {
            Map<String, Object> result = getVertexIdMap(vertex, withId, vertexKeyMap);

            // Unique keys are skipped because getVertexIdMap has already put their values in the
            // result.
            Set<String> uniqueKeys = vertexKeyMap.getKeys(vertex.label());
            Iterator<String> keyIterator = vertex.keys().iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                if (uniqueKeys.contains(key)) continue;

                // One map per value of the key, e.g. "name" with values a (meta since=1) and b
                // gives [{name=a, since=1}, {name=b}].
                ArrayList<Map<String, Object>> vps = new ArrayList<Map<String, Object>>();
                Iterator<VertexProperty<Object>> iterator = vertex.properties(key);
                while (iterator.hasNext()) {
                    VertexProperty<Object> next = iterator.next();
                    HashMap<String, Object> vpMap = new HashMap<String, Object>();
                    vpMap.put(key, next.value());
                    Iterator<Property<Object>> itprop = next.properties();
                    while (itprop.hasNext()) {
                        Property<Object> prop = itprop.next();
                        vpMap.put(prop.key(), prop.value());
                    }
                    vps.add(vpMap);
                }
                result.put(key, vps);
            }
            return result;
        };
    }

    /**
     * Builds the identifying map for a vertex. A key missing from both the id and the properties
     * throws IllegalArgumentException, and an empty key set leaves only the label and the optional
     * id.
     */
    static Map<String, Object> getVertexIdMap(Vertex vertex, boolean withId, VertexKeyMap vertexKeyMap) {
        Map<String, Object> result = new HashMap<>();
        if (withId) result.put(T.id.getAccessor(), vertex.id());
        String label;
        // With a map-valued id the label is read from its label entry, falling back to
        // vertex.label() when that entry is absent.
        if (vertex.id() instanceof Map) {
            label = (String) ((Map<Object, Object>) vertex.id()).get(T.label.getAccessor());
            if (label == null) label = vertex.label();
            result.put(T.label.getAccessor(), label);
        } else {
            label = vertex.label();
            result.put(T.label.getAccessor(), label);
        }
        Set<String> uniqueKeys = vertexKeyMap.getKeys(label);
        for (String key : uniqueKeys) {
            Object value = null;
            // Key values come from the map id first, and from the vertex property only when the id
            // has none.
            if (vertex.id() instanceof Map) {
                value = ((Map<String, Object>) vertex.id()).get(key);
            }
            if (value == null && vertex.property(key).isPresent()) {
                value = vertex.value(key);
            }
            Preconditions.checkArgument(value != null, "Could not find key [%s] for input vertex [%s]", key, vertex);
            result.put(key, value);
        }
        return result;
    }
}
