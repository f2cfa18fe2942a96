/*
 * Holds loader options as a map keyed by Configuration, returning an option's default when it is
 * unset, along with the vertex key map and mapping-script details. parse reads command-line
 * arguments: a leading dash starts an option whose value is the next argument, and a bare argument
 * names the script. Option names are matched first against the built-in DataLoader options and
 * then against a "<script>.config" file. Without that file, any unknown name is accepted as a
 * string. Values are converted to the option's type and checked. Script options that are still
 * unset then get their default or cause an error.
 */
package com.datastax.dsegraphloader.impl.loader;

import com.datastax.dsegraphloader.api.Configuration;
import com.datastax.dsegraphloader.api.DataLoader;
import com.datastax.dsegraphloader.api.VertexKeyMap;
import com.datastax.dsegraphloader.cli.Executable;
import com.datastax.dsegraphloader.cli.ScriptConfiguration;
import com.datastax.dsegraphloader.util.SystemInfo;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DataLoaderConfig implements Map<Configuration, Object> {

    /**
     * Whether the configuration includes the "help" option to print the help output
     */
    private boolean printHelp = false;

    /**
     * Configuration options provided by the user
     */
    private final Map<Configuration,Object> configuration = new HashMap<>();

    /**
     * Vertex key mapping provided in mapping script
     */
    private VertexKeyMap vertexKeyMap = VertexKeyMap.EMPTY;

    /**
     * Filename to the mapping script provided by the user
     */
    private String scriptFilename;

    /**
     * Options declared in the mapping script's config file, or null without such a file
     */
    private Map<String, ScriptConfiguration> scriptConfigs;

    public static final String HELP_KEY = "-help";
    public static final String VERSION_KEY = "-version";
    public static final String VERSION_SHORT_KEY = "-v";

    public static final String CONFIG_FILE_SUFFIX = ".config";

    // ####################################### Basic Map Implementation ##########################################################

    @Override
    public int size() {
        return configuration.size();
    }

    @Override
    public boolean isEmpty() {
        return configuration.isEmpty();
    }

    @Override
    public Object put(Configuration option, Object value) {
        // Rejects a value that the option's own verify check refuses. putAll copies entries
        // without this check.
        Preconditions.checkArgument(option.verify(value),"Invalid value [%s] for option %s",value,option);
        configuration.put(option,value);
        // Returns the stored value rather than the previous mapping.
        return value;
    }


    @Override
    public Object remove(Object key) {
        return configuration.remove(key);
    }

    @Override
    public void putAll(Map<? extends Configuration, ?> m) {
        configuration.putAll(m);
    }

    @Override
    public void clear() {
        configuration.clear();
    }

    @Override
    public Set<Configuration> keySet() {
        return configuration.keySet();
    }

    @Override
    public Collection<Object> values() {
        return configuration.values();
    }

    @Override
    public Set<Entry<Configuration, Object>> entrySet() {
        return configuration.entrySet();
    }

    @Override
    public Object get(Object key) {
        // Only DataLoader.Configuration keys are supported; any other key type throws
        // IllegalArgumentException.
        if (key instanceof DataLoader.Configuration) return get((DataLoader.Configuration) key);
        else throw new IllegalArgumentException();
    }

    public <T> T get(DataLoader.Configuration option) {
        Preconditions.checkArgument(option!=null,"Need to specify option");
        Object value = configuration.get(option);
        // An unset option falls back to its declared default; the result is cast unchecked to the
        // caller's type.
        if (value==null) value = option.getDefault();
        return (T) value;
    }

    @Override
    public boolean containsKey(Object conf) {
        return configuration.containsKey(conf);
    }

    @Override
    public boolean containsValue(Object value) {
        return configuration.containsValue(value);
    }


    // ######################### WRAPPERS ########################################

    public void setVertexKeyMap(VertexKeyMap keyMap) {
        // Null is refused; VertexKeyMap.EMPTY is the value for no key mapping.
        Preconditions.checkArgument(keyMap!=null);
        this.vertexKeyMap = keyMap;
    }

    public VertexKeyMap getVertexKeyMap() {
        return vertexKeyMap;
    }

    // ######################### PARSING ########################################


    /**
     * Parses arguments given on the command-line and returns config
     */
    public static DataLoaderConfig parse(String[] args) {
        DataLoaderConfig config = new DataLoaderConfig();
        Map<String,String> stringConfigs = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            // Arguments are trimmed, so a padded " -help" is still recognised.
            String arg = args[i].trim();
            if (arg.startsWith("-")) {
                if (HELP_KEY.equalsIgnoreCase(arg)) config.printHelp = true;
                else if (VERSION_KEY.equalsIgnoreCase(arg) || VERSION_SHORT_KEY.equalsIgnoreCase(arg)) {
                    System.out.println("DSE Version : " + SystemInfo.version());
                    System.out.println("DSE Graph Loader Version: " + SystemInfo.localVersion());
                    // Exits the JVM right after printing, so any remaining arguments are ignored.
                    System.exit(0);
                } else {
                    // An option in the last position has no value and is an error. Otherwise the
                    // next argument is consumed as the value, so "-foo bar" stores "foo" → "bar".
                    if (i+1>=args.length) Executable.error("Missing value for option [%s]",arg);
                    stringConfigs.put(arg.substring(1),args[i+1]);
                    i++;
                }
            } else {
                // A second bare argument is refused.
                if (config.scriptFilename!=null) Executable.error("Cannot specify two mapping files. Likely caused by missing '-' for option name.");
                config.scriptFilename = arg;
            }
        }

        Map<String,Configuration> predefinedConfigs = getPredefinedConfigs(); //These are all the default configs
        // The script config file is read before the help check, so asMap can offer the script's
        // options even when only help was asked for.
        Map<String,ScriptConfiguration> scriptConfigs = parseScriptConfig(config.scriptName());
        config.scriptConfigs = scriptConfigs;
        // With help requested, no option values are converted or validated.
        if (config.printHelp) return config;

        for (Entry<String, String> entry : stringConfigs.entrySet()) {
            // Names are trimmed and lower-cased, so "-Foo" and "-foo" select the same option, and
            // the later one processed wins.
            String confName = entry.getKey().trim().toLowerCase();
            Configuration conf = null;
            // Built-in options take precedence over a script option with the same name.
            if (predefinedConfigs.containsKey(confName)) {
                conf = predefinedConfigs.get(confName);
            } else if (scriptConfigs==null) {
                //in this case we assume that all other configuration options are legal
                conf = ScriptConfiguration.of(confName,String.class);
            } else {
                if (scriptConfigs.containsKey(confName)) {
                    conf = scriptConfigs.get(confName);
                } else {
                    Executable.error(scriptConfigs,"Invalid configuration name: " + confName);
                }
            }
            String strValue = entry.getValue();
            Class datatype = conf.getDataType();
            Object value = null;
            try {
                if (datatype.equals(String.class)) {
                    value = strValue;
                } else if (datatype.equals(Integer.class)) {
                    value = Integer.parseInt(strValue);
                } else if (datatype.equals(Long.class)) {
                    value = Long.parseLong(strValue);
                } else if (datatype.equals(Float.class)) {
                    value = Float.parseFloat(strValue);
                } else if (datatype.equals(Double.class)) {
                    value = Double.parseDouble(strValue);
                } else if (datatype.equals(Boolean.class)) {
                    // parseBoolean never throws; any text other than "true" in any case, such as
                    // "yes", becomes false.
                    value = Boolean.parseBoolean(strValue);
                } else Executable.error(scriptConfigs,"Unsupported data type: %s",datatype);
            } catch (NumberFormatException e) {Executable.error(scriptConfigs,"Invalid value [%s] for configuration option [%s]",strValue,confName);}
            // The value is checked before storing, and put checks it again.
            Preconditions.checkArgument(conf.verify(value),"Invalid value [%s] for configuration option [%s]",strValue,confName);
            config.put(conf,value);
        }

        // Script options not given on the command line receive their default, or are reported as
        // missing when they have none.
        if (scriptConfigs!=null) {
            for (ScriptConfiguration conf : scriptConfigs.values()) {
                if (!config.containsKey(conf)) {
                    if (conf.hasDefault()) {
                        config.put(conf,conf.getDefault());
                    }
                    else Executable.error(scriptConfigs,"Need to provide value for configuration option: "+conf);
                }
            }
        }

        return config;
    }

    // ##################### SPECIFIC WRAPPER ##################


    public String scriptName() {
        return scriptFilename;
    }

    public Map<String, ? extends Configuration> asMap() {
        return scriptConfigs;
    }

    public boolean printHelp() {
        return printHelp;
    }


    // ################### HELPER METHODS ########################


    public static Map<String, ScriptConfiguration> parseScriptConfig(String scriptFileName) {
        // The config file sits next to the script with a suffix appended: "load.groovy" looks for
        // "load.groovy.config".
        File scriptConfigFile = new File(scriptFileName+CONFIG_FILE_SUFFIX);
        Map<String, ScriptConfiguration> scriptConfigs = null;
        // Returns null when the file is missing or unreadable, which parse treats as permission to
        // accept any option name.
        if (scriptConfigFile.exists() && scriptConfigFile.canRead()) {
            scriptConfigs = ScriptConfiguration.script2Configuration(scriptConfigFile);

        }
        return scriptConfigs;
    }

    public static Map<String,Configuration> getPredefinedConfigs() {
        LinkedHashMap<String,Configuration> configs = new LinkedHashMap<>();
        for (Configuration conf : DataLoader.Configuration.values()) {
            // Two built-in options sharing a name fail at this point, before any arguments are
            // matched.
            Preconditions.checkArgument(!configs.containsKey(conf.getName()),"Conflicting configurations: %s",conf.getName());
            configs.put(conf.getName(),conf);
        }

        return configs;
    }

}
