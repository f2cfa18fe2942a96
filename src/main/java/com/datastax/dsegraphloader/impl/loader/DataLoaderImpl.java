/*
 * Loads graph data in phases: every vertex and edge import is verified, optionally walked once in
 * a preparation pass that discovers schema changes and proposes or applies them, then read again
 * to create vertices and, in a second pass, their relations. Every pass goes through executeRun,
 * which takes the imports one at a time and fills a bounded counting queue from reader tasks on
 * one thread pool while loader tasks on another drain it in batches, each batch with a fresh
 * InternalLoader. A single FailureHandler is shared by all phases; it counts element, fatal and
 * temporary driver failures, writes failed records to the failure log, aborts at the configured
 * limit and can prune edges and properties whose vertices failed to insert. Its counts and the
 * phase timings go into the returned LoadingResultImpl, and the driver and failure log are closed
 * when execute ends, whether it returns or throws.
 */
package com.datastax.dsegraphloader.impl.loader;

import com.datastax.driver.core.VersionNumber;
import com.datastax.dsegraphloader.api.DataInput;
import com.datastax.dsegraphloader.api.DataLoader;
import com.datastax.dsegraphloader.api.LoadingResult;
import com.datastax.dsegraphloader.datastructures.CountingBlockingQueue;
import com.datastax.dsegraphloader.exception.CreateRecordsException;
import com.datastax.dsegraphloader.exception.CreateVerticesException;
import com.datastax.dsegraphloader.exception.InsertRecordException;
import com.datastax.dsegraphloader.exception.LoadingException;
import com.datastax.dsegraphloader.impl.input.FunctionalDataInputWrapper;
import com.datastax.dsegraphloader.impl.loader.driver.GraphDriver;
import com.datastax.dsegraphloader.impl.loader.driver.SafeGraphDriver;
import com.datastax.dsegraphloader.impl.loader.element.IndexDefinition;
import com.datastax.dsegraphloader.impl.loader.element.Registration;
import com.datastax.dsegraphloader.impl.loader.element.SchemaElementDefinition;
import com.datastax.dsegraphloader.impl.loader.element.SchemaReference;
import com.datastax.dsegraphloader.impl.loader.element.VertexLabelReference;
import com.datastax.dsegraphloader.impl.loader.preparation.LoadStatistic;
import com.datastax.dsegraphloader.impl.loader.preparation.PreparationLoader;
import com.datastax.dsegraphloader.impl.loader.preparation.SchemaDiscovery;
import com.datastax.dsegraphloader.impl.loader.relations.CreateEdgeRecord;
import com.datastax.dsegraphloader.impl.loader.relations.CreatePropertyRecord;
import com.datastax.dsegraphloader.impl.loader.relations.CreateRecord;
import com.datastax.dsegraphloader.impl.loader.relations.RelationLoader;
import com.datastax.dsegraphloader.impl.loader.vertex.GetOrCreateVertexRecord;
import com.datastax.dsegraphloader.impl.loader.vertex.InternalVertexHeader;
import com.datastax.dsegraphloader.impl.loader.vertex.InternalVertexId;
import com.datastax.dsegraphloader.impl.loader.vertex.VertexCache;
import com.datastax.dsegraphloader.impl.loader.vertex.VertexHandle;
import com.datastax.dsegraphloader.impl.loader.vertex.VertexLoader;
import com.datastax.dsegraphloader.impl.mapping.ElementImportImpl;
import com.datastax.dsegraphloader.impl.mapping.Loader;
import com.datastax.dsegraphloader.reporting.Reporter;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the driver class for the graph loader. handles retries and parallelising queries, as well as loading the schema to validate the
 * input data
 */
public class DataLoaderImpl {

    private static final Logger log = LoggerFactory.getLogger(DataLoaderImpl.class);
    private static final String STANDARD_IDS_ARE_BEING_DEPRECATED = "Standard IDs are being deprecated in future (6.x) versions of DSE Graph. Please consider creating your schema using custom IDs instead.";
    /**
     * Half the available processors, at least one. For example, with 8 cores the default is 4
     * vertex threads and 40 edge threads, each capped by the driver's suggested parallel requests.
     */
    private static int NUM_PROCESSORS = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);

    /**
     * Closed at the end of execute; all calls during the load go through a SafeGraphDriver built
     * around it.
     */
    private final GraphDriver driver;
    /**
     * Vertex imports; when VERTEX_COMPLETE is set, the vertex pass reads only these.
     */
    private final List<DataLoaderBuilder.VertexImportHolder> vertices;
    /**
     * Edge imports; getAllHolders places them after the vertex imports, and the relation pass
     * reads every one of them.
     */
    private final List<DataLoaderBuilder.EdgeImportHolder> edges;
    private final DataLoaderConfig configuration;
    /**
     * One handler for the whole load, and it is never reset, so failures from the preparation pass
     * still count towards the limit and the checks made during loading.
     */
    private final FailureHandler failureHandler;
    private final Reporter reporter;
    /**
     * Loader task count, and also loader pool size, for the preparation and vertex passes.
     */
    final int vertexLoadingThreads;
    /**
     * Loader task count and loader pool size for the relation pass.
     */
    final int edgeLoadingThreads;
    /**
     * When present, it is used instead of reading the schema from the cluster, and in preparation
     * it allows discovered schema to be applied even without CREATE_SCHEMA.
     */
    private Optional<SchemaReference> providedSchema;
    /**
     * Produces the one VertexCache that execute hands to both the vertex and relation loaders of a
     * load.
     */
    private final VertexCache.Factory vertexCacheFactory;

    public DataLoaderImpl(GraphDriver driver,
                          List<DataLoaderBuilder.VertexImportHolder> vertices, List<DataLoaderBuilder.EdgeImportHolder> edges,
                          DataLoaderConfig configuration, Reporter reporter, Optional<SchemaReference> providedSchema, VertexCache.Factory vertexCacheFactory) {
        this.reporter = reporter;
        this.driver = driver;
        this.vertices = vertices;
        this.edges = edges;
        this.configuration = configuration;
        this.failureHandler = new FailureHandler(this.configuration);
        this.providedSchema = providedSchema;
        this.vertexCacheFactory = vertexCacheFactory;

        // A configured value of 0 means automatic. For example, with 8 cores and a driver
        // suggestion of 16, this gives min(4, 16) = 4 vertex threads.
        vertexLoadingThreads = (configuration.<Integer>get(DataLoader.Configuration.LOAD_VERTEX_THREADS) == 0) ? Math.min(NUM_PROCESSORS, driver.maxSuggestedParallelRequests()) : configuration.get(DataLoader.Configuration.LOAD_VERTEX_THREADS);
        // With the same 8 cores and suggestion of 16, the edge count is min(40, 16) = 16, so the
        // driver's suggestion usually bounds this one.
        edgeLoadingThreads = (configuration.<Integer>get(DataLoader.Configuration.LOAD_EDGE_THREADS) == 0) ? Math.min(NUM_PROCESSORS * 10, driver.maxSuggestedParallelRequests()) : configuration.get(DataLoader.Configuration.LOAD_EDGE_THREADS);
    }

    /**
     * Vertices come before edges, and executeRun processes imports in this order; the result is a
     * live view over both lists.
     */
    private Iterable<? extends DataLoaderBuilder.ElementImportHolder> getAllHolders() {
        return Iterables.concat(this.vertices, this.edges);
    }

    /**
     * get the outcome of a future, better error handling (rethrows cause if available, raw exception otherwise)
     *
     * @param f future
     */
    private static void getUninterruptibly(Future f) {
        try {
            f.get();
        } catch (ExecutionException executionException) {
            log.error("Could not get result of future, rethrowing inner exception " + f, executionException);
            Throwables.propagate(executionException.getCause());
        } catch (Exception e) {
            log.error("Could not get result of future " + f, e);
            Throwables.propagate(e);
        }
    }

    /**
     * orderly shutdown an executor, returns immediately if interrupted
     *
     * @param executor        executor to shutdown
     * @param waitTimeSeconds evaluation of a task is allowed to take up to waitTimeSeconds or will be considered for shutdownNow
     */
    private static void shutdown(ExecutorService executor, int waitTimeSeconds) {
        // shutdown lets queued and running tasks finish. The finally block then calls shutdownNow
        // in every case, the interrupted one included, which interrupts whatever is still running
        // after the wait.
        try {
            executor.shutdown();
            executor.awaitTermination(waitTimeSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.error("Interrupted while shutting down executor");
            return;
        } finally {
            if (!executor.isTerminated()) {
                log.error("Not all executor tasks finished");
            }
            executor.shutdownNow();
        }
    }


    /**
     * Runs a single import to completion and returns only after every reader and loader task has
     * finished, or throws once one of them has failed. Callers pass as loadThreads the same number
     * the loader pool was sized with, so every loader task runs at once on its own thread.
     */
    private <E> void executeRun(DataLoaderBuilder.ElementImportHolder<E> holder, Supplier<InternalLoader<?>> loaderFactory, int noRecordsPerBatch, ExecutorService readExecutor, ExecutorService loadExecutor, int loadThreads, long prepLimit) {
        // Bounded by QUEUE_SIZE and shared by all readers and loader tasks of this import; the
        // reporter is given it under the import's name.
        CountingBlockingQueue<E> queue = new CountingBlockingQueue<>(configuration.get(DataLoader.Configuration.QUEUE_SIZE));
        String loadName = holder.getName();
        reporter.addQueue(loadName, queue);

        DataInput<E> input = holder.getInput();
        // Turns one queued source item into zero or more property maps; each loader batch applies
        // it to every item it takes.
        Function<E, Iterable<Map<String, Object>>> transformer = input.getDataTransformer();

        ElementImportImpl importer = holder.getImporter(configuration);

        // A supplier, not one callable: every batch gets a new LoaderCallable and, through
        // loaderFactory, a new InternalLoader. All of them share this queue, importer and
        // failureHandler.
        Supplier<LoaderCallable<E>> loaderCallableSupplier = () -> new LoaderCallable<>(queue, transformer, loaderFactory.get(), noRecordsPerBatch, loadName, importer, failureHandler, configuration);

        log.info("Scheduling [{}] for reading", loadName);
        // One future per input loader that the DataInput returns; if there are more loaders than
        // read threads, the extra ones wait in the read pool's queue. prepLimit is Long.MAX_VALUE
        // outside the preparation pass.
        Iterable<Future<?>> inputFutures = input
                .getDataLoaders(queue, failureHandler.getInputFailureHandler(), prepLimit)
                .stream()
                .map(InputCallable::new)
                .map(readExecutor::submit)
                .collect(Collectors.toList());
        // Exactly loadThreads delegating tasks, each of which cycles through batches until it is
        // told no more data will come.
        List<DelegatingLoaderCallable<E>> loadTasks = Stream.generate(() -> new DelegatingLoaderCallable<>(queue, loaderCallableSupplier)).limit(loadThreads).collect(Collectors.toList());
        Iterable<Future<?>> loadFutures = loadTasks.stream().map(loadExecutor::submit).collect(Collectors.toList());
        // Until the signal, a loader task that is done has failed (e.g. at the failure limit), and
        // readers could block for good on the full queue: they are stopped and the failure rethrown.
        while (!Iterables.all(inputFutures, Future::isDone)) {
            for (Future<?> loadFuture : loadFutures) {
                // A loader task cannot finish on its own before noMoreData, because its run loop
                // continues while more data is expected. A done future here therefore always
                // carries an exception.
                if (loadFuture.isDone()) {
                    inputFutures.forEach(f -> f.cancel(true));
                    getUninterruptibly(loadFuture);
                }
            }
            // Polling every 20 ms notices both reader completion and a loader failure without
            // blocking on either future.
            Uninterruptibles.sleepUninterruptibly(20, TimeUnit.MILLISECONDS);
        }
        // Rethrows the first reader failure, if any, before the loaders are told to stop; the
        // loaders left running are then interrupted by the caller's shutdownNow.
        inputFutures.forEach(DataLoaderImpl::getUninterruptibly);
        // Only now, with every reader done, can no more items arrive, so loaders may end once the
        // queue is empty.
        loadTasks.forEach(DelegatingLoaderCallable::noMoreData);
        // Waits for every loader task to drain the queue and flush its last batch.
        loadFutures.forEach(DataLoaderImpl::getUninterruptibly);
    }


    /**
     * Runs the imports one after another on two fixed pools created for this pass, so each import
     * is fully read and loaded before the next one starts.
     */
    private void executeRun(
            Iterable<? extends DataLoaderBuilder.ElementImportHolder> holders,
            Supplier<InternalLoader<?>> loaderFactory,
            int noRecordsPerBatch,
            int readThreads,
            int loadThreads,
            long prepLimit) {

        log.info("Initializing tasks with [{}] read threads and [{}] loader threads", readThreads, loadThreads);
        log.info("Initializing tasks with [{}] edge loading threads and [{}] vertex loading threads", edgeLoadingThreads, vertexLoadingThreads);
        // Thread names come from NamedThreadFactory, and each pool counts its threads from 0.
        ExecutorService readExecutor = Executors.newFixedThreadPool(readThreads, new NamedThreadFactory("Reader"));
        ExecutorService loadExecutor = Executors.newFixedThreadPool(loadThreads, new NamedThreadFactory("Loader"));

        try {
            for (DataLoaderBuilder.ElementImportHolder<?> holder : holders) {
                executeRun(holder, loaderFactory, noRecordsPerBatch, readExecutor, loadExecutor, loadThreads, prepLimit);
            }
        } catch (Throwable t) {
            // A failed run leaves tasks waiting for data that will not come; they are interrupted
            // so that their threads end.
            readExecutor.shutdownNow();
            loadExecutor.shutdownNow();
            // The throwable propagates unchanged once both pools have been interrupted.
            throw t;
        }

        //DO NOT INTERFERE, THIS CODE WILL EXIT IMMEDIATELY UPON RECEIVING INTERRUPT
        shutdown(readExecutor, 120);
        shutdown(loadExecutor, 120);
    }

    /**
     * Used by the loading passes: no limit on how much of each input is read.
     */
    private void executeRun(
            Iterable<? extends DataLoaderBuilder.ElementImportHolder> holders,
            Supplier<InternalLoader<?>> loaderFactory,
            int noRecordsPerBatch,
            int readThreads,
            int loadThreads) {
        executeRun(holders, loaderFactory, noRecordsPerBatch, readThreads, loadThreads, Long.MAX_VALUE);
    }


    /**
     * Runs the whole load: optional preparation and schema handling, then the vertex pass and the
     * relation pass, and reports counts and timings. Exceptions reach the caller after the driver
     * and failure log are closed; the dry-run path returns early with isDatabase set to false.
     */
    public LoadingResult execute() {
        LoadingResultImpl loadingResult;
        try {
            // Also the number of source items each LoaderCallable takes before it flushes, and the
            // batch size handed to the vertex and relation loaders.
            int batchSize = this.configuration.get(DataLoader.Configuration.BATCH_SIZE);
            // Every driver call below goes through this wrapper, which is built around the shared
            // failure handler.
            SafeGraphDriver safeDriver = new SafeGraphDriver(driver, failureHandler, configuration);
            LoadingResultImpl result = new LoadingResultImpl();

            maybeWarnStandardIDsWillBeDeprecated(safeDriver);

            //first, verify the input elements are well-formed
            getAllHolders().forEach(eih -> eih.verify(configuration));

            //optionally, discover schema, and output statistics on load (effectively, walking the mappings)
            if (configuration.<Boolean>get(DataLoader.Configuration.DRYRUN) || configuration.<Boolean>get(DataLoader.Configuration.PREPARATION)) {
                // Covers the whole preparation phase; the finally block records it even when the
                // phase throws or returns for a dry run.
                Stopwatch timer = Stopwatch.createStarted();
                try {
                    // Discovery starts from the provided schema if there is one, and otherwise
                    // from the schema read from the cluster.
                    SchemaDiscovery schemaDiscovery = new SchemaDiscovery(
                            providedSchema.orElseGet(safeDriver::tryGetSchema));

                    LoadStatistic statistics = new LoadStatistic();

                    // The preparation walk uses the vertex thread count and hands
                    // PREPARATION_LIMIT to each input's getDataLoaders to bound how much is read.
                    executeRun(getAllHolders(), () -> new PreparationLoader(schemaDiscovery, statistics),
                            batchSize, this.configuration.get(DataLoader.Configuration.READ_THREADS),
                            vertexLoadingThreads, this.configuration.get(DataLoader.Configuration.PREPARATION_LIMIT)
                    );

                    //abort loading if there are failures in the batch and if we are to abort
                    if (failureHandler.hasFailures() && configuration.<Boolean>get(DataLoader.Configuration.ABORT_ON_PREP_ERRORS)) {
                        throw new LoadingException("There were exceptions in the preparation phase, and the loader is configured to abort on load, check the log for details");
                    }

                    //check for geo-types, and notify the user if we have incompatibility with the targeted cluster
                    if (schemaDiscovery.hasGeoTypes) {
                        Set<VersionNumber> versions = safeDriver.tryGetDseVersions();
                        VersionNumber geoMinimumVersion = VersionNumber.parse("5.1.0");

                        for (VersionNumber version : versions) {
                            if (version.compareTo(geoMinimumVersion) >= 0) {
                                log.warn("Geo data types detected. " +
                                        "You're trying to load them to a cluster with at least a node running DSE Graph versioned above (or equal to) "
                                        + "5.1.0 (" + version.toString() + "). Setting dryrun=true.");
                                log.warn("You will have to create the schema manually before retrying to load your data.");
                                log.warn("For a more detailed description of why you're getting this warning, please see http://docs.datastax.com/en/dse/5.1/dse-dev/datastax_enterprise/graph/using/geoSchema.html#geoSchema__withGeoBoundsDfn");
                                // One node at or above 5.1.0 is enough. Turning DRYRUN on sends
                                // control into the dry-run branch below, so no schema is changed
                                // and no data is loaded.
                                this.configuration.put(DataLoader.Configuration.DRYRUN, true);
                                break;
                            }
                        }
                    }

                    // These results decide the branch below: a dry run proposes them, schema
                    // creation applies them, and otherwise any missing element or index stops the
                    // load.
                    Collection<SchemaElementDefinition> addedSchema = schemaDiscovery.getNewSchemaElements();
                    Collection<Registration> addedRegistrations = schemaDiscovery.getRegistrations();
                    Collection<IndexDefinition> addedIndexes = schemaDiscovery.getNewIndexes();
                    if (!addedSchema.isEmpty()) {
                        log.warn("The following schema elements will be added. " +
                                "It is STRONGLY advised to create schema elements explicitly prior to data loading.");
                        for (SchemaElementDefinition schemaElement : addedSchema) {
                            log.info("Adding schema element: {}", schemaElement);
                        }
                    }
                    if (!addedIndexes.isEmpty()) {
                        log.warn("The following indexes will be added. " +
                                "It is STRONGLY advised to create indexes explicitly prior to data loading." );
                        for (IndexDefinition index: addedIndexes) {
                            log.info("Adding index: {}", index);
                        }
                    }
                    if (!addedRegistrations.isEmpty()) {
                        log.info("The following schema registrations will be added.");
                        for (Registration registration : addedRegistrations) {
                            log.info("Adding schema registration: {}", registration);
                        }
                    }
                    log.info("Sum of loading statistics: {}", statistics.getSum());
                    for (Map.Entry<LoadStatistic.Weight, LoadStatistic.Record> entry : statistics.getMax().entrySet()) {
                        log.info("Max load for weight [{}]: {}", entry.getKey(), entry.getValue());
                    }

                    if (configuration.get(DataLoader.Configuration.DRYRUN)) {
                        String schemaOutputPath = configuration.get(DataLoader.Configuration.SCHEMA_OUTPUT);
                        // true is passed wherever the text is only proposed or inferred, and false
                        // where the changes are executed. The text is logged and, if SCHEMA_OUTPUT
                        // is set, written to that file.
                        String proposedSchema = safeDriver.tryUpdateSchema(addedSchema, addedRegistrations, addedIndexes,true);
                        log.info("The following schema changes are proposed:\n{}", proposedSchema);
                        if (StringUtils.isNotBlank(schemaOutputPath)) {
                            try {
                                // A write failure is only logged; the dry run still returns its
                                // result.
                                FileUtils.write(new File(schemaOutputPath), proposedSchema);
                            } catch (IOException ioException) {
                                log.error("Could not write schema to file {}", schemaOutputPath, ioException);
                            }
                        }
                        // Nothing was loaded, so no window is stored and no log row written.
                        result.setIsDatabase(false);
                        result.setNoFailures(failureHandler.totalFailures());
                        result.setNoTempFailures(failureHandler.totalTemporaryFailures());
                        // Returning here still runs the outer finally, which closes the driver and
                        // failure log, but it skips the IS_DATABASE setting at the end of execute.
                        return result;
                    } else if (configuration.<Boolean>get(DataLoader.Configuration.CREATE_SCHEMA) || providedSchema.isPresent()) {
                        //schema updates may fail or time out, so retry a limited number of times,
                        //skipping the update when the schema already covers the discovered elements
                        boolean schemaUpdated = false;
                        // The backoff is in milliseconds. The first failure makes the counter 1,
                        // sleeps 1 ms and sets it to 3; the second makes it 4, sleeps 4 ms and
                        // sets it to 12; the third makes it 13, which is over 5 and aborts. Three
                        // failed attempts therefore end the load.
                        int recoveryAttempt = 0;
                        while (!schemaUpdated) {
                            try {
                                // Attempt 0 applies the changes without checking; a retry applies
                                // them only if the re-read schema is not yet covered.
                                if (recoveryAttempt == 0 || !schemaDiscovery.checkCoverage(safeDriver.tryGetSchema())) {
                                    String executedSchema = safeDriver.tryUpdateSchema(addedSchema, addedRegistrations, addedIndexes, false);
                                    log.info("The following schema changes were executed:\n{}", executedSchema);
                                }
                                schemaUpdated = true;
                            } catch (Exception schemaException) {
                                recoveryAttempt++;
                                log.info("Schema updated failed, or timed up, attempting recovery [{}] in [{}] milliseconds", recoveryAttempt, recoveryAttempt);
                                log.info("{}", schemaException);
                                // Coverage is only logged here; whether to apply again is decided
                                // on the next pass of the loop.
                                if (!schemaDiscovery.checkCoverage(safeDriver.tryGetSchema())) {
                                    log.info("Some expected schema changes are not present.");
                                }
                                if (recoveryAttempt > 5) {
                                    log.info("Recovery attempts exceeded, aborting");
                                    throw new LoadingException("Loading failed on schema update, retry attempts exceeded");
                                }
                                try {
                                    Thread.sleep(recoveryAttempt);
                                    recoveryAttempt *= 3;

                                } catch (InterruptedException e) {
                                    // Restores the interrupt flag before ending the load with an
                                    // unchecked exception.
                                    Thread.currentThread().interrupt();
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    } else if (!addedSchema.isEmpty() || !addedIndexes.isEmpty()) {
                        String inferredSchema = safeDriver.tryUpdateSchema(addedSchema, addedRegistrations, addedIndexes,true);
                        log.info("Schema update disabled, but the following schema was inferred by the data:\n{}\ncheck to see if some of these elements are missing", inferredSchema);
                        throw new UnsupportedOperationException("Schema modifications are required but not allowed. Check log for details. Define the schema explicitly or enable '" + DataLoader.Configuration.CREATE_SCHEMA +"' configuration option.");
                    }
                } finally {
                    result.setPreparationTime(timer.elapsed(TimeUnit.MILLISECONDS));
                }
            }

            Stopwatch timer = Stopwatch.createStarted();
            try {
                // Read again after any schema changes from preparation, unless a schema was
                // provided.
                SchemaReference schema = providedSchema.orElseGet(safeDriver::tryGetSchema);

                VertexCache vertexCache = vertexCacheFactory.newVertexCache(new InternalVertexHeader.Factory(), this.reporter);

                Iterable<? extends DataLoaderBuilder.ElementImportHolder> vertexRunHolders = getAllHolders();
                // With VERTEX_COMPLETE set, edge imports are not scanned in the vertex pass;
                // otherwise every import is, edges included.
                if (this.configuration.get(DataLoader.Configuration.VERTEX_COMPLETE)) {
                    vertexRunHolders = vertices;
                }
                log.info("Looking for vertexes in the following loads {}", vertexRunHolders);

                // Each batch gets its own VertexLoader. batchSize serves both as the number of
                // items per LoaderCallable and as the loader's own batch size.
                executeRun(vertexRunHolders, () -> new VertexLoader(safeDriver, schema, vertexCache, batchSize), batchSize, this.configuration.get(DataLoader.Configuration.READ_THREADS), this.vertexLoadingThreads);

                // Uses the same prep-errors flag as preparation. Because the handler is never
                // reset, the count includes preparation failures as well as vertex-pass failures.
                if (failureHandler.hasFailures() && configuration.<Boolean>get(DataLoader.Configuration.ABORT_ON_PREP_ERRORS)) {
                    throw new LoadingException("There were exceptions in the preparation phase, and the loader is configured to abort on load, check the log for details");
                }

                log.info("Looking for relations in the following loads {}", getAllHolders());
                // The relation pass reads every import from its input again, this time with the
                // edge thread count.
                executeRun(getAllHolders(), () -> new RelationLoader(safeDriver, schema, vertexCache, batchSize), batchSize, this.configuration.get(DataLoader.Configuration.READ_THREADS), this.edgeLoadingThreads);

            } finally {
                result.setLoadingTime(timer.elapsed(TimeUnit.MILLISECONDS));
            }
            // Element and fatal failures are reported together as one total; temporary driver
            // failures are reported separately.
            result.setNoFailures(failureHandler.totalFailures());
            result.setNoTempFailures(failureHandler.totalTemporaryFailures());

            loadingResult = result;
        } finally {
            //good hygiene, close driver and the failure log
            driver.close();
            failureHandler.close();
        }
        // Reached only when execute neither returned early nor threw.
        boolean isDatabase = configuration.get(DataLoader.Configuration.IS_DATABASE);
        loadingResult.setIsDatabase(isDatabase);
        return loadingResult;
    }

    /**
     * Warns at most once. Only the first reported version with major 6 or higher is examined, and
     * the schema is fetched only for that version; an empty version set gives no warning.
     */
    private void maybeWarnStandardIDsWillBeDeprecated(SafeGraphDriver safeDriver) {
        Set<VersionNumber> dseVersions = safeDriver.tryGetDseVersions();
        for (VersionNumber version : dseVersions) {
            if (version.getMajor() < 6 ) {
                continue;
            }
            SchemaReference ref = safeDriver.tryGetSchema();
            Iterable<VertexLabelReference> vertexLabels = ref.vertexLabels();
            if (!vertexLabels.iterator().hasNext()) {
                // No vertex labels found in the schema, so warn about standard IDs anyway
                log.warn(STANDARD_IDS_ARE_BEING_DEPRECATED);
                return;
            }
            for (VertexLabelReference v : vertexLabels) {
                // A single label with a standard id is enough to warn.
                if (v.hasStandardId()) {
                    log.warn(STANDARD_IDS_ARE_BEING_DEPRECATED);
                    return;
                }
            }
            return;
        }
    }

    /**
     * helper class to build thread factories with sensible names instead of the boring pool x thread x kind
     */
    public static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger number = new AtomicInteger();
        private final String prefix;

        public NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Numbers start at 0 for each factory, which gives names such as Reader #0 and Reader
            // #1.
            String threadName = prefix + " #" + number.getAndIncrement();
            return new Thread(r, threadName);
        }
    }


    /**
     * helper class to manage failures during loading, incrementing element failure count, or failing
     * the load when the count reaches the configured amount of faults that is tolerable
     */
    private static class FailureHandler implements IFailureTracker {
        /**
         * Only incremented and reported; it is compared with no limit and does not affect
         * hasFailures.
         */
        private final AtomicInteger temporaryFailureCount = new AtomicInteger(0);
        /**
         * Compared against maxElementFailures on every increment.
         */
        private final AtomicInteger elementFailureCount = new AtomicInteger(0);
        /**
         * From ABORT_ON_NUM_FAILURES; any value of 0 or less turns aborting off.
         */
        private final int maxElementFailures;
        /**
         * Raised by handleFatalFailure; included in hasFailures and totalFailures, but not in the
         * abort limit.
         */
        private final AtomicInteger fatalFailureCount = new AtomicInteger(0);
        /**
         * Vertex records whose insert failed, stored with existence MAYBE; hasFailed looks them
         * up, and additions lock on the set itself.
         */
        private final Set<GetOrCreateVertexRecord> failedVertices = new HashSet<>();
        /**
         * Failed edge and property records; additions lock on the list itself.
         */
        private final List<CreateRecord> failedRecords = new ArrayList<>();
        private final String loadFailureLog;
        /**
         * Stays null when the file cannot be opened; logRecord and close then do nothing.
         */
        private PrintWriter errorLog = null;

        public FailureHandler(DataLoaderConfig config) {
            maxElementFailures = config.get(DataLoader.Configuration.ABORT_ON_NUM_FAILURES);
            loadFailureLog = config.get(DataLoader.Configuration.LOAD_FAILURE_LOG);
            try {
                // With autoflush on, every println reaches the file at once.
                errorLog = new PrintWriter(new FileWriter(loadFailureLog),true);
            } catch (IOException ioException) {
                log.error("Could not open error log", ioException);
            }
        }

        private void logRecord(Object record) {
            if (errorLog != null) {
                errorLog.println(record);
            }
        }

        @Override
        public void handleFatalFailure(String msg, Throwable e) {
            fatalFailureCount.incrementAndGet();
            log.error(msg, e);
            throw new RuntimeException(msg, e);
        }

        /**
         * Vertex failures are marked MAYBE, logged and kept for pruning; record failures are kept
         * and logged. Either way the exception then counts as one element failure through the
         * general overload.
         */
        @Override
        public void handleElementFailures(String msg, InsertRecordException e) {
            if (e instanceof CreateVerticesException) {
                List<GetOrCreateVertexRecord> records = ((CreateVerticesException) e).getRecords();
                records.forEach(r -> {
                    r.updateExistence(Loader.Existence.MAYBE);
                    log.warn("Record failed on insert: {}", r.toString());
                    logRecord(r);
                });
                // Added once their existence is final, since the hash is built on it.
                synchronized (failedVertices) {
                    failedVertices.addAll(records);
                }
            } else if (e instanceof CreateRecordsException) {
                List<CreateRecord> recordsToLog = ((CreateRecordsException) e).getRecords();
                synchronized (failedRecords) {
                    failedRecords.addAll(recordsToLog);
                }
                recordsToLog.forEach(r -> {
                    log.warn("Record failed on insert: {} {}", r.getType(), r.toString());
                    logRecord(r);
                });
            }
            // The cast selects the Throwable overload, which counts once and may throw at the
            // limit; without the cast this method would call itself.
            handleElementFailures(msg, (Throwable)e);
        }

        @Override
        public void handleElementFailures(String msg, Throwable e) {
            log.error(msg, e);
            int noFailure = elementFailureCount.incrementAndGet();
            // The load aborts on the failure that reaches the limit. With a limit of 10 the tenth
            // failure throws; a limit of 0 never aborts.
            if (maxElementFailures > 0 && noFailure >= maxElementFailures) {
                throw new LoadingException("Exceeded configured maximum faults during loading, triggered by", e);
            }
        }

        @Override
        public void handleTemporaryDriverFailure(String msg, Throwable e) {
            // Logged at debug level and counted, without touching the element count or the limit.
            log.debug(msg, e);
            temporaryFailureCount.incrementAndGet();
        }

        public boolean hasFailures() {
            // Temporary driver failures do not count here.
            return elementFailureCount.get() > 0 || fatalFailureCount.get() > 0;
        }

        public int totalFailures() {
            return elementFailureCount.get() + fatalFailureCount.get();
        }

        public int totalTemporaryFailures() {
            return temporaryFailureCount.get();
        }

        public void close() {
            if (errorLog == null) return;
            errorLog.flush();
            errorLog.close();
        }

        //functional conversion
        <E> DataInput.InputFailure<E> getInputFailureHandler() {
            // Adapts the handler to the DataInput callback. A null element gives the generic
            // message; each call counts as one element failure and can reach the limit inside the
            // reader task.
            return (e, element) -> {
                String msg = "Exception encountered reading, parsing or enqueing next element";
                if (element != null) {
                    msg = "Skipping element: " + element;
                }
                this.handleElementFailures(msg, e);
            };
        }


        /**
         * Only vertices located by an internal id went through getOrCreateVertices and can have
         * failed there; anonymous and by-id vertices never did.
         */
        private boolean hasFailed(VertexHandle vertex) {
            // The probe record is built with MAYBE, as the failed records were stored, so the set
            // lookup by equality can match them.
            return vertex instanceof InternalVertexId
                    && this.failedVertices.contains(new GetOrCreateVertexRecord((InternalVertexId) vertex, Loader.Existence.MAYBE));
        }

        @Override
        public void verifyVertexesAndPrune(List<CreateRecord> records) {
            // Nothing is pruned until at least one vertex insert has failed.
            if (!this.failedVertices.isEmpty()) {
                // Edges are removed if either endpoint failed and properties if their vertex
                // failed; records of other types are kept.
                List<CreateRecord> failedRecords = records.stream().filter(f -> {
                    if (f instanceof CreateEdgeRecord) {
                        CreateEdgeRecord createEdge = (CreateEdgeRecord) f;
                        return hasFailed(createEdge.in) || hasFailed(createEdge.out);
                    } else if (f instanceof CreatePropertyRecord) {
                        CreatePropertyRecord createPropertyRecord = (CreatePropertyRecord) f;
                        return hasFailed(createPropertyRecord.vertex);
                    }
                    return false;
                }).collect(Collectors.toList());
                if (!failedRecords.isEmpty()) {
                    //we may be nibbling away on the underlying collection so better use removeAll
                    records.removeAll(failedRecords);
                    failedRecords.forEach(r -> {
                        log.warn("Property or edge was pruned from the dataset because the incident vertex was missed {} {}", System.lineSeparator(), r);
                        logRecord(r);
                    });
                }
            }
        }
    }

    /**
     * A Callable for execution by the executor. Loads the elements gathered in a queue onto the driver
     */

    private static class LoaderCallable<E> implements Callable<Duration> {
        /**
         * Keys dropped from every element; a key matches when it is null or exactly equal to one
         * of the listed strings.
         */
        private static final String[] FILTER_KEYS = {
                null, "", " "
        };

        private final BlockingQueue<E> queue;
        private final Function<E, Iterable<Map<String, Object>>> transformer;
        private final InternalLoader<?> loader;
        private final String loadName;
        private final int noRecordsPerBatch;
        private final ElementImportImpl importer;
        private final IFailureTracker failureTracker;
        /**
         * Read for every entry to check SKIP_BLANK_VALUES.
         */
        private DataLoaderConfig configuration;
        /**
         * Set from another thread by noMoreData; it is volatile so the polling loop sees the
         * change.
         */
        private volatile boolean expectMoreData = true;


        private LoaderCallable(BlockingQueue<E> queue, Function<E, Iterable<Map<String, Object>>> transformer, InternalLoader<?> loader, int noRecordsPerBatch, String loadName, ElementImportImpl importer, IFailureTracker failureTracker, DataLoaderConfig configuration) {
            this.queue = queue;
            this.transformer = transformer;
            this.loader = loader;
            this.noRecordsPerBatch = noRecordsPerBatch;
            this.importer = importer;
            this.loadName = loadName;
            this.failureTracker = failureTracker;
            this.configuration = configuration;
        }

        public void noMoreData() {
            expectMoreData = false;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Duration call() throws Exception {
            // Counts source items taken from the queue, not the maps they expand into. With a
            // batch of 100, items that each yield 3 maps hand 300 maps to this loader before
            // completeLoad; an item whose processing throws is not counted.
            int noRecords = 0;
            long start = System.currentTimeMillis();
            //keeps running until it has processed a batch of records, or no more data is expected and the queue is empty
            try {
                do {
                    // The timed poll means a noMoreData signal is noticed within 500 ms even while
                    // the queue stays empty.
                    E next = queue.poll(500, TimeUnit.MILLISECONDS);
                    if (next != null) {
                        try {
                            Iterable<Map<String, Object>> elements = Collections.EMPTY_LIST;
                            try {
                                elements = transformer.apply(next);
                                // Checks the transformer's output before any map is loaded; a
                                // failure here leaves this item without loading any of its maps.
                                FunctionalDataInputWrapper.verifyInputElement(elements);
                            } catch (Exception e) {
                                log.error("Error while executing on transformer (do you have any global variables in your mapping script?), aborting load", e);
                                Throwables.propagate(e);
                            }
                            for (Map<String, Object> element : elements) {
                                //drop entries with a null, empty or blank key, entries with a null value and,
                                //if configured, entries with a blank value
                                element = element.entrySet().stream().filter(e -> {
                                    boolean isFilterKey = Arrays.stream(FILTER_KEYS).anyMatch(item -> e.getKey() == null || e.getKey().equals(item));
                                    boolean keepIt = true;
                                    if (e.getValue() == null) {
                                        keepIt = false;
                                    }
                                    else if (this.configuration.<Boolean>get(DataLoader.Configuration.SKIP_BLANK_VALUES) && StringUtils.isBlank(String.valueOf(e.getValue()))){
                                        keepIt = false;
                                    }
                                    if (isFilterKey && keepIt) {
                                        // Warns only for illegal keys whose value would otherwise
                                        // have been kept; null or blank values are dropped without
                                        // a warning.
                                        log.warn("Load record [{}] on load [{}] for source record [{}] contains illegal key which has been removed", e, this.loadName, next);
                                    }
                                    return !isFilterKey && keepIt;
                                }).collect(HashMap::new, (m, v) -> m.put(v.getKey(), v.getValue()), HashMap::putAll);
                                try {
                                    // When one map fails, the failure is counted and the next map
                                    // still loads. Once the count reaches the limit, the
                                    // LoadingException passes out through the outer handlers and
                                    // ends in handleFatalFailure, which ends the task.
                                    this.importer.loadFrom(element, null, loader);
                                } catch (Exception e) {
                                    String msg = String.format("Could not load record [%s] on load [%s] for source record [%s]", element, this.loadName, next);
                                    failureTracker.handleElementFailures(msg, e);
                                }
                            }
                            //increment AFTER processing is complete, so noRecords==noRecordsPerBatch
                            //only holds once those elements have been handed to the loader
                            noRecords += 1;
                        } catch (ConcurrentModificationException e) {
                            log.error("ConcurrentModificationException was thrown during the load, this usually means that there is a problem with the mapping script. Check for undeclared (global)variables in your script, as this is a common cause of this problem", e);
                            Throwables.propagate(e);
                        } catch (Exception e) {
                            String msg = String.format("Could not process source record [%s] on load [%s]", next, this.loadName);
                            failureTracker.handleElementFailures(msg, e);
                        }
                    }
                } while (noRecords < noRecordsPerBatch && (expectMoreData || !queue.isEmpty()));
            } catch (Exception e) {
                failureTracker.handleFatalFailure(String.format("Encountered exception while loading [%s]", this.loadName), e);
            } finally {
                try {
                    // Always run, so the loader flushes what this batch handed it; a failure here
                    // counts as one element failure.
                    loader.completeLoad();
                } catch (Exception e) {
                    failureTracker.handleElementFailures("Failed when finalizing loader, some items that were in the queue may not have been written", e);
                }
            }

            // The delegating runner ignores this Duration and only waits for call to return.
            return Duration.ofMillis(System.currentTimeMillis() - start);
        }
    }


    /**
     * Keeps one loader thread busy for a whole import by running LoaderCallables back to back,
     * each a new batch with a new InternalLoader, until no more data is expected and the queue is
     * empty. noMoreData reaches both this runner, for batches not yet created, and the current
     * batch, so the batch in progress can stop waiting on its poll.
     */
    private static class DelegatingLoaderCallable<E> implements Runnable {

        private final Supplier<LoaderCallable<E>> loaderCallableSupplier;
        private final BlockingQueue<E> queue;

        private volatile Optional<LoaderCallable<E>> currentLoaderCallable = Optional.empty();
        private volatile boolean expectMoreData = true;

        private DelegatingLoaderCallable(BlockingQueue<E> queue, Supplier<LoaderCallable<E>> loaderCallableSupplier) {
            this.queue = queue;
            this.loaderCallableSupplier = loaderCallableSupplier;
        }

        @Override
        public void run() {
            // Keeps looping while items remain after the signal, so further batches drain the
            // queue.
            while (!queue.isEmpty() || expectMoreData) {
                try {
                    LoaderCallable<E> loaderCallable = loaderCallableSupplier.get();
                    currentLoaderCallable = Optional.of(loaderCallable);
                    // A batch created after the signal may have been missed by the forwarding in
                    // noMoreData, so it is told here.
                    if (!expectMoreData) {
                        loaderCallable.noMoreData();
                    }
                    // An exception from call ends this runner, so its future completes with the
                    // failure that executeRun rethrows.
                    loaderCallable.call();
                } catch (Exception e) {
                    log.error("Failed to execute loading task", e);
                    Throwables.propagate(e);
                }
            }
        }

        public void noMoreData() {
            expectMoreData = false;
            // Forwards the signal to the batch running now; a batch created later picks up the
            // flag through the check in run.
            currentLoaderCallable.ifPresent(LoaderCallable::noMoreData);
        }
    }


    /**
     * A Callable for execution by the executor. Runs an input loader that reads the source data into the load queue.
     */
    private static class InputCallable implements Callable<Duration> {

        /**
         * One of the readers returned by getDataLoaders, which received the import's queue.
         */
        private final Runnable inputLoader;


        private InputCallable(Runnable inputLoader) {
            this.inputLoader = inputLoader;
        }


        @Override
        public Duration call() throws Exception {
            long before = System.currentTimeMillis();
            try {
                inputLoader.run();
            } catch (Exception e) {
                log.error("Error loading input data", e);
                Throwables.propagate(e);
            }
            return Duration.ofMillis(System.currentTimeMillis() - before);
        }
    }
}
