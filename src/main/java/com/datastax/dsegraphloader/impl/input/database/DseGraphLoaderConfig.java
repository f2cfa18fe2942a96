/*
 * Plain holder for one loader run's settings: a database builder, a system id, the names of a log
 * table and a config table, and several text values. The two values ending in kssj and jssj are
 * kept as text next to a separate date_pattern string. The class does no parsing, checking or
 * defaulting, so any conversion falls to whoever reads it. Apart from the two numeric fields,
 * every field stays null until its setter is called.
 */
package com.datastax.dsegraphloader.impl.input.database;

import com.datastax.dsegraphloader.api.Database;

public class DseGraphLoaderConfig {
    /**
     * Holds the builder rather than a built Database, so it is up to the reader of this config
     * when and whether to build it.
     */
    private Database.DatabaseBuilder database;
    private String systemid;
    private String log_table;
    private String config_table;
    private String category;
    private String zlcq_type;
    private String zlcq_zt;
    /**
     * Only stored here; nothing in this class applies this pattern to the date text fields.
     */
    private String date_pattern;
    /**
     * Kept as a String here, while DseGraphLoaderLog keeps a field of the same name as a Date.
     */
    private String zlcq_kssj;
    private String zlcq_jssj;
    private String zy_ywmc;
    /**
     * Boxed, so it reads as null rather than 0 until setTotal_time is called.
     */
    private Long total_time;
    /**
     * Primitive int, so it reads as 0 rather than null until setFailures is called.
     */
    private int failures;

    public Database.DatabaseBuilder getDatabase() {
        return database;
    }

    public void setDatabase(Database.DatabaseBuilder database) {
        this.database = database;
    }

    public String getSystemid() {
        return systemid;
    }
    public String getLog_table() {
        return log_table;
    }
    public void setLog_table(String log_table) {
        this.log_table = log_table;
    }
    public String getConfig_table() {
        return config_table;
    }
    public void setConfig_table(String config_table) {
        this.config_table = config_table;
    }
    public void setSystemid(String systemid) {
        this.systemid = systemid;
    }
    public String getCategory() {
        return category;
    }
    public void setCategory(String category) {
        this.category = category;
    }
    public String getZlcq_type() {
        return zlcq_type;
    }
    public void setZlcq_type(String zlcq_type) {
        this.zlcq_type = zlcq_type;
    }
    public String getZlcq_zt() {
        return zlcq_zt;
    }
    public void setZlcq_zt(String zlcq_zt) {
        this.zlcq_zt = zlcq_zt;
    }
    public String getDate_pattern() {
        return date_pattern;
    }
    public void setDate_pattern(String date_pattern) {
        this.date_pattern = date_pattern;
    }
    public String getZlcq_kssj() {
        return zlcq_kssj;
    }
    public void setZlcq_kssj(String zlcq_kssj) {
        this.zlcq_kssj = zlcq_kssj;
    }
    public String getZlcq_jssj() {
        return zlcq_jssj;
    }
    public void setZlcq_jssj(String zlcq_jssj) {
        this.zlcq_jssj = zlcq_jssj;
        } public String getZy_ywmc() {
        return zy_ywmc;
    }
    public void setZy_ywmc(String zy_ywmc) {
        this.zy_ywmc = zy_ywmc;
    }
    public Long getTotal_time() {
        return total_time;
    } public void setTotal_time(Long total_time) {
        this.total_time = total_time;
    } public int getFailures() {
        return failures;
    } public void setFailures(int failures) {
        this.failures = failures;
    }
}
