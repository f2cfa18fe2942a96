package com.datastax.dsegraphloader.api;

import com.datastax.dsegraphloader.impl.input.graph.AbstractGraphSource;
import com.datastax.dsegraphloader.impl.input.graph.EmbeddedGraphDBSource;
import com.datastax.dsegraphloader.impl.input.graph.FileInMemoryGraphSource;
import com.datastax.shaded.tinkerpop.gremlin.structure.Edge;
import com.datastax.shaded.tinkerpop.gremlin.structure.Vertex;
import com.google.common.base.Preconditions;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * A graph source that reads vertices and edges from a file in one of the supported formats.
 */
public class DSEFileGraphSource extends AbstractGraphSource {
    private final java.io.File file;
    private final String format;

    public DSEFileGraphSource(java.io.File file, String format, VertexKeyMap vertexKeyMap,
            boolean withVertexId, boolean withEdgeId)
    {
        super(vertexKeyMap, withVertexId, withEdgeId);
        this.file = file;
        // A blank format is rejected before trimming, so the trim below never sees null. The
        // supported-format check ignores case and surrounding whitespace, and the inputs get the
        // normalised name.
        Preconditions.checkArgument(StringUtils.isNotBlank(format), "Invalid format: %s", format);
        format = format.trim().toLowerCase();
        this.format = format;
        Preconditions.checkArgument(FileInMemoryGraphSource.SUPPORTED_FORMATS.contains(format),
                "Invalid format [%s] for file [%s]. Supported one of: %s",
                format, file, FileInMemoryGraphSource.SUPPORTED_FORMATS);
    }


    @Override
    public DataInput<Vertex> vertices(Collection<String> labels) {
        // Each call builds a fresh input over the same file; the label collection is turned into
        // an array first.
        return new FileVertexInput(file, format, EmbeddedGraphDBSource.toArray(labels), vertexKeyMap, withVertexId);
    }

    @Override
    public DataInput<Edge> edges(Collection<String> labels) {
        return new FileEdgeInput(file, format, EmbeddedGraphDBSource.toArray(labels), vertexKeyMap, withEdgeId, withVertexId);
    }


}
