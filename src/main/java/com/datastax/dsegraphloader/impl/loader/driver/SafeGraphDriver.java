package com.datastax.dsegraphloader.impl.loader.driver;

import com.datastax.driver.core.VersionNumber;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.datastax.driver.core.exceptions.ServerError;
import com.datastax.dsegraphloader.api.DataLoader;
import com.datastax.dsegraphloader.exception.CreateRecordsException;
import com.datastax.dsegraphloader.exception.CreateVerticesException;
import com.datastax.dsegraphloader.exception.InsertRecordException;
import com.datastax.dsegraphloader.exception.LoadingException;
import com.datastax.dsegraphloader.exception.TemporaryException;
import com.datastax.dsegraphloader.impl.loader.DataLoaderConfig;
import com.datastax.dsegraphloader.impl.loader.IFailureTracker;
import com.datastax.dsegraphloader.impl.loader.element.IndexDefinition;
import com.datastax.dsegraphloader.impl.loader.element.Registration;
import com.datastax.dsegraphloader.impl.loader.element.SchemaElementDefinition;
import com.datastax.dsegraphloader.impl.loader.element.SchemaReference;
import com.datastax.dsegraphloader.impl.loader.relations.CreateRecord;
import com.datastax.dsegraphloader.impl.loader.vertex.GetOrCreateVertexRecord;
import com.datastax.dsegraphloader.impl.mapping.Loader;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retry wrapper around a GraphDriver. Once attempts are exhausted, the failure goes to the failure
 * tracker and the call returns null instead of throwing.
 */
public class SafeGraphDriver {

    private static final Logger log = LoggerFactory.getLogger(SafeGraphDriver.class);
    private static final Random random = new Random();
    private final GraphDriver driver;
    private final DataLoaderConfig config;
    private final IFailureTracker failureTracker;


    public SafeGraphDriver(GraphDriver driver, IFailureTracker failureTracker, DataLoaderConfig config) {
        this.driver = driver;
        this.config = config;
        this.failureTracker = failureTracker;
    }

    @FunctionalInterface
    private interface DriverCall<R> {

        R call(GraphDriver driver, int attempts) throws TemporaryException, InsertRecordException;

    }

    /**
     * Makes up to num_attempts + 1 calls and passes a 1-based attempt number to each. For example,
     * num_attempts 3 gives calls 1 to 4. Exceptions other than the two caught ones are not
     * retried.
     */
    private <R> R tryDriverCall(DriverCall<R> driverCall) {
        R retval = null;
        try {
            int num_attempts          = config.get(DataLoader.Configuration.DRIVER_RETRY_ATTEMPTS);
            int retry_delay_ms        = config.get(DataLoader.Configuration.DRIVER_RETRY_DELAY);
            int attempt               = 0;

            // the first call is always made, then up to num_attempts retries
            for (; attempt == 0 || attempt <= num_attempts; attempt++) {
                if (attempt > 0) {
                    // Exponential backoff with jitter in [0, base). With a 100 ms delay, retries
                    // wait 100–199, 200–399 and 400–799 ms. A zero delay retries at once.
                    int base_retry_delay_ms = retry_delay_ms * ((int)Math.pow(2, (attempt-1)));
                    Thread.sleep(base_retry_delay_ms + (base_retry_delay_ms > 0 ? random.nextInt(base_retry_delay_ms) : 0));
                }
                try {
                    retval = driverCall.call(driver, attempt + 1);
                    return retval;
                } catch (InsertRecordException | TemporaryException t) {
                    // This was the last allowed call, so the failure is reported and the loop ends
                    // with a null result.
                    if (attempt + 1 > num_attempts) {
                        if (t instanceof InsertRecordException) {
                            failureTracker.handleElementFailures("Graph driver attempts exceeded for this operation," +
                                    " logging elements that may have failed on insert", (InsertRecordException)t);
                        } else {
                            failureTracker.handleElementFailures("Graph driver attempts exceeded for this operation," +
                                    " logging failure, but no records are present (may have been a schema operation)", t);
                        }
                    } else {
                        failureTracker.handleTemporaryDriverFailure("Temporary exception from driver, attempting again", t);
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupt stops retrying and returns null; the thread keeps its interrupt status.
            log.debug("Thread interrupted while retrieving schema", e);
            Thread.currentThread().interrupt();
        }
        return retval;
    }

    /**
     * This is the try/retry wrapper around driver.updateSchema().
     * @param addedSchema The schema additions
     * @param addedRegistrations
     * @param indexes
     * @param dryRun Whether this is a dry run
     * @return A summary of the changes
     */
    public String tryUpdateSchema(Collection<SchemaElementDefinition> addedSchema, Collection<Registration> addedRegistrations,
                                  Collection<IndexDefinition> indexes, boolean dryRun) {
        return tryDriverCall((driver, attempt) -> driver.updateSchema(addedSchema, addedRegistrations,indexes,dryRun));
    }

    public SchemaReference tryGetSchema() {
        try {
            // Errors that escape the retry loop are inspected for a missing graph. In that case
            // loading starts from an empty schema; otherwise the error is rethrown.
            return tryDriverCall((driver, attempt) -> driver.getSchema());
        } catch (ServerError | LoadingException e) {
            if (e.getCause() instanceof InvalidQueryException || e.getCause() instanceof ServerError) {
                if (e.getCause().getMessage().endsWith("does not exist")) {
                    log.warn("Graph " + config.get(DataLoader.Configuration.GRAPH) + " does not exist. Will use an empty schema as a starting point.");
                    return new SchemaReference.Builder().build();
                } else throw e;
            } else throw e;
        }
    }

    /**
     * This is the try/retry wrapper around driver.getOrCreateVertices().
     * @param vertices List of vertex records that need to be processed
     * @return List of map objects containing the identifier field name mapped to its value to be used for ID.
     */
    public List<Map> tryGetOrCreateVertices(final List<GetOrCreateVertexRecord> vertices) {
        return tryDriverCall((GraphDriver driver, int attempt) -> {
            List retval = null;
            try {
                // The first call may have created some vertices before failing. Downgrading ABSENT
                // to MAYBE forces a lookup first, so the retry does not create duplicates. The
                // change stays on the records for later attempts.
                if (attempt == 2) { //second attempt, we do not know if anything was inserted or not at this point
                    vertices.forEach(vt -> {
                        if (vt.getExistence() == Loader.Existence.ABSENT)
                        vt.updateExistence(Loader.Existence.MAYBE);
                    });
                }
                retval = driver.getOrCreateVertices(vertices);
            } catch (TemporaryException e) {
                // Wrapping attaches the records so the failure tracker can log them.
                throw new CreateVerticesException(e, vertices);
            }
            return retval;
        });
    }

    public void tryAdd(final List<CreateRecord> records) {
        // Pruned once, before any attempt is made.
        failureTracker.verifyVertexesAndPrune(records);
        tryDriverCall((driver, attempt) -> {
            try {
                // Same reason as for vertices: a failed first call may have written some of these
                // records.
                if (attempt==2) { //second attempt, we do not know why this failed at this point
                    records.forEach(r -> {
                        if (r.getExistence()== Loader.Existence.ABSENT) {
                            r.updateExistence(Loader.Existence.MAYBE);
                        }
                    });
                }
                driver.add(records);
                return null;
            } catch (TemporaryException e) {
                throw new CreateRecordsException(e, records);
            }
        });
    }

    public Set<VersionNumber> tryGetDseVersions() {
        return tryDriverCall((driver, attempt) -> driver.dseVersions());
    }

}
