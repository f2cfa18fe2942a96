/*
 * Edge mapping builder: the label comes from label(), labelField() or the parent field name, and
 * each endpoint is a nested VertexImportImpl configured through an outV or inV overload.
 * loadSingleFrom resolves the out- and in-vertex from either a named sub-field or the whole
 * record, then adds the edge and writes the record's remaining fields as edge properties. verify
 * checks that both endpoints and exactly one label source are set.
 */
package com.datastax.dsegraphloader.impl.mapping;

import com.datastax.dsegraphloader.api.mapping.EdgeImport;
import com.datastax.dsegraphloader.api.mapping.NeighborVertexImport;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class EdgeImportImpl extends ElementImportImpl<EdgeImport>
        implements EdgeImport {

    private String edgeLabelName;
    private String edgeLabelField;
    private String outVertexFieldName;
    private VertexImportImpl outVertex;
    private String inVertexFieldName;
    private VertexImportImpl inVertex;

    public EdgeImportImpl(LoadingCustomizer loadingCustomizer, String parentField) {
        super(loadingCustomizer, parentField);
    }

    @Override
    protected EdgeImport getThis() {
        return this;
    }

    @Override
    public void verify() {
        verify(outVertex != null, "Out-vertex has not been defined for this edge");
        verify(inVertex != null, "In-vertex has not been defined for this edge");
        // A blank parent field still leaves a label source possible, because getLabel can fall
        // back to a non-blank parent field name.
        verify(edgeLabelName != null || edgeLabelField != null || StringUtils.isNotBlank(parentField), "Need to specify a label");
        verify(edgeLabelName == null || edgeLabelField == null, "Cannot specify both label and label field");
    }

    @Override
    protected <E> E loadSingleFrom(Object data, E parent, Loader<E> loader) {
        verify(data instanceof Map, "Expected provided data to be a map but got: %s", data);
        Map dataMap = (Map) data;

        Object outData;
        // A null field name means the endpoint's keys are read from the edge record itself; e.g.
        // outV("author", ...) over {author={id=1}, weight=2} reads {id=1}.
        if (outVertexFieldName != null) outData = dataMap.get(outVertexFieldName);
        else outData = data;
        E outV = outVertex.loadSingleFrom(outData, null, loader);

        Object inData;
        if (inVertexFieldName != null) inData = dataMap.get(inVertexFieldName);
        else inData = data;
        E inV = inVertex.loadSingleFrom(inData, null, loader);

        // In the identifiable-vertices pass the endpoints are registered above, but no edge is
        // created.
        if (loader.loadIdentifiableVerticesOnly()) return null;

        String edgeLabel = getLabel(data, this.edgeLabelName, this.edgeLabelField);
        E edge = loader.addEdge(outV, edgeLabel, inV, getKeyPropertyNames(), existence);
        // Endpoint sub-fields and the label field are excluded so they are not written as edge
        // properties; a null field name in the set matches nothing.
        Set<String> toIgnore = new HashSet<String>() {{
            add(outVertexFieldName);
            add(inVertexFieldName);
        }};
        if (edgeLabelField != null) toIgnore.add(edgeLabelField);
        super.setRemainingProperties(dataMap, edge, toIgnore, loader);
        return edge;

    }

    @Override
    public EdgeImport outV(String fieldName, Consumer<NeighborVertexImport> vertexMapper) {
        // A null field name is allowed, a blank one is rejected, and each endpoint can be defined
        // once.
        verify(fieldName == null || StringUtils.isNotBlank(fieldName), "Invalid label field name: %s", fieldName);
        verify(vertexMapper != null, "Did not specify a vertex mapper");
        verify(outVertex == null, "Out vertex has already been defined");
        outVertexFieldName = fieldName;
        outVertex = new VertexImportImpl(loadingCustomizer, fieldName, true);
        // The mapper runs and the endpoint is verified immediately, so mistakes surface while
        // building the mapping rather than during the load.
        vertexMapper.accept(outVertex);
        outVertex.verify();
        return this;
    }

    @Override
    public EdgeImport outV(Consumer<NeighborVertexImport> vertexMapper) {
        return outV((String) null, vertexMapper);
    }

    @Override
    public EdgeImport outV(String fieldName, Object vertexMapperLambda) {
        // Object-typed mappers are turned into a Consumer by the loading customizer, then go
        // through the same checks.
        return outV(fieldName, loadingCustomizer.convert2Lambda(vertexMapperLambda));
    }

    @Override
    public EdgeImport outV(Object vertexMapperLambda) {
        return outV((String) null, vertexMapperLambda);
    }

    @Override
    public EdgeImport inV(String fieldName, Consumer<NeighborVertexImport> vertexMapper) {
        verify(vertexMapper != null, "Did not specify a vertex mapper");
        verify(inVertex == null, "In vertex has already been defined");
        inVertexFieldName = fieldName;
        inVertex = new VertexImportImpl(loadingCustomizer, fieldName, true);
        vertexMapper.accept(inVertex);
        inVertex.verify();
        return this;
    }

    @Override
    public EdgeImport inV(String fieldName, Object vertexMapperLambda) {
        return inV(fieldName, loadingCustomizer.convert2Lambda(vertexMapperLambda));
    }

    @Override
    public EdgeImport inV(Object vertexMapperLambda) {
        return inV((String) null, loadingCustomizer.convert2Lambda(vertexMapperLambda));
    }

    @Override
    public EdgeImport inV(Consumer<NeighborVertexImport> vertexMapper) {
        return inV((String) null, vertexMapper);
    }

    @Override
    public EdgeImport label(String edgeLabel) {
        verify(StringUtils.isNotBlank(edgeLabel), "Invalid edge label: %s", edgeLabel);
        verify(edgeLabelField == null, "Cannot set label and label field");
        this.edgeLabelName = edgeLabel;
        return this;
    }

    @Override
    public EdgeImport labelField(String fieldName) {
        verify(StringUtils.isNotBlank(fieldName), "Invalid label field name: %s", fieldName);
        verify(edgeLabelName == null, "Cannot set label and label field");
        this.edgeLabelField = fieldName;
        return this;
    }

}
