package com.datastax.dsegraphloader.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.datastax.driver.dse.DseCluster;
import com.datastax.driver.dse.DseSession;
import com.datastax.driver.dse.graph.SimpleGraphStatement;
import com.datastax.dsegraphloader.api.ClusterBuilder;
import com.datastax.dsegraphloader.api.Configuration;
import com.datastax.dsegraphloader.api.DataLoader;
import com.datastax.dsegraphloader.api.LoadingResult;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Loads the README's example through Executable and reads the graph back through a new session.
 */
public class LoadTest {

    /**
     * Only the graph name and address are set; every other loader option keeps its default.
     */
    public static LoadingResult load(String script, String graph) {
        Map<Configuration, Object> options = new HashMap<>();
        options.put(DataLoader.Configuration.GRAPH, graph);
        options.put(DataLoader.Configuration.ADDRESS, "127.0.0.1");
        return new Executable().execute(new File(script), options, new ClusterBuilder());
    }

    /** Writes a file, and the folders it needs, under dir. */
    public static String write(File dir, String name, String content) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    public static List<Object> query(String graph, String gremlin) throws Exception {
        DseCluster cluster = DseCluster.builder().addContactPoints(List.of(InetAddress.getByName("127.0.0.1"))).build();
        // The graph name is set before the session is made, so the Gremlin text can start from g
        // without naming a graph.
        cluster.getConfiguration().getGraphOptions().setGraphName(graph);
        DseSession session = cluster.newSession();
        // Each result is converted with as(Object.class), so callers compare strings, numbers,
        // lists and maps rather than driver nodes.
        return session.executeGraph(new SimpleGraphStatement(gremlin)).all().stream()
            .map(n -> n.as(Object.class)).collect(Collectors.toList());
    }

    @Test
    public void loadsTheExampleAndDoesNotDuplicateOnASecondLoad() throws Exception {
        LoadingResult result = load("example/people.groovy", "people");
        assertFalse(result.hasFailures());
        assertEquals(List.of("alice", "bob", "carol"), query("people", "g.V().hasLabel('person').values('name').order()"));
        assertEquals(List.of("Berlin"), query("people", "g.V().has('person', 'name', 'bob').values('city')"));
        assertEquals(List.of("bob->carol:2015"), query("people",
            "g.E().hasLabel('knows').has('since', '2015').map{ it.get().outVertex().value('name') + '->' + it.get().inVertex().value('name') + ':' + it.get().value('since') }"));
        Object id = query("people", "g.V().has('person', 'name', 'alice').id()").get(0);
        // Vertex ids come back as maps, and the '~label' entry names the vertex label.
        assertEquals("person", ((Map) id).get("~label"));

        // The same file again: counts of three vertices and three edges afterwards show that the
        // second load matched existing elements by key instead of adding new ones.
        load("example/people.groovy", "people");
        assertEquals(List.of(3L), query("people", "g.V().count()"));
        assertEquals(List.of(3L), query("people", "g.E().count()"));
    }
}
