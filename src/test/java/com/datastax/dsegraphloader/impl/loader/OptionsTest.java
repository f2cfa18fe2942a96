/*
 * Exercises loader options through three entry points: the command-line runner from
 * CommandLineTest, Executable with an option map built by the local load helper, and an embedded
 * TinkerGraph target. Most cases load the small people CSV, whose second row has a blank age, and
 * then inspect the server graph with query. Later loads in a test run against the data left by
 * earlier ones. The cases cover dry runs, schema creation, batching and thread settings, blank
 * values, loading as new, failure limits and the failure log, script options from a config file,
 * and the errors for a missing script.
 */
package com.datastax.dsegraphloader.impl.loader;

import static com.datastax.dsegraphloader.cli.LoadTest.load;
import static com.datastax.dsegraphloader.cli.LoadTest.query;
import static com.datastax.dsegraphloader.cli.LoadTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.datastax.dsegraphloader.api.ClusterBuilder;
import com.datastax.dsegraphloader.api.Configuration;
import com.datastax.dsegraphloader.api.DataLoader;
import com.datastax.dsegraphloader.api.LoadingResult;
import com.datastax.dsegraphloader.cli.CommandLineTest;
import com.datastax.dsegraphloader.cli.Executable;
import com.datastax.dsegraphloader.cli.ScriptConfiguration;
import com.datastax.dsegraphloader.impl.loader.vertex.VertexCache;
import com.datastax.shaded.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;
import com.google.common.base.Throwables;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.Test;

public class OptionsTest {

    /**
     * A separate temp directory for each test instance, shared by the CSV, JSON, script and output
     * files of that test.
     */
    private final File dir = Files.createTempDirectory("options").toFile();

    public OptionsTest() throws Exception {
    }

    /**
     * Writes people.csv with ann aged 1 and ben with a blank age, plus a script keyed on name, and
     * returns the script path that write produces.
     */
    private String people() throws Exception {
        write(dir, "people.csv", "name,age\nann,1\nben,\n");
        return write(dir, "people.groovy", "load(csv('" + dir + "/people.csv')).asVertices { label 'person'; key 'name' }\n");
    }

    private static LoadingResult load(String script, String graph, Object... options) {
        Map<Configuration, Object> config = new HashMap<>();
        config.put(DataLoader.Configuration.GRAPH, graph);
        config.put(DataLoader.Configuration.ADDRESS, "127.0.0.1");
        for (int i = 0; i < options.length; i += 2) config.put((Configuration) options[i], options[i + 1]);
        return new Executable().execute(new File(script), config, new ClusterBuilder());
    }

    @Test
    public void dryRunWritesTheProposedSchemaOnly() throws Exception {
        File output = new File(dir, "proposed.txt");
        // Output goes to the schema file named by -schema_output.
        CommandLineTest.Run run = CommandLineTest.graphloader(people(), "-graph", "dry", "-address", "127.0.0.1",
            "-dryrun", "true", "-schema_output", output.getPath());
        // The run's output is the assertion message, so a failure shows what the runner printed.
        assertEquals(run.output, 0, run.exit);
        String proposed = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        assertTrue(proposed, proposed.contains("schema.vertexLabel('person').properties("));
        // A dry run against a graph that does not exist reports that fact, still writes the
        // proposed schema and exits with 0.
        assertTrue(run.output, run.output.contains("Graph dry does not exist"));
    }

    @Test
    public void schemaAndLoadingOptionsTakeEffect() throws Exception {
        String script = people();
        try {
            // On a fresh graph with schema creation turned off, the loader refuses to start
            // because the mapping needs schema changes.
            load(script, "opts", DataLoader.Configuration.CREATE_SCHEMA, false);
            fail("loaded without creating the schema");
        } catch (UnsupportedOperationException expected) {
            assertTrue(expected.getMessage().contains("Schema modifications are required but not allowed"));
        }
        // Batch, queue and thread sizes of 1 still complete the load. Ben's blank age is skipped
        // by default, so he has no age value.
        LoadingResult first = load(script, "opts", DataLoader.Configuration.BATCH_SIZE, 1, DataLoader.Configuration.QUEUE_SIZE, 1,
            DataLoader.Configuration.LOAD_VERTEX_THREADS, 1, DataLoader.Configuration.READ_THREADS, 1);
        assertFalse(first.hasFailures());
        assertEquals(List.of(), query("opts", "g.V().has('person', 'name', 'ben').values('age')"));

        // Schema creation and preparation can be off here because the first load already created
        // the schema. With SKIP_BLANK_VALUES false, ben's blank age is stored as an empty string,
        // and the count stays at 2 because records are matched on name.
        load(script, "opts", DataLoader.Configuration.CREATE_SCHEMA, false, DataLoader.Configuration.PREPARATION, false,
            DataLoader.Configuration.SKIP_BLANK_VALUES, false);
        assertEquals(List.of(2L), query("opts", "g.V().count()"));
        assertEquals(List.of(""), query("opts", "g.V().has('person', 'name', 'ben').values('age')"));

        // LOAD_NEW makes the loader add ann and ben again as new vertices, so the count goes from
        // 2 to 4.
        load(script, "opts", DataLoader.Configuration.LOAD_NEW, true);
        assertEquals(List.of(4L), query("opts", "g.V().count()"));

        // Thread counts of 0 take their defaults from the processors, here a single one.
        CommandLineTest.Run oneProcessor = CommandLineTest.graphloader(List.of("-XX:ActiveProcessorCount=1"), script,
            "-graph", "opts", "-address", "127.0.0.1", "-load_vertex_threads", "0", "-load_edge_threads", "0");
        assertEquals(oneProcessor.output, 0, oneProcessor.exit);
    }

    private static boolean loadThreadsLeft() {
        // Looks for live threads named like "Reader #1" or "Loader #12".
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().matches("(Reader|Loader) #\\d+"));
    }

    @Test(timeout = 30000)
    public void reachingTheFailureLimitEndsTheLoad() throws Exception {
        // The 300 rows have no 'missing' column to key on, so every record fails.
        StringBuilder rows = new StringBuilder("name\n");
        for (int i = 0; i < 300; i++) rows.append("p").append(i).append('\n');
        write(dir, "many.csv", rows.toString());
        String script = write(dir, "fail.groovy", "load(csv('" + dir + "/many.csv')).asVertices { label 'x'; key 'missing' }\n");
        try {
            // With a limit of 5 failures, the load must throw before it reaches the end. The
            // message can sit anywhere in the cause chain, so the full stack trace is searched.
            load(script, "failures", DataLoader.Configuration.ABORT_ON_NUM_FAILURES, 5, DataLoader.Configuration.QUEUE_SIZE, 10,
                DataLoader.Configuration.PREPARATION, false);
            fail("the load went on past the failure limit");
        } catch (RuntimeException expected) {
            String trace = Throwables.getStackTraceAsString(expected);
            assertTrue(trace, trace.contains("Exceeded configured maximum faults"));
        }
        // Waits up to 200 × 50 ms = 10 s for the reader and loader threads to end.
        for (int i = 0; i < 200 && loadThreadsLeft(); i++) Thread.sleep(50);
        assertFalse("reader or loader threads outlived the failed load", loadThreadsLeft());
        // A limit of 0 lets the same failing load run to the end, so more than 5 failures are
        // counted instead of an exception being thrown.
        LoadingResult unlimited = load(script, "failures", DataLoader.Configuration.ABORT_ON_NUM_FAILURES, 0,
            DataLoader.Configuration.QUEUE_SIZE, 10, DataLoader.Configuration.PREPARATION, false, DataLoader.Configuration.ABORT_ON_PREP_ERRORS, false);
        assertTrue(unlimited.getNoFailures() > 5);
    }

    @Test(timeout = 60000)
    public void recordsThatFailAreLoggedAndTheirRelationsPruned() throws Exception {
        // A single record whose nested home.place object becomes an anonymous address vertex
        // joined by a livesAt edge.
        write(dir, "homes.json", "{\"name\":\"ann\",\"age\":31,\"home\":{\"place\":{\"street\":\"Main St\"}}}\n");
        File failures = new File(dir, "failures.txt");
        // While the first record is read, a statement holds the graph for 3 s, so the vertex batch
        // gets no answer within the 1 s read timeout, on either attempt.
        String script = write(dir, "failing.groovy", String.join("\n",
            "def held = new java.util.concurrent.atomic.AtomicBoolean()",
            "def hold = {",
            "    if (!held.get()) {",
            "        def cluster = com.datastax.driver.dse.DseCluster.builder().addContactPoints([InetAddress.getByName('127.0.0.1')]).build()",
            "        cluster.configuration.graphOptions.graphName = 'failing'",
            "        Thread.start { cluster.newSession().executeGraph(new com.datastax.driver.dse.graph.SimpleGraphStatement('held.set(true); sleep(3000)', [held: held])) }",
            "        while (!held.get()) sleep(10)",
            "    }",
            "    true",
            "}",
            "load(json('" + dir + "/homes.json').filter(hold)).asVertices {",
            "    label 'person'",
            "    key 'name'",
            "    outE 'home', 'livesAt', { vertex 'place', { label 'address' } }",
            "}"));
        // The null graph name runs the statement against the system graph. The graph and its full
        // schema exist before the load, so nothing is changed while the graph is held.
        query(null, "system.graph('failing').create()");
        query("failing", "schema.propertyKey('name').Text().create(); schema.propertyKey('age').Int().create();"
            + "schema.propertyKey('street').Text().create(); schema.vertexLabel('person').properties('name', 'age').create();"
            + "schema.vertexLabel('address').properties('street').create(); schema.edgeLabel('livesAt').connection('person', 'address').create()");
        // A 1000 ms timeout, one retry after 10 ms and a single vertex thread mean the held graph
        // fails the only vertex batch. Failed records are written to the failures file.
        LoadingResult result = load(script, "failing", DataLoader.Configuration.PREPARATION, false, DataLoader.Configuration.TIMEOUT, 1000, DataLoader.Configuration.DRIVER_RETRY_ATTEMPTS, 1,
            DataLoader.Configuration.DRIVER_RETRY_DELAY, 10, DataLoader.Configuration.ABORT_ON_PREP_ERRORS, false,
            DataLoader.Configuration.LOAD_FAILURE_LOG, failures.getPath(), DataLoader.Configuration.LOAD_VERTEX_THREADS, 1);
        assertTrue(result.hasFailures());
        String logged = new String(Files.readAllBytes(failures.toPath()), StandardCharsets.UTF_8);
        // The logged record shows its existence as MAYBE and includes its livesAt edge and its age
        // property.
        assertTrue(logged, logged.contains("\"existence\":MAYBE"));
        assertTrue(logged, logged.contains("livesAt"));
        assertTrue(logged, logged.contains("age"));
        // No edge and no age reach the graph, so the relations of the failed vertex were pruned
        // and not loaded alone.
        assertEquals(List.of(0L, 0L), query("failing", "[g.E().count().next(), g.V().has('age').count().next()]"));
    }

    @Test
    public void scriptOptionsComeFromTheConfigFile() throws Exception {
        // Overwrites people.csv with a name-only file.
        write(dir, "people.csv", "name\nann\n");
        // The script uses the free variables inputfile and labelname, which are declared by the
        // companion .config file.
        String script = write(dir, "opt.groovy", "load(csv(inputfile)).asVertices { label labelname; key 'name' }\n");
        // inputfile has no default value and so is required, while labelname falls back to
        // 'person'.
        write(dir, "opt.groovy.config", "name: 'inputfile', type: String, description: 'The input'\n"
            + "name: 'labelname', type: String, defaultValue: 'person', description: 'The label'\n");
        // Without -inputfile, the runner exits with a non-zero code and names the missing option.
        CommandLineTest.Run missing = CommandLineTest.graphloader(script, "-graph", "script", "-address", "127.0.0.1");
        assertNotEquals(0, missing.exit);
        assertTrue(missing.output, missing.output.contains("Need to provide value for configuration option: inputfile"));

        // Each option declared in the config file becomes a command-line flag of the same name.
        CommandLineTest.Run given = CommandLineTest.graphloader(script, "-graph", "script", "-address", "127.0.0.1",
            "-inputfile", dir + "/people.csv", "-labelname", "human");
        assertEquals(given.output, 0, given.exit);
        assertTrue(given.output, given.output.contains("schema.vertexLabel('human')"));
    }

    @Test
    public void loadsIntoAnEmbeddedGraph() throws Exception {
        // connect(target) points the script at the graph object passed in under the option name
        // target instead of at a server.
        String script = write(dir, "embedded.groovy", "connect(target)\n"
            + "load(csv('" + dir + "/people.csv')).asVertices { label 'person'; key 'name' }\n"
            + "load(json('" + dir + "/moves.json')).asEdges { label 'moved'; outV 'from', { label 'address' }; inV 'to', { label 'address' } }\n");
        write(dir, "people.csv", "name,age\nann,1\nben,2\n");
        write(dir, "moves.json", "{\"from\":{\"street\":\"Main St\"},\"to\":{\"street\":\"High St\"}}\n");
        BaseConfiguration conf = new BaseConfiguration();
        // The ANY id manager lets the graph accept ids of any type for the vertices the loader
        // adds.
        conf.setProperty(TinkerGraph.GREMLIN_TINKERGRAPH_VERTEX_ID_MANAGER, "ANY");
        TinkerGraph graph = TinkerGraph.open(conf);
        Map<Configuration, Object> options = new HashMap<>();
        // An Object-typed script option carries the TinkerGraph instance itself into the script.
        options.put(ScriptConfiguration.of("target", Object.class), graph);
        // An empty Optional for the cluster and an in-process vertex cache factory run the load
        // entirely in this JVM.
        LoadingResult result = new Executable().execute(new File(script), options, Optional.empty(), new VertexCache.Factory(), null);
        assertFalse(result.hasFailures());
        assertEquals(List.of("ann", "ben"), graph.traversal().V().hasLabel("person").values("name").order().toList());
        // An edge between two new anonymous vertices creates both, with their properties.
        assertEquals(List.of("Main St->High St"), graph.traversal().E().hasLabel("moved")
            .map(e -> e.get().outVertex().value("street") + "->" + e.get().inVertex().value("street")).toList());
    }

    @Test
    public void theJavaApiReportsCountsAndRefusesWhatCannotStart() throws Exception {
        // The people data yields 2 vertices but only 1 property, ann's age, because ben's blank
        // age is skipped.
        LoadingResult result = load(people(), "api");
        assertEquals(0, result.getNoFailures());
        assertEquals(Long.valueOf(2), result.getReporterResult().getVertex());
        assertEquals(Long.valueOf(1), result.getReporterResult().getProperty());
        // Total time covers the loading phase, so it can never be shorter than the loading time.
        assertTrue(result.getTotalTime().toMillis() >= result.getLoadingTime().toMillis());
        try {
            // A script path that does not exist is refused with IllegalArgumentException.
            load(new File(dir, "absent.groovy").getPath(), "api");
            fail("started without a mapping script");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("File does not exist or cannot be read"));
        }
    }
}
