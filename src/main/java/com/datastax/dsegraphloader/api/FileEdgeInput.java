/*
 * Reads edges from a graph file through the embedded graph input, naming the load after the file's
 * base name and choosing the reader from the format string. When vertex ids are requested, it adds
 * each endpoint's flattened id to the endpoint maps of every edge.
 */
package com.datastax.dsegraphloader.api;

import com.datastax.dsegraphloader.impl.input.graph.EmbeddedGraphDBEdgeInput;
import com.datastax.shaded.tinkerpop.gremlin.structure.Edge;

import java.util.Map;
import java.util.function.Function;

public class FileEdgeInput extends EmbeddedGraphDBEdgeInput {
    public FileEdgeInput(java.io.File file, String format, String[] labels,
                         VertexKeyMap vertexKeyMap, boolean withEdgeId, boolean withVertexId) {
        super(FileInput.fileName2Name(file.toURI()), file, FileVertexInput.getReader(format), labels, vertexKeyMap, withEdgeId, withVertexId);
    }

    @Override
    public Function<Edge, Map<String, Object>> getDataTransformerInternal() {
        // The base transformation is fetched again for every edge, and its result map is edited in
        // place before being returned.
        return (edge) -> {
            Function<Edge, Map<String, Object>> transformation = super.getDataTransformerInternal();
            Map<String, Object> edgeMap = transformation.apply(edge);
            // With vertex ids, the flattened ids of each endpoint are merged into the "inV" and
            // "outV" maps, and each map is replaced by its possibly parsed form.
            if (this.withVertexId) {
                // Expects the base map to hold maps under inV and outV; putAll changes those maps
                // in place.
                Map inVMap = (Map) edgeMap.get("inV");
                Map outVMap = (Map) edgeMap.get("outV");
                inVMap.putAll(FileVertexInput.maybeFlattenDSEId(edge.inVertex()));
                edgeMap.put("inV", FileVertexInput.maybeParseGraphsonV2(inVMap));
                outVMap.putAll(FileVertexInput.maybeFlattenDSEId(edge.outVertex()));
                edgeMap.put("outV", FileVertexInput.maybeParseGraphsonV2(outVMap));
            }

            return edgeMap;
        };
    }
}
