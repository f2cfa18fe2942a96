/*
 * Mutable holder for the outcome of a load: failure counts, timings, a database flag, a graph
 * loader configuration and reporter totals. Failure counts and loading time have package-private
 * setters, while the remaining fields are set publicly.
 */
package com.datastax.dsegraphloader.impl.loader;

import com.datastax.dsegraphloader.api.LoadingResult;
import com.datastax.dsegraphloader.impl.input.database.DseGraphLoaderConfig;
import com.datastax.dsegraphloader.impl.input.database.ReporterResult;

import java.time.Duration;

public class LoadingResultImpl implements LoadingResult {

    private int noFailures;

    private int noTempFailures;

    /**
     * Both durations start at zero, so an unset timing reads as zero rather than null.
     */
    private Duration loadingTime = Duration.ZERO;

    private Duration preparationTime = Duration.ZERO;

    /**
     * Boxed and initially null. getIsDatabase unboxes it, so calling it before setIsDatabase
     * throws NullPointerException.
     */
    private Boolean isDatabase;

    private DseGraphLoaderConfig dseGraphLoaderConfig;

    /**
     * Starts empty; DataLoaderBuilder.execute replaces it with the counts copied from the
     * reporter.
     */
    private ReporterResult reporterResult = new ReporterResult();

    void setNoFailures(int noFailures) {
        this.noFailures = noFailures;
    }

    void setNoTempFailures(int noTempFailures) {
        this.noTempFailures = noTempFailures;
    }

    void setLoadingTime(long timeInMS) {
        // Milliseconds are converted directly, so 1500 becomes a duration of 1.5 seconds.
        this.loadingTime = Duration.ofMillis(timeInMS);
    }

    public void setPreparationTime(long timeInMS) {
        this.preparationTime = Duration.ofMillis(timeInMS);
    }

    // ################### LOADER RESULT INTERFACE ###################


    @Override
    public boolean hasFailures() {return noFailures > 0;}

    @Override
    public int getNoFailures() {return noFailures;}

    @Override
    public int getNoTempFailures() {return noTempFailures;}

    @Override
    public Duration getLoadingTime() {return loadingTime;}

    @Override
    public Duration getPreparationTime() {return preparationTime;}

    public void setIsDatabase(Boolean isDatabase) {
        this.isDatabase = isDatabase;
    }

    @Override
    public boolean getIsDatabase() {
        return isDatabase;
    }

    @Override
    public DseGraphLoaderConfig getDseGraphLoaderConfig() {
        return this.dseGraphLoaderConfig;
    }

    @Override
    public  void setDseGraphLoaderConfig(DseGraphLoaderConfig dseGraphLoaderConfig) {
        this.dseGraphLoaderConfig = dseGraphLoaderConfig;
    }

    @Override
    public void setReporterResult(ReporterResult reporterResult) {
        this.reporterResult = reporterResult;
    }

    @Override
    public ReporterResult getReporterResult() {
        return this.reporterResult;
    }
}
