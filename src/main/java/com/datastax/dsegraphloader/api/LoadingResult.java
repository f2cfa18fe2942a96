/*
 * Result of a load run: failure and temporary-failure counts, timings and whether the target is a
 * database, plus settable slots for the loader configuration and reporter result. Total time is
 * loading plus preparation time.
 */
package com.datastax.dsegraphloader.api;

import com.datastax.dsegraphloader.impl.input.database.DseGraphLoaderConfig;
import com.datastax.dsegraphloader.impl.input.database.ReporterResult;

import java.time.Duration;

public interface LoadingResult {

    public boolean hasFailures();

    public int getNoFailures();

    public int getNoTempFailures();

    public Duration getLoadingTime();

    public Duration getPreparationTime();

    public default Duration getTotalTime() {
        return getLoadingTime().plus(getPreparationTime());
    }

    public boolean getIsDatabase();

    void setDseGraphLoaderConfig(DseGraphLoaderConfig config);

    DseGraphLoaderConfig getDseGraphLoaderConfig();

    void setReporterResult(ReporterResult reporterResult);

    ReporterResult getReporterResult();

}
