package com.datastax.dsegraphloader.cli;

import com.datastax.dsegraphloader.api.DataLoader;
import com.datastax.dsegraphloader.api.Database;
import com.datastax.dsegraphloader.api.Generator;
import com.datastax.dsegraphloader.api.Graph;
import com.datastax.dsegraphloader.impl.mapping.EdgeImportImpl;
import com.datastax.dsegraphloader.impl.mapping.IncidentEdgeImportImpl;
import com.datastax.dsegraphloader.impl.mapping.VertexImportImpl;
import com.datastax.dsegraphloader.util.GroovyUtil;
import com.datastax.shaded.tinkerpop.gremlin.structure.Direction;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.util.DelegatingScript;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the Groovy Shell and builds executable script.
 * <ul>
 * <li>The Groovy shell imports the user's configured variables into its runtime (so they can be used in the execution script).
 * <li>The shell also imports the classes in the package of {@link DataLoader} to enable simple DSL features in the execution script.
 * <li>When the shell is created, the contents of {@code base.groovy} in the {@code base} directory are added before whatever execution script the user provides.
 * <li>The shell is configured with an {@link DelegatingScript} base class that delegates to the {@link DataLoader}, so its methods can be used as scripting functions.
 * <li>The classes in {@link #CLOSURE_OVERLOADS} are imported so the script can refer to them by their simple names.
 * </ul>
 */
public class GroovyScriptExecutor {

    private static final Logger log =  LoggerFactory.getLogger(GroovyScriptExecutor.class);

    /**
     * These classes are imported by simple name so the script can refer to them directly.
     */
    private static final Set<Class> CLOSURE_OVERLOADS = ImmutableSet.of(VertexImportImpl.class, EdgeImportImpl.class, IncidentEdgeImportImpl.class);

    /**
     * One binding is shared by setVariable, the shell and getVariable. Variables the script
     * assigns without declaring them can therefore be read after evaluate. An unknown name throws
     * MissingPropertyException, which Executable relies on.
     */
    private final Binding binding = new Binding();

    public void setVariable(String varName, Object value) {
        binding.setVariable(varName, value);
    }

    /**
     * A later entry with the same name overwrites an earlier one.
     */
    public void setVariables(Map<String, Object> environmentVars) {
        for (Map.Entry<String, Object> entry : environmentVars.entrySet()) {
            setVariable(entry.getKey(), entry.getValue());
        }
    }

    public Object getVariable(String varName){
        return binding.getVariable(varName);
    }


    public void evaluate(File scriptFile, DataLoader loader) {

        Preconditions.checkArgument(scriptFile.exists() && scriptFile.canRead(), "File does not exist or cannot be read: %s", scriptFile);
        final String baseScript;
        try {
            String pathSeparator = System.getProperty("file.separator") + System.getProperty("file.separator");
            // The path is relative to the working directory, so base/base.groovy must exist there
            // or evaluate fails.
            File baseScriptFile = new File("base" + pathSeparator + "base.groovy");
            baseScript = Files.toString(baseScriptFile, Charset.defaultCharset());
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not read file: " + scriptFile, e);
        }
        final String fullScript;
        try {
            // The base script is prepended with nothing in between. Its last line must end with a
            // newline or it merges with the script's first line. Debug line numbers count the base
            // lines first.
            fullScript = baseScript + Files.toString(scriptFile, Charset.defaultCharset());
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not read file: " + scriptFile, e);
        }


                        /*
                    We create a groovy shell with the script defined as a {@link DelegatingScript}.

                    Syntax is allowed if we add it to the imports.
                        - Because we add {@link Direction} to the static imports, "OUT" matches "Direction.OUT".

                    Methods are allowed through the delegate.
                        - Because we delegate with {@link DataLoader}, a call in the user script
                          will find a matching method of the loader by the same name.

                    If a mismatched signature appears or a given method doesn't exist, then we get an error.
                */

        CompilerConfiguration compilerConfiguration = new CompilerConfiguration();
        // With a DelegatingScript base class, calls the script cannot resolve go to the delegate
        // set below.
        compilerConfiguration.setScriptBaseClass(DelegatingScript.class.getName());
        ImportCustomizer importCustomizer = new ImportCustomizer();
        importCustomizer.addStarImports(DataLoader.class.getPackage().getName());

        importCustomizer.addImports(Direction.class.getName());
        importCustomizer.addImports(GroovyUtil.class.getName());
        for (Class clazz : CLOSURE_OVERLOADS)
            importCustomizer.addImports(clazz.getName());

        importCustomizer.addStaticStars(Direction.class.getName());
        importCustomizer.addStaticStars(com.datastax.dsegraphloader.api.File.class.getName());
        importCustomizer.addStaticStars(Database.class.getName());
        importCustomizer.addStaticStars(Graph.class.getName());
        importCustomizer.addStaticStars(Generator.class.getName());


        compilerConfiguration.addCompilationCustomizers(importCustomizer);

        // This class's loader is used so the imported API classes resolve inside the script.
        final GroovyShell shell = new GroovyShell(getClass().getClassLoader(), binding, compilerConfiguration);

        if (log.isDebugEnabled())
            log.debug("Complete loading script: \n{}", scriptWithLineNo(fullScript));

        final DelegatingScript script = (DelegatingScript) shell.parse(fullScript);
        // The delegate must be set after parsing and before run, or the loader methods are not
        // reachable from the script.
        script.setDelegate(loader);
        try{
            script.run();
        }catch (Exception e){
            // Every Exception, including MissingPropertyException raised by the script, is
            // rethrown wrapped in a RuntimeException. Errors pass through unwrapped.
            throw new RuntimeException("Groovy script run error throws exception",e);
        }


    }


    /**
     * Prefixes each line with its 1-based number, for example "[1\t]  first line".
     */
    public static String scriptWithLineNo(String fullScript){
        StringBuilder s = new StringBuilder();
        int lineNo = 0;
        BufferedReader rdr = new BufferedReader(new StringReader(fullScript));
        try {
            String line = rdr.readLine();
            while (line!=null) {
                lineNo++;
                s.append("[").append(lineNo).append("\t").append("]").append("  ").append(line).append(System.lineSeparator());
                line = rdr.readLine();
            }
            rdr.close();
            return s.toString();
        } catch (IOException ioException) {
            throw new RuntimeException(ioException);
        }
    }




}
