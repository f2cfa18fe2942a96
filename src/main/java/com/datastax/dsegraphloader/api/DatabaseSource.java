/*
 * Database source: query yields a data input for an SQL query, and update yields one for an update
 * statement with named arguments.
 */
package com.datastax.dsegraphloader.api;

import com.datastax.dsegraphloader.impl.input.database.JDBCSource;

import java.util.Map;

public interface DatabaseSource<E> extends DataSource {


    DataInput<E> query(final String query);

    JDBCSource.UpdateInput update(final String updateSql,final Map<String,Object> args);


}
