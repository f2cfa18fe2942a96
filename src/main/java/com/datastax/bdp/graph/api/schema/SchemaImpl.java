/*
 * Creates builders for schema elements over one graph schema model and renders the whole schema as
 * fluent script text. describe() emits property keys, edge labels, vertex labels and then edge
 * connections, one statement per line. The static helpers wrap names in double quotes and join
 * them with ", ".
 */
package com.datastax.bdp.graph.api.schema;

import com.datastax.bdp.graph.api.Named;
import com.datastax.shaded.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;

import java.util.Comparator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SchemaImpl {
    public final static String QM = "\"";
    public final static String NL = "\n";

    private final static String SCHEMA_PREFIX = "schema.";

    //Prefixes of the fluent schema statements
    public static final String EDGE_LABEL_PREFIX = SCHEMA_PREFIX + "edgeLabel(";
    public static final String PROPERTY_KEY_PREFIX = SCHEMA_PREFIX + "propertyKey(";
    public static final String VERTEX_LABEL_PREFIX = SCHEMA_PREFIX + "vertexLabel(";

    private final com.datastax.bdp.graph.api.model.Schema model;

    public SchemaImpl(com.datastax.bdp.graph.api.model.Schema model) {
        this.model = model;
    }

    VertexLabel vertexLabel(String name) {
        return new VertexLabel(model, name);
    }

    EdgeLabel edgeLabel(String name) {
        return new EdgeLabel(model, name);
    }

    PropertyKey propertyKey(String name) {
        return new PropertyKey(model, name);
    }

    /**
     * A Comparator on a boolean puts false before true, so keys whose propertyKeys() is empty sort
     * ahead of the rest; keys the model reports as standard id keys are left out.
     */
    String describe() {
        // Property keys (those without meta-properties first, so that each meta-property key is
        // created before a key names it), edge labels, vertex labels and edge connections, one
        // statement per line
        Stream<String> propertyKeys = model.propertyKeys().stream()
                .filter(it -> !model.isStandardIdKey(it))
                .sorted(Comparator.comparing(it -> !it.propertyKeys().isEmpty()))
                .map(it -> propertyKey(it.name()).describe());
        Stream<String> edgeLabels = model.edgeLabels().stream()
                .map(it -> new EdgeLabelImpl(model, it.name()).describeEdgeLabel());
        Stream<String> vertexLabels = model.vertexLabels().stream()
                .map(it -> vertexLabel((it.name())).describe());
        // Each edge label is read a second time here so that every connection statement comes
        // after all vertex label statements.
        Stream<String> connections = model.edgeLabels().stream()
                .map(it -> new EdgeLabelImpl(model, it.name()).describeConnections());
        // An empty model gives an empty string.
        return Stream.concat(
                Stream.concat(Stream.concat(propertyKeys, edgeLabels), vertexLabels),
                connections).collect(Collectors.joining(NL));
    }

    void clear() {
        model.clear();
    }

    GraphTraversalSource traversal() {
        return model.traversal();
    }

    Configuration config() {
        return new Configuration(model.configuration());
    }


    /**
     * For elements named a and b the result is "a", "b", quotes included; an empty stream gives an
     * empty string.
     */
    public static String toCommaSeparatedList(Stream<? extends Named> schemaElements) {
        return schemaElements.map(
                element -> SchemaImpl.quote(element)).collect(Collectors.joining(", "));
    }

    public static String quote(Named schemaElement) {
        return quote(schemaElement.name());
    }

    /**
     * The name is not escaped, so a quote inside it appears unchanged.
     */
    public static String quote(String name) {
        return QM + name + QM;
    }
}
