// Loads people and who knows whom. Run from the project root:
//   ./graphloader example/people.groovy -graph demo -address 127.0.0.1
people = csv('example/people.csv')
knows = csv('example/knows.csv')

load(people).asVertices {
    label "person"
    key "name"
}

load(knows).asEdges {
    label "knows"
    outV "from", {
        label "person"
        key "name"
    }
    inV "to", {
        label "person"
        key "name"
    }
}
