/*
 * Progress callback taking status and delta text plus log entries, optionally with details.
 */
package com.datastax.dsegraphloader.api;

public interface LoadingSuccessUpdate {

    public void updateDelta(String delta);

    public void updateStatus(String status);

    public void insertLog(String log);

    public void insertLog(String log, String details);

}
