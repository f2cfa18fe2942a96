/*
 * Plain record of one loader run's outcome: the system id, category and state strings, start and
 * end times as Date values, per-kind counts and an error text. It has no behaviour beyond getters
 * and setters. Each field stays null until its setter is called.
 */
package com.datastax.dsegraphloader.impl.input.database;

import com.datastax.dsegraphloader.api.Database;

import java.util.Date;

public class DseGraphLoaderLog {
  private Database.DatabaseBuilder database;
  private String systemid;
  private String category;
  private String zlcq_type;
  private String zlcq_zt;
  /**
   * Stores and returns the Date object passed in, not a copy, so changing that object later also
   * changes this record.
   */
  private Date zlcq_kssj;
  private Date zlcq_jssj;
  /**
   * Counts are Integer, while ReporterResult holds the matching counts as Long, so moving a value
   * from there to here needs a narrowing step.
   */
  private Integer vertices;
  private Integer edges;
  private Integer properties;
  private Integer anonymous;
  private Integer total;
  /**
   * Free text; stays null unless setError is called.
   */
  private String error;

  public Database.DatabaseBuilder getDatabase() {
    return database;
  } public void setDatabase(Database.DatabaseBuilder database) {
    this.database = database;
  }
  public String getSystemid() {
    return systemid;
  } public void setSystemid(String systemid) {
    this.systemid = systemid;
  }
  public String getCategory() {
    return category;
  } public void setCategory(String category) {
    this.category = category;
  }
  public String getZlcq_type() {
    return zlcq_type;
  } public void setZlcq_type(String zlcq_type) {
    this.zlcq_type = zlcq_type;
  }
  public String getZlcq_zt() {
    return zlcq_zt;
  } public void setZlcq_zt(String zlcq_zt) {
    this.zlcq_zt = zlcq_zt;
  }
  public Date getZlcq_kssj() {
    return zlcq_kssj;
  } public void setZlcq_kssj(Date zlcq_kssj) {
    this.zlcq_kssj = zlcq_kssj;
  }
  public Date getZlcq_jssj() {
    return zlcq_jssj;
  } public void setZlcq_jssj(Date zlcq_jssj) {
    this.zlcq_jssj = zlcq_jssj;
  }
  public Integer getVertices() {
    return vertices;
  } public void setVertices(Integer vertices) {
    this.vertices = vertices;
  }
  public Integer getEdges() {
    return edges;
  } public void setEdges(Integer edges) {
    this.edges = edges;
  }
  public Integer getProperties() {
    return properties;
  } public void setProperties(Integer properties) {
    this.properties = properties;
  }
  public Integer getAnonymous() {
    return anonymous;
  } public void setAnonymous(Integer anonymous) {
    this.anonymous = anonymous;
  }
  public Integer getTotal() {
    return total;
  } public void setTotal(Integer total) {
    this.total = total;
  }
  public String getError() {
    return error;
  } public void setError(String error) {
    this.error = error;
  }
}
