// Adds the edges and vertex properties of one batch.
// anonymous: vertex labels; each gets a new vertex, and its position in the list locates it.
// edges: [out locator, label, in locator, properties, uniqueness keys, absent]
// properties: [vertex locator, key, value, meta-properties, uniqueness keys, absent]
// A locator is a position in `anonymous` or a vertex id map. A vertex of a custom-id label that does not
// exist yet is created from its id map, as vertex ids are not verified here. Unless an edge or property
// is known to be absent, an existing one that matches (by the uniqueness keys with values, or by all its
// properties when there are none) is reused; its properties are then set, overwriting.
def created = anonymous.collect { label -> graph.addVertex(T.label, label) }

def vertexAt = { locator ->
    if (locator instanceof Integer) return created[locator]
    Vertex v = g.V(locator).tryNext().orElse(null)
    if (v != null) return v
    def vertexLabel = graph.schemaModel().vertexLabel(locator['~label'])
    if (vertexLabel == null || vertexLabel.hasStandardId()) throw new IllegalArgumentException("Vertex does not exist: " + locator)
    graph.addVertex(*([T.label, locator['~label']] + locator.findAll { k, value -> k != '~label' }.collectMany { k, value -> [k, value] }))
}

def qualify = { traversal, keys, values ->
    def byKeys = keys as List
    if (byKeys) byKeys.each { k -> if (values[k] != null) traversal = traversal.has(k, values[k]) }
    else values.each { k, value -> traversal = traversal.has(k, value) }
    traversal
}

def cardinality = { key ->
    graph.schemaModel().propertyKey(key)?.cardinality()?.name() == 'Multiple' ? VertexProperty.Cardinality.list : VertexProperty.Cardinality.single
}

for (List edge : edges) {
    Vertex out = vertexAt(edge[0])
    Vertex inV = vertexAt(edge[2])
    Edge e = null
    if (!edge[5]) e = qualify(g.V(out).outE(edge[1]), edge[4], edge[3]).as('e').inV().is(inV).select('e').tryNext().orElse(null)
    if (e == null) e = out.addEdge(edge[1], inV)
    edge[3].each { k, value -> e.property(k, value) }
}

for (List property : properties) {
    Vertex v = vertexAt(property[0])
    VertexProperty p = null
    if (!property[5]) p = qualify(g.V(v).properties(property[1]).hasValue(property[2]), property[4], property[3]).tryNext().orElse(null)
    if (p == null) p = v.property(cardinality(property[1]), property[1], property[2])
    property[3].each { k, value -> p.property(k, value) }
}
null
