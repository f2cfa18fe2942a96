/*
 * Turns a Groovy-script definition file into a map of named, typed configuration options, each
 * with an optional default and a description. script2Configuration wraps each non-blank file line
 * in a call that adds a map literal to a bound Java list, runs the script, then builds one
 * ScriptConfiguration per collected map, keyed by its normalized name. An option's identity rests
 * only on that trimmed, lower-cased name, which equals, hashCode and the duplicate check all use.
 */
package com.datastax.dsegraphloader.cli;

import com.datastax.dsegraphloader.api.Configuration;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a <tt>Configuration</tt> that is derived from a configuration file that gets executed as a Groovy script.
 *
 */
public class ScriptConfiguration implements Configuration {
    private static final Logger log = LoggerFactory.getLogger(ScriptConfiguration.class);
    private final String name;
    /**
     * Raw type; verify tests candidate values against it with isInstance.
     */
    private final Class datatype;
    /**
     * Null means the option has no default; hasDefault and getDefault both rely on that.
     */
    private final Object defaultValue;
    private final String description;

    public static final String NAME_KEY = "name";
    public static final String DESCRIPTION_KEY = "description";
    public static final String DEFAULT_VALUE_KEY = "defaultValue";
    public static final String DATATYPE_KEY = "type";

    <T> ScriptConfiguration(String name, Class<T> datatype, T defaultValue, String description) {
        // Name and description must be non-blank and datatype non-null, else
        // IllegalArgumentException. The name is stored trimmed and lower-cased, so " Batch " and
        // "batch" name the same option.
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "Invalid configuration name provided");
        Preconditions.checkArgument(StringUtils.isNotBlank(description), "Invalid description provided");
        Preconditions.checkArgument(datatype != null, "Invalid data type provided");
        this.name = name.trim().toLowerCase();
        this.datatype = datatype;
        this.defaultValue = defaultValue;
        this.description = description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Class getDataType() {
        return datatype;
    }

    @Override
    public <T> T getDefault() {
        // Throws IllegalArgumentException when no default was given. The cast is unchecked, so a
        // caller expecting the wrong type gets a ClassCastException at its own assignment.
        Preconditions.checkArgument(hasDefault(), "Doesn't have a default value");
        return (T) defaultValue;
    }

    @Override
    public boolean hasDefault() {
        return defaultValue != null;
    }

    @Override
    public boolean verify(Object value) {
        // This is an exact runtime-type check with no conversion: for a Long option, the Integer 5
        // fails.
        return value != null && datatype.isInstance(value);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        else if (other == null || !getClass().isInstance(other)) return false;

        // Only names are compared. Because getClass().isInstance is used, subclass instances can
        // also be equal.
        return ((ScriptConfiguration) other).name.equals(name);
    }

    public static ScriptConfiguration of(String name, Class dataType) {
        // Has no default; the placeholder description passes the constructor's non-blank check.
        return new ScriptConfiguration(name, dataType, null, "Unspecified mapping file variable");
    }

    public static Map<String, ScriptConfiguration> script2Configuration(File scriptFile) {
        StringBuilder scriptText = new StringBuilder();
        try {
            List<String> fileLines = Files.readLines(scriptFile, Charset.defaultCharset());
            for (String line : fileLines) {
                // Every non-blank line becomes its own statement, so each option's map-literal
                // body must fit on one line. For example, name: 'limit', type: Integer,
                // description: 'max rows' becomes maps.add([name: 'limit', ...]).
                if (!line.trim().isEmpty()) scriptText.append("maps.add([").append(line).append("]) \n");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not read file: " + scriptFile, e);
        }

        List<Map<String, Object>> maps = new ArrayList<>();
        Binding binding = new Binding();
        // The script's maps variable is this Java list, so the maps the script adds are read back
        // below.
        binding.setVariable("maps", maps);
        String fullScript = scriptText.toString();
        log.debug("Complete maps script: \n{}", fullScript);
        GroovyShell shell = new GroovyShell(GroovyScriptExecutor.class.getClassLoader(), binding);
        // Compile or runtime errors in the script are not caught here and propagate as thrown.
        shell.parse(fullScript).run();

        // A LinkedHashMap keeps the options in file order.
        Map<String, ScriptConfiguration> configs = new LinkedHashMap<>();
        for (Map<String, Object> map : maps) {
            try {
                ScriptConfiguration conf = new ScriptConfiguration((String) map.get(NAME_KEY), (Class) map.get(DATATYPE_KEY),
                        map.get(DEFAULT_VALUE_KEY), (String) map.get(DESCRIPTION_KEY));
                // The duplicate check runs after normalization, so Limit and limit on separate
                // lines collide.
                Preconditions.checkArgument(!configs.containsKey(conf.getName()), "Configuration option [%s] is defined multiple times", conf.getName());
                configs.put(conf.getName(), conf);
            } catch (Throwable e) {
                throw new RuntimeException("Invalid configuration: " + map, e) ;
            }
        }
        return configs;
    }


}
