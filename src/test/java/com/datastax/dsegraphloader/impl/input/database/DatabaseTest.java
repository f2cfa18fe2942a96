/*
 * Covers JDBC inputs against H2: in-memory databases for the query and update tests, and a file
 * database in Oracle mode for the database mode, which runs in a separate process through
 * CommandLineTest. rows() and execute() open a new connection for each call, and rows() joins a
 * row's columns with "|", printing a SQL null as "null". The mode test runs scripts that set the
 * variables the database mode reads, then checks the config and log tables after a dry run, a
 * normal run and several failing runs.
 */
package com.datastax.dsegraphloader.impl.input.database;

import static com.datastax.dsegraphloader.cli.LoadTest.load;
import static com.datastax.dsegraphloader.cli.LoadTest.query;
import static com.datastax.dsegraphloader.cli.LoadTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.datastax.dsegraphloader.api.Database;
import com.datastax.dsegraphloader.cli.CommandLineTest;
import com.google.common.base.Throwables;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * JDBC query inputs, the database mode of the program and parameter binding, against H2 databases.
 */
public class DatabaseTest {

    /**
     * JUnit makes a new instance per test method, so each test writes into its own temporary
     * folder.
     */
    private final File dir = Files.createTempDirectory("database").toFile();

    /**
     * Needed only because the field initializer above throws a checked exception, which every
     * constructor must then declare.
     */
    public DatabaseTest() throws Exception {
    }

    private static List<String> rows(String url, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // JDBC columns start at 1; a row ('ann', 31) becomes "ann|31", and a null column
                // appends "null".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.append(i > 1 ? "|" : "").append(rs.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private static void execute(String url, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    @Test
    public void queriesLoadAsVerticesAndEdges() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes,
        // so the loader still finds the tables.
        String url = "jdbc:h2:mem:queries;DB_CLOSE_DELAY=-1";
        execute(url, "create table PEOPLE (NAME varchar(20), AGE int); insert into PEOPLE values ('ann', 31), ('ben', 25);"
            + "create table KNOWS (A varchar(20), B varchar(20)); insert into KNOWS values ('ann', 'ben')");
        // The first input names no driver and the second names org.h2.Driver, so both paths are
        // exercised.
        String script = write(dir, "query.groovy", String.join("\n",
            "load(Database.connection('" + url + "').query('select name, age from PEOPLE')).asVertices { label 'person'; key 'name' }",
            "load(Database.connection('" + url + "').driver('org.h2.Driver').query('select a, b from KNOWS')).asEdges {",
            "    label 'knows'",
            "    outV 'a', { label 'person'; key 'name' }",
            "    inV 'b', { label 'person'; key 'name' }",
            "}"));
        load(script, "jdbc");
        assertEquals(List.of(31), query("jdbc", "g.V().has('person', 'name', 'ann').values('age')"));
        assertEquals(List.of("ben"), query("jdbc", "g.V().has('person', 'name', 'ann').out('knows').values('name')"));

        // A row that fails while the result is read fails the load instead of ending the input early.
        String lazy = "jdbc:h2:mem:lazy;DB_CLOSE_DELAY=-1;LAZY_QUERY_EXECUTION=1";
        // LAZY_QUERY_EXECUTION makes H2 convert rows as they are fetched, so 'x' fails only when
        // the second row is read, after 'ann' has been returned.
        execute(lazy, "create table T (NAME varchar(20), N varchar(5)); insert into T values ('ann', '1'), ('ben', 'x'), ('cid', '3')");
        try {
            load(write(dir, "lazy.groovy", "load(Database.connection('" + lazy + "').query('select name, cast(n as int) n from T'))"
                + ".asVertices { label 'row'; key 'name' }"), "lazy");
            fail("a query that failed on its second row loaded");
        } catch (RuntimeException expected) {
            // The whole stack trace is searched because the conversion message may sit in a nested
            // cause.
            assertTrue(Throwables.getStackTraceAsString(expected), Throwables.getStackTraceAsString(expected).contains("Data conversion error"));
        }
    }

    @Test
    public void updatesBindTheirParametersByType() throws Exception {
        String url = "jdbc:h2:mem:updates;DB_CLOSE_DELAY=-1";
        execute(url, "create table T (I int, L bigint, S varchar(10), D timestamp, C clob)");
        // Parameter keys are "position:type"; 8000000000 is beyond int range, so it needs the long
        // binding, and the date is given as text.
        Database.connection(url).H2().update("insert into T values (?, ?, ?, ?, ?)",
            Map.of("1:int", 7, "2:long", 8000000000L, "3:string", "x", "4:date", "2026-01-02 03:04:05", "5:clob", "long text")).update();
        assertEquals(List.of("7|8000000000|x|2026-01-02 03:04:05|long text"), rows(url, "select * from T"));
        try {
            // No row has I = 0, so the update changes nothing, and that must raise
            // IllegalArgumentException with the message below.
            Database.connection(url).H2().update("update T set S = ? where I = 0", Map.of("1:string", "y")).update();
            fail("an update of no row passed");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Update configuration table delta date failured"));
        }
    }

    @Test
    public void databaseModeKeepsTheWindowAndLogsEachRun() throws Exception {
        // A file database, since the separate process must see the same data; Oracle mode lets the
        // tables use varchar2.
        String url = "jdbc:h2:" + dir + "/demo;MODE=Oracle";
        // tables.sql creates B_DSE_LOADER_CONFIG and B_DSE_LOADER_LOG; the config row for 'people'
        // starts with both of its last two columns null.
        execute(url, "runscript from 'classpath:/com/datastax/dsegraphloader/impl/input/database/tables.sql';"
            + "create table PEOPLE (NAME varchar2(20));"
            + "insert into PEOPLE values ('ann'); insert into PEOPLE values ('ben');"
            + "insert into B_DSE_LOADER_CONFIG values ('people', '1', null, null)");
        // The variables the database mode reads; the empty last entry ends the text with a
        // newline, so the load statement appended below starts its own line.
        String variables = String.join("\n", "isDatabase = true", "db = Database.connection('" + url + "').H2()",
            "inputTable = 'PEOPLE'", "category = 'demo'", "zlcqType = 'people'", "datePattern = 'yyyy-mm-dd'",
            "zlcqZt = '1'", "zlcqKssj = '2026-01-01'", "zlcqJssj = '2026-02-01'", "");
        String script = write(dir, "mode.groovy", variables + "load(db.query('select name from PEOPLE')).asVertices { label 'person'; key 'name' }\n");

        // A dry run leaves the config row untouched and writes no log row.
        CommandLineTest.Run run = CommandLineTest.graphloader(script, "-graph", "mode", "-address", "127.0.0.1", "-dryrun", "true");
        assertEquals(run.output, 0, run.exit);
        assertEquals(List.of("people|1|null|null"), rows(url, "select * from B_DSE_LOADER_CONFIG"));
        assertEquals(List.of(), rows(url, "select * from B_DSE_LOADER_LOG"));

        run = CommandLineTest.graphloader(script, "-graph", "mode", "-address", "127.0.0.1");
        assertEquals(run.output, 0, run.exit);
        // A normal run stores zlcqKssj and zlcqJssj as timestamps in the config row and logs two
        // vertices, a total of two and no failures.
        assertEquals(List.of("people|1|2026-01-01 00:00:00|2026-02-01 00:00:00"), rows(url, "select * from B_DSE_LOADER_CONFIG"));
        assertEquals(List.of("demo|people|1|2|0|0|0|2|0|null"),
            rows(url, "select CATEGORY, ZLCQ_TYPE, ZLCQ_ZT, VERTICES, EDGES, PROPERTIES, ANONYMOUS, TOTAL, FAILURES, ERROR from B_DSE_LOADER_LOG"));

        // zlcqZt set to '2' makes the run exit non-zero; like the run on a missing table below, it
        // is logged with ZLCQ_ZT '0' and its error text.
        run = CommandLineTest.graphloader(write(dir, "stopped.groovy", variables.replace("zlcqZt = '1'", "zlcqZt = '2'")
            + "load(db.query('select name from PEOPLE')).asVertices { label 'person'; key 'name' }\n"), "-graph", "mode", "-address", "127.0.0.1");
        assertNotEquals(0, run.exit);
        run = CommandLineTest.graphloader(write(dir, "failing.groovy", variables
            + "load(db.query('select name from MISSING')).asVertices { label 'person'; key 'name' }\n"), "-graph", "mode", "-address", "127.0.0.1");
        assertNotEquals(0, run.exit);
        List<String> failures = rows(url, "select ZLCQ_ZT || ':' || ERROR from B_DSE_LOADER_LOG where ZLCQ_ZT = '0'");
        assertEquals(failures.toString(), 2, failures.size());
        assertTrue(failures.get(0), failures.get(0).startsWith("0:java.lang.IllegalArgumentException: The incremental extraction status code is not 1"));
        assertTrue(failures.get(1), failures.get(1).contains("MISSING"));

        // A window that cannot be stored, as no config row has this type, fails the run.
        run = CommandLineTest.graphloader(write(dir, "unknown.groovy", variables.replace("zlcqType = 'people'", "zlcqType = 'unknown'")
            + "load(db.query('select name from PEOPLE')).asVertices { label 'person'; key 'name' }\n"), "-graph", "mode", "-address", "127.0.0.1");
        assertNotEquals(run.output, 0, run.exit);
        assertTrue(run.output, run.output.contains("Update configuration table delta date failured"));

        // Removing the assignment leaves inputTable undefined, so Groovy stops the script with "No
        // such property".
        run = CommandLineTest.graphloader(write(dir, "incomplete.groovy", variables.replace("inputTable = 'PEOPLE'", "")
            + "load(db.query('select name from PEOPLE')).asVertices { label 'person'; key 'name' }\n"), "-graph", "mode", "-address", "127.0.0.1");
        assertNotEquals(0, run.exit);
        assertTrue(run.output, run.output.contains("No such property: inputTable"));
    }
}
