/*
 * Reads vertices from a GraphSON or Gryo file through the embedded-graph vertex input and turns
 * each one into a property map. The constructor picks a reader from the format string and names
 * the input after the file URI. The overridden transformer runs the parent's transformer, merges a
 * map-shaped id when ids are requested, and then unwraps typed values.
 */
package com.datastax.dsegraphloader.api;

import com.datastax.dsegraphloader.impl.input.graph.EmbeddedGraphDBVertexInput;
import com.datastax.shaded.tinkerpop.gremlin.structure.Vertex;
import com.datastax.shaded.tinkerpop.gremlin.structure.io.GraphReader;
import com.datastax.shaded.tinkerpop.gremlin.structure.io.graphson.GraphSONReader;
import com.datastax.shaded.tinkerpop.gremlin.structure.io.gryo.GryoReader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class FileVertexInput extends EmbeddedGraphDBVertexInput {

    public FileVertexInput(java.io.File file, String format, String[] labels, VertexKeyMap vertexKeyMap, boolean withVertexId) {
        super(FileInput.fileName2Name(file.toURI()), file, getReader(format), labels, vertexKeyMap, withVertexId);

    }

    /**
     * Matching ignores case, so "GraphSON" or "GRYO" work; any other format, such as "graphml",
     * throws UnsupportedOperationException.
     */
    public static GraphReader getReader(String format) {
        if (format.toLowerCase().equals("graphson")) {
            return GraphSONReader.build().create();
        } else if (format.toLowerCase().equals("gryo")) {
            return GryoReader.build().create();
        } else {
            throw new UnsupportedOperationException("Unsupported format: " + format);
        }
    }


    @Override
    public Function<Vertex, Map<String, Object>> getDataTransformerInternal() {
        Function<Vertex, Map<String, Object>> transformer = super.getDataTransformerInternal();

        return vertex -> {
            Map<String, Object> vertexMap = transformer.apply(vertex);
            // Id entries are merged after the parent's map is built, so they overwrite properties
            // with the same key.
            if (withId) {
                vertexMap.putAll(maybeFlattenDSEId(vertex));
            }
            return maybeParseGraphsonV2(vertexMap);

        };

    }

    public static Map<String, Object> maybeParseGraphsonV2(Map<String, Object> vertexMap) {
        return maybeFlattenGraphsonV2Values(vertexMap);
    }

    private static Map<String, Object> maybeFlattenGraphsonV2Values(Map<String, Object> vertexMap) {
        Map<String, Object> result = new HashMap<>();

        vertexMap.forEach((k, v) -> {
            result.put(k, maybeUnpack(v));
        });

        return result;
    }

    private static Object maybeUnpack(Object v) {
        if (v instanceof Map) {
            final Map map = (Map) v;

            return map.containsKey("@type") ? map.get("@value") : maybeFlattenGraphsonV2Values(map);

        } else {
            return v;
        }

    }

    /**
     * Scalar ids, and map ids containing "community_id", yield an empty map, so nothing is merged.
     */
    public static Map maybeFlattenDSEId(Vertex vertex) {
        Object maybeID = vertex.id();

        return (maybeID instanceof Map && !((Map) maybeID).containsKey("community_id")) ? (Map) maybeID : Collections.emptyMap();
    }
}
