/*
 * Starts the program's main class in a separate java process that uses the test's own classpath,
 * and returns the exit code and the combined output as a Run. graphloader is public so other test
 * classes can run whole mapping scripts through the real command line. The tests here check the
 * version output, that -help lists built-in and script-declared options without running the
 * script, and that command-line mistakes give a reason and the usage text with a non-zero exit.
 */
package com.datastax.dsegraphloader.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs the program's main in a JVM of its own, as the launcher does, and reads what it prints.
 */
public class CommandLineTest {

    public static final class Run {
        public final int exit;
        public final String output;

        Run(int exit, String output) {
            this.exit = exit;
            this.output = output;
        }
    }

    public static Run graphloader(String... args) throws IOException, InterruptedException {
        return graphloader(List.of(), args);
    }

    public static Run graphloader(List<String> jvmOptions, String... args) throws IOException, InterruptedException {
        // The child uses the same java binary as the test; the --add-opens flag comes first, and
        // extra JVM options follow it, before -cp, so they apply to the JVM and not to the
        // program.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED"));
        command.addAll(jvmOptions);
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), Executable.class.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error is merged in, so one read gets all output; reading it fully before
        // waitFor() keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    @Test
    public void versionPrintsBothVersions() throws Exception {
        Run run = graphloader("-version");
        assertEquals(run.output, 0, run.exit);
        assertTrue(run.output, run.output.contains("DSE Version : 5.1.0"));
        assertTrue(run.output, run.output.contains("DSE Graph Loader Version: 5.1.0"));
    }

    @Test
    public void helpListsPredefinedAndScriptOptionsWithoutLoading() throws Exception {
        File dir = Files.createTempDirectory("help").toFile();
        File script = new File(dir, "some.groovy");
        // The script throws as soon as it runs, so finding its message in the output would show
        // that -help evaluated the script.
        Files.write(script.toPath(), "throw new IllegalStateException('the script ran')\n".getBytes(StandardCharsets.UTF_8));
        // The .config file next to the script declares an 'inputpath' option, which -help is
        // expected to list after "*" and a tab.
        Files.write(new File(dir, "some.groovy.config").toPath(),
            "name: \"inputpath\", type: String, description: \"Where the input files are\"\n".getBytes(StandardCharsets.UTF_8));
        Run run = graphloader(script.getPath(), "-help");
        assertEquals(run.output, 0, run.exit);
        assertTrue(run.output, run.output.startsWith("Usage: graphloader"));
        assertTrue(run.output, run.output.contains("-batch_size"));
        assertTrue(run.output, run.output.contains("*\t-inputpath"));
        assertTrue(run.output, !run.output.contains("the script ran"));
    }

    @Test
    public void mistakesOnTheCommandLineGiveTheReasonAndUsage() throws Exception {
        Run noScript = graphloader();
        assertNotEquals(0, noScript.exit);
        assertTrue(noScript.output, noScript.output.contains("Did not specify mapping file."));
        assertTrue(noScript.output, noScript.output.contains("Usage: graphloader"));

        // -graph is the last argument, so it has no value to take.
        Run noValue = graphloader("some.groovy", "-graph");
        assertNotEquals(0, noValue.exit);
        assertTrue(noValue.output, noValue.output.contains("Missing value for option [-graph]"));
        assertTrue(noValue.output, noValue.output.contains("Usage: graphloader"));
    }
}
