/*
 * Implemented by components that accept a Reporter through registerReporter.
 */
package com.datastax.dsegraphloader.reporting;

public interface SupportsReporting {
    void registerReporter(Reporter r);
}
