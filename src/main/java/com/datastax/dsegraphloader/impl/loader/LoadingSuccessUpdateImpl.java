/*
 * Records the outcome of a graph load in a config table and a log table, in the database that
 * DseGraphLoaderConfig supplies. Each method builds one SQL statement by joining config values
 * into the text, logs it, runs it through getDatabase().update(sql, args).update(), and turns any
 * exception into a RuntimeException. updateDelta and updateStatus set zlcq_zt to '1' on rows
 * matching the configured zlcq_type. insertLog adds a row holding ReporterResult counts when the
 * error is blank, or zero counts plus the error text otherwise. Only the two-argument constructor
 * sets the ReporterResult that the blank-error path reads.
 */
package com.datastax.dsegraphloader.impl.loader;

import com.datastax.dsegraphloader.api.LoadingSuccessUpdate;
import com.datastax.dsegraphloader.impl.input.database.DseGraphLoaderConfig;
import com.datastax.dsegraphloader.impl.input.database.ReporterResult;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc 导入Oracle结果更新
 */
public class LoadingSuccessUpdateImpl implements LoadingSuccessUpdate {
    /**
     * Each statement is logged at info level before it runs.
     */
    private Logger log = LoggerFactory.getLogger(LoadingSuccessUpdateImpl.class);

    /**
     * Supplies every column value, the date pattern and the database handle; the methods read it
     * at call time, not at construction.
     */
    private DseGraphLoaderConfig dseGraphLoaderConfig;
    /**
     * Read only by the blank-error branch of insertLog, for the VERTICES to TOTAL columns.
     */
    private ReporterResult reporterResult;

    public LoadingSuccessUpdateImpl(DseGraphLoaderConfig dseGraphLoaderConfig, ReporterResult reporterResult) {
        this.dseGraphLoaderConfig = dseGraphLoaderConfig;
        this.reporterResult = reporterResult;
    }

    /**
     * Leaves reporterResult null, so it fits updateDelta, updateStatus or insertLog with a
     * non-blank error.
     */
    public LoadingSuccessUpdateImpl(DseGraphLoaderConfig dseGraphLoaderConfig) {
        this.dseGraphLoaderConfig = dseGraphLoaderConfig;
    }

    @Override
    public void updateDelta(final String tablename) {
        // A null name fails here with NullPointerException before any SQL is built.
        Preconditions.checkNotNull(tablename, "Config table is null");

        // Values go in as quoted literals, and to_date parses the start and end strings with the
        // configured pattern. For example, table T with type A ends in "where zlcq_type = 'A'", so
        // every row of that type is updated.
        final String updateSql = "update " + tablename + " set " +
                "zlcq_zt = '1', " +
                "zlcq_kssj = to_date('" + dseGraphLoaderConfig.getZlcq_kssj() + "', '" + dseGraphLoaderConfig.getDate_pattern() + "'), " +
                "zlcq_jssj = to_date('" + dseGraphLoaderConfig.getZlcq_jssj() + "', '" + dseGraphLoaderConfig.getDate_pattern() + "') " +
                "where zlcq_type = '" + dseGraphLoaderConfig.getZlcq_type() + "'";

        log.info("Update sql : " + updateSql);

        try {
            // Passing null args means the statement has no bound parameters.
            dseGraphLoaderConfig.getDatabase().update(updateSql, null).update();
        } catch (Exception e) {
            // Wraps the failure with a message naming the config update, so callers need not
            // handle checked exceptions.
            throw new RuntimeException("Update config table error.", e);
        }
    }

    @Override
    public void updateStatus(final String tablename) {
        Preconditions.checkNotNull(tablename, "Config table is null");

        // Changes only the status column and leaves the start and end columns as they were.
        final String updateSql = "update " + tablename + " set " +
                "zlcq_zt = '1' " +
                "where zlcq_type = '" + dseGraphLoaderConfig.getZlcq_type() + "'";

        log.info("Update sql : " + updateSql);

        try {
            dseGraphLoaderConfig.getDatabase().update(updateSql, null).update();
        } catch (Exception e) {
            throw new RuntimeException("Update config table status error.", e);
        }
    }

    @Override
    public void insertLog(final String tablename, final String error) {
        Preconditions.checkNotNull(tablename, "Insert into table name is null");
        Preconditions.checkNotNull(error, "Insert into log errorInfo is null");
        // All config values are read once up front and shared by both branches.
        final String datePattern = dseGraphLoaderConfig.getDate_pattern();
        final String category = dseGraphLoaderConfig.getCategory();
        final String zlcqType = dseGraphLoaderConfig.getZlcq_type();
        final String zlcqZt = dseGraphLoaderConfig.getZlcq_zt();
        final String zlcqKssj = dseGraphLoaderConfig.getZlcq_kssj();
        final String zlcqJssj = dseGraphLoaderConfig.getZlcq_jssj();
        final Long totalTime = dseGraphLoaderConfig.getTotal_time();
        final int failures = dseGraphLoaderConfig.getFailures();

        Map<String, Object> args = null;
        String insertSql;
        // A blank error takes this branch, for example "" or "  ". The counts come from
        // reporterResult, ERROR is written as an empty literal and args stays null.
        if (error.trim().equals("")) {
            insertSql = "insert into " + tablename + " " +
                    "(CATEGORY, ZLCQ_TYPE, ZLCQ_ZT, ZLCQ_KSSJ, ZLCQ_JSSJ, VERTICES, EDGES, PROPERTIES, ANONYMOUS, TOTAL, FAILURES, TOTALTIME, ERROR) " +
                    "values(" +
                    "'" + category + "', " +
                    "'" + zlcqType + "', " +
                    "'" + zlcqZt + "'," +
                    "to_date('" + zlcqKssj + "', '" + datePattern + "'), " +
                    "to_date('" + zlcqJssj + "', '" + datePattern + "'), " +
                    reporterResult.getVertex().longValue() + ", " +
                    reporterResult.getEdge() + ", " +
                    reporterResult.getProperty() + ", " +
                    reporterResult.getAnonymous() + ", " +
                    reporterResult.getTotal() + "," +
                    failures + "," +
                    totalTime + "," +
                    "'' )";

        } else {
            // the error text is bound as a CLOB parameter
            insertSql = "insert into " + tablename + " " +
                    "(CATEGORY, ZLCQ_TYPE, ZLCQ_ZT, ZLCQ_KSSJ, ZLCQ_JSSJ, VERTICES, EDGES, PROPERTIES, ANONYMOUS, TOTAL, FAILURES, TOTALTIME, ERROR) " +
                    "values(" +
                    "'" + category + "', " +
                    "'" + zlcqType + "', " +
                    "'" + zlcqZt + "'," +
                    "to_date('" + zlcqKssj + "', '" + datePattern + "'), " +
                    "to_date('" + zlcqJssj + "', '" + datePattern + "'), " +
                    0 + ", " +
                    0 + ", " +
                    0 + ", " +
                    0 + ", " +
                    0 + "," +
                    failures + "," +
                    totalTime.longValue() + "," +
                    "? )";
            // Holds the one value for the single placeholder in the statement above.
            args = new HashMap<String, Object>();
            args.put("1:clob", error);
        }
        try {
            // args is null after the blank-error branch and holds the map after the other branch.
            dseGraphLoaderConfig.getDatabase().update(insertSql, args).update();
        } catch (Exception e) {
            throw new RuntimeException("Insert into log table error.", e);
        }
    }

    @Override
    public void insertLog(final String tablename) {
        Preconditions.checkNotNull(tablename, "Insert into log errorInfo is null");
        // Passing the empty string selects the success branch of the two-argument method.
        insertLog(tablename, "");
    }
}
