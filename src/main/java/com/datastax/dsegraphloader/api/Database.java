/*
 * Builds JDBC-backed data sources fluently: connection() starts a builder, the setters record the
 * URL, credentials and driver class, and open() creates a JDBCSource from them. The builder also
 * acts as a DatabaseSource itself, opening one source on the first query or update and reusing it.
 */
package com.datastax.dsegraphloader.api;

import com.datastax.dsegraphloader.impl.input.database.JDBCSource;
import com.google.common.base.Preconditions;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Database implements InputFactory {

    public static Database.DatabaseBuilder connection(String connectionURL) {
        return new Database.DatabaseBuilder().connection(connectionURL);
    }

    public static class DatabaseBuilder implements DatabaseSource {
        private String connection;
        private String user;
        private String password;
        private String driverClassName;
        /**
         * Cached source behind query and update; it stays null until the first of those calls.
         */
        private DatabaseSource proxySource =null;

        public DatabaseBuilder(){}

        /**
         * Each setter rejects null or blank text with IllegalArgumentException and returns the
         * builder for chaining.
         */
        public Database.DatabaseBuilder connection(String connectionURL) {
            Preconditions.checkArgument(StringUtils.isNotBlank(connectionURL), "Invalid connection");
            this.connection = connectionURL;
            return this;
        }


        public Database.DatabaseBuilder user(String user) {
            Preconditions.checkArgument(StringUtils.isNotBlank(user), "Invalid user");
            this.user = user;
            return this;
        }


        public Database.DatabaseBuilder password(String password) {
            Preconditions.checkArgument(StringUtils.isNotBlank(password), "Invalid password");
            this.password = password;
            return this;
        }


        public Database.DatabaseBuilder driver(String driverClassName) {
            Preconditions.checkArgument(StringUtils.isNotBlank(driverClassName), "Invalid driver class");
            this.driverClassName = driverClassName;
            return this;
        }


        /**
         * Stores the enum's class name, so MySQL(), Oracle(), Postgre() and H2() are shorthands
         * for driver(String).
         */
        public Database.DatabaseBuilder driver(JDBCSource.Driver driver) {
            return this.driver(driver.getClassName());
        }

        public Database.DatabaseBuilder MySQL() {
            return this.driver(JDBCSource.Driver.MYSQL);
        }

        public Database.DatabaseBuilder Oracle() {
            return this.driver(JDBCSource.Driver.Oracle);
        }

        public Database.DatabaseBuilder Postgre() {
            return this.driver(JDBCSource.Driver.Postgre);
        }

        public Database.DatabaseBuilder H2() {
            return this.driver(JDBCSource.Driver.H2);
        }


        /**
         * Creates a new JDBCSource on every call from the current fields, which stay null for any
         * setter never used.
         */
        public DatabaseSource open() {
            return new JDBCSource(this.connection, this.user, this.password, this.driverClassName);
        }


        /**
         * Opens once and caches the result, so setters called after the first query or update no
         * longer change the source those methods use.
         */
        private DatabaseSource getProxy() {
            if (proxySource == null)
                proxySource = open();
            return proxySource;
        }


        public DataInput query(String query) {
            return getProxy().query(query);
        }

        public JDBCSource.UpdateInput update(String updateSql, Map args){
            return getProxy().update(updateSql,args);
        }

    }

}
