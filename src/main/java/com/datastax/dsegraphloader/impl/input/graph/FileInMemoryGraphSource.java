/*
 * Loads a graph file into an in-memory TinkerGraph at construction and exposes it through the
 * embedded graph source, naming the source after the file's URI. The format must be one of the
 * supported names, and extractFormat maps a file extension to such a name.
 */
package com.datastax.dsegraphloader.impl.input.graph;

import com.datastax.dsegraphloader.api.FileInput;
import com.datastax.dsegraphloader.api.VertexKeyMap;
import com.datastax.shaded.tinkerpop.gremlin.structure.Graph;
import com.datastax.shaded.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Set;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class FileInMemoryGraphSource extends EmbeddedGraphDBSource {
    public static final Set<String> SUPPORTED_FORMATS = ImmutableSet.of("graphml", "gryo", "graphson");

    public FileInMemoryGraphSource(File file, String format,
                                   VertexKeyMap vertexKeyMap, boolean withVertexId, boolean withEdgeId) {
        super(FileInput.fileName2Name(file.toURI()), fromFile(file, format),
                 vertexKeyMap, withVertexId, withEdgeId);
    }

    private static Graph fromFile(File file, String format) {
        // The format is trimmed and lowercased before the check, so " GraphML " passes, while a
        // blank or unsupported format throws IllegalArgumentException before the file is read.
        Preconditions.checkArgument(StringUtils.isNotBlank(format), "Invalid format: %s", format);
        format = format.trim().toLowerCase();
        Preconditions.checkArgument(SUPPORTED_FORMATS.contains(format),
                "Invalid format [%s] for file [%s]. Supported one of: %s",
                format, file, SUPPORTED_FORMATS);
        Configuration configuration = new BaseConfiguration();
        configuration.setProperty(Graph.GRAPH, TinkerGraph.class.getName());
        // TinkerGraph reads the file at this location in the given format when it is opened.
        configuration.setProperty(TinkerGraph.GREMLIN_TINKERGRAPH_GRAPH_LOCATION, file.getAbsolutePath());
        configuration.setProperty(TinkerGraph.GREMLIN_TINKERGRAPH_GRAPH_FORMAT, format);
        // A vertex property may hold several values, each with its own meta-properties.
        configuration.setProperty(TinkerGraph.GREMLIN_TINKERGRAPH_DEFAULT_VERTEX_PROPERTY_CARDINALITY, "list");
        return TinkerGraph.open(configuration);
    }

    public static String extractFormat(File file) {
        String extension = FilenameUtils.getExtension(file.getName()).trim().toLowerCase();
        // Maps json to graphson and kryo to gryo and returns any other extension lowercased, e.g.
        // "data.GraphML" gives "graphml"; "data.txt" gives "txt", which fromFile then rejects.
        if (extension.equals("json")) return "graphson";
        return extension.equals("kryo") ? "gryo" : extension;
    }
}
