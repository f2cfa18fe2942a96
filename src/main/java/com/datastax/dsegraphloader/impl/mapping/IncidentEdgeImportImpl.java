/*
 * Maps one edge field of a vertex record to an edge between that vertex and an adjacent vertex.
 * The owning VertexImportImpl constructs it and either passes it to a user mapper, which calls
 * inV, outV or vertex to describe the adjacent vertex under a named sub-field, or calls neighbor
 * so that the field value itself describes that vertex; it then calls verify. At load time
 * loadSingleFrom resolves the adjacent vertex through the nested VertexImportImpl. It then asks
 * the Loader to add the edge, oriented by the fixed direction relative to the parent vertex.
 */
package com.datastax.dsegraphloader.impl.mapping;

import com.datastax.dsegraphloader.api.mapping.IncidentEdgeImport;
import com.datastax.dsegraphloader.api.mapping.NeighborVertexImport;
import com.datastax.shaded.tinkerpop.gremlin.structure.Direction;

import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class IncidentEdgeImportImpl extends ElementImportImpl<IncidentEdgeImport> implements IncidentEdgeImport {

    /**
     * Fixed label. labelField clears it and label refuses once a label field is set, so at most
     * one of the two is non-null.
     */
    private String edgeLabelName;
    private String edgeLabelField;
    /**
     * Direction of the edge as seen from the parent vertex; the constructor accepts only IN or
     * OUT.
     */
    private final Direction direction;

    /**
     * Sub-field holding the adjacent vertex data. It stays null when neighbor defined the vertex,
     * which makes loadSingleFrom treat the whole field value as vertex data.
     */
    private String vertexFieldName;
    /**
     * Created with isNeighbor true, so the adjacent vertex may be loaded as an anonymous vertex.
     */
    private VertexImportImpl vertex;

    public IncidentEdgeImportImpl(LoadingCustomizer loadingCustomizer, String parentField, String edgeLabelName, Direction direction) {
        super(loadingCustomizer, parentField);

        verify(StringUtils.isNotBlank(edgeLabelName), "Invalid edge label: %s", edgeLabelName);
        this.edgeLabelName = edgeLabelName;
        verify(direction == Direction.IN || direction == Direction.OUT, "Need to provide a explicit direction: %s (BOTH not supported)", direction);
        this.direction = direction;
    }


    @Override
    public IncidentEdgeImport vertex(String fieldName, Consumer<NeighborVertexImport> vertexMapper) {
        verify(StringUtils.isNotBlank(fieldName), "Invalid field name: %s", fieldName);
        verify(vertexMapper != null, "Did not specify a vertex mapper");
        // A second definition is refused, whichever of vertex, inV, outV or neighbor made the
        // first one.
        verify(vertex == null, "Adjacent vertex has already been defined");

        vertexFieldName = fieldName;
        vertex = new VertexImportImpl(loadingCustomizer, fieldName, true);
        // The mapper configures the vertex first, so the following verify sees its finished
        // settings.
        vertexMapper.accept(vertex);
        vertex.verify();
        return this;
    }

    @Override
    public IncidentEdgeImport vertex(String fieldName, Object vertexMapperLambda) {
        // The customizer turns the lambda object into a Consumer; the default customizer rejects
        // every such object.
        return vertex(fieldName, loadingCustomizer.convert2Lambda(vertexMapperLambda));
    }

    private IncidentEdgeImport vertex(Direction dir, String fieldName, Consumer<NeighborVertexImport> vertexMapper) {
        // The adjacent vertex sits at the far end of the edge. For an OUT edge only inV passes
        // (OUT.opposite() is IN), and for an IN edge only outV passes.
        verify(direction == dir.opposite(), "Invalid direction of adjacent vertex: %s", dir);
        return vertex(fieldName, vertexMapper);
    }

    private IncidentEdgeImport vertex(Direction dir, String fieldName, Object vertexMapperLambda) {
        verify(direction == dir.opposite(), "Invalid direction of adjacent vertex: %s", dir);
        return vertex(fieldName, vertexMapperLambda);
    }

    @Override
    public IncidentEdgeImport inV(String fieldName, Consumer<NeighborVertexImport> vertexMapper) {
        return vertex(Direction.IN, fieldName, vertexMapper);
    }

    @Override
    public IncidentEdgeImport outV(String fieldName, Consumer<NeighborVertexImport> vertexMapper) {
        return vertex(Direction.OUT, fieldName, vertexMapper);
    }

    @Override
    public IncidentEdgeImport inV(String fieldName, Object vertexMapper) {
        return vertex(Direction.IN, fieldName, vertexMapper);
    }

    @Override
    public IncidentEdgeImport outV(String fieldName, Object vertexMapper) {
        return vertex(Direction.OUT, fieldName, vertexMapper);
    }

    /* ---------------------------------------------------------------
     * NOT API method for internal use only!!
    --------------------------------------------------------------- */

    void neighbor(Consumer<NeighborVertexImport> vertexMapper) {
        verify(vertexMapper != null, "Did not specify a vertex mapper");
        verify(vertex == null, "Adjacent vertex has already been defined");

        // Uses the edge's own field name as the vertex's parent field, which lets that vertex pass
        // its label check without an explicit label.
        vertex = new VertexImportImpl(loadingCustomizer, parentField, true);
        vertexMapper.accept(vertex);
        vertex.verify();
    }

    @Override
    protected IncidentEdgeImport getThis() {
        return this;
    }

    @Override
    public void verify() {
        // The two label checks below together require exactly one of a fixed label or a label
        // field.
        verify(vertex != null, "Adjacent vertex has not been defined for this edge");
        verify(edgeLabelName!=null || edgeLabelField!=null, "Need to specify a label");
        verify(edgeLabelName==null || edgeLabelField==null, "Cannot specify both label and label field");
    }

    @Override
    protected <E> E loadSingleFrom(Object data, E parent, Loader<E> loader) {
        E adj;
        if (vertexFieldName==null) {
            // With no sub-field the whole value is vertex data, so there are no edge fields from
            // which edge keys could be read.
            verify(keyFields.isEmpty(),"Cannot specify an edge key if the edge is implicit");
            adj = vertex.loadSingleFrom(data,null,loader);
        } else {
            verify(data instanceof Map, "Expected provided data to be a map but got: %s", data);
            Map<?,?> dataMap = (Map)data;
            Object vertexData = dataMap.get(vertexFieldName);
            verify(vertexData != null, "Adjacent vertex field not present [%s] on: %s", vertexFieldName, data);
            adj = vertex.loadSingleFrom(vertexData,null,loader);
        }

        // In identifiable-only mode the adjacent vertex has already been resolved above, but no
        // edge is created and null is returned.
        if (loader.loadIdentifiableVerticesOnly()) return null;

        String edgeLabel = getLabel(data, edgeLabelName, edgeLabelField);
        // For OUT the edge runs parent to adj; for IN it runs adj to parent.
        E edge = loader.addEdge((direction==Direction.OUT?parent:adj), edgeLabel,
                (direction==Direction.OUT?adj:parent), getKeyPropertyNames(), existence);
        // Only with a vertex sub-field is the data a map with further fields; every field except
        // the vertex field is handed on as edge properties.
        if (vertexFieldName!=null) {
            super.setRemainingProperties((Map) data, edge, Collections.singleton(vertexFieldName), loader);
        }
        return edge;
    }

    @Override
    public IncidentEdgeImport label(String edgeLabel) {
        verify(StringUtils.isNotBlank(edgeLabel), "Invalid edge label: %s", edgeLabel);
        verify(edgeLabelField==null, "Cannot set label and label field");
        edgeLabelName = edgeLabel;
        return this;
    }

    @Override
    public IncidentEdgeImport labelField(String fieldName) {
        verify(StringUtils.isNotBlank(fieldName), "Invalid label field name: %s", fieldName);
        edgeLabelField = fieldName;
        // Setting a label field discards any fixed label, whereas label refuses once a label field
        // exists.
        edgeLabelName = null;
        return this;
    }

    @Override
    public IncidentEdgeImport property(String fieldName, String propertyKeyName) {
        super.property(fieldName,propertyKeyName);
        return this;
    }

    @Override
    public IncidentEdgeImport ignore(String fieldName) {
        super.ignore(fieldName);
        return this;
    }
}
