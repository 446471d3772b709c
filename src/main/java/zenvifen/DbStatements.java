/*
 * Loads the SQL statements stored in the database for one component into an in-memory map, then
 * serves them by business nick. A caller builds it with a logger, calls initializeStatements with
 * a component name and an open connection, and then calls getStatementByNick. The map filled
 * during loading is the only state shared between those calls. Load errors are logged, not thrown,
 * so any nick not loaded by then yields null plus a severe log entry.
 */
package zenvifen;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class DbStatements {

    final ElvisLogger logger;

    //sz_op_nick is the key at business level:
    final String operListReadSql = "" +
        "SELECT " +
        "   ent.*, " +
        "   op.*, " +
        "   nextop.sz_entity_name||'.'||nextop.sz_op_nick AS sz_next_operation_nick, " +
        "   prevop.sz_entity_name||'.'||prevop.sz_op_nick AS sz_previous_operation_nick " +
        "FROM " +
        "   system.db_operations op " +
        "   INNER JOIN " +
        "   system.db_entities ent " +
        "   ON " +
        "   (ent.sz_ent_name = op.sz_entity_name) " +
        "   LEFT JOIN " +
        "   system.db_operations nextop " +
        "   ON " +
        "   (nextop.n0_op_id = op.n0_next_operation_id) " +
        "   LEFT JOIN " +
        "   system.db_operations prevop " +
        "   ON " +
        "   (prevop.n0_op_id = op.n0_previous_operation_id) " +
        "WHERE " +
        "   op.dt_deleted_when IS NULL " +
        " AND " +
        "   ent.dt_deleted_when IS NULL " +
        " AND  " +
        " op.sz_component_name = ?;";

    public DbStatements(ElvisLogger logger) {
        this.logger = logger;
    }

    /**
     * Any exception from loading is caught and logged here, so the caller only learns of a failed
     * load through the log.
     */
    public void initializeStatements(String component, Connection conn) {
        try {
            loadStatements(component, conn);
        } catch (Exception ex) {
            logger.severe("Exception raised by method loadStatements():");
            logger.logException(ex);
        }
    }

    /**
     * Keyed by sz_op_nick. If two rows share a nick, the later row overwrites the earlier one, and
     * the query has no ORDER BY, so which one wins is not fixed.
     */
    private HashMap<String, String> statementDefMap = new HashMap<>();
    
    private void loadStatements(String componentName, Connection dbConnection) throws SQLException {

        ResultSet operationsResSet;

        // Rejects a null connection, or one that fails the validity check within one second,
        // before any query is prepared.
        if (dbConnection == null) {
            throw new IllegalArgumentException("Input parameter 'Connection dbConnection' is NULL");
        } else if (dbConnection.isValid(1) == false) {
            throw new SQLException("Input 'Connection dbConnection' is not valid");
        }

        PreparedStatement readOperationsStmt = dbConnection.prepareStatement(operListReadSql);

        readOperationsStmt.setString(1, componentName);
        operationsResSet = readOperationsStmt.executeQuery();

        if (operationsResSet == null || operationsResSet.isAfterLast()) {
            logger.severe(
                new StringBuilder("No statement could be read from DB for component ").
                    append(componentName).toString());
        } else {

            String statementName;
            String sqlquery;

            // Load statement code from DB
            while (operationsResSet.next()) {

                // Each row is stored under its nick, with its sz_op_sql_code text as the value.
                statementName = operationsResSet.getString("sz_op_nick");
                sqlquery = operationsResSet.getString("sz_op_sql_code");

                logger.info(new StringBuilder("===>>> Statement name: ").
                    append(statementName).toString());

                // STATEMENT NICK, STATEMENT DEFINITION
                
                statementDefMap.put(statementName, sqlquery);
                
            } // end while(operationsResSet.next()) {
        }
    }


    
    /** Utility getter, returns a SQL DML statement of the loaded set.
     * 
     * @param stmNick the DML statement business nick (seeded in the DB)
     * @return the SQL DML string to be used in a PreparedStatement.
     * If the input nick does not exist, it returns NULL and stores a severe
     * error in the logger.
     */
    public String getStatementByNick(String stmNick) {
        // Returns null when the nick is unknown and also when its stored SQL was null; both cases
        // log the same message.
        String stmt = statementDefMap.get(stmNick);
        if (stmt == null) {

            logger.severe(
                new StringBuilder("Statement nick ").
                    append(stmNick).
                    append(" does not exist!!!!!").toString());

            return null;
        } else {
            return stmt;
        }
    }
        
}
