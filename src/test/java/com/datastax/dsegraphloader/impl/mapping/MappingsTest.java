/*
 * Checks the mapping forms for vertices and edges by writing JSON input, loading a script into a
 * named server graph and comparing what query returns. edges renders every edge with each end
 * identified by whichever of name, sid or street it has. sensorSchema creates a sensor label whose
 * partition key is sid, so the tests can look vertices up by id() and read back their map ids. The
 * vertex mapping and the edge mapping scripts are each loaded twice, to show which records match
 * existing elements and which create new ones.
 */
package com.datastax.dsegraphloader.impl.mapping;

import static com.datastax.dsegraphloader.cli.LoadTest.load;
import static com.datastax.dsegraphloader.cli.LoadTest.query;
import static com.datastax.dsegraphloader.cli.LoadTest.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Each mapping form, loaded through a mapping script into the graph server and read back.
 */
public class MappingsTest {

    /**
     * A separate temp directory for each test instance, holding the JSON inputs and the mapping
     * scripts.
     */
    private final File dir = Files.createTempDirectory("mappings").toFile();

    public MappingsTest() throws Exception {
    }

    /** Edges as "out -label[properties]-> in", ends shown by name or sid, sorted. */
    private static String edges(String graph) throws Exception {
        // values('name', 'sid', 'street').next() takes the first of those properties the vertex
        // has; address vertices have only street. Edge properties are not sorted here, because
        // each edge has at most one.
        return new TreeSet<>(query(graph, "g.E().map{ e = it.get(); e.outVertex().values('name', 'sid', 'street').next() + ' -' + e.label()"
            + " + e.properties().collect{ it.key() + '=' + it.value() } + '-> ' + e.inVertex().values('name', 'sid', 'street').next() }")).toString();
    }

    private static void sensorSchema(String graph) throws Exception {
        // ifNotExists keeps graph creation from failing when the graph is already there. The sid
        // partition key gives sensor vertices map ids of ~label and sid.
        query(null, "system.graph('" + graph + "').ifNotExists().create()");
        query(graph, "schema.propertyKey('sid').Text().create(); schema.propertyKey('model').Text().create();"
            + "schema.vertexLabel('sensor').partitionKey('sid').properties('model').create()");
    }

    @Test
    public void vertexMappingsWithPropertiesAndIncidentEdges() throws Exception {
        // The single quotes are replaced with double quotes to form JSON. ben has no incident
        // edges and an empty likes list, and r2 is a robot with only a name and years.
        write(dir, "people.json", String.join("\n",
            "{'name':'ann','kind':'person','years':31,'nick':['a','annie'],'city':{'value':'Paris','since':'2010'},'secret':'x',"
                + "'likes':[{'name':'ben','weight':1}],'home':{'since':'2001','place':{'street':'Main St'}},'friend':'ben',"
                + "'knows':{'other':'cid','since':'1999'}}",
            "{'name':'ben','kind':'person','years':25,'nick':['b'],'city':{'value':'Rome','since':'2015'},'secret':'y','likes':[]}",
            "{'name':'r2','kind':'robot','years':2}").replace('\'', '"'));
        // The global unique key on name for robots lets r2 be matched by name like the people.
        String script = write(dir, "vertices.groovy", String.join("\n",
            "setVertexUniqueKeys([robot: 'name'])",
            "load(json('" + dir + "/people.json')).asVertices {",
            "    labelField 'kind'",
            "    key 'name'",
            "    property 'years', 'age'",
            "    ignore 'secret'",
            "    vertexProperty 'city', { value 'value' }",
            "    outE 'likes', 'likes', { vertex 'name', { label 'person'; key 'name' } }",
            "    outE 'home', 'livesAt', { vertex 'place', { label 'address' } }",
            "    outV 'friend', 'befriended', { label 'person'; key 'name' }",
            "    inE 'knows', 'knows', { vertex 'other', { label 'person'; key 'name' } }",
            "}"));
        load(script, "vertices");
        // For ann, years becomes age, secret is dropped, city keeps only its value, and both nick
        // values are kept.
        assertEquals(List.of("person[age:[31], city:[Paris], name:[ann], nick:[a, annie]]"),
            query("vertices", "g.V().has('name', 'ann').map{ it.get().label() + new TreeMap(it.get().graph().traversal().V(it.get()).valueMap().next()) }"));
        // The other field of the city record, since, is stored as a meta-property on the city
        // value.
        assertEquals(List.of("since=2010"), query("vertices", "g.V().has('name', 'ann').properties('city').properties().map{ it.get().key() + '=' + it.get().value() }"));
        assertEquals(List.of(2), query("vertices", "g.V().has('robot', 'name', 'r2').values('age')"));
        // The likes edge takes its weight from the list entry, and livesAt takes since from the
        // home record. The knows in-edge starts at cid, a person created from the record, while
        // the friend field yields befriended with no properties.
        assertEquals("[ann -befriended[]-> ben, ann -likes[weight=1]-> ben, ann -livesAt[since=2001]-> Main St, cid -knows[since=1999]-> ann]", edges("vertices"));

        // Keyed vertices and their edges are found again; an anonymous neighbour is always new.
        load(script, "vertices");
        // After the second load there are still 4 keyed vertices (ann, ben, cid, r2) and 3 edges
        // other than livesAt, because they are matched again. The anonymous address is created a
        // second time, giving 2.
        assertEquals(List.of(4L, 3L, 2L), query("vertices",
            "[g.V().hasLabel('person', 'robot').count().next(), g.E().not(hasLabel('livesAt')).count().next(), g.V().hasLabel('address').count().next()]"));
    }

    @Test
    public void edgeMappingsByKeyCustomIdAndId() throws Exception {
        sensorSchema("edges");
        write(dir, "sensors.json", "{\"sid\":\"t1\",\"model\":\"x\"}\n{\"sid\":\"t2\",\"model\":\"y\"}\n");
        write(dir, "people.json", "{\"name\":\"ann\"}\n{\"name\":\"ben\"}\n");
        write(dir, "reads.json", "{\"who\":\"ann\",\"sensor\":\"t1\",\"at\":\"9am\",\"kind\":\"reads\"}\n"
            + "{\"who\":\"ben\",\"sensor\":\"t2\",\"at\":\"10am\",\"kind\":\"writes\"}\n");
        // where holds a map id of ~label and sid, which id() uses to find sensor t2 directly.
        write(dir, "visits.json", "{\"who\":\"ann\",\"where\":{\"~label\":\"sensor\",\"sid\":\"t2\"},\"tag\":\"a\"}\n"
            + "{\"who\":\"ann\",\"where\":{\"~label\":\"sensor\",\"sid\":\"t2\"},\"tag\":\"b\"}\n");
        // kind sets each read edge's label to reads or writes. tag keys the visits edges, so the
        // two visits from ann to t2 stay distinct, and exists() takes the person as already
        // present.
        String script = write(dir, "edges.groovy", String.join("\n",
            "load(json('" + dir + "/sensors.json')).asVertices { label 'sensor'; key 'sid'; isNew() }",
            "load(json('" + dir + "/people.json')).asVertices { label 'person'; key 'name' }",
            "load(json('" + dir + "/reads.json')).asEdges {",
            "    labelField 'kind'",
            "    outV 'who', { label 'person'; key 'name' }",
            "    inV 'sensor', { label 'sensor'; key 'sid' }",
            "}",
            "load(json('" + dir + "/visits.json')).asEdges {",
            "    label 'visits'",
            "    key 'tag'",
            "    outV 'who', { label 'person'; key 'name'; exists() }",
            "    inV 'where', { label 'sensor'; id() }",
            "}"));
        load(script, "edges");
        // After a second load of the same script, each edge is still listed only once in the
        // expected string below.
        load(script, "edges");
        // The id of sensor t1 is a map of its label and its sid partition key.
        assertEquals(List.of(Map.of("~label", "sensor", "sid", "t1")), query("edges", "g.V().has('sensor', 'sid', 't1').id()"));
        assertEquals("[ann -reads[at=9am]-> t1, ann -visits[tag=a]-> t2, ann -visits[tag=b]-> t2, ben -writes[at=10am]-> t2]", edges("edges"));
    }
}
