/*
 * Loads a GraphML, Gryo or GraphSON file into an in-memory TinkerGraph and passes it, named after
 * the file, to the embedded graph source base class. The format string is checked and normalised
 * before the graph is opened. extractFormat lets callers infer that format from the file
 * extension.
 */
package com.datastax.dsegraphloader.impl.input.graph;

import com.datastax.dsegraphloader.api.FileInput;
import com.datastax.dsegraphloader.api.VertexKeyMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Set;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import com.datastax.shaded.tinkerpop.gremlin.structure.Graph;
import com.datastax.shaded.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;

public class FileGraphSource extends EmbeddedGraphDBSource {

    public static final Set<String> SUPPORTED_FORMATS = ImmutableSet.of("graphml","gryo","graphson");

    public FileGraphSource(File file, String format, VertexKeyMap vertexKeyMap, boolean withVertexId, boolean withEdgeId) {
        // fromFile runs before the superclass constructor, so a bad format throws
        // IllegalArgumentException before the base source is built.
        super(FileInput.fileName2Name(file.toURI()), fromFile(file,format), vertexKeyMap, withVertexId, withEdgeId);
    }

    private static com.datastax.shaded.tinkerpop.gremlin.structure.Graph fromFile(File file, String format) {
        Preconditions.checkArgument(StringUtils.isNotBlank(format),"Invalid format: %s",format);
        // Normalising first makes " GraphML " match the lowercase entry "graphml" in
        // SUPPORTED_FORMATS.
        format = format.trim().toLowerCase();
        Preconditions.checkArgument(SUPPORTED_FORMATS.contains(format),"Invalid format [%s] for file [%s]. Supported one of: %s",
                format, file, SUPPORTED_FORMATS);

        Configuration configuration = new BaseConfiguration();
        configuration.setProperty(Graph.GRAPH, TinkerGraph.class.getName());
        configuration.setProperty(TinkerGraph.GREMLIN_TINKERGRAPH_GRAPH_LOCATION, file.getAbsolutePath());
        configuration.setProperty(TinkerGraph.GREMLIN_TINKERGRAPH_GRAPH_FORMAT, format);

        // TinkerGraph reads the file at the configured location in the given format when opened.
        return TinkerGraph.open(configuration);
    }

    public static String extractFormat(File file) {
        // For example, "data.JSON" becomes "json" and returns "graphson". Other extensions are
        // returned unchecked, so "xml" is only rejected later by fromFile.
        String extension = FilenameUtils.getExtension(file.getName()).trim().toLowerCase();
        if (extension.equals("json"))
            return "graphson";
        else if (extension.equals("kryo"))
            return "gryo";
        else
            return extension;
    }

}
