/*
 * Reads from and writes to a relational database over plain JDBC, using a URL, credentials and a
 * driver class fixed at construction. query() returns an input whose getData opens a connection,
 * runs the SELECT, and hands back a lazy iterator that yields each row as a List of column values.
 * Its transformer then turns each row into a map keyed by the lowercased column labels that
 * getData recorded. update() returns an object that binds typed parameters to a prepared statement
 * and runs it once. Each getData or update call opens its own connection, and the AutoClosable it
 * returns owns that connection.
 */
package com.datastax.dsegraphloader.impl.input.database;

import com.datastax.dsegraphloader.api.DataInput;
import com.datastax.dsegraphloader.api.DatabaseSource;
import com.datastax.dsegraphloader.impl.input.AutoClosable;
import com.datastax.dsegraphloader.impl.input.AutoClosableIterator;
import com.datastax.dsegraphloader.impl.input.BasicDataInput;
import com.google.common.base.Preconditions;

import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCSource implements DatabaseSource<List> {

    private static final Logger log = LoggerFactory.getLogger(JDBCSource.class);

    /**
     * Must be non-blank; it is also what Driver.infer looks at when no driver class is given.
     */
    private final String connectionURL;

    /**
     * A null username or password is stored as an empty string, so DriverManager never receives
     * null credentials from here.
     */
    private final String username;
    private final String password;

    /**
     * Either the given class name or one inferred from the URL; the constructor fails if both are
     * absent, so it is never null afterwards.
     */
    private final String driverClassname;

    public JDBCSource(String connectionURL, String username, String password, String driverClassName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(connectionURL),"Need to specify a valid connection");
        this.connectionURL = connectionURL;
        this.username=username==null?"":username;
        this.password=password==null?"":password;
        if (driverClassName==null) {
            // Example: URL "jdbc:h2:mem:test" with a null driver name matches the "h2" token,
            // giving org.h2.Driver.
            Driver d = Driver.infer(connectionURL);
            if (d!=null) driverClassname = d.classname;
            else driverClassname=null;
        } else driverClassname = driverClassName;
        Preconditions.checkArgument(driverClassname!=null,"Database driver not defined and could not be inferred");
    }

    @Override
    public DataInput<List> query(String sqlQuery) {
        // Only stores the SQL; no connection is opened until getData is called.
        return new QueryInput(sqlQuery);
    }

    @Override
    public UpdateInput update(String sqlUpdate, Map<String, Object> args) {
        return new UpdateInput(sqlUpdate,args);
    }

    private class QueryInput extends BasicDataInput<List> {

        private final String sqlQuery;

        /**
         * Filled on every getData call and read by the transformer, so getData must run before any
         * row is transformed; a later getData on the same instance overwrites it.
         */
        private String[] columnLabels;

        private QueryInput(String sqlQuery) {
            Preconditions.checkArgument(StringUtils.isNotBlank(sqlQuery),"Invalid query provided");
            this.sqlQuery=sqlQuery;
        }

        @Override
        public String getName() {
            return sqlQuery;
        }

        @Override
        public AutoClosableIterator<List> getData() throws Exception  {
            try {
                // Loads the driver class by name so that DriverManager can find it; a missing
                // class surfaces as IllegalArgumentException.
                Class.forName(driverClassname);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Could not load database driver for: " + driverClassname, e);
            }
            final Connection connection;
            final Statement statement;
            try {
                connection = DriverManager.getConnection(connectionURL, username, password);
                statement = connection.createStatement();
            } catch (SQLException e) {
                throw new RuntimeException("Could not connect to database at: " + connectionURL, e);
            }

            try {
                final ResultSet rs = statement.executeQuery(sqlQuery);
                ResultSetMetaData rsmd = rs.getMetaData();
                // JDBC columns are 1-based, while this array is 0-based and lowercased; for
                // example, label "USER_ID" in column 1 becomes "user_id" at index 0.
                columnLabels = new String[rsmd.getColumnCount()];
                for (int i = 0; i < rsmd.getColumnCount(); i++) {
                    columnLabels[i] = rsmd.getColumnLabel(i + 1).toLowerCase();
                }
                return new AutoClosableIterator<List>() {
                    // One-row lookahead buffer; null means no row is fetched yet or the result set
                    // is exhausted.
                    List nextRow = null;

                    @Override
                    public void close() throws Exception {
                        connection.close();
                        statement.close();
                        rs.close();
                    }

                    @Override
                    public boolean hasNext() {
                        // Fetches only when nothing is buffered, so repeated hasNext calls do not
                        // skip rows.
                        if (nextRow==null) {
                            try {
                                if (rs.next()) {
                                    // Each row list holds exactly columnLabels.length values,
                                    // which is what the transformer's size check expects.
                                    List nextResult = new ArrayList(columnLabels.length);
                                    for (int i=0; i < columnLabels.length; i++) {
                                        nextResult.add(rs.getObject(i + 1));
                                    }
                                    nextRow = nextResult;
                                }
                            } catch (SQLException e) {
                                // A fetch error fails the input rather than ending it early.
                                log.error("Exception while executing query {}", sqlQuery, e);
                                throw new RuntimeException("DBCSource query error sqlQuery ["+sqlQuery+"]", e);
                            }
                        }
                        return nextRow!=null;
                    }

                    @Override
                    public List next() {
                        if (!hasNext()) throw new NoSuchElementException();
                        List retval = nextRow;
                        // Clearing the buffer makes the next hasNext advance the result set.
                        nextRow = null;
                        return retval;
                    }
                };
            } catch(Exception e){
                // Covers failures in executeQuery or while reading metadata; on success, closing
                // is left to the returned iterator's close.
                statement.close();
                connection.close();
                throw new RuntimeException("DBCSource query error sqlQuery ["+sqlQuery+"]", e);
            }
        }

        @Override
        public Function<List, Map<String, Object>> getDataTransformerInternal() {
            // Example: labels ["id","name"] and row [7,"a"] give {id=7, name="a"}; if two columns
            // lower-case to the same label, the later one overwrites the earlier one in the map.
            return row -> {
                Preconditions.checkArgument(columnLabels!=null, "Column labels not initialized");
                Preconditions.checkArgument(columnLabels.length == row.size(), "Column size doesn't match row size");
                Map<String, Object> result = new HashMap<String, Object>(columnLabels.length);
                for (int i = 0; i < columnLabels.length; i++) {
                    result.put(columnLabels[i], row.get(i));
                }

                return result;
            };
        }

        @Override
        public Class<List> getInputType() {
            return List.class;
        }
    }

    /**
     *update action
     * */
    public class UpdateInput{
        private final String sqlUpdate;
        /**
         * Keys have the form "position:type", for example "1:int"; values must be non-null.
         */
        private final Map<String, Object> args;

        private UpdateInput( String sqlUpdate, Map<String, Object> args) {
            Preconditions.checkArgument(StringUtils.isNotBlank(sqlUpdate),"Invalid update provided");
            this.sqlUpdate=sqlUpdate;
            this.args = args;
        }

        public String getName() {
            return sqlUpdate;
        }
        public Map<String, Object> getArgs() { return args; }

        /**
         * Loads the driver, connects, prepares the statement, binds every argument, executes it
         * and requires at least one affected row. On success it returns an AutoClosable that owns
         * the connection and the statement.
         */
        public AutoClosable update() throws Exception {
            try {
                Class.forName(driverClassname);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Could not load database driver for: " + driverClassname, e);
            }
            final Connection connection;
            final PreparedStatement pstm;
            try {
                connection = DriverManager.getConnection(connectionURL, username, password);
                pstm = connection.prepareStatement(sqlUpdate);
            } catch (SQLException e) {
                throw new RuntimeException("DBCSource query error sqlUpdate ["+sqlUpdate+"]", e);
            }
            try {
                // A null or empty map means the statement runs with no bound parameters.
                if (args!=null && args.size()>0){
                    for (Map.Entry<String, Object> entry : args.entrySet()){
                        String key = entry.getKey();
                        // Example: "2:string" splits into ["2","string"], binding the value as a
                        // String at JDBC parameter 2; a key without exactly one colon fails the
                        // check.
                        String[] keys = key.split(":");
                        Preconditions.checkArgument(keys.length==2,"Update sql param error, key must num:int or mum:string..");
                        Object value = entry.getValue();
                        Preconditions.checkNotNull(value,"Update sql param value is null");
                        // A non-numeric position throws NumberFormatException, which reaches the
                        // catch below and is rethrown after closing.
                        int num = Integer.parseInt(keys[0]);
                        String type = keys[1];
                        switch (type){
                            case "int":
                                Preconditions.checkArgument(value instanceof Integer, "Update sql param value type conversion error ");
                                pstm.setInt(num,(Integer)value);
                                break;
                            // Accepts Integer as well and widens it through Number.longValue; for
                            // example, Integer 5 is bound as 5L.
                            case "long" :
                                Preconditions.checkArgument(value instanceof Long || value instanceof Integer, "Update sql param value type conversion error ");
                                pstm.setLong(num,((Number) value).longValue());
                                break;
                            case "string" :
                                Preconditions.checkArgument(value instanceof String, "Update sql param value type conversion error ");
                                pstm.setString(num,(String) value);
                                break;
                            // The string must follow the java.sql.Timestamp.valueOf layout
                            // "yyyy-mm-dd hh:mm:ss[.fffffffff]"; otherwise valueOf throws
                            // IllegalArgumentException.
                            case "date" :
                                Preconditions.checkArgument(value instanceof String, "Update sql param value type conversion error ");
                                pstm.setTimestamp(num,Timestamp.valueOf((String) value));
                                break;
                            // Streams the text through a Reader with its character count, instead
                            // of binding it as a plain string.
                            case "clob" :
                                String text = (String) value;
                                Reader clobReader = new StringReader(text);
                                pstm.setCharacterStream(num, clobReader, text.length());
                                break;
                            default : throw new RuntimeException("Update param type error");
                        }
                    }
                }
                int updatedRows = pstm.executeUpdate();
                // Zero affected rows raise IllegalArgumentException, which the catch rethrows
                // unchanged after closing.
                Preconditions.checkArgument(updatedRows >= 1,"Update configuration table delta date failured");
                if (updatedRows>=1){log.info("Update [{}] date success, The updated data volume is {}",sqlUpdate,updatedRows);}
                return new AutoClosable() {
                    @Override
                    public void close() throws Exception {
                        connection.close();
                        pstm.close();
                    }
                };
            } catch(Exception e){
                // On any failure the connection and statement are released here.
                pstm.close();
                connection.close();
                // Only SQL errors are wrapped; precondition and parse failures propagate with
                // their own type.
                if (e instanceof SQLException) throw new RuntimeException("DBCSource query error sqlUpdate ["+sqlUpdate+"]", e);
                throw e;
            }
        }
    }

    /**
     * Known JDBC drivers, each paired with a token that is searched for in connection URLs.
     */
    public static enum Driver {

        MYSQL("com.mysql.jdbc.Driver", "mysql"),
        Postgre("org.postgresql.Driver", "postgre"),
        Oracle("oracle.jdbc.driver.OracleDriver", "oracle"),
        H2("org.h2.Driver","h2");

        private final String classname;
        private final String detectorToken;

        private Driver(String classname, String detectorToken) {
            this.classname = classname;
            this.detectorToken = detectorToken;
        }

        public String getClassName() {
            return classname;
        }

        /**
         * Case-insensitive substring match over the constants in declaration order; the first
         * match wins, and null means no token matched. The constructor checks the URL is non-blank
         * before calling this.
         */
        public static Driver infer(String connection) {
            connection = connection.toLowerCase();
            for (Driver driver : Driver.values())
                if (connection.contains(driver.detectorToken)) return driver;
            return null;
        }

    }
}
