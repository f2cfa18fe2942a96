// Gets or creates the vertices of one batch and returns their ids, one per entry of `vertices`, in order.
// Each entry holds ~label, ~exists ("absent", "maybe" or "present") and the vertex's identifying keys.
// A vertex of a label with custom ids is found by its id map and created if missing. Any other vertex is
// looked up by label and keys unless it is absent; more than one match fails, and so does a present
// vertex that is not found. The rest are created with their keys as properties.
def ids = []
for (Map vertex : vertices) {
    def label = vertex['~label']
    def existence = vertex['~exists']
    def keys = vertex.findAll { k, v -> k != '~label' && k != '~exists' }
    def keyValues = [T.label, label] + keys.collectMany { k, v -> [k, v] }
    def vertexLabel = graph.schemaModel().vertexLabel(label)
    Vertex v = null
    if (vertexLabel != null && !vertexLabel.hasStandardId()) {
        v = g.V([('~label'): label] + keys).tryNext().orElse(null)
        if (v == null) v = graph.addVertex(*keyValues)
    } else {
        if (existence != 'absent') {
            def found = g.V().hasLabel(label)
            keys.each { k, value -> found = found.has(k, value) }
            def matches = found.limit(2).toList()
            if (matches.size() > 1) throw new IllegalArgumentException("Not unique: " + vertex)
            if (!matches.isEmpty()) v = matches[0]
        }
        if (v == null && existence != 'present') v = graph.addVertex(*keyValues)
        if (v == null) throw new IllegalArgumentException("Could not find vertex: " + vertex)
    }
    ids.add(v.id())
}
ids
