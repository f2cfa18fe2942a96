/*
 * Maps a vertex record, or a bare identifier value, to a graph vertex. The configuration methods
 * record a label, an id or key fields, and register nested edge and vertex-property mappings by
 * field name; verify then checks that combination. loadSingleFrom picks how to find the vertex (by
 * id, custom id or uid, or as a new anonymous vertex) and obtains it through the Loader. It then
 * passes each mapped field's value to its edge or vertex-property mapping with the vertex as
 * parent, and stores leftover fields as properties. IncidentEdgeImportImpl creates instances with
 * isNeighbor true, and only those may be anonymous.
 */
package com.datastax.dsegraphloader.impl.mapping;

import com.datastax.dsegraphloader.api.mapping.IncidentEdgeImport;
import com.datastax.dsegraphloader.api.mapping.NeighborVertexImport;
import com.datastax.dsegraphloader.api.mapping.VertexImport;
import com.datastax.dsegraphloader.api.mapping.VertexPropertyImport;
import com.datastax.shaded.tinkerpop.gremlin.structure.Direction;
import com.datastax.shaded.tinkerpop.gremlin.structure.T;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class VertexImportImpl extends ElementImportImpl<NeighborVertexImport> implements NeighborVertexImport {

    /**
     * Only neighbor vertices may be loaded anonymously, without an id or keys.
     */
    private final boolean isNeighbor;
    private String label;
    private String labelField;
    /**
     * Set by id(): the data value itself is the vertex id, so this mapping may carry no fields of
     * its own.
     */
    private boolean isId;
    /**
     * Field whose value is the vertex id when the data is a map.
     */
    private String idField;

    /**
     * Keyed by source field name; a repeated field name replaces the earlier mapping.
     */
    private final Map<String,IncidentEdgeImportImpl> edges = new HashMap<>();
    private final Map<String,VertexPropertyImportImpl> vertexProperties = new HashMap<>();

    public VertexImportImpl(LoadingCustomizer loadingCustomizer, String parentField, boolean isNeighbor) {
        super(loadingCustomizer, parentField);
        this.isNeighbor = isNeighbor;
    }

    /* ---------------------------------------------------------------
     * NOT API methods for internal use only!!
     --------------------------------------------------------------- */


    @Override
    protected NeighborVertexImport getThis() {
        return this;
    }

    @Override
    protected <E> E loadSingleFrom(Object data, E parent, Loader<E> loader) {
        Identification identification;
        boolean identifierOnly;
        // Non-map data is always treated as a lone identifier value; map data is treated that way
        // only when id() was set.
        if (data instanceof Map) identifierOnly=isId;
        else identifierOnly=true;

        String vertexLabel = getLabel(data, label, labelField);
        Loader.VertexLabel vlabel = loader.getVertexLabel(vertexLabel);
        verify(vlabel!=null,"Vertex label has not yet been defined: %s", vertexLabel);

        // Explicit key fields take precedence, otherwise the customizer supplies defaults for the
        // label. Entries map a data field name to a property key, as readMap shows.
        Map<String, String> keyFieldsResolved = keyFields.isEmpty()?loadingCustomizer.keyFields(vertexLabel):keyFields;
        Object id = null;
        Map<String, Object> keyMap = null;
        if (identifierOnly) {
            if (isId) {
                id = data;
                identification = Identification.BY_ID;
            } else {
                // A bare value can fill only one key. Example: keys {n -> name} and data "marko"
                // give keyMap {name=marko}.
                verify(keyFieldsResolved.size() == 1, "Expected a single property key for vertex key but found: %s", keyFieldsResolved);
                String keyName = Iterables.getOnlyElement(keyFieldsResolved.entrySet()).getValue();
                keyMap = Collections.singletonMap(keyName, data);
                // Counts as a custom id only when the label has a non-standard id consisting of
                // exactly that one key; otherwise the lookup is by uid.
                if (!vlabel.hasStandardId() && vlabel.idPropertyKeys().size()==1 && vlabel.idPropertyKeys().iterator().next().equals(keyName)) {
                    identification = Identification.BY_CUSTOMID;
                } else {
                    identification = Identification.BY_UID;
                }
            }
        } else {
            Map<?, ?> dataMap = (Map) data;
            if (idField != null) {
                identification = Identification.BY_ID;
                // A missing field yields null here, which the BY_ID branch below rejects.
                id = dataMap.get(idField);
            } else if (!keyFieldsResolved.isEmpty()) {
                // readMap rejects the record if any key field is missing.
                keyMap = readMap(keyFieldsResolved, dataMap);
                identification = Identification.BY_UID;
                // For a label with a custom id, a key map containing every id property key
                // switches the lookup to custom id.
                if (!vlabel.hasStandardId()) {
                    //Check if we are fully covering the custom id
                    boolean allIdsCovered = true;
                    Set<String> idKeyNames = vlabel.idPropertyKeys();
                    assert idKeyNames.size()>0 : idKeyNames;
                    for (String key : idKeyNames) {
                        if (!keyMap.containsKey(key)) allIdsCovered=false;
                    }
                    if (allIdsCovered) {
                        identification = Identification.BY_CUSTOMID;
                        // Example: with id keys {a, b} and keyMap {a, b, c}, c is removed so the
                        // lookup receives exactly {a, b}.
                        if (keyMap.size()>idKeyNames.size()) {
                            //Remove non-id keys
                            for (Iterator<Map.Entry<String,Object>> iter = keyMap.entrySet().iterator(); iter.hasNext(); ) {
                                String key = iter.next().getKey();
                                if (!idKeyNames.contains(key)) iter.remove();
                            }
                        }
                    }
                }
            } else {
                // Without an id or keys only a neighbor may proceed, and each load adds a fresh
                // vertex.
                verify(isNeighbor, "Anonymous (unidentified) vertices can only be loaded as neighbor vertices connected by an edge");
                identification = Identification.ANONYMOUS;
            }
        }

        String keyName = null;
        E vertex;
        if (identification==Identification.ANONYMOUS) {
            vertex = loader.addAnonymousVertex(vlabel);
        } else if (identification ==Identification.BY_ID) {
            verify(id!=null,"Need to provide id");
            vertex = loader.getVertexById(id);
            verify(vertex!=null, "Could not find vertex [%s] by id: %s",vlabel,id);
        } else if (identification ==Identification.BY_CUSTOMID) {
            verify(!keyMap.isEmpty(),"Must provide a id key");
            verify(!vlabel.hasStandardId(),"Vertex label [%s] does not have id components",vlabel.name());
            vertex = loader.getVertexByCustomId(vlabel,keyMap,existence);
            verify(vertex!=null, "Could not find vertex [%s] by key: %s",vlabel,keyMap);
        } else {
            verify(!keyMap.isEmpty(),"Must provide a uid key");
            // A key map that does not cover a custom-id label's id keys reaches this branch and is
            // rejected here.
            verify(vlabel.hasStandardId(),"Vertex label [%s] does have id components",vlabel.name());
            assert identification == Identification.BY_UID;
            vertex = loader.getVertexByUid(vlabel,keyMap,existence);
            verify(vertex!=null, "Could not find vertex [%s] by uid: %s",vlabel, keyMap);
        }
        // Only full map records carry edges and properties; a bare identifier yields just the
        // vertex.
        if (!identifierOnly) {
            Map<?, ?> dataMap = (Map) data;
            //Load adjacent edges
            for (Map.Entry<String,IncidentEdgeImportImpl> entry : edges.entrySet()) {
                Object subData = dataMap.get(entry.getKey());
                if (subData!=null) entry.getValue().loadFrom(subData,vertex,loader);
            }

            if (!loader.loadIdentifiableVerticesOnly()) {
                //Vertex Properties
                for (Map.Entry<String,VertexPropertyImportImpl> entry : vertexProperties.entrySet()) {
                    Object subData = dataMap.get(entry.getKey());
                    if (subData!=null) entry.getValue().loadFrom(subData,vertex,loader);
                }

                // Load remaining fields as properties
                Set<String> ignoredFields = new HashSet<>();
                if (idField != null) ignoredFields.add(idField);
                if (labelField != null) ignoredFields.add(labelField);
                ignoredFields.add(T.id.getAccessor());
                ignoredFields.addAll(keyFieldsResolved.keySet());
                ignoredFields.addAll(edges.keySet());
                ignoredFields.addAll(vertexProperties.keySet());
                super.setRemainingProperties(dataMap, vertex, ignoredFields, loader);
            }
        }

        return vertex;
    }

    /**
     * Turns a field-to-property-key mapping into a property-key-to-value map. Each field must be
     * present and non-null, and the error names the property key.
     */
    private final Map<String,Object> readMap(Map<String,String> fieldKeyMap, Map<?,?> dataMap) {
        //Load vertex locators from data
        Map<String,Object> keyValueMap = new HashMap<>(3);
        for (Map.Entry<String,String> fieldKey : fieldKeyMap.entrySet()) {
            Object value = dataMap.get(fieldKey.getKey());
            verify(value!=null, "Identifier field [%s] missing", fieldKey.getValue());
            keyValueMap.put(fieldKey.getValue(),value);
        }
        return keyValueMap;
    }

    @Override
    public void verify() {

        // Without id(), at most one of an id field or key fields may be given.
        if (!isId) {
            verify((idField==null?0:1) + (keyFields.isEmpty()?0:1) <= 1 ,
                    "Can only specify id or keys for vertex - not a combination thereof");
        } else {
            // An identifier-only mapping reads nothing beyond the value itself, so every
            // field-based setting is refused.
            verify(labelField==null, "Cannot specify label field for an id");
            verify(idField==null, "Cannot specify an id field for an id");
            verify(keyFields.isEmpty(), "Cannot specify vertex key if its an id");
            verify(edges.isEmpty(), "Cannot specify edges for identifier-only");
            verify(vertexProperties.isEmpty(), "Cannot specify vertex properties for identifier-only");
        }
        // A non-blank parent field also satisfies the label requirement, as for neighbor vertices
        // that are created with their edge's field name.
        verify(label!=null||labelField!=null||StringUtils.isNotBlank(parentField),"Need to specify a label");
        verify(label==null||labelField==null, "Cannot specify both label and label field");
    }

    @Override
    public NeighborVertexImport label(String vertexLabel) {
        verify(StringUtils.isNotBlank(vertexLabel),"Invalid vertex label: %s", vertexLabel);
        // label and labelField exclude each other in either call order.
        verify(labelField ==null,"Cannot set label and label field");
        label = vertexLabel;
        return this;
    }

    @Override
    public NeighborVertexImport labelField(String fieldName) {
        verify(StringUtils.isNotBlank(fieldName),"Invalid label field name: %s", fieldName);
        verify(label==null,"Cannot set label and label field");
        labelField = fieldName;
        return this;
    }

    @Override
    public NeighborVertexImport id() {
        isId = true;
        return this;
    }

    @Override
    public VertexImport id(String fieldName) {
        verify(StringUtils.isNotBlank(fieldName),"Invalid id field name: %s", fieldName);
        // Conflicts with key fields or with id() are checked later in verify, not here.
        idField = fieldName;
        return this;
    }


    @Override
    public VertexImport vertexProperty(String fieldName, String propertyKeyName, Consumer<VertexPropertyImport> vertexPropertyMapper) {
        VertexPropertyImportImpl vp = new VertexPropertyImportImpl(loadingCustomizer, fieldName, propertyKeyName);
        inferExistenceOfDependent(vp);
        // Registered before the mapper runs. The mapper then configures the property and verify
        // checks the finished result.
        vertexProperties.put(fieldName,vp);
        vertexPropertyMapper.accept(vp);
        vp.verify();
        return this;
    }

    @Override
    public VertexImport vertexProperty(String fieldName, String propertyKeyName, Object vertexPropertyMapperLambda) {
        return vertexProperty(fieldName,propertyKeyName,loadingCustomizer.convert2Lambda(vertexPropertyMapperLambda));
    }

    @Override
    public VertexImport edge(String fieldName, String edgeLabelName, Direction direction,
                             Consumer<IncidentEdgeImport> edgeMapper) {
        IncidentEdgeImportImpl e = new IncidentEdgeImportImpl(loadingCustomizer, fieldName, edgeLabelName, direction);
        inferExistenceOfDependent(e);
        edges.put(fieldName,e);
        edgeMapper.accept(e);
        e.verify();
        return this;
    }

    @Override
    public VertexImport edge(String fieldName, String edgeLabelName, Direction direction, Object edgeMapperLambda) {
        return edge(fieldName,edgeLabelName,direction,loadingCustomizer.convert2Lambda(edgeMapperLambda));
    }


    @Override
    public VertexImport neighbor(String fieldName, String edgeLabelName, Direction direction,
                                 Consumer<NeighborVertexImport> vertexMapper) {
        // The edge's field value describes the adjacent vertex directly; the direction is given
        // relative to this vertex.
        IncidentEdgeImportImpl e = new IncidentEdgeImportImpl(loadingCustomizer, fieldName, edgeLabelName, direction);
        inferExistenceOfDependent(e);
        edges.put(fieldName,e);
        e.neighbor(vertexMapper);
        e.verify();
        return this;
    }

    @Override
    public VertexImport neighbor(String fieldName, String edgeLabelName, Direction direction, Object vertexMapperLambda) {
        return neighbor(fieldName,edgeLabelName,direction, loadingCustomizer.convert2Lambda(vertexMapperLambda));
    }

    /**
     * Lookup strategies chosen by loadSingleFrom, each matching one Loader call.
     */
    private static enum Identification {

        BY_ID, BY_CUSTOMID, BY_UID, ANONYMOUS


    }

}
