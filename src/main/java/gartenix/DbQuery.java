/*
 * Runs SQL text against numbered JDBC connections kept by DbStatement and returns the outcome as a
 * string: key=value lines, a JSON array, or one first-column value, including for statements
 * registered under a nick and run through DbStatement.executeCommand. Each method fetches the
 * connection and synchronizes on that Connection object, so calls sharing a connection run one at
 * a time. On a PSQLException a method asks DbStatement.reconnect to replace the connection,
 * fetches it again and retries a bounded number of times. Failures mostly come back as the
 * sentinel strings "SQL ERROR" and " NO RECORD FOUND" (with a leading space), or as -1 or null,
 * while commit, rollback and setAutoCommit throw SQLException.
 */
package gartenix;

import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.ElvisLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;

import lombok.SneakyThrows;

import org.postgresql.util.PSQLException;

public class DbQuery {
    /**
     * Read once when the class is initialized, so a later change to the logger level is not seen
     * here; the nick methods compare it with LOG_LEVEL_FINEST before logging the full query
     * result.
     */
    private static final int logLevelInt = BaseElvis.logger.getLogLevelInt();

    /**
     * update the database
     *
     * @param query      the SQL statement
     * @param connNumber connection number
     * @return the number of affected rows, or -1 on error
     */
    @SneakyThrows
    public static int update(String query, int connNumber) {
        Connection conn = DbStatement.getConnection(connNumber);
        BaseElvis.logger.finest("EXECUTING SQL:" + query);
        // The lock is on the connection that was fetched before any reconnect. A reconnect during
        // the loop keeps holding the old object's monitor, while the retry uses the connection
        // fetched after the reconnect.
        synchronized (conn) {
            // With 2, a failure followed by a successful reconnect drops the count to 1 and runs
            // the update again; a second such failure drops it to 0, ends the loop and returns -1,
            // so there are at most two attempts.
            int retry = 2;
            while (retry > 0) {
                try (Statement stmt = conn.createStatement()) {
                    // A successful update returns its row count straight out of the loop and the
                    // lock.
                    return stmt.executeUpdate(query);
                } catch (Exception e) {
                    BaseElvis.logger.logException(e);
                    // Only PostgreSQL driver errors lead to a reconnect; any other exception, or a
                    // failed reconnect, breaks out at once and the method returns -1.
                    if (e instanceof PSQLException) {
                        if (DbStatement.reconnect(connNumber, conn)) {
                            retry--;
                            // reconnect stores a new connection under the number, so it must be
                            // fetched again for the retry.
                            conn = DbStatement.getConnection(connNumber);
                            continue;
                        }
                    }
                    break;
                }
            }
        }
        return -1;
    }

    /**
     * execute a SQL statement
     *
     * @param text       the SQL statement
     * @param connNumber connection number
     * @return "DONE" or the rows of data as a string delimited by \n
     */
    @SneakyThrows
    public static String freeQuery(String text, int connNumber, DbQueryResponse qResponse) {
        ResultSet rs = null;
        int row = 0;
        String retValue, colNames[];
        StringBuffer sb = new StringBuffer("");

        // A null connection gets one delayed reconnect attempt; if the number still has no
        // connection, the caller gets "SQL ERROR" with code 400.
        Connection conn = DbStatement.getConnection(connNumber);
        if (conn == null) {
            BaseElvis.logger.warning("Connection number " + connNumber + " is NULL. Try reconnect");
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
            if (DbStatement.reconnect(connNumber, conn))
                conn = DbStatement.getConnection(connNumber);
        }

        if (conn == null) {
            if (qResponse != null) {
                qResponse.code = 400;
                qResponse.msg = "Reconnect Failed";
            }
            return "SQL ERROR";
        }

        synchronized (conn) {
            // Counting: when reconnects succeed, connection errors take retry 3→2→1→0, and the
            // third failure returns "SQL ERROR" from inside the catch. When reconnects fail, the
            // retry-count check is skipped, so retry 0 still runs the loop once more; that failure
            // drops it to -1, the loop exits, and the tail returns "SQL ERROR".
            int retry = 3;
            while (retry >= 0) {
                try (Statement stmt = conn.createStatement();) {

                    // execute returns true only when the first result is a ResultSet; update, DDL
                    // and other statements take the else branch and return "DONE".
                    if (stmt.execute(text)) {
                        rs = stmt.getResultSet();
                        ResultSetMetaData rsmd = rs.getMetaData();
                        int cCount = rsmd.getColumnCount();
                        // Sized one larger so the array index matches JDBC's 1-based column
                        // numbers; slot 0 stays empty.
                        colNames = new String[cCount + 1];
                        int i = 0;
                        for (i = 1; i <= cCount; i++)
                            colNames[i] = rsmd.getColumnName(i);

                        // Rows are joined by \n, while columns in a row are appended with no
                        // separator. Example: columns id and name with row (1, "a") give
                        // "id=1name=a". A SQL NULL makes getString return null, which StringBuffer
                        // appends as "null".
                        while (rs.next()) {
                            if (row > 0)
                                sb.append("\n");
                            for (i = 1; i <= cCount; i++) {
                                sb.append(colNames[i]);
                                sb.append("=");
                                sb.append(rs.getString(i));
                            }
                            row++;
                        }
                        BaseElvis.logger.finest("RESULT: " + sb.toString());
                        // Leaves the loop with retry still above zero, so the tail returns the
                        // rows, or " NO RECORD FOUND" when there are none.
                        break;

                    } else {
                        BaseElvis.logger.finest("freeQuery executed, no result to return");
                        if (qResponse != null) {
                            qResponse.code = 200;
                            qResponse.msg = "OK";
                        }
                        return "DONE";
                    }
                } catch (Exception e) {
                    BaseElvis.logger.logException(e);
                    BaseElvis.logger.severe("SQL error! retry is " + retry);
                    if (e instanceof PSQLException) {
                        BaseElvis.logger.logException(e);
                        // Only driver errors whose message mentions "connection" count as a lost
                        // connection and are retried; any other PostgreSQL error returns code 450
                        // at once.
                        if (e.getMessage().toLowerCase().contains("connection")) {
                            // reconnect
                            retry--;
                            // close connection anyway
                            if (qResponse != null) {
                                qResponse.code = 400;
                                qResponse.msg = e.getMessage();
                            }
                            DbStatement.CloseConnection(connNumber);

                            try {
                                Thread.sleep(500);
                            } catch (Exception ex) {
                            }

                            // After a failed reconnect the loop waits a second and tries again
                            // with the same conn object, because nothing new was fetched.
                            if (!DbStatement.reconnect(connNumber, conn)) {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception ex) {
                                }
                                continue;
                            }
                            // Reached only after a successful reconnect; the statement is then
                            // retried on the fresh connection, unless the count below is used up.
                            conn = DbStatement.getConnection(connNumber);
                        } else {

                            retry = 0;
                            if (qResponse != null) {
                                qResponse.code = 450;
                                qResponse.msg = e.getMessage();
                            }
                            return "SQL ERROR";
                        }

                        if (retry <= 0) {
                            BaseElvis.logger.warning("(IN) Retry was not successful. Return SQL ERROR to caller");
                            if (qResponse != null) {
                                qResponse.code = 400;
                                qResponse.msg = e.getMessage();
                            }
                            retValue = "SQL ERROR";
                            return retValue;
                        } else
                            continue;
                    } else {
                        // Exceptions that do not come from the PostgreSQL driver are not retried
                        // and report code 499.
                        if (qResponse != null) {
                            qResponse.code = 499;
                            qResponse.msg = e.getMessage();
                        }
                        return "SQL ERROR";
                    }
                }
            }

            BaseElvis.logger.finest("semaphore released");
            // In this case qResponse is not written, so it keeps the code and message set by the
            // last failed attempt.
            if (retry <= 0) {
                BaseElvis.logger.warning("(OUT) Retry was not successful. Return SQL ERROR to caller");
                retValue = "SQL ERROR";
            } else {
                // The query returned a result set with no rows; this is still reported to the
                // caller as code 200.
                if (row < 1) {
                    if (qResponse != null) {
                        qResponse.code = 200;
                        qResponse.msg = "OK";
                    }
                    retValue = " NO RECORD FOUND";
                } else {
                    if (qResponse != null) {
                        qResponse.code = 200;
                        qResponse.msg = "OK";
                    }
                    retValue = sb.toString();
                }
            }
            return retValue;
        }
    }

    /**
     * Same as the three-argument form, but nothing reports a status code or message.
     */
    public static String freeQuery(String text, int connNumber) {
        return freeQuery(text, connNumber, null);
    }

    /**
     * <p>
     * esegue una query ritornando i dati in un JSON array.
     */
    @SneakyThrows
    public static String freeQueryJsonArray(String text, int connNumber) {
        Connection conn = DbStatement.getConnection(connNumber);
        ResultSet rs = null;

        // The result of reconnect is ignored. If the connection is still null, the caller gets
        // "SQL ERROR".
        if (conn == null) {
            BaseElvis.logger.warning("TENTO RI-CONNESSIONE ");
            DbStatement.reconnect(connNumber, conn);
            conn = DbStatement.getConnection(connNumber);
        }
        if (conn == null)
            return "SQL ERROR";

        // Connection 1 lets PostgreSQL build the JSON itself; any other connection number maps the
        // rows in Java through QueryHelper and Gson.
        if (connNumber == 1) {
            BaseElvis.logger.finest("JSON Local Query:" + text);
            Statement stmt = null;
            String retValue = null;
            // The caller's text becomes a subquery, so it must be a single SELECT with no trailing
            // semicolon. Example: "select id from t" becomes "SELECT
            // array_to_json(array_agg(row_to_json(t))) FROM (select id from t) t". With zero rows
            // array_agg yields NULL, so getString returns null and the caller gets " NO RECORD
            // FOUND".
            String s = "SELECT array_to_json(array_agg(row_to_json(t))) FROM (" + text + ") t";
            synchronized (conn) {
                // Same bound as the other branch and freeQueryFast: the first failure with a
                // successful reconnect retries once, and the second returns "SQL ERROR" from
                // inside the catch.
                int retry = 2;
                while (retry > 0) {
                    BaseElvis.logger.finest("EXECUTING SQL:" + s);
                    try {
                        // This Statement is not closed by try-with-resources, unlike the other
                        // branch, but by the finally block below.
                        stmt = conn.createStatement();
                        rs = stmt.executeQuery(s);
                        if (rs.next()) {
                            retValue = rs.getString(1);
                        }
                        break;
                    } catch (Exception e) {
                        BaseElvis.logger.logException(e);
                        if (e instanceof PSQLException) {
                            if (DbStatement.reconnect(connNumber, conn)) {
                                retry--;
                                if (retry == 0)
                                    return "SQL ERROR";
                                conn = DbStatement.getConnection(connNumber);
                                continue;
                            }
                            // A PSQLException with a failed reconnect also returns "SQL ERROR".
                            return "SQL ERROR";
                        }
                        // Exceptions that are not PSQLException are not retried.
                        return "SQL ERROR";
                    } finally {
                        if (stmt != null) {
                            try {
                                stmt.close();
                            } catch (SQLException ex) {
                                BaseElvis.logger.logException(ex);
                            }
                        }
                    }
                }
            }

            if (retValue == null)
                retValue = " NO RECORD FOUND";

            BaseElvis.logger.finest("RESULT: " + retValue);
            return retValue;
        } else {
            String retValue = null;
            BaseElvis.logger.finest("EXECUTING SQL:" + text);
            synchronized (conn) {
                int retry = 2;
                while (retry > 0) {
                    try (Statement stmt = conn.createStatement();) {
                        // A statement that yields no result set returns " NO RECORD FOUND" here,
                        // while freeQuery returns "DONE" for it.
                        if (stmt.execute(text)) {
                            rs = stmt.getResultSet();
                            // mapRecords turns the rows into a list of maps, which Gson writes as
                            // a JSON array.
                            List<Map<String, Object>> jresult = QueryHelper.mapRecords(rs);
                            retValue = BaseElvis.gson.toJson(jresult);
                            BaseElvis.logger.finest("RESULT: " + retValue);
                            break;
                        } else {
                            retValue = " NO RECORD FOUND";
                            BaseElvis.logger.info(retValue);
                            break;
                        }

                    } catch (Exception e) {
                        BaseElvis.logger.logException(e);
                        if (e instanceof PSQLException) {
                            if (DbStatement.reconnect(connNumber, conn)) {
                                retry--;
                                if (retry == 0)
                                    return "SQL ERROR";
                                conn = DbStatement.getConnection(connNumber);
                                continue;
                            }
                        }
                        return "SQL ERROR";
                    }
                }
            }
            return retValue;
        }

    }

    /**
     * execute a SQL statement and return the first column of the first row
     *
     * @param text       the SQL statement to execute
     * @param connNumber connection number
     * @return the first column of the first row
     */
    @SneakyThrows
    public static synchronized String freeQueryFast(String text, int connNumber) {
        // Being static synchronized, this method also holds the DbQuery class lock, so all
        // freeQueryFast calls run one at a time across every connection, besides the
        // per-connection lock below.
        ResultSet rs = null;
        String retValue = null;

        Connection conn = DbStatement.getConnection(connNumber);
        synchronized (conn) {
            int retry = 2;
            while (retry > 0) {
                BaseElvis.logger.finest("EXECUTING SQL:" + text);
                try (Statement statement = conn.createStatement();) {
                    if (statement.execute(text)) {
                        rs = statement.getResultSet();
                        // Only the first column of the first row is read and any further rows are
                        // ignored. A SQL NULL in that cell leaves retValue null, so the caller
                        // gets " NO RECORD FOUND", the same as for no rows.
                        if (rs.next())
                            retValue = rs.getString(1);
                        break;
                    } else
                        return " NO RECORD FOUND";
                } catch (Exception e) {
                    BaseElvis.logger.logException(e);
                    if (e instanceof PSQLException) {
                        if (DbStatement.reconnect(connNumber, conn)) {
                            retry--;
                            if (retry == 0)
                                return "SQL ERROR";
                            conn = DbStatement.getConnection(connNumber);
                            continue;
                        }
                        // As in the JSON branch, a failed reconnect returns "SQL ERROR".
                        return "SQL ERROR";
                    }
                    return "SQL ERROR";
                }
            }
        }

        if (retValue == null)
            retValue = " NO RECORD FOUND";

        BaseElvis.logger.finest("RESULT: " + retValue);
        return retValue;
    }

    /**
     * executes the statement registered under the nick and returns the first
     * column of the first row
     */
    public static String freeQueryByNick(Object parm) {
        String logLine;

        // instanceof is false for null, so a null argument also ends here and returns null.
        if (!(parm instanceof DbAccessByNick)) {
            BaseElvis.logger.severe("Input param 'Object parm' null or not a DbAccessByNick instance");
            return null;
        }
        DbAccessByNick dbn = (DbAccessByNick) parm;

        DbStatement dbStatement;
        try {
            // A statement not found (null) and an SQLException from the lookup both return null to
            // the caller.
            dbStatement = DbStatement.getStatement(dbn.szNickName, 1);
            if (dbStatement == null)
                return null;

        } catch (SQLException e) {
            BaseElvis.logger.logException(e);
            return null;
        }

        // Builds a log line such as "(id: 5, shop: 2, )" from the parameters; the trailing
        // separator is kept.
        logLine = "(";
        {
            BaseElvis.logger.info("Received query by nick: " + dbn.szNickName);
            for (String key : dbn.paramValuesMap.keySet())
                logLine += key + ": " + dbn.paramValuesMap.get(key) + ", ";
            BaseElvis.logger.info(logLine + ")");
        }

        String responseName = "";
        // The configured response name, or an empty string when none is set as a String, is the
        // first part of the result map key below.
        Object responseNameObj = DbStatement.getStatementConfigProperty(dbn.szNickName, "sz_response_name");
        if (responseNameObj instanceof String)
            responseName = (String) responseNameObj;

        DbMessage dbMessage = new DbMessage(dbn.paramValuesMap, dbn.szNickName, null);
        // The lock is on the statement's own connection, found through its connection id, and not
        // on connection 1.
        Connection conn = DbStatement.getConnection(dbStatement.getConnId());
        Map<String, CachedRowSet> resultsMap;

        synchronized (conn) {
            resultsMap = DbStatement.executeCommand(dbMessage, dbStatement.getConnId(), 0);
        }

        // executeCommand reports failures through the message object, so they are read back from
        // it here.
        String errorString = dbMessage.getErrorMessage();
        Throwable throwed = dbMessage.getThrowable();

        // An error message with no throwable is only logged, and the lookup still tries to read a
        // result.
        if (errorString == null && throwed == null)
            BaseElvis.logger.info("No error occurred. LOOKUP OK!");
        else {
            BaseElvis.logger.severe("Error message: " + errorString);
            if (throwed != null) {
                BaseElvis.logger.logThrowable(throwed);
                String retValue = "SQL ERROR";
                return retValue;
            }
        }

        if (resultsMap == null) {
            BaseElvis.logger.severe("Result map is NULL");
            return null;
        }
        BaseElvis.logger.info("Result map size is " + resultsMap.size());
        // Keys are "responseName|commandName"; for example, response name PRICE with command name
        // getPrice gives "PRICE|getPrice", and with no response name configured the key is
        // "|getPrice".
        CachedRowSet resultSet = resultsMap.get(responseName + "|" + dbMessage.commandName);
        if (resultSet == null) {
            BaseElvis.logger.severe("Result set is NULL");
            return null;
        }

        BaseElvis.logger.info("Results: ");
        try {
            // The buffer is sized from the row count, but only the first cell of the first row is
            // appended.
            StringBuffer sb = new StringBuffer(resultSet.size() * 1024);

            // An empty row set gives " NO RECORD FOUND"; a SQL NULL in the first cell returns
            // null.
            if (!resultSet.next())
                return " NO RECORD FOUND";

            String result;
            result = resultSet.getString(1);
            sb.append(result);
            String toReturn = sb.toString();
            if (logLevelInt == ElvisLogger.LOG_LEVEL_FINEST)
                BaseElvis.logger.finest("QUERY RESULT " + toReturn);
            return toReturn;
        } catch (Exception ex) {
            BaseElvis.logger.logException(ex);
            return null;
        }
    }

    @SneakyThrows
    public static String freeQueryByNickJson(Object parm) {

        if (!(parm instanceof DbAccessByNick)) {
            BaseElvis.logger.severe("Input param 'Object parm' null or not a DbAccessByNick instance");
            return null;
        }
        DbAccessByNick dbn = (DbAccessByNick) parm;

        DbStatement dbStatement;
        try {
            dbStatement = DbStatement.getStatement(dbn.szNickName, 1);
            if (dbStatement == null)
                return null;

        } catch (SQLException e) {
            BaseElvis.logger.logException(e);
            return null;
        }

        String logLine = "(";
        {
            BaseElvis.logger.info("Received query by nick_json: " + dbn.szNickName);
            for (String key : dbn.paramValuesMap.keySet())
                logLine += key + ": " + dbn.paramValuesMap.get(key) + ", ";
            BaseElvis.logger.info(logLine + ")");
        }

        String responseName = "";
        Object responseNameObj = DbStatement.getStatementConfigProperty(dbn.szNickName, "sz_response_name");
        if (responseNameObj instanceof String)
            responseName = (String) responseNameObj;

        DbMessage dbMessage = new DbMessage(dbn.paramValuesMap, dbn.szNickName, null);
        Connection conn = DbStatement.getConnection(dbStatement.getConnId());
        Map<String, CachedRowSet> resultsMap = null;

        // Unlike freeQueryByNick, an exception from executeCommand is caught here and leads to a
        // manual reconnect of the statement's connection, followed by one more run.
        try {
            synchronized (conn) {
                resultsMap = DbStatement.executeCommand(dbMessage, dbStatement.getConnId(), 0);
            }
        } catch (Exception ex) {
            // proviamo a riconnetterci
            DbConnInfo[] connectionPool = DbStatement.getConnectionPool();
            // Only the pool entry whose id matches the statement's connection is rebuilt; errors
            // inside the loop are logged, resultsMap then stays null, and the method returns null
            // below.
            for (DbConnInfo c : connectionPool) {
                try {
                    if (c.id == dbStatement.getConnId()) {
                        // Driver classes other than the PostgreSQL one are loaded by name so that
                        // DriverManager can find them.
                        if (c.jdbcname != null && !c.jdbcname.equalsIgnoreCase("org.postgresql.Driver"))
                            Class.forName(c.jdbcname);
                        BaseElvis.logger.info(c.getDescr());
                        Connection newConn = DriverManager.getConnection(c.connstr);
                        if (c.jdbcname == null || "org.postgresql.Driver".equalsIgnoreCase(c.jdbcname)) {
                            try (Statement stmt2 = newConn.createStatement();) {
                                // 5 * 60 * 1000 = 300000 ms, so each statement on the new
                                // PostgreSQL connection is capped at five minutes.
                                stmt2.executeUpdate("SET statement_timeout TO " + 5 * 60 * 1000);
                            } catch (Exception exx) {
                                BaseElvis.logger.logException(exx);
                            }
                        }
                        // Named placeholders of the form :<name> become JDBC "?" markers; the
                        // non-greedy match stops at the first ">", and DOTALL lets a name span
                        // lines. Example: "where id = :<id> and x = :<x>" becomes "where id = ?
                        // and x = ?".
                        Pattern pat = Pattern.compile(":<.*?>", Pattern.DOTALL);
                        for (DbStatement dbs : c.statements) {

                            String s = pat.matcher(dbs.normalizedSql).replaceAll("?");

                            // Every statement bound to this connection is prepared again on the
                            // new connection, so it no longer refers to the failed one.
                            dbs.preparedStatement = newConn.prepareStatement(s);
                        }
                        DbStatement.addConnection(c.id, newConn);
                        // riprova
                        synchronized (newConn) {
                            resultsMap = DbStatement.executeCommand(dbMessage, dbStatement.getConnId(), 0);
                            // The break leaves the for loop, so the command is run again only
                            // once.
                            break;
                        }
                    }
                } catch (Exception exx) {
                    BaseElvis.logger.logException(exx);
                }
            }
        }

        String errorString = dbMessage.getErrorMessage();
        Throwable throwed = dbMessage.getThrowable();

        if (errorString == null && throwed == null)
            BaseElvis.logger.info("No error occurred. LOOKUP OK!");
        else {
            BaseElvis.logger.severe("Error message: " + errorString);
            if (throwed != null) {
                BaseElvis.logger.logThrowable(throwed);
                String retValue = "SQL ERROR";
                return retValue;
            }
        }

        if (resultsMap == null) {
            BaseElvis.logger.severe("Result map is NULL");
            return null;
        }
        BaseElvis.logger.info("Result map size is " + resultsMap.size());
        CachedRowSet resultSet = resultsMap.get(responseName + "|" + dbMessage.commandName);
        if (resultSet == null) {
            BaseElvis.logger.severe("Result set is NULL");
            return null;
        }
        BaseElvis.logger.info("Results: ");
        try {
            // The same mapping as in freeQueryJsonArray: mapRecords turns the cached rows into a
            // list of maps, which Gson writes as a JSON array.
            List<Map<String, Object>> x = QueryHelper.mapRecords(resultSet);
            String toReturn = BaseElvis.gson.toJson(x);

            if (logLevelInt == ElvisLogger.LOG_LEVEL_FINEST)
                BaseElvis.logger.finest("QUERY RESULT " + toReturn);
            return toReturn;
        } catch (Exception ex) {
            BaseElvis.logger.logException(ex);
            return null;
        }
    }

    /**
     * effettuo commit su connessione
     */
    public static void commit(int connNumber) throws SQLException {
        Connection conn = DbStatement.getConnection(connNumber);
        synchronized (conn) {
            // At most two attempts: the first PSQLException with a successful reconnect retries,
            // and the second throws. Other SQLExceptions from commit are not caught and reach the
            // caller unchanged.
            int retry = 2;
            while (retry > 0) {
                try {
                    conn.commit();
                } catch (PSQLException ex) {
                    BaseElvis.logger.logException(ex);
                    // When reconnect fails, the exception is rethrown as an SQLException.
                    if (DbStatement.reconnect(connNumber, conn)) {
                        retry--;
                        if (retry == 0)
                            throw new SQLException(ex);
                        continue;

                    }
                    throw new SQLException(ex);
                }
                break;
            }
        }

    }

    /**
     * effettuo rollback su connessione
     */
    public static void rollback(int connNumber) throws SQLException {
        Connection conn = DbStatement.getConnection(connNumber);
        synchronized (conn) {
            // Same retry scheme as commit: two attempts after PSQLExceptions with successful
            // reconnects, the original wrapped in a new SQLException, and other SQLExceptions
            // passed through.
            int retry = 2;
            while (retry > 0) {
                try {
                    conn.rollback();
                } catch (PSQLException ex) {
                    BaseElvis.logger.logException(ex);
                    if (DbStatement.reconnect(connNumber, conn)) {
                        retry--;
                        if (retry == 0)
                            throw new SQLException(ex);
                        continue;
                    }
                    throw new SQLException(ex);
                }
                break;
            }
        }
    }

    /**
     * @param set        true/false
     */
    public static void setAutoCommit(boolean set, int connNumber) throws SQLException {
        Connection conn = DbStatement.getConnection(connNumber);
        synchronized (conn) {
            // Same retry scheme as commit and rollback, applied to switching auto-commit on or
            // off.
            int retry = 2;
            while (retry > 0) {
                try {
                    conn.setAutoCommit(set);
                } catch (PSQLException ex) {
                    BaseElvis.logger.logException(ex);
                    if (DbStatement.reconnect(connNumber, conn)) {
                        retry--;
                        if (retry == 0)
                            throw new SQLException(ex);
                        continue;
                    }
                    throw new SQLException(ex);
                }
                break;
            }
        }

    }

}
