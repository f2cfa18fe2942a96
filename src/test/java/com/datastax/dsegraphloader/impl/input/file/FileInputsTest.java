/*
 * Writes input files into a temporary folder, loads mapping scripts through LoadTest.load, and
 * reads the vertices back grouped by label. Each script gets p, the folder path with a trailing
 * slash, so inputs can be named relative to the folder. The tests cover CSV headers, delimiters
 * and formats, delimited and regex text, JSON lines and whole documents, directories, gzip and xz
 * files, record transformations and generators, and inputs that must stop the load with a given
 * message.
 */
package com.datastax.dsegraphloader.impl.input.file;

import static com.datastax.dsegraphloader.cli.LoadTest.load;
import static com.datastax.dsegraphloader.cli.LoadTest.query;
import static com.datastax.dsegraphloader.cli.LoadTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

/**
 * Each input kind, declared in a mapping script, loaded through the program and read back.
 */
public class FileInputsTest {

    /**
     * JUnit makes a new instance per test method, so each test works in its own temporary folder.
     */
    private final File dir = Files.createTempDirectory("inputs").toFile();

    public FileInputsTest() throws Exception {
    }

    /**
     * Closing the compressing stream writes its trailer; without the try-with-resources the .gz or
     * .xz file would be cut short and unreadable.
     */
    private void compress(OutputStream out, String content) throws Exception {
        try (OutputStream o = out) {
            o.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Loads a mapping script that gives each input its own label, and lists names by label. */
    private List<Object> loadAndList(String graph, String mapping) throws Exception {
        load(write(dir, graph + ".groovy", "def p = '" + dir.getPath() + "/'\n" + mapping), graph);
        // Names are sorted within each label and the TreeMap sorts the labels, so the string can
        // be compared exactly; e.g. {given=[ann, ben], plain=[ann, ben]}.
        return List.of(new TreeMap<>((Map<?, ?>) query(graph, "g.V().group().by(label).by(values('name').order().fold())").get(0)).toString());
    }

    @Test
    public void csvHeadersDelimitersAndFormats() throws Exception {
        // a.csv takes its header from its first line; b.csv gets one from the script, and c.csv
        // gets one as well while skipHeader() drops its first line, so only 'ann' loads under
        // 'skip'.
        write(dir, "a.csv", "name,age\nann,1\nben,2\n");
        write(dir, "b.csv", "ann|1\nben|2\n");
        write(dir, "c.csv", "skipped|0\nann|1\n");
        write(dir, "d.tsv", "name\tage\nann\t1\nben\t2\n");
        write(dir, "e.csv", "name,age\n\"ann, jr\",1\n");
        write(dir, "f.csv", "name,age\n ann ,1\n");
        List<Object> result = loadAndList("csv", String.join("\n",
            "load(csv(p + 'a.csv')).asVertices { label 'plain'; key 'name' }",
            "load(file(p + 'b.csv').header('name', 'age').delimiter('|')).asVertices { label 'given'; key 'name' }",
            "load(csv(p + 'c.csv').header('name', 'age').skipHeader().delimiter('|')).asVertices { label 'skip'; key 'name' }",
            "load(csv(p + 'd.tsv').tdf()).asVertices { label 'tdf'; key 'name' }",
            "load(csv(p + 'e.csv').rfc()).asVertices { label 'rfc'; key 'name' }",
            "load(csv(p + 'e.csv').excel()).asVertices { label 'excel'; key 'name' }",
            "load(csv(p + 'f.csv').trimWhitespace(false)).asVertices { label 'untrimmed'; key 'name' }",
            "load(csv(p + 'f.csv')).asVertices { label 'trimmed'; key 'name' }"));
        // rfc() and excel() both keep the quoted "ann, jr" as one field; the default trims " ann "
        // to "ann", while trimWhitespace(false) keeps the spaces.
        assertEquals(List.of("{excel=[ann, jr], given=[ann, ben], plain=[ann, ben], rfc=[ann, jr], skip=[ann], tdf=[ann, ben], "
            + "trimmed=[ann], untrimmed=[ ann ]}"), result);
        // CSV values stay text, so age reads back as the string "1".
        assertEquals(List.of("1"), query("csv", "g.V().has('tdf', 'name', 'ann').values('age')"));
    }

    @Test
    public void textByDelimiterAndRegex() throws Exception {
        write(dir, "a.txt", "ann;1\nben;2\n");
        write(dir, "b.txt", "name-age\nann-1\nben-2\n");
        write(dir, "c.txt", "name age\ncid 3\n");
        // The regex groups become the fields: c.txt has no header() call, so its first line "name
        // age" supplies the names, while b.txt gets names from the script and skipHeader() drops
        // its "name-age" line.
        assertEquals(List.of("{delimited=[ann, ben], header=[cid], regex=[ann, ben]}"), loadAndList("text", String.join("\n",
            "load(text(p + 'a.txt').delimiter(';').header('name', 'age')).asVertices { label 'delimited'; key 'name' }",
            "load(text(p + 'c.txt').regex('(\\\\w+) (\\\\w+)')).asVertices { label 'header'; key 'name' }",
            "load(text(p + 'b.txt').regex('(\\\\w+)-(\\\\w+)').header('name', 'age').skipHeader()).asVertices { label 'regex'; key 'name' }")));
        assertEquals(List.of("2"), query("text", "g.V().has('regex', 'name', 'ben').values('age')"));
        assertEquals(List.of("3"), query("text", "g.V().has('header', 'name', 'cid').values('age')"));
    }

    @Test
    public void jsonLinesAndSingleDocuments() throws Exception {
        write(dir, "a.json", "{\"name\":\"ann\",\"age\":1}\n{\"name\":\"ben\",\"age\":2}\n");
        write(dir, "b.json", "{\"people\":[{\"name\":\"cid\"},{\"name\":\"dan\"}]}");
        assertEquals(List.of("{lines=[ann, ben], single=[cid, dan]}"), loadAndList("json", String.join("\n",
            "load(json(p + 'a.json')).asVertices { label 'lines'; key 'name' }",
            "load(singleJson(p + 'b.json').flatMap { it['people'] }).asVertices { label 'single'; key 'name' }")));
        // JSON numbers keep their type, so age comes back as the number 2, unlike the CSV text
        // above.
        assertEquals(List.of(2), query("json", "g.V().has('lines', 'name', 'ben').values('age')"));
    }

    @Test
    public void directoriesByPatternAndDepth() throws Exception {
        write(dir, "my dir/a.csv", "name\nann\n");
        write(dir, "my dir/b.csv", "name\nben\n");
        write(dir, "my dir/c.txt", "name\ncid\n");
        write(dir, "my dir/sub.csv/d.csv", "name\ndan\n");
        // 'sub.csv' is a folder that matches the pattern; max_depth(2) lets the walk reach d.csv
        // inside it, and c.txt never matches '*.csv'.
        assertEquals(List.of("{deep=[ann, ben, dan], filtered=[ann, ben]}"), loadAndList("dir", String.join("\n",
            "load(directory(p + 'my dir').fileMatches('*.csv').max_depth(2)).asVertices { label 'deep'; key 'name' }",
            "load(directory(p + 'my dir').fileMatches('*.csv').filter { it['name'] != 'dan' }).asVertices { label 'filtered'; key 'name' }")));
    }

    @Test
    public void compressedFiles() throws Exception {
        String content = "name\nann\nben\n";
        compress(new GZIPOutputStream(new FileOutputStream(new File(dir, "a.csv.gz"))), content);
        compress(new XZOutputStream(new FileOutputStream(new File(dir, "a.csv.xz")), new LZMA2Options()), content);
        // compression('gzip') reads the same file as gzip() and must give the same names.
        assertEquals(List.of("{gzip=[ann, ben], named=[ann, ben], xzip=[ann, ben]}"), loadAndList("compressed", String.join("\n",
            "load(csv(p + 'a.csv.gz').gzip()).asVertices { label 'gzip'; key 'name' }",
            "load(csv(p + 'a.csv.xz').xzip()).asVertices { label 'xzip'; key 'name' }",
            "load(csv(p + 'a.csv.gz').compression('gzip')).asVertices { label 'named'; key 'name' }")));
    }

    @Test
    public void transformationsAndGenerators() throws Exception {
        write(dir, "a.csv", "name\nann\nben\n");
        // expand turns each row into two records, and the generator passes 0, 1 and 2 to its
        // closure for count(3).
        assertEquals(List.of("{expanded=[ann, ann2, ben, ben2], filtered=[ann], generated=[gen0, gen1, gen2], "
            + "mapped=[ANN, BEN], transformed=[ann!, ben!]}"), loadAndList("transform", String.join("\n",
            "load(csv(p + 'a.csv').filter { it['name'] == 'ann' }).asVertices { label 'filtered'; key 'name' }",
            "load(csv(p + 'a.csv').map { it['name'] = it['name'].toUpperCase(); it }).asVertices { label 'mapped'; key 'name' }",
            "load(csv(p + 'a.csv').transform { it['name'] += '!'; it }).asVertices { label 'transformed'; key 'name' }",
            "load(csv(p + 'a.csv').expand { [it, [name: it['name'] + '2']] }).asVertices { label 'expanded'; key 'name' }",
            "load(Generator.of { [name: 'gen' + it] }.count(3)).asVertices { label 'generated'; key 'name' }")));
    }

    @Test
    public void mistakesInInputsStopTheLoad() throws Exception {
        write(dir, "bad.txt", "ann;1\nben;2;x\n");
        write(dir, "deep/sub/a.csv", "name\nann\n");
        // Each case pairs a script line with a fragment of the expected message; in the last one,
        // the row "ben;2;x" has three fields under a two-name header.
        String[][] cases = {
            {"load(csv(p + 'missing.csv')).asVertices { label 'x'; key 'name' }", "missing.csv (No such file or directory)"},
            {"load(directory(p + 'deep').max_depth(1)).asVertices { label 'x'; key 'name' }", "Maximum directory depth (1) exceeded."},
            {"load(text(p + 'bad.txt')).asVertices { label 'x'; key 'name' }", "Need to specify either delimiter or regex for text input"},
            {"load(text(p + 'bad.txt').delimiter(';').header('name', 'age')).asVertices { label 'x'; key 'name' }", "abort on load"},
        };
        for (String[] c : cases) {
            try {
                load(write(dir, "bad.groovy", "def p = '" + dir.getPath() + "/'\n" + c[0]), "bad");
                fail("loaded: " + c[0]);
            } catch (Exception e) {
                // The expected text may sit on the exception or on its direct cause, so both
                // messages are searched.
                String messages = e.toString() + (e.getCause() == null ? "" : e.getCause().toString());
                assertTrue(messages, messages.contains(c[1]));
            }
        }
    }
}
