/*
 * Runs a graph data load from the command line. `main` parses the arguments and calls `execute`.
 * `execute` copies each configuration entry into a `DataLoaderBuilder`, a `ClusterBuilder` or the
 * Groovy script binding, connects, and runs the mapping script with the loader as its delegate. It
 * then reads variables the script defined to finish configuring the loader and, in database mode,
 * to fill a `DseGraphLoaderConfig`. `main` reads the `isDatabase` and `dseGraphLoaderConfig`
 * fields that `execute` leaves behind, so these must be set before `main` uses them. On success or
 * failure in database mode, `main` writes the outcome to the config and log tables.
 */
package com.datastax.dsegraphloader.cli;

import com.datastax.dsegraphloader.api.ClusterBuilder;
import com.datastax.dsegraphloader.api.Configuration;
import com.datastax.dsegraphloader.api.DataLoader;
import com.datastax.dsegraphloader.api.Database;
import com.datastax.dsegraphloader.api.LoadingResult;
import com.datastax.dsegraphloader.api.LoadingSuccessUpdate;
import com.datastax.dsegraphloader.impl.input.database.DseGraphLoaderConfig;
import com.datastax.dsegraphloader.impl.input.database.ReporterResult;
import com.datastax.dsegraphloader.impl.loader.DataLoaderBuilder;
import com.datastax.dsegraphloader.impl.loader.DataLoaderConfig;
import com.datastax.dsegraphloader.impl.loader.LoadingResultImpl;
import com.datastax.dsegraphloader.impl.loader.LoadingSuccessUpdateImpl;
import com.datastax.dsegraphloader.impl.loader.element.SchemaReference;
import com.datastax.dsegraphloader.impl.loader.vertex.VertexCache;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;

import groovy.lang.MissingPropertyException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances carry state from `execute` to `main`: `isDatabase` picks which failure handling
 * applies, and `dseGraphLoaderConfig` holds the table settings used to record the outcome.
 */
public class Executable {

    private static final Logger log = LoggerFactory.getLogger(Executable.class);

    /**
     * Logged as a warning on every call to `execute`, whether or not the script uses
     * transformations.
     */
    private static final String TRANSFORMATIONS_ARE_BEING_DEPRECATED = "As of DGL 6.0, transformation functions" +
        " will be deprecated. Please consider pre-processing your data using external tools instead." +
        " You can safely ignore this warning if you're not using any of the transformation functions in your scripts.";

    private static final String LB = "\n";
    private static final String TAB = "\t";
    /**
     * Minimum number of spaces between an option name and its description in the help text. With a
     * longest name of 10 and a name of 4, the padding is 10 + 3 - 4 = 9 spaces.
     */
    private static final int MIN_SPACING = 3;

    //是否是db
    private boolean isDatabase;

    //信息对象
    private DseGraphLoaderConfig dseGraphLoaderConfig;


    /**
     * Used by `main`; both fields are then set by `execute`.
     */
    public Executable() {
    }


    /**
     * `execute` replaces this value only in database mode.
     */
    public Executable(DseGraphLoaderConfig dseGraphLoaderConfig){
       this.dseGraphLoaderConfig = dseGraphLoaderConfig;
    }


    /**
     * `execute` always overwrites this flag with the value resolved from the script or the
     * default.
     */
    public Executable(boolean isDatabase){
        this.isDatabase = isDatabase;
    }

    /**
     * Uses no schema reference, a fresh vertex cache factory and a new `ClusterBuilder`, so the
     * loader always connects before the script runs.
     */
    public LoadingResult execute(File mappingFile, Map<Configuration,Object> configuration){

        return execute(mappingFile,configuration, Optional.empty(), new VertexCache.Factory(), new ClusterBuilder());
    }

    /**
     * Passing null skips both copying configuration into the cluster builder and connecting.
     */
    public LoadingResult execute(File mappingFile, Map<Configuration,Object> configuration, ClusterBuilder clusterBuilder){

        return execute(mappingFile,configuration, Optional.empty(), new VertexCache.Factory(), clusterBuilder);
    }


    public LoadingResult execute(File mappingFile, Map<Configuration,Object> configuration,
                                 Optional<SchemaReference> schema, VertexCache.Factory vertexCacheFactory,
                                 ClusterBuilder clusterBuilder) {


        final DataLoaderBuilder loader = new DataLoaderBuilder(schema, vertexCacheFactory);


        final GroovyScriptExecutor groovyScriptExecutor = new GroovyScriptExecutor();

        // defaults
        boolean createSchema = (Boolean) DataLoader.Configuration.CREATE_SCHEMA.getDefault();


        //获取脚本变量
        for (Iterator<Map.Entry<Configuration, Object>> configurationIterator = configuration.entrySet().iterator();
             configurationIterator.hasNext();) {

            Map.Entry<Configuration, Object> config = configurationIterator.next();

            Configuration confKey = config.getKey();

            Object displayValue = config.getValue();

            // Kept as the fallback for when the script does not define `create_schema`.
            if (confKey == DataLoader.Configuration.CREATE_SCHEMA) {
                createSchema = (Boolean) config.getValue();
            }

            if (confKey instanceof DataLoader.Configuration) {
                // Only the logged value is masked; the real password still reaches the loader and
                // the cluster builder.
                if (confKey.equals(DataLoader.Configuration.PASSWORD)) {
                    displayValue = "<redacted>";
                }
                log.info("Setting configuration {}={}", confKey.getName(), displayValue);
                loader.config((DataLoader.Configuration) confKey, config.getValue());

                if (clusterBuilder != null) {
                    clusterBuilder.set(confKey, config.getValue());
                }

            } else if (confKey instanceof ScriptConfiguration) {
                //groovyShell运行设置变量值
                groovyScriptExecutor.setVariable(confKey.getName(), config.getValue());

            } else { // type fail-safe
                // Any key that is neither a loader option nor a script option aborts the run
                // before any connection is made.
                throw new IllegalArgumentException("Unrecognized configuration option: " + confKey);
            }
        }


        // Connects before the script is evaluated, so the script runs against a connected loader.
        // `UnknownHostException` is wrapped as unchecked because this method declares no checked
        // exceptions.
        if (clusterBuilder != null) {
            log.debug("Setting cluster builder: {}", clusterBuilder);
            try {
               //实际构造集群
                loader.connect(clusterBuilder);
            } catch (UnknownHostException unknownHostException) {
                throw new RuntimeException("Could not connect to cluster", unknownHostException);
            }
        }

        //允许groovy脚本能够调用loader配置
        groovyScriptExecutor.evaluate(mappingFile, loader);

        boolean groovyCreateSchema = true;
        try {
            // `Binding.getVariable` throws `MissingPropertyException` for an undefined name, which
            // selects the fallback. A non-Boolean value fails the cast with `ClassCastException`,
            // and a null value fails on unboxing.
            groovyCreateSchema = (boolean) groovyScriptExecutor.getVariable("create_schema");
            log.info("The groovy script reads to see if schema is created [{}:{}]", "create_schema", groovyCreateSchema);
        } catch (MissingPropertyException e) {
            groovyCreateSchema = createSchema;
        }
        // The script's value overrides the command-line value. For example, command line false
        // with script true ends as true.
        loader.config(DataLoader.Configuration.CREATE_SCHEMA, groovyCreateSchema);

        if (!createSchema && !groovyCreateSchema) {
            log.warn("If you're loading vertices with custom IDs please be aware that " +
                "the reported final number of vertex additions will be wrong.");
        }





        log.warn(TRANSFORMATIONS_ARE_BEING_DEPRECATED);
        // An absent option is null, which is treated as enabled for this warning.
        Boolean preparation = (Boolean) configuration.get(DataLoader.Configuration.PREPARATION);

        if(preparation==null || preparation) {
            log.warn("Schema discovery and preparation is deprecated. " +
                    "Starting with DGL version 6.x. it will no longer be supported.");
        }


        // Fallback for when the script does not define `isDatabase`.
        boolean isDatabase = (Boolean) DataLoader.Configuration.IS_DATABASE.getDefault();
        boolean groovyIsDatabase = false;


        try {
            groovyIsDatabase = (boolean) groovyScriptExecutor.getVariable("isDatabase");
        } catch (MissingPropertyException e) {
            groovyIsDatabase = isDatabase;
        }

        loader.config("is_database",groovyIsDatabase);
        // Set only after the script has run, so any exception thrown earlier leaves the flag at
        // its prior value. With `main`'s no-arg instance, that value is false.
        this.isDatabase = groovyIsDatabase;
        log.info("Is it the database parameter option [{} = {}]", "is_database", groovyIsDatabase);
        //获取groovy中的DseGraphLoaderConfig
        if (groovyIsDatabase) {
            // In database mode, `db`, `inputTable`, `category`, `datePattern` and the four `zlcq`
            // variables must be defined by the script, or `MissingPropertyException` propagates.
            // `db` must be a `Database.DatabaseBuilder`.
            Database.DatabaseBuilder groovyDatabase = (Database.DatabaseBuilder) groovyScriptExecutor.getVariable("db");
            String configTable = DataLoader.Configuration.CONFIG_TABLE.getDefault().toString();
            String logTable = DataLoader.Configuration.LOG_TABLE.getDefault().toString();
            String groovyConfigTable;
            // `configTable` and `logTable` are optional and fall back to the option defaults.
            try {
                 groovyConfigTable = groovyScriptExecutor.getVariable("configTable").toString();
            }catch (MissingPropertyException e){
                groovyConfigTable = configTable;
            }

            String groovyLogTable;
            try {
                 groovyLogTable = groovyScriptExecutor.getVariable("logTable").toString();
            }catch (MissingPropertyException e){
                groovyLogTable = logTable;
            }



            // A variable defined as null fails here with `NullPointerException` on `toString`.
            String inputTable = groovyScriptExecutor.getVariable("inputTable").toString();
            //类别
            String category = groovyScriptExecutor.getVariable("category").toString();
            String datePattern = groovyScriptExecutor.getVariable("datePattern").toString();

            String zlcqType = groovyScriptExecutor.getVariable("zlcqType").toString();
            String zlcqZt = groovyScriptExecutor.getVariable("zlcqZt").toString();
            String zlcqKssj = groovyScriptExecutor.getVariable("zlcqKssj").toString();
            String zlcqJssj = groovyScriptExecutor.getVariable("zlcqJssj").toString();


            DseGraphLoaderConfig dseGraphLoaderConfig = new DseGraphLoaderConfig();
            dseGraphLoaderConfig.setConfig_table(groovyConfigTable);
            dseGraphLoaderConfig.setLog_table(groovyLogTable);
            dseGraphLoaderConfig.setZy_ywmc(inputTable);
            dseGraphLoaderConfig.setCategory(category);
            dseGraphLoaderConfig.setDatabase(groovyDatabase);
            dseGraphLoaderConfig.setDate_pattern(datePattern);
            dseGraphLoaderConfig.setZlcq_type(zlcqType);
            dseGraphLoaderConfig.setZlcq_zt(zlcqZt);
            dseGraphLoaderConfig.setZlcq_kssj(zlcqKssj);
            dseGraphLoaderConfig.setZlcq_jssj(zlcqJssj);

            // Stored before the status check below, so `main`'s failure handling can still use
            // these tables when the check fails.
            this.dseGraphLoaderConfig = dseGraphLoaderConfig;

            log.info("Configuration table is zlcqZt : [{}]",zlcqZt);
            // Any status other than "1" throws `IllegalArgumentException` and the load never
            // starts. Because the stored status is then not "1", `main` skips `updateStatus` in
            // its failure path.
            Preconditions.checkArgument(zlcqZt.equals("1"),"The incremental extraction status code is not 1");
        }

        // Runs the load only after all configuration, including the script's, has been applied.
        return loader.execute();
    }

    // 主入口 main execute
    public static void main(String[] args) {
        // Used only on failure, to turn the time elapsed since start into a total time.
        LoadingResultImpl loadingStats = new LoadingResultImpl();
        Stopwatch timer = Stopwatch.createStarted();
        final DataLoaderConfig config = DataLoaderConfig.parse(args);
        // Help output ends the process with status 0 before any loading.
        if (config.printHelp()) {
            printHelp(config.asMap());
            System.exit(0);
        }
        // `error` prints help and exits with -1, so execution never continues without a script.
        if (StringUtils.isBlank(config.scriptName()))
            error("Did not specify mapping file.");
        Executable executable = new Executable();


        long totalTime = 0;
        try {

             // `config` serves as the configuration map, so every parsed option goes through the
             // key routing in `execute`.
             final LoadingResult loadingResult = executable.execute(new File(config.scriptName()), config);

            // Reads the fields `execute` filled in. It runs after `execute` returns, so in
            // database mode `dseGraphLoaderConfig` is set.
            if(executable.isDatabase) {
                log.info("Option {} = [{}] ", "DataBase", executable.dseGraphLoaderConfig.getDatabase());
                log.info("Option {}  = [{}]", "dateTable", executable.dseGraphLoaderConfig.getZy_ywmc());
                log.info("Option {}  = [{}]", "configTable", executable.dseGraphLoaderConfig.getConfig_table());
                log.info("Option {} = [{}]", "datePattern", executable.dseGraphLoaderConfig.getDate_pattern());
                log.info("Option {} = [{}]", "zlcqType", executable.dseGraphLoaderConfig.getZlcq_type());
                log.info("Option {} = [{}]", "zlcqZt", executable.dseGraphLoaderConfig.getZlcq_zt());
                log.info("Option {} = [{}]", "zlcqStartDate", executable.dseGraphLoaderConfig.getZlcq_kssj());
                log.info("Option {} = [{}]", "zlcqEndDate", executable.dseGraphLoaderConfig.getZlcq_jssj());

            }


             // Once this is assigned, a later failure reports this nonzero duration through
             // `error`.
             totalTime = loadingResult.getTotalTime().getSeconds();
            boolean isDatabase = loadingResult.getIsDatabase();
            log.info("Option {}={} ", "is_database", isDatabase);
            //设置config属性
            if (isDatabase && !loadingResult.hasFailures()) {
                final ReporterResult reporterResult = loadingResult.getReporterResult();
                Preconditions.checkArgument(executable.dseGraphLoaderConfig != null, "DseGraphLoaderConfig is null");

                executable.dseGraphLoaderConfig.setZlcq_zt("1");

                executable.dseGraphLoaderConfig.setTotal_time(totalTime);
                executable.dseGraphLoaderConfig.setFailures(loadingResult.getNoFailures());
                LoadingSuccessUpdate loadingSuccessUpdate = new LoadingSuccessUpdateImpl(executable.dseGraphLoaderConfig, reporterResult);

                loadingSuccessUpdate.updateDelta(executable.dseGraphLoaderConfig.getConfig_table());
                loadingSuccessUpdate.insertLog(executable.dseGraphLoaderConfig.getLog_table());


            }

            // Logged at error level, although it reports success.
            log.error("DSE Loader Succes, {} : {} S","TotalTime",totalTime);

        } catch (Throwable throwable) {
            log.error("Encountered error while loading", throwable);
            String zlcqFailedZt = "0";
            // Failures are recorded only in database mode. If `execute` threw before resolving
            // `isDatabase`, nothing is written and only `error` runs.
            if(executable.isDatabase) {
                try {

                    // Records the time since `main` started, in milliseconds, on the stats object
                    // so `getTotalTime` can give a duration in seconds for the failure log row.
                    loadingStats.setPreparationTime(timer.elapsed(TimeUnit.MILLISECONDS));
                    totalTime = loadingStats.getTotalTime().getSeconds();
                    // Fails when `execute` threw before storing the config. The inner catch then
                    // reports that error and exits.
                    Preconditions.checkArgument(executable.dseGraphLoaderConfig != null, "DseGraphLoaderConfig is null");
                    executable.dseGraphLoaderConfig.setTotal_time(totalTime);
                    executable.dseGraphLoaderConfig.setFailures(0);
                    LoadingSuccessUpdate loadingSuccessUpdate = new LoadingSuccessUpdateImpl(executable.dseGraphLoaderConfig);


                    Preconditions.checkArgument(executable.dseGraphLoaderConfig.getZlcq_zt() != null, "DseGraphLoaderConfig zlcq_zt is null");
                    Preconditions.checkArgument(executable.dseGraphLoaderConfig.getConfig_table() != null, "DseGraphLoaderConfig config_table is null");
                    Preconditions.checkArgument(executable.dseGraphLoaderConfig.getLog_table() != null, "DseGraphLoaderConfig log_table is null");


                    // `updateStatus` on the config table runs only when the stored status is "1".
                    // The status is then set to "0" and a log row with the full stack trace is
                    // written.
                    if (executable.dseGraphLoaderConfig.getZlcq_zt().equals("1")) {
                        loadingSuccessUpdate.updateStatus(executable.dseGraphLoaderConfig.getConfig_table());
                    }
                    executable.dseGraphLoaderConfig.setZlcq_zt(zlcqFailedZt);
                    loadingSuccessUpdate.insertLog(executable.dseGraphLoaderConfig.getLog_table(), printStackTraceToString(throwable));
                } catch (Exception e) {
                    // `error` exits the process, so in this case the call below is never reached.
                    error(config.asMap(), "Encountered error while loading", e);
                }
            }
            // Always ends the process with status -1, passing along the duration known so far.
            error(config.asMap(), totalTime,"Encountered error while loading", throwable);


        }

    }

    /**
     * Captures the whole stack trace, including causes, as text for the log table.
     */
    public static  String printStackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw,true));
        return sw.getBuffer().toString();
    }


    /**
     * With no throwable among `args`, help is printed using only the predefined options.
     */
    public static void error(String msg, Object... args) {
        error(null, msg, args);
    }


    /**
     * Replaces each `Throwable` argument with its message so `String.format` gets text, and keeps
     * the last one for its stack trace. For example, `("failed: %s", ex)` logs "failed: " plus the
     * exception message and then prints the stack trace instead of help.
     */
    public static void error(Map<String, ? extends Configuration> scriptConfigs, Long totalTime, String msg, Object... args) {
        Throwable ex = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Throwable) {
                ex = (Throwable) args[i];
                args[i] = ex.getMessage();
            }
        }
        log.error(String.format(msg, args));
        if (ex != null) {
            ex.printStackTrace();
        } else {
            printHelp(scriptConfigs);
        }
        // Zero means no duration is known, so the duration line is left out.
        if(totalTime != 0) {
            log.error("DSE Loader Failured, {} : {} S", "TotalTime", totalTime);
        }
        // Never returns: every path ends the JVM with status -1.
        System.exit(-1);
    }

    public static void error(Map<String, ? extends Configuration> scriptConfigs, String msg, Object... args) {
        error(scriptConfigs,0L, msg, args);
    }


    /**
     * Lists predefined options first, then script options, each padded so that all descriptions
     * start in the same column.
     */
    private static void printHelp(Map<String, ? extends Configuration> scriptConfigs) {
        if (null == scriptConfigs) scriptConfigs = Collections.emptyMap();

        StringBuilder builder = new StringBuilder();
        builder.append("Usage: graphloader mappingFileName [[-option value]...]").append(LB);
        builder.append("            (to load data into a graph according to the mapping)").append(LB);
        builder.append("       graphloader mappingFileName -help").append(LB);
        builder.append("            (to show this output and all available configuration options)").append(LB);
        builder.append("where options include (* marks required options, others are optional):").append(LB);

        Iterable<Configuration> allOptions = Iterables.concat(DataLoaderConfig.getPredefinedConfigs().values(), scriptConfigs.values());

        // The longest name across both option sets sets the column width used by
        // `formatConfiguration`.
        int longestName = StreamSupport.stream(allOptions.spliterator(), false).map(option -> option.getName().length()).reduce(Integer::max).get();

        for (Configuration conf : allOptions)
            formatConfiguration(builder, conf, longestName);
        System.out.print(builder.toString());

    }

    /**
     * Builds one line per option: "*" for options without a default (required), a tab, "-name",
     * padding, the trimmed description ending in a period, the data type and, if present,
     * "Default: [value]".
     */
    private static void formatConfiguration(StringBuilder s, Configuration config, int longestName) {
        if (!config.hasDefault()) s.append("*");
        s.append(TAB).append("-").append(config.getName());
        for (int i = 0; i < longestName + MIN_SPACING - config.getName().length(); i++) s.append(" ");
        s.append(config.getDescription().trim());
        if (!config.getDescription().trim().endsWith("."))
            s.append(".");
        s.append(" Data type: ").append(config.getDataType().getSimpleName()).append(".");
        if (config.hasDefault()) {
            Object defaultValue = config.getDefault();
            s.append(" Default: [").append(defaultValue.toString()).append("]");
        }
        s.append(LB);
    }






}
