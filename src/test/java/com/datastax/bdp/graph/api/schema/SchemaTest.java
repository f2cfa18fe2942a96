/*
 * Runs Groovy schema scripts against an in-memory schema through the Schema wrapper and checks
 * what the schema then holds or prints. DEFINITION builds property keys, edge and vertex labels,
 * connections, indexes, a partition and caches, naming in each statement only keys and labels made
 * in an earlier one. The tests replay describe() output into the cleared schema and expect
 * identical text, remove indexes and caches, round-trip a config option, query the schema as a
 * graph, and expect IllegalArgumentException from scripts that break the API's rules. Each run()
 * shares only the schema object between scripts.
 */
package com.datastax.bdp.graph.api.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import org.junit.Test;

public class SchemaTest {

    /**
     * Covers every builder path: 'note' is created with ifNotExists() and then gains 'source' and
     * 'lang' through add(), and 'person' gains 'place' after it was created, so describe() must
     * fold later additions back into its output.
     */
    private static final String DEFINITION = String.join("\n",
        "schema.propertyKey('since').Timestamp().single().create()",
        "schema.propertyKey('source').Text().create()",
        "schema.propertyKey('name').Text().single().create()",
        "schema.propertyKey('nick').Text().multiple().properties('since', 'source').ttl(3600).create()",
        "schema.propertyKey('age').type(Integer).create()",
        "schema.propertyKey('place').Point().create()",
        "schema.propertyKey('id').Bigint().create()",
        "schema.propertyKey('seq').Int().create()",
        "schema.propertyKey('note').Text().ifNotExists().create()",
        "schema.propertyKey('lang').Text().create()",
        "schema.propertyKey('note').properties('source', 'lang').add()",
        "schema.edgeLabel('knows').single().properties('since').create()",
        "schema.edgeLabel('likes').multiple().ttl(60).create()",
        "schema.vertexLabel('person').properties('name', 'age', 'nick').create()",
        "schema.vertexLabel('sensor').partitionKey('id').clusteringKey('seq').properties('place').ttl(600).create()",
        "schema.vertexLabel('person').properties('place').add()",
        "schema.edgeLabel('knows').connection('person', 'person').add()",
        "schema.edgeLabel('likes').connection('person', 'sensor').add()",
        "schema.vertexLabel('person').index('byName').materialized().by('name').add()",
        "schema.vertexLabel('person').index('search').search().by('name').asText().by('nick').asString().by('place').asGeo(0.5, 0.025).add()",
        "schema.vertexLabel('sensor').index('grid').search().by('place').asCartesian(0, 0, 10, 10).add()",
        "schema.vertexLabel('person').index('bySince').outE('knows').by('since').add()",
        "schema.vertexLabel('person').index('likedBy').inE('likes').by('since').add()",
        "schema.vertexLabel('person').index('nickBySource').property('nick').by('source').add()",
        "schema.vertexLabel('person').partition().inE('likes').add()",
        "schema.vertexLabel('person').cache().properties().ttl(100).add()",
        "schema.vertexLabel('person').cache().bothE('knows').ttl(30).add()");

    /**
     * A new Binding and shell per call, so script variables never carry over between calls; the
     * value of the script's last expression is returned, which the config test compares.
     */
    private static Object run(Schema schema, String script) {
        Binding binding = new Binding();
        binding.setVariable("schema", schema);
        return new GroovyShell(binding).evaluate(script);
    }

    private static Schema empty() {
        return new Schema(new com.datastax.bdp.graph.api.model.Schema());
    }

    @Test
    public void describeRebuildsTheSameSchema() {
        Schema original = empty();
        run(original, DEFINITION);
        String description = original.describe();
        // 'age' was created with type(Integer) and no cardinality, yet the expected line reads
        // Int().single(), so describe() always writes the cardinality out.
        assertTrue(description, description.contains(
            "schema.propertyKey(\"nick\").Text().multiple().properties(\"since\", \"source\").ttl(3600).create()"));
        assertTrue(description, description.contains("schema.propertyKey(\"age\").Int().single().create()"));
        assertTrue(description, description.contains(
            "schema.vertexLabel(\"sensor\").partitionKey(\"id\").clusteringKey(\"seq\").properties(\"place\").ttl(600).create()"));
        assertTrue(description, description.contains(".index(\"search\").search().by(\"name\").asText().by(\"nick\").asString()"));
        assertTrue(description, description.contains("schema.edgeLabel(\"likes\").connection(\"person\", \"sensor\").add()"));

        // Replaying into the cleared schema and comparing the whole text catches both settings
        // describe() loses and output whose order changes between builds.
        original.clear();
        run(original, description);
        assertEquals(description, original.describe());
    }

    @Test
    public void removeTakesOutIndexesAndCaches() {
        Schema schema = empty();
        run(schema, DEFINITION);
        // The search index removal names only 'nick', so the index survives with its 'name' and
        // 'place' fields, as the assertion below expects.
        run(schema, "schema.vertexLabel('person').index('byName').remove()\n"
            + "schema.vertexLabel('person').index('search').search().properties('nick').remove()\n"
            + "schema.vertexLabel('person').index('bySince').remove()\n"
            + "schema.vertexLabel('person').index('nickBySource').remove()\n"
            + "schema.vertexLabel('person').cache().properties().remove()\n"
            + "schema.vertexLabel('person').cache().bothE('knows').remove()");
        String description = schema.vertexLabel("person").describe();
        assertFalse(description, description.contains("byName"));
        assertTrue(description, description.contains(".index(\"search\").search().by(\"name\").asText().by(\"place\").asGeo(0.5, 0.025)"));
        assertFalse(description, description.contains("bySince"));
        assertFalse(description, description.contains("nickBySource"));
        // Both caches made in DEFINITION were removed above, so no cache() call may remain.
        assertFalse(description, description.contains("cache()"));
    }

    @Test
    public void configExistsClearAndTraversal() {
        Schema schema = empty();
        run(schema, DEFINITION);
        assertTrue(schema.propertyKey("name").exists());
        assertFalse(schema.edgeLabel("hates").exists());
        // The schema queried as a graph: 'person' has four 'property' edges, for 'name', 'age' and
        // 'nick' from its create() and 'place' from its later add().
        assertEquals(4L, schema.traversal().V().has("name", "person").out("property").count().next().longValue());

        // Each script is separate, so every one names the option again before acting on it;
        // set(true) keeps a Boolean, which get() returns and describe() prints unquoted.
        run(schema, "schema.config().option('graph.allow_scan').set(true)");
        assertEquals(true, run(schema, "schema.config().option('graph.allow_scan').get()"));
        assertEquals("schema.config().option(\"graph.allow_scan\").set(true)", schema.config().describe());
        run(schema, "schema.config().option('graph.allow_scan').unset()");
        assertEquals(false, run(schema, "schema.config().option('graph.allow_scan').exists()"));

        schema.clear();
        assertEquals("", schema.describe());
    }

    @Test
    public void mistakesTheApiChecks() {
        Schema schema = empty();
        run(schema, DEFINITION);
        // Each script breaks one rule: a zero ttl, an index on an undefined label, bothE() with
        // two edge labels, a properties cache naming a key, a connection to an undefined label,
        // and add() on a property key that does not exist.
        String[] wrong = {
            "schema.vertexLabel('robot').ttl(0).create()",
            "schema.vertexLabel('robot').index('byName').materialized().by('name').add()",
            "schema.vertexLabel('person').index('both').bothE('knows', 'likes').add()",
            "schema.vertexLabel('person').cache().properties('name').add()",
            "schema.edgeLabel('knows').connection('robot', 'person').add()",
            "schema.propertyKey('missing').properties('since').add()",
        };
        // Only IllegalArgumentException counts as rejection; any other exception escapes the catch
        // and errors the test.
        for (String script : wrong) {
            try {
                run(schema, script);
                fail("accepted: " + script);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
