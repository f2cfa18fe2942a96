/*
 * Accumulates the schema that a preparation pass needs, for later comparison with an existing
 * graph schema. Every name lookup first asks the existing schema; only names it lacks are created
 * once and kept in per-type concurrent maps, so those maps end up holding just the new labels and
 * keys. Registrations and index definitions are kept as concurrent key sets, letting many loader
 * threads feed one instance. Afterwards the getters report new elements, all registrations and
 * indexes not already covered, and checkCoverage compares against another schema.
 */
package com.datastax.dsegraphloader.impl.loader.preparation;

import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.driver.dse.geometry.LineString;
import com.datastax.driver.dse.geometry.Point;
import com.datastax.driver.dse.geometry.Polygon;
import com.datastax.dsegraphloader.impl.loader.element.EdgeLabelReference;
import com.datastax.dsegraphloader.impl.loader.element.ElementType;
import com.datastax.dsegraphloader.impl.loader.element.IndexDefinition;
import com.datastax.dsegraphloader.impl.loader.element.PropertyKeyDefinition;
import com.datastax.dsegraphloader.impl.loader.element.PropertyKeyReference;
import com.datastax.dsegraphloader.impl.loader.element.Registration;
import com.datastax.dsegraphloader.impl.loader.element.SchemaElementDefinition;
import com.datastax.dsegraphloader.impl.loader.element.SchemaElementReference;
import com.datastax.dsegraphloader.impl.loader.element.SchemaReference;
import com.datastax.dsegraphloader.impl.loader.element.VertexLabelReference;
import com.datastax.shaded.tinkerpop.gremlin.util.function.TriFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.StreamSupport;

public class SchemaDiscovery {

    private final SchemaReference graphSchema;

    private final ConcurrentMap<String,SchemaElementReference> vertexLabels = new ConcurrentHashMap<>();
    private final ConcurrentMap<String,SchemaElementReference> edgeLabels = new ConcurrentHashMap<>();
    private final ConcurrentMap<String,SchemaElementReference> propertyKeys = new ConcurrentHashMap<>();

    /**
     * Used as concurrent sets; the Boolean values carry no meaning.
     */
    private final ConcurrentMap<Registration,Boolean> registrations = new ConcurrentHashMap<>();
    private final ConcurrentMap<IndexDefinition,Boolean> indexDefinitions = new ConcurrentHashMap<>();

    /**
     * Factory for elements missing from the graph schema: property keys start as Single with the
     * first sample value as aux, and any element type outside the three cases throws
     * AssertionError.
     */
    private final TriFunction<ElementType,String,Object,SchemaElementReference> schemaCreator = (t,name,aux) -> {
        switch (t) {
            case VERTEX:
                return new VertexLabelReference(name,true, Collections.EMPTY_SET);
            case EDGE:
                return new EdgeLabelReference(name);
            case VERTEX_PROPERTY:
                return new PropertyKeyDefinition(name,Cardinality.Single,aux);
        }
        throw new AssertionError();
    };

    /**
     * Set once any Point, LineString or Polygon value is seen, and never cleared.
     */
    public boolean hasGeoTypes = false;

    public SchemaDiscovery(SchemaReference graphSchema) {
        this.graphSchema = graphSchema;
    }

    /**
     * Only the three element types with a name map are accepted; any other throws AssertionError.
     */
    private ConcurrentMap<String,SchemaElementReference> getMap(ElementType elementType) {
        switch (elementType) {
            case VERTEX: return vertexLabels;
            case EDGE: return edgeLabels;
            case VERTEX_PROPERTY: return propertyKeys;
        }
        throw new AssertionError();
    }

    private SchemaElementReference get(ElementType elementType, String name) {
        return get(elementType,name,null);
    }

    private SchemaElementReference get(ElementType elementType, String name, Object aux) {
        // Elements already in the graph schema are returned directly and never enter the local
        // maps.
        SchemaElementReference element = graphSchema.get(elementType,name);
        if (element!=null) return element;
        ConcurrentMap<String,SchemaElementReference> map = getMap(elementType);
        element = map.get(name);
        if (element==null) {
            // putIfAbsent followed by a re-read makes racing threads all return the one stored
            // instance; a losing thread's freshly built element is dropped.
            map.putIfAbsent(name,schemaCreator.apply(elementType,name,aux));
            element = map.get(name);
        }
        assert element!=null;
        return element;
    }

    public VertexLabelReference vertexLabel(String name) {
        return (VertexLabelReference)get(ElementType.VERTEX,name);
    }

    public EdgeLabelReference edgeLabel(String name) {
        return (EdgeLabelReference)get(ElementType.EDGE,name);
    }

    public PropertyKeyReference propertyKey(String name, Object value, Cardinality cardinality) {
        if (value instanceof Point || value instanceof LineString || value instanceof Polygon) hasGeoTypes = true;
        // The value only becomes aux when the key is created here; an existing key ignores it.
        PropertyKeyReference key = (PropertyKeyReference)get(ElementType.VERTEX_PROPERTY,name,value);
        // The observed cardinality is passed to the key whether it came from the graph schema or
        // was created here.
        key.updateCardinality(cardinality);
        return key;
    }

    public void register(SchemaElementReference element, PropertyKeyReference key) {
        registerInternal(new Registration(element,key));
    }

    public void register(SchemaElementReference outVertex, EdgeLabelReference edgeLabel, SchemaElementReference inVertex) {
        registerInternal(new Registration(outVertex,edgeLabel,inVertex));
    }

    private void registerInternal(Registration registration) {
        // Equal registrations collapse to one entry, as Registration equality decides.
        registrations.putIfAbsent(registration,Boolean.TRUE);
    }

    public void addIndex(VertexLabelReference vertexlabel, Set<String> indexKeys) {
        indexDefinitions.putIfAbsent(new IndexDefinition(vertexlabel,indexKeys),Boolean.TRUE);
    }

    /**
     * Keeps a discovered index only if no index of the graph schema subsumes it; the labeled
     * continue moves straight on to the next candidate once one match is found. Example: with
     * graph indexes A and B and candidate C, C is returned only when neither A nor B subsumes it.
     */
    public Collection<IndexDefinition> getNewIndexes() {
        List<IndexDefinition> uncoveredIndexes = new ArrayList<IndexDefinition>(indexDefinitions.size());
        indexLoop:
        for (IndexDefinition index : indexDefinitions.keySet()) {
            for (IndexDefinition existingIndex : graphSchema.indexes()) {
                if (existingIndex.subsumes(index)) continue indexLoop;
            }
            uncoveredIndexes.add(index);
        }
        return uncoveredIndexes;
    }

    public Collection<Registration> getRegistrations() {
        // Returns the live key set view, so registrations added later show up in it.
        return registrations.keySet();
    }

    public Collection<SchemaElementDefinition> getNewSchemaElements() {
        // Property keys come first, then vertex labels, then edge labels; only elements created
        // here are included.
        List newElements = new ArrayList();
        newElements.addAll(propertyKeys.values());
        newElements.addAll(vertexLabels.values());
        newElements.addAll(edgeLabels.values());
        return newElements;
    }

    /**
     * Returns true only when, in each of the four categories, at least one element of newSchema
     * matches something discovered here; a category with no match, or an empty one, yields false.
     * For indexes, a match means the new schema's index subsumes some discovered index.
     */
    public boolean checkCoverage(SchemaReference newSchema) {
        if (!StreamSupport.stream(newSchema.edgeLabels().spliterator(),false).anyMatch(
                label -> edgeLabels.containsKey(label.name()))) return false;

        if (!StreamSupport.stream(newSchema.vertexLabels().spliterator(),false).anyMatch(
                label -> vertexLabels.containsKey(label.name()))) return false;

        if (!StreamSupport.stream(newSchema.propertyKeys().spliterator(), false).anyMatch(
                key -> propertyKeys.containsKey(key.name()))) return false;

        if (!StreamSupport.stream(newSchema.indexes().spliterator(), false).anyMatch(
                index -> indexDefinitions.keySet().stream().anyMatch(idv -> index.subsumes(idv))))
            return false;
        return true;
    }

}
