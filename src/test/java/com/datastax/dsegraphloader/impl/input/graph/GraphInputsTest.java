/*
 * Writes small TinkerPop graphs to files or Neo4j stores, loads them through mapping scripts that
 * use Graph.file or Graph.neo4jFromConfig sources, and compares the edges read back from the
 * server. people builds the same three vertices and two edges in every source. mapping generates a
 * script that keys vertices on name and reads '~label', 'outV' and 'inV' from the source records.
 * loadEdges runs that script into a graph named after the case and renders the loaded edges as one
 * sorted string through the EDGES query. The cases cover GraphSON, Gryo and GraphML files, map-id
 * files streamed with dse(), multi-valued properties, Neo4j stores and refused sources.
 */
package com.datastax.dsegraphloader.impl.input.graph;

import static com.datastax.dsegraphloader.cli.LoadTest.load;
import static com.datastax.dsegraphloader.cli.LoadTest.query;
import static com.datastax.dsegraphloader.cli.LoadTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.datastax.shaded.tinkerpop.gremlin.neo4j.structure.Neo4jGraph;
import com.datastax.shaded.tinkerpop.gremlin.structure.Graph;
import com.datastax.shaded.tinkerpop.gremlin.structure.T;
import com.datastax.shaded.tinkerpop.gremlin.structure.Vertex;
import com.datastax.shaded.tinkerpop.gremlin.structure.io.IoCore;
import com.datastax.shaded.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.Test;

/**
 * Graph files, DSE-format files and Neo4j stores, read by mapping scripts and loaded into the server.
 */
public class GraphInputsTest {

    /**
     * This Gremlin runs on the server and renders each edge as "out -label[k=v, ...]-> in", with
     * the property strings sorted, for example "ann -knows[weight=0.5]-> ben".
     */
    private static final String EDGES = "g.E().map{ e = it.get(); e.outVertex().value('name') + ' -' + e.label()"
        + " + e.properties().collect{ it.key() + '=' + it.value() }.sort() + '-> ' + e.inVertex().value('name') }";

    /**
     * A separate temp directory for each test instance, holding the written graph files, the Neo4j
     * stores and the scripts.
     */
    private final File dir = Files.createTempDirectory("graphs").toFile();

    public GraphInputsTest() throws Exception {
    }

    /**
     * Builds addVertex key/values in order: T.label and the label, then, when mapId is set, a T.id
     * map of ~label and the name, then the given properties. The name is taken from properties[1],
     * so callers must pass the name pair first. For example, vertex(true, "person", "name", "ann",
     * "age", 31) gives the id {~label=person, name=ann}.
     */
    private static Object[] vertex(boolean mapId, String label, Object... properties) {
        List<Object> keyValues = new ArrayList<>(List.of(T.label, label));
        if (mapId) keyValues.addAll(List.of(T.id, new HashMap<>(Map.of("~label", label, "name", properties[1]))));
        keyValues.addAll(List.of(properties));
        return keyValues.toArray();
    }

    /** ann -knows-> ben and ann -created-> lop, with DSE map ids when the graph takes any id. */
    private static void people(Graph graph, boolean mapIds) {
        Vertex ann = graph.addVertex(vertex(mapIds, "person", "name", "ann", "age", 31));
        Vertex ben = graph.addVertex(vertex(mapIds, "person", "name", "ben", "age", 25));
        Vertex lop = graph.addVertex(vertex(mapIds, "software", "name", "lop"));
        ann.addEdge("knows", ben, "weight", 0.5d);
        ann.addEdge("created", lop, "year", 2010);
    }

    /**
     * With mapIds, the vertex id manager is set to ANY so the map ids built by vertex are accepted
     * as given.
     */
    private static TinkerGraph tinkerGraph(boolean mapIds) {
        BaseConfiguration conf = new BaseConfiguration();
        if (mapIds) conf.setProperty(TinkerGraph.GREMLIN_TINKERGRAPH_VERTEX_ID_MANAGER, "ANY");
        TinkerGraph graph = TinkerGraph.open(conf);
        people(graph, mapIds);
        return graph;
    }

    /**
     * The generated script binds g to the source and loads g.vertices() keyed on name. It loads
     * g.edges() with edgeExtra appended as a further traversal step, for example
     * ".hasLabel('knows')", and looks up both ends by their '~label' and name.
     */
    private static String mapping(String source, String edgeExtra) {
        return String.join("\n", "g = " + source,
            "load(g.vertices()).asVertices { labelField '~label'; key 'name' }",
            "load(g.edges()" + edgeExtra + ").asEdges {",
            "    labelField '~label'",
            "    outV 'outV', { labelField '~label'; key 'name' }",
            "    inV 'inV', { labelField '~label'; key 'name' }",
            "}");
    }

    /**
     * The graph name also names the script file. Turning the results into a TreeSet makes the
     * string independent of the order in which the server returns edges.
     */
    private String loadEdges(String graphName, String mapping) throws Exception {
        load(write(dir, graphName + ".groovy", mapping), graphName);
        return new TreeSet<>(query(graphName, EDGES)).toString();
    }

    @Test
    public void graphFilesInEachFormat() throws Exception {
        TinkerGraph graph = tinkerGraph(false);
        graph.io(IoCore.graphson()).writeGraph(dir + "/g.json");
        graph.io(IoCore.gryo()).writeGraph(dir + "/g.kryo");
        graph.io(IoCore.graphml()).writeGraph(dir + "/g.xml");
        // Unique keys tell a file source which property identifies a vertex of each label; the
        // same suffix is appended to each file source.
        String keys = ".setVertexUniqueKeys([person: 'name', software: 'name'])";
        String both = "[ann -created[year=2010]-> lop, ann -knows[weight=0.5]-> ben]";
        assertEquals(both, loadEdges("graphson", mapping("Graph.file('" + dir + "/g.json')" + keys, "")));
        assertEquals(both, loadEdges("gryo", mapping("Graph.file('" + dir + "/g.kryo')" + keys, "")));
        // The json and kryo files are loaded without naming a format, while the GraphML file is
        // read through graphml().
        assertEquals(both, loadEdges("graphml", mapping("Graph.file('" + dir + "/g.xml').graphml()" + keys, "")));
        // Only knows edges are loaded, with source ids exposed by withVertexId and withEdgeId. The
        // replace adds a "property '~id', 'edgeId'" line inside the edge block, so the edge id
        // from the file is stored as edgeId. The expected value is read from the in-memory graph
        // that was written to disk.
        assertEquals("[ann -knows[edgeId=" + graph.traversal().E().hasLabel("knows").id().next() + ", weight=0.5]-> ben]", loadEdges("labels",
            mapping("Graph.file('" + dir + "/g.kryo').gryo().withVertexId().withEdgeId()" + keys, ".hasLabel('knows')")
                .replace("labelField '~label'\n    outV", "labelField '~label'\n    property '~id', 'edgeId'\n    outV")));
    }

    @Test
    public void dseFormatFilesAreStreamed() throws Exception {
        // Vertices here carry map ids, and both files are read with dse() instead of unique keys.
        TinkerGraph graph = tinkerGraph(true);
        graph.io(IoCore.graphson()).writeGraph(dir + "/dse.json");
        graph.io(IoCore.gryo()).writeGraph(dir + "/dse.kryo");
        String both = "[ann -created[year=2010]-> lop, ann -knows[weight=0.5]-> ben]";
        assertEquals(both, loadEdges("dsejson", mapping("Graph.file('" + dir + "/dse.json').dse()", "")));
        assertEquals(both, loadEdges("dsekryo", mapping("Graph.file('" + dir + "/dse.kryo').dse()", "")));
        // Many vertices without incoming edges in a row, and a format given in its own case and spacing.
        for (int i = 0; i < 50000; i++) graph.addVertex(vertex(true, "lone", "name", "l" + i));
        // Rewrites dse.kryo with the 50000 extra vertices.
        graph.io(IoCore.gryo()).writeGraph(dir + "/dse.kryo");
        // format(' Gryo ') must accept the name in another case and with surrounding spaces.
        // Vertices are limited to person and edges to knows, so only ann and ben should load; the
        // count of 2 below confirms that lone and software vertices were skipped.
        assertEquals("[ann -knows[weight=0.5]-> ben]", loadEdges("dselabels", mapping("Graph.file('" + dir + "/dse.kryo').format(' Gryo ').dse()",
            ".hasLabel('knows')").replace("g.vertices()", "g.vertices().hasLabel('person')")));
        assertEquals(List.of(2L), query("dselabels", "g.V().count()"));
    }

    @Test
    public void graphFilesKeepEachValueOfAPropertyWithItsMetaProperties() throws Exception {
        BaseConfiguration conf = new BaseConfiguration();
        // List cardinality lets nick hold two values, each with its own since meta-property.
        conf.setProperty(TinkerGraph.GREMLIN_TINKERGRAPH_DEFAULT_VERTEX_PROPERTY_CARDINALITY, "list");
        TinkerGraph graph = TinkerGraph.open(conf);
        Vertex ann = graph.addVertex(T.label, "person", "name", "ann");
        ann.property("nick", "a", "since", 2010);
        ann.property("nick", "annie", "since", 2015);
        graph.io(IoCore.graphson()).writeGraph(dir + "/multi.json");
        // Only vertices are loaded. The query below pairs each nick value with its since
        // meta-property, which must survive the load.
        load(write(dir, "multi.groovy", "load(Graph.file('" + dir + "/multi.json').setVertexUniqueKeys([person: 'name']).vertices())"
            + ".asVertices { labelField '~label'; key 'name' }"), "multi");
        assertEquals(List.of("a:2010", "annie:2015"), query("multi",
            "g.V().has('person', 'name', 'ann').properties('nick').map{ it.get().value() + ':' + it.get().value('since') }.order()"));
    }

    @Test
    public void neo4jStoresByDirectoryAndConfiguration() throws Exception {
        // A store stays open once loaded, so each source gets a store of its own.
        for (String store : List.of("neo", "neo2")) {
            BaseConfiguration conf = new BaseConfiguration();
            // Each store gets its own directory, with multi-properties and meta-properties
            // enabled.
            conf.setProperty("gremlin.neo4j.directory", dir + "/" + store);
            conf.setProperty("gremlin.neo4j.multiProperties", true);
            conf.setProperty("gremlin.neo4j.metaProperties", true);
            Neo4jGraph neo = Neo4jGraph.open(conf);
            people(neo, false);
            // The commit comes before close, so the people data is on disk when the loader reopens
            // the store.
            neo.tx().commit();
            neo.close();
        }

        // The first store is read by its directory path, with unique keys on name.
        assertEquals("[ann -created[year=2010]-> lop, ann -knows[weight=0.5]-> ben]",
            loadEdges("neodir", mapping("Graph.file('" + dir + "/neo').setVertexUniqueKeys([person: 'name', software: 'name'])", "")));
        // The second store is opened from a configuration built in the script. Its vertices are
        // keyed on the Neo4j element id, stored as neoId instead of name, and only person vertices
        // and knows edges are loaded.
        assertEquals("[ann -knows[weight=0.5]-> ben]", loadEdges("neoconf", String.join("\n",
            "def conf = new org.apache.commons.configuration.BaseConfiguration()",
            "conf.setProperty('gremlin.neo4j.directory', '" + dir + "/neo2')",
            "conf.setProperty('gremlin.neo4j.multiProperties', true)",
            "conf.setProperty('gremlin.neo4j.metaProperties', true)",
            "g = Graph.neo4jFromConfig(conf)",
            "load(g.vertices().hasLabel('person')).asVertices { labelField '~label'; key '~id', 'neoId' }",
            "load(g.edges().hasLabel('knows')).asEdges {",
            "    labelField '~label'",
            "    outV 'outV', { labelField '~label'; key '~id', 'neoId' }",
            "    inV 'inV', { labelField '~label'; key '~id', 'neoId' }",
            "}")));
    }

    @Test
    public void invalidGraphSourcesAreRefused() throws Exception {
        // An existing file holding an empty JSON object, used for the case where the file exists
        // but the requested format is invalid.
        write(dir, "g.json", "{}");
        // Each case pairs a source expression with text that must appear in the refusal.
        String[][] cases = {
            {"Graph.file('" + dir + "/missing.json')", "Invalid graph data source"},
            {"Graph.file('" + dir + "/g.json').format('csv')", "Invalid format [csv]"},
        };
        for (String[] c : cases) {
            try {
                load(write(dir, "bad.groovy", mapping(c[0], "")), "bad");
                fail("loaded: " + c[0]);
            } catch (RuntimeException e) {
                // The message may sit on the exception or on its cause, so both are searched; a
                // missing cause shows up as "null" in the string.
                String messages = e + " " + e.getCause();
                assertTrue(messages, messages.contains(c[1]));
            }
        }
    }
}
