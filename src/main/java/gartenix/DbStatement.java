package gartenix;

import com.google.gson.Gson;
import com.sun.rowset.CachedRowSetImpl;

import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.sql.RowSetMetaData;
import javax.sql.rowset.CachedRowSet;

/**
 * SQL statement class, used to validate and execute a statement, with its parameters.<br/>
 * 
 */
public final class DbStatement
{
    private static String componentName = "DbImport";
    private static ElvisLogger elvisLogger;

    /**<b>Strutture dati presenti nel metodo di inizializzazione statica
     * <code>staticInitialize()</code></b>.<br/><br/>
     * 
     * <pre>
     * {@link #statementDefMap} : {@code HashMap<String(statementName),HashMap<String(fieldName),Object(fieldValue)>>}
     *   colonne di db_entities e db_operations (es. n0_op_id, sz_type_name, sz_op_sql_code, n0_db_connection)
     *   hm_parameters
     *      {@code HashMap<String(paramNick),HashMap<String(fieldName),Object(fieldValue)>>}
     *         colonne di db_parameters (es. sz_type_name)
     *   via query su schema system : db_operations INNER JOIN db_entities, poi db_parameters per ogni operazione
     * </pre>
     * 
     * <pre>
     * {@link #stmtParamsMaps} : {@code HashMap<String(statementName),HashMap<String(paramName),String(paramType)>>}
     *         derivata da {@link #statementDefMap}
     * </pre>
     * 
     * <pre>
     * {@link #respMsgNamesMap} : {@code HashMap<String(statementName),String(responseName)>})
     *         derivata da {@link #statementDefMap}
     * </pre>
     * 
     * <pre>
     * {@link #statementMap} : {@code HashMap<String(statementName|ConnN),Object(DbStatement o eccezione)>} :
     *   popolata durante la compilazione di {@link #buildStatements(int)}.
     * </pre>
     * 
     * <pre>
     * {@link #statementWarningsMap} : {@code HashMap<String(statementName),ArrayList<String>(warningsArray)}:
     *   {@code ArrayList<String> warningsArray} contiene le stringhe di warning.
     *   Viene popolato durante l' inizializzazione statica.
     * </pre>
     * 
     * <pre>
     * {@link #stmtBuildExcept} : {@code HashMap<String(statementName),Exception(exceptionOnStatementBuild)}:
     *   in corrispondenza di ogni statementName, se c'e' stata eccezione in esecuzione prima della costruzione
     *   dello statement, contiene l' eccezione, altrimenti a null.
     * </pre>
     */
    private static HashMap<String,HashMap<String,Object>> statementDefMap = new HashMap<String,HashMap<String,Object>>(); // dai db
    private static boolean isStaticInitOk = false;
    private static HashMap<String,HashMap<String,String>> stmtParamsMaps = new HashMap<String,HashMap<String,String>>(); // dai db
    private static HashMap<String,String> respMsgNamesMap = new HashMap<String,String>(); // dai db
    private static HashMap<String,Object> statementMap = new HashMap<String,Object>(); // Map statement - contiene statement compilate o eccezioni di compilazione
    private static HashMap<String,ArrayList<String>> statementWarningsMap = new HashMap<String,ArrayList<String>>();
    private static HashMap<String,Throwable> stmtBuildExcept = new HashMap<String,Throwable>();
    private static HashMap<String,Object> emptyMap = new HashMap<String,Object>();
    private static HashSet<String> execStmtSet = new HashSet<String>();
    
    /* Private IMMUTABLE instance fields. */
    private final transient HashMap<String,Object> definitionMap;
    private final transient String originalSql;
    private final transient String nocommentSql;
    final transient String normalizedSql; // package access
    private final transient String questionParamSql;
    private final transient String statementName;
    private final transient String statementType;
    private final transient String tableName;
    private final transient String preExecStmtName;
    private final transient String postExecStmtName;
    private final transient String respMessageName;
    private final transient boolean isContextReturned;
    private final transient boolean isWriteStatement;
    transient PreparedStatement preparedStatement; // package access
    private final transient ParameterMetaData parameterMetaData;
    private transient ResultSet resultSet;
    private transient CachedRowSet cachedRowSet;
    private transient int updatedRowNum;
    private final transient HashMap<String, Integer> paramIndexesMap;
    private final transient HashMap<Integer, String> parameterNamesMap;
    private final HashMap<String, String> parameterTypesMap;
    private transient HashMap<String, Boolean> parameterBoundMap;
    
    private transient String pluginName;
    private transient String pluginMethod;
    int connId;
    boolean executionIsLocal = true;
    

    private DbStatement(int connectionNumber, String statementNameIn, String statementText, HashMap<String, String> paramTypesMapIn) throws SQLException
    {
        this(connectionNumber, statementNameIn, statementText, paramTypesMapIn, false);
    }

     /**
     * Costruttore generico. Registra lo statement costruito nella mappa degli statement.
     *
     * <p>
     * Esegue i <b>CONTROLLI</b> :<br/>
     * . parametri di input <br/>
     * . statement prepared corretto e compilabile<br/>
     * . tipi parametri congruenti con i tipi metadata dello statement<br/><br/>
     *
     * <p>
     * <b>ACQUISISCE/INIZIALIZZA</b> :<br/>
     * . nome tabella<br/>
     * . mappa descrizione parametri<br/> 
     * . statement parametrico con comandi per il backend psql<br/>
     * . mappa corrispondenza nome parametro - indice<br/>
     * . parameterMetaData<br/>
     * <br/>
     * @param connectionNumber Numero connessione DB.
     * @param statementNameIn Nome statement.
     * @param statementText SQL.
     * @param paramTypesMapIn Mappa dei tipi dei parametri (nome parametro - tipo).
     * @param isCallableStmt Se true lo statement viene preparato come CallableStatement.
     * @throws SQLException 
     */
    public DbStatement(int connectionNumber, String statementNameIn, String statementText, HashMap<String, String> paramTypesMapIn, boolean isCallableStmt) throws SQLException
    {
        try
        {
            elvisLogger.config("-------------------------------------------------------------------------------");
            elvisLogger.config("===>>> DbStatement(dbConnection=" + connectionNumber + ",'" + statementNameIn + "')");
            // simple logging
            elvisLogger.config("dbengine.DbStatement");
            // simple logging
            
            connId = connectionNumber;
            Connection dbConnection = getValidConnection(connectionNumber);
            staticInitialize(1);
            
            // -----------------------------------------------------------------------
            /**Inizio Controlli: acquisizione definizioni statement**/
            int widthTmpIndex = 0;

            // CONTROLLO: statementNameIn non null e significativo
            if ((statementNameIn != null) && (statementNameIn.length() > 2))
            {
                statementName = statementNameIn;
                // acquisisco definition map
                definitionMap = statementDefMap.get(statementName);
            }
            else
                throw new IllegalArgumentException("Input param 'String statementName' is null or empty");
            // CONTROLLO: definition map presente
            if (definitionMap == null)
                throw new IllegalArgumentException("Definition not found for statement " + statementName);

            // ================================================================
            BaseElvis.logger.info("============== GET Statement Local Execution ================");
            // These casts unbox the column values. A null bl_op_is_execution_local or
            // n0_db_connection throws here and aborts construction.
            boolean isLocal = (boolean) definitionMap.get("bl_op_is_execution_local");
            int myConnection = (int) definitionMap.get("n0_db_connection");
            BaseElvis.logger.info("============== Statement Local Execution is local? "+isLocal+" connection is "+myConnection+" ================");
            executionIsLocal = isLocal;
            // ================================================================
            
            // acquisizione tipo
            Object statementTypeObj = definitionMap.get("sz_type_name");
            // CONTROLLO: sz_type_name
            if (!(statementTypeObj instanceof String))
                throw new IllegalArgumentException("Property 'sz_type_name' not a string in statement " + statementName);
            statementType = (String)statementTypeObj; // acquisita definition map
            if ("PLUGIN".equals(statementType)){
            	// "\\x2E" is a literal dot. The text must hold exactly one dot, as in
            	// "plugin.method". Zero dots, or two or more, are rejected.
            	String [] pluginCall = statementText.split("\\x2E");
                if (pluginCall.length != 2) // formato richiesto: pluginName.methodName
                    throw new IllegalArgumentException("Need to specify pluginName.methodName, found this instead: "+statementText);

                pluginName = pluginCall[0];
                pluginMethod = pluginCall[1];
                paramIndexesMap = null;
                parameterMetaData = null;
                nocommentSql = null;
                preparedStatement = null;
                tableName = null;
                questionParamSql = null;
                respMessageName = null;
                postExecStmtName = null;
                preExecStmtName = null;
                isContextReturned = false;
                isWriteStatement = false;
                originalSql = null;
                parameterTypesMap = null;
                parameterNamesMap = null;
                normalizedSql = null;
            }
            else{

            pluginName = null;
            
            // acquisito statement text
            String stmtTextLocal = statementText;

            // CONTROLLO: statementText non null
            if (stmtTextLocal == null)
                throw new IllegalArgumentException("Input param 'String statementText' is null");
            stmtTextLocal = stmtTextLocal.trim();
            // Any text not already closed by ';' or '@' gets a ';'. A trailing '@' means "add
            // nothing": it is only removed below, so the text keeps no terminator.
            if (!stmtTextLocal.endsWith(";") && !stmtTextLocal.endsWith("@"))
            {
                StringBuilder strBuilder = new StringBuilder(stmtTextLocal);
                strBuilder.append(';');
                stmtTextLocal = strBuilder.toString();
            }
            if (stmtTextLocal.endsWith("@")) {
            	stmtTextLocal = stmtTextLocal.substring(0, stmtTextLocal.length()-1);
            }
            originalSql = stmtTextLocal;
            
            // CONTROLLO: mappa tipo parametri
            if (paramTypesMapIn == null)
                throw new IllegalArgumentException("Input param 'HashMap<String,Integer> parameterTypesMapIn' is null");
            parameterTypesMap = paramTypesMapIn;
            
            // rimuovo commenti
            Pattern commentPattern = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
            nocommentSql = commentPattern.matcher(originalSql).replaceAll("");
            elvisLogger.config("Stripped SQL text: " + nocommentSql);

            // ripulisco il testo
            String stmtNormTextTmp = nocommentSql.replaceAll("\n", " ");
            stmtNormTextTmp = stmtNormTextTmp.replaceAll("\r", " ");
            stmtNormTextTmp = stmtNormTextTmp.replaceAll("\t", " ");

            // rimuovo multiple spaces/blanks
            if (!stmtNormTextTmp.matches("\\A\\p{ASCII}*\\z"))
                throw new IllegalArgumentException("SQL contains non-ASCII chars (apart from allowed CR, LF and TAB)");
            // Spaces are collapsed repeatedly until none are doubled, so the " FROM ", " WHERE "
            // and " RETURNING " lookups see single spaces.
            while (stmtNormTextTmp.contains("  "))
                stmtNormTextTmp = stmtNormTextTmp.replaceAll("  ", " ");
            if ("SELECT".equals(statementType))
            {
                // Appending " LIMIT 2" lets execAndGetResults detect more than one row without
                // fetching them all. The trailing ';' is cut first, so "SELECT a FROM t;" becomes
                // "SELECT a FROM t LIMIT 2;".
                boolean hasTerminator = stmtNormTextTmp.endsWith(";");
                StringBuilder strBuilder = new StringBuilder(hasTerminator ? stmtNormTextTmp.substring(0, stmtNormTextTmp.length() - 1) : stmtNormTextTmp);
                strBuilder.append(hasTerminator ? " LIMIT 2;" : " LIMIT 2");
                stmtNormTextTmp = strBuilder.toString();
            }
            normalizedSql = stmtNormTextTmp;

            // acquisito statement text normalizzato
            elvisLogger.config("Normalized SQL text: " + normalizedSql);

            // costruisco SQL col sistema di paramentri preparato in Postgres (protezione anti iniezioni SQL)
            // in pratica trasforma gli schemi dei parametri (:<abcde>) in questi: ?
            commentPattern = Pattern.compile(":<.*?>", Pattern.DOTALL);
            // The reluctant match turns each ":<...>" into a single '?' and stops at the first
            // '>'. For example, ":<id> AND :<n>" becomes "? AND ?", not one '?'.
            questionParamSql = commentPattern.matcher(normalizedSql).replaceAll("?");
            // simple logging
            elvisLogger.config("Question mark param SQL text: " + questionParamSql);
            // simple logging
            
            // genero flag 'statement parametrico che ritorna contesto'
            String normalizedSqlUp = normalizedSql.toUpperCase();
            // RETURNING is matched with surrounding spaces on the upper-cased, space-collapsed
            // text. The statement then runs as a query, and its first row is copied back into the
            // message context.
            if (normalizedSqlUp.contains(" RETURNING "))
                isContextReturned = true;
            else
                isContextReturned = false;

            // simple logging
            elvisLogger.config("Statement returns context: " + isContextReturned);
            // simple logging

            // genero flag 'comando di scrittura (INSERT/UPDATE/...)'
            if ((!normalizedSqlUp.startsWith("SELECT")) || normalizedSqlUp.startsWith("INSERT INTO") || normalizedSqlUp.startsWith("UPSERT INTO") || normalizedSqlUp.startsWith("UPDATE"))
                isWriteStatement = true;
            else
                isWriteStatement = false;

            // simple logging
            elvisLogger.config("Statement writes data: " + isWriteStatement);
            // simple logging

            // acquisisco il nome della tabella
            int tableNameStartPos = -1;
            int tableNameStopPos = -1;
            if (normalizedSqlUp.startsWith("SELECT") || normalizedSqlUp.startsWith("DELETE"))
            {
                // The last " FROM " is used, so a FROM inside an earlier subquery or select list
                // does not decide the table name.
                int fromLastPosition = normalizedSqlUp.lastIndexOf(" FROM ");
                if (fromLastPosition < 0)
                    throw new IllegalArgumentException("SQL starts with SELECT/DELETE but contains no FROM clause");
                tableNameStartPos = fromLastPosition + " FROM ".length();
            }
            else if (normalizedSqlUp.startsWith("INSERT INTO"))
                tableNameStartPos = normalizedSqlUp.indexOf(' ', "INSERT INTO".length());
            else if (normalizedSqlUp.startsWith("UPSERT INTO"))
                tableNameStartPos = normalizedSqlUp.indexOf(' ', "UPSERT INTO".length());
            else
                tableNameStartPos = normalizedSqlUp.indexOf(' ');
            // A start of 0 or less means no separating space was found, for example a one-word
            // statement.
            if (tableNameStartPos <= 0 || tableNameStartPos >= normalizedSqlUp.length())
                throw new IllegalArgumentException("SQL: could not find table name in SQL text");
            // The table name ends at the next space, or at ';' if there is none. For "DELETE FROM
            // t;" the start is after " FROM " and the stop is the ';', giving "t".
            tableNameStopPos = normalizedSqlUp.indexOf(" ", tableNameStartPos + 1);
            if (tableNameStopPos < 0)
                tableNameStopPos = normalizedSqlUp.indexOf(";", tableNameStartPos + 1);
            if (tableNameStopPos <= 0 || tableNameStopPos > normalizedSqlUp.length() || tableNameStopPos <= tableNameStartPos)
                throw new IllegalArgumentException("SQL: could not find table name in SQL text");

            String tableNameTmp = normalizedSql.substring(tableNameStartPos, tableNameStopPos);
            this.tableName = tableNameTmp.trim();

            // simple logging
            elvisLogger.config("Table name: '" + tableName + "'");
            
            /************* CONTROLLO REGOLE GENERALI **********************
             * Regole applicate a normalizedSql
             *     1. Presenza di clausole (predicati) dopo il primo WHERE 
             *     2. Presenza di clausole (predicati) prima del primo WHERE
             */

            HashSet<String> afterWhereSqlS = new HashSet<String>();
            HashSet<String> beforeWhereSqlS = new HashSet<String>();
            HashSet<String> forbidWhereSqlS = new HashSet<String>();
            
                forbidWhereSqlS.add("DT_CREATED_WHEN ="); 
                int firstWhereIndex = normalizedSqlUp.indexOf(" WHERE ");

                // ******  Ricerca PRESENZA di clausole SQL dopo il primo WHERE  *******
                for (Iterator<String> sqlIter = afterWhereSqlS.iterator(); sqlIter.hasNext();)
                {
                    String clauseStr = sqlIter.next();
                    int clauseIndex = normalizedSqlUp.lastIndexOf(clauseStr);
                    if (clauseIndex < 0 || clauseIndex <= firstWhereIndex)
                        throw new IllegalArgumentException("The following SQL clause is NOT present AFTER the first WHERE: " + clauseStr);
                }
                
                // ******  Ricerca PRESENZA di clausole SQL prima del primo WHERE  *******
                for (Iterator<String> sqlIter = beforeWhereSqlS.iterator(); sqlIter.hasNext();)
                {
                    String clauseStr = sqlIter.next();
                    int clauseIndex = normalizedSqlUp.lastIndexOf(clauseStr);
                    if ((clauseIndex < 0) || ((clauseIndex >= firstWhereIndex)))
                        throw new IllegalArgumentException("The following SQL clause is NOT present BEFORE the first WHERE: " + clauseStr);
                }
            /************* FINE CONTROLLO REGOLE GENERALI *****************/

            // prepared statement solo se la connessione e' attiva
        	if( dbConnection != null){
        		// A callable statement is prepared only here. Re-preparation after reconnect
        		// always uses prepareStatement.
        		if(isCallableStmt)	        		
        			preparedStatement = dbConnection.prepareCall(questionParamSql);
        		else
        			preparedStatement = dbConnection.prepareStatement(questionParamSql);
        	}
            /**Fine Controlli: acquisizione definizioni statement**/
            // -----------------------------------------------------------------------
            

            // -----------------------------------------------------------------------
            /**Inizio controlli: controlli Statement (allocato)**/
            
            // popolo la mappa obbligatoria dei parametri
            int stopParamIndex = -1;
            int paramIndex = 0;
            this.parameterBoundMap = new HashMap<String, Boolean>();
            HashMap<String, Integer> paramIndexMapTmp = new HashMap<String, Integer>();
            HashMap<Integer, String> paramNamesMapTmp = new HashMap<Integer, String>();
            // Scans ":<name>" markers left to right and numbers them from 1 in order of
            // appearance, which matches the '?' order produced from questionParamSql. For "a =
            // :<x> AND b = :<y>" this gives x=1, y=2. If a name repeats, name->index keeps its
            // last index, while index->name keeps every position.
            while ((widthTmpIndex = normalizedSql.indexOf(":<", stopParamIndex + 1)) >= 0)
            {
                stopParamIndex = normalizedSql.indexOf(">", widthTmpIndex + 1);
                if (stopParamIndex > widthTmpIndex)
                {
                    paramIndex++;
                    String paramName = normalizedSql.substring(widthTmpIndex + 2, stopParamIndex);
                    paramIndexMapTmp.put(paramName, paramIndex);
                    paramNamesMapTmp.put(paramIndex, paramName);
                }
            }
            this.paramIndexesMap = paramIndexMapTmp;
            this.parameterNamesMap = paramNamesMapTmp;
            
            // simple logging
            elvisLogger.config("Parameter name/index map: " + this.paramIndexesMap);
            elvisLogger.config("Parameter index/name map: " + this.parameterNamesMap);
            // simple logging

            if( preparedStatement == null) { //Eseguo solo il preprocessamento del prepared Statement
                parameterMetaData = null;
                postExecStmtName = null;
                preExecStmtName = null;
                respMessageName = null;
                // registro lo statement sulla connessione, per poterlo preparare in caso di riconnessione
                for (DbConnInfo c:connectionPool) {
                    if (c.id == connectionNumber) {
                        if (c.statements == null)
                            c.statements = new ArrayList<DbStatement>();
                        c.statements.add(this);
                    }
                }
            	return;
            }
            
            // identifico parameterMetaData e numero parametri
            parameterMetaData = preparedStatement.getParameterMetaData();
            int paramNumber = parameterMetaData.getParameterCount();

            // -----------------------------------------------------------------------
            // acquisisco descrizione parametri da parameterMetaData, per completare parameterTypesMap
            for (paramIndex = 1; paramIndex <= paramNumber; paramIndex++)
            {
                String paramNullableStr;
                int paramNullableInt = parameterMetaData.isNullable(paramIndex);
                if (paramNullableInt == ParameterMetaData.parameterNullableUnknown)
                    paramNullableStr = "unknown";
                else if (paramNullableInt == ParameterMetaData.parameterNullable)
                    paramNullableStr = "yes";
                else
                    paramNullableStr = "no";

                String paramTypeName = parameterMetaData.getParameterTypeName(paramIndex);
                
                // simple logging
                elvisLogger.config("Parameter " + paramIndex + ": type=" + paramTypeName + " nullable=" + paramNullableStr);
                // simple logging
                
                String paramName = paramNamesMapTmp.get(paramIndex);
                if (paramName == null)
                    throw new IllegalArgumentException("Parameter name not found for SQL parameter number " + paramIndex);

                
                // forzo la mappa generica del tipo parametri, per i parametri inseriti nella formula SQL
                // ma non presenti nella mappa
                if (parameterTypesMap.get(paramName) == null)
                {
                    // A parameter with no configured type gets one inferred from the driver's type
                    // name: int/serial/numeric -> INT, bool -> BOOL, json -> JSON, anything else
                    // -> STRING. This fills parameterTypesMap, which is the caller's map from
                    // stmtParamsMaps.
                    if (paramTypeName.contains("int") || paramTypeName.contains("serial") || paramTypeName.contains("numeric"))
                        paramTypeName = "INT";
                    else if (paramTypeName.contains("bool"))
                    	paramTypeName = "BOOL";
                    else if (paramTypeName.contains("json"))
                    	paramTypeName = "JSON";
                    else
                    	paramTypeName = "STRING";
                    parameterTypesMap.put(paramName, paramTypeName);
                }
            }

            // CONTROLLO: tipi parametri nella mappa parameterTypesMapIn (forniti) congruenti con
            // parametri in postgres (calcolati)
            // prendo il keyset della mappa dei TIPI parametri
            Set<String> paramTypesSet = new HashSet<String>(parameterTypesMap.keySet());
            // simple logging
            elvisLogger.finer("paramTypesSet: " + paramTypesSet);
            // simple logging
            paramTypesSet.removeAll(paramIndexesMap.keySet());
            // simple logging
            elvisLogger.finer("paramTypesSet without parameterIndexesMap: " + paramTypesSet);
            // simple logging

            // prendo il keyset della mappa degli INDICI parametri
            Map<String, Integer> parameterIndexesMapClone =  (Map<String, Integer>)paramIndexesMap.clone();
            Set<String> paramIndexSet = parameterIndexesMapClone.keySet();
            // simple logging
            elvisLogger.finer("paramIndexSet: " + paramIndexSet);
            // simple logging
            paramIndexSet.removeAll(parameterTypesMap.keySet());
            // simple logging
            elvisLogger.finer("paramIndexSet without parameterTypesMap: " + paramIndexSet);
            // simple logging

            // CONTROLLO: corrispondenza parametri effettivi e nominali (cioe' parametri dichiarati nella
            // mappa dei tipi)
            // controllo i set
            if (!paramIndexSet.isEmpty())
                throw new IllegalArgumentException("Type NOT DEFINED for the following parameters FOUND in the SQL: " + paramIndexSet);
            if (!paramTypesSet.isEmpty())
                throw new IllegalArgumentException("Type DEFINED for the following parameters NOT FOUND in the SQL: " + paramTypesSet);
            // controllo per indici
            for (paramIndex = 1; paramIndex <= paramNumber; paramIndex++)
            {
                // acquisisco tipo in Postgres
                String fieldType = parameterMetaData.getParameterTypeName(paramIndex);
                if (fieldType == null)
                    throw new IllegalArgumentException("Type NOT DEFINED for parameter number " + paramIndex + " in the statement Metadata");

                // acquisisco nome parametro corrispondente a indice
                String paramName = parameterNamesMap.get(paramIndex);
                if (paramName == null)
                    throw new IllegalArgumentException("Type NOT DEFINED for parameter number " + paramIndex + " in the SQL");

                // acquisisco definizione dalla mappa dei tipi
                String paramTypeStr = parameterTypesMap.get(paramName);
                if (paramTypeStr == null)
                    throw new IllegalArgumentException("Type NOT DEFINED for parameter " + paramName + " (index " + paramIndex + ") in the SQL");
                // confronto
                if (fieldType.contains("int") || fieldType.contains("INT") || fieldType.contains("serial") || fieldType.contains("NUMERIC") || fieldType.contains("numeric"))
                {
                    if (!paramTypeStr.contains("INT"))
                         throw new IllegalArgumentException("!Type <" + paramTypeStr + "> defined for parameter " + paramName  + " (index " + paramIndex + ") incompatible with SQL type " + fieldType);
                }
                else if (fieldType.contains("bool"))
                {
                    if (!paramTypeStr.contains("BOOL"))
                         throw new IllegalArgumentException("!!Type <" + paramTypeStr + "> defined for parameter " + paramName  + " (index " + paramIndex + ") incompatible with SQL type " + fieldType);
                }
                else if (fieldType.contains("json"))
                {
                    if (!paramTypeStr.contains("JSON"))
                         throw new IllegalArgumentException("!!Type <" + paramTypeStr + "> defined for parameter " + paramName  + " (index " + paramIndex + ") incompatible with SQL type " + fieldType);
                }
                else
                { // controllo: solo stringa
                    if (!paramTypeStr.contains("STR"))
                        throw new IllegalArgumentException("!!!Type <" + paramTypeStr + "> defined for parameter " + paramName  + " (index " + paramIndex + ") incompatible with SQL type " + fieldType);
                }
            }
            // -----------------------------------------------------------------------

            /**Fine controlli: controlli Statement (allocato)**/
            // -----------------------------------------------------------------------

            
            // -----------------------------------------------------------------------
            /**Inizio acquisizione/inizializazione: acquisire dettagli statement allocato**/

            // preexecStatementName
            preExecStmtName = (String)definitionMap.get("sz_previous_operation_name");
            // postexecStatementName
            postExecStmtName = (String)definitionMap.get("sz_next_operation_name");
            // responseMsgName
            Object responseNameObj = definitionMap.get("sz_response_name");
            if (!(responseNameObj instanceof String))
                respMessageName = null;
            else
                respMessageName = definitionMap.get("n0_response_order") + "#" + responseNameObj;
            
            // simple logging
            elvisLogger.config("preconditionStatementName: " + preExecStmtName);
            elvisLogger.config("postconditionStatementName: " + postExecStmtName);
            elvisLogger.config("responseMessageName: " + respMessageName);
            // simple logging
            
            statementMap.put((statementNameIn + "|Conn"+connectionNumber), this);
            // simple logging
            elvisLogger.config("<<<=== DbStatement(...): OK");
            elvisLogger.config("-------------------------------------------------------------------------------");
            // simple logging

            /**Fine acquisizione/inizializazione: acquisire dettagli statement allocato**/
            // -----------------------------------------------------------------------
            // registro lo statement sulla connessione, per poterlo ripreparare in caso di riconnessione
            for (DbConnInfo c:connectionPool) {
            	if (c.id == connectionNumber) {
            		
            		c.statements.add(this);
            	}
            }
        }
        }
        catch (Exception ex)
        {
            elvisLogger.logException(ex);
            elvisLogger.severe("<<<=== DbStatement(...): ERROR");
            elvisLogger.severe("-------------------------------------------------------------------------------");
            throw ex;
        }
    }

    /**
     * Legge gli statement a partire dal database.
     */
    private static void staticInitialize(int connectionNumber) throws SQLException
    {
        // simple logging
        elvisLogger.config("dbengine.DbStatement");
        // simple logging

        if (isStaticInitOk)
            return;
        
        if (elvisLogger == null)
            throw new IllegalStateException("method staticInitialize() called without have set the elvisLogger instance");

        // legge definizioni statement da database
        try
        {
            loadStatements();
        }
        catch (Exception ex)
        {
            elvisLogger.severe("Exception raised by method loadStatements():");
            elvisLogger.logException(ex);
        }

        // ==========================================================
       HashMap<String,Object> statementDefRow, paramsDefMap;
        Iterator<String> stmtNamesIter = statementDefMap.keySet().iterator();
        String statementName = null, paramName = null, responseMsgStr;
        HashMap<String,String> paramsTypesMap = new HashMap<String,String>();
        ArrayList<String> stmtWarningsArray = new ArrayList<String>();
        while (stmtNamesIter.hasNext())
        {
            if (statementName != null)
            {
                // Warnings are flushed for the previous statement when the next one starts,
                // because a `continue` skips any flush at the loop end. The last statement is
                // flushed after the loop.
                statementWarningsMap.put(statementName, new ArrayList<String>(stmtWarningsArray)); // aggiungo alla mappa - aggiungo copia array errori
                stmtWarningsArray.clear(); // svuoto array errori
            }
            statementName = stmtNamesIter.next(); // acquisisco nome statement

            // simple logging
            elvisLogger.config("===>>> Statement " + statementName);
            // simple logging
            
            // acquisisco riga di definizione
            statementDefRow = statementDefMap.get(statementName);
            // CONTROLLO: statementDefRow null
            if (statementDefRow == null)
            {
                logAndAddWarning(stmtWarningsArray, "NULL definition for statement " + statementName);
                continue;
            }
            
            //--------------------------------------------------------
            // ==================== CONTROLLI svolti ==================
            
            // respMsgName : solo se non null, deve essere una stringa
            Object responseMsgObj = statementDefRow.get("sz_response_name");
            if (responseMsgObj != null && !(responseMsgObj instanceof String))
            {
                logAndAddWarning(stmtWarningsArray, "Response message defined for statement '" + statementName + "' but not a String");
                continue;
            }
            if (responseMsgObj != null)
            {
                Object responseOrderObj = statementDefRow.get("n0_response_order");
                if (!(responseOrderObj instanceof Integer))
                {
                    logAndAddWarning(stmtWarningsArray, "Response message priority not defined for statement '" + statementName + "' or not an Integer");
                    continue;
                }
                responseMsgStr = responseOrderObj.toString() + '#' + responseMsgObj;
                // riempio respMsgNamesMap
                respMsgNamesMap.put(statementName, responseMsgStr);
                // simple logging
                elvisLogger.config("- Response priority/name: " + responseMsgStr);
                // simple logging
            }

            // ******* controllo coerenza riferimenti a statement esterni presenti nella mappa ******
            // preexecStatementName
            Object preExecOpNameObj = statementDefRow.get("sz_previous_operation_name");
            // Dangling pre/post references are only warned about. The statement still gets its
            // parameter types registered.
            if (preExecOpNameObj != null && !statementDefMap.containsKey(preExecOpNameObj))
            {
                logAndAddWarning(stmtWarningsArray, "Pre-exec command '" + preExecOpNameObj + "' for statement '" + statementName + "' not defined");
            }
            // postexecStatementName
            Object postExecOpNameObj = statementDefRow.get("sz_next_operation_name");
            if (postExecOpNameObj != null && !statementDefMap.containsKey(postExecOpNameObj))
            {
                logAndAddWarning(stmtWarningsArray, "Post-exec command '" + postExecOpNameObj + "' for statement '" + statementName + "' not defined");
            }
            
            // hpar 
            Object paramsDefMapObj = statementDefRow.get("hm_parameters");
            // Without an hm_parameters map, no entry goes into stmtParamsMaps. getStatement then
            // passes null types and the constructor rejects it.
            if (!(paramsDefMapObj instanceof HashMap))
            {
                logAndAddWarning(stmtWarningsArray, "NULL or wrong definition for statement " + statementName);
                continue;
            }
            paramsDefMap =  (HashMap<String,Object>)paramsDefMapObj;

            // -------------------------------------------------------------
            // CONTROLLI svolti :
            // 1. controllo sintattico dei parametri OBBLIGATORI: nome e tipo
            // costruisco mappa dei tipi dei parametri e anche simple logging
            paramsTypesMap.clear();
            for (Iterator<?> paramNamesIterObj=paramsDefMap.keySet().iterator(); paramNamesIterObj.hasNext();)
            {
                // acquisisco nome parametro
                Object paramNameObj = paramNamesIterObj.next();
                // CONTROLLO: paramName string
                if (!(paramNameObj instanceof String))
                {
                    logAndAddWarning(stmtWarningsArray, "NULL or wrong definition for parameter " +  paramNameObj);
                    continue;
                }
                paramName = (String)paramNameObj;

                // acquisisco riga di definizione del parametro
                Object paramDefRowObj = paramsDefMap.get(paramName);
                // CONTROLLO: paramDefRowObj hashmap
                if (!(paramDefRowObj instanceof HashMap))
                {
                    logAndAddWarning(stmtWarningsArray, "NULL or wrong definition for parameter " + paramName);
                    continue;
                }
                HashMap<String, Object> paramDefRow =  (HashMap<String,Object>)paramDefRowObj;
                // CONTROLLO: parameter_type string
                Object paramTypeObj =  paramDefRow.get("sz_type_name");
                if (!(paramTypeObj instanceof String))
                {
                    logAndAddWarning(stmtWarningsArray, "NULL type for parameter " + paramName + "in statement " + statementName);
                    continue;
                }
                // riempio la mappa dei tipi parametri
                paramsTypesMap.put(paramName, (String)paramTypeObj);

                // simple logging
                elvisLogger.config("- Param " + paramName + " : " + paramTypeObj);
                // simple logging
            }
            // A copy is stored because paramsTypesMap is cleared and reused for the next
            // statement.
            stmtParamsMaps.put(statementName, new HashMap<String,String>(paramsTypesMap)); // aggiungo alla mappa - aggiungo nuova (!!!)

            // -------------------------------------------------------------
            // un'eventuale eccezione di compilazione dello statement va riportata solo come warning,
            // non come eccezione principale
            Object stmtEx = statementMap.get(statementName + "|Conn" + connectionNumber);
            // Compile errors stored by buildStatements under "name|ConnN" are reported as
            // warnings, not thrown.
            if (stmtEx != null && !(stmtEx instanceof DbStatement))
            	logAndAddWarning(stmtWarningsArray, stmtEx.toString());
        }
        // With no definitions at all, statementName is still null here, so an empty list is stored
        // under a null key.
        statementWarningsMap.put(statementName, new ArrayList<String>(stmtWarningsArray)); // aggiungo alla mappa - aggiungo nuova (!!!)

        // ==========================================================
        isStaticInitOk = true; // da qui in poi significa che "l'inizializzazione statica ha processato tutte le statement"!!!
        // simple logging
        elvisLogger.config("dbengine.DbStatement staticInit OK!!");
        // simple logging
    }
    
    public static void logAndAddWarning(ArrayList<String> warningsArray, String warningString)
    {
        if (warningsArray == null)
            throw new IllegalArgumentException("Input param 'ArrayList<String> warningsArray' is NULL");
        if (warningString == null)
            throw new IllegalArgumentException("Input param 'String warningString' is NULL");
        elvisLogger.severe(warningString);
        warningsArray.add("ERROR: " + warningString);
    }

    private static void setComponentName(String componentNameIn)
    {
        // The component name selects which operations loadStatements reads, so it can only change
        // before loading.
        if (isStaticInitOk)
            throw new IllegalStateException("setComponentName() called after static initialization was performed");
        if (componentNameIn == null)
            throw new IllegalArgumentException("Input param 'String componentNameIn' is NULL");
        componentName = componentNameIn;
    }

    public static void setLogger(ElvisLogger elvisLoggerIn)
    {
        // The logger can only be set before initialization. staticInitialize refuses to run
        // without it.
        if (isStaticInitOk)
            throw new IllegalStateException("setLogger() called after static initialization was performed");
        if (elvisLoggerIn == null)
            throw new IllegalArgumentException("Input param 'ElvisLogger elvisLoggerIn' is NULL");
        elvisLogger = elvisLoggerIn;
    }

    private static HashMap<Integer, Connection> dbConnectionMap = new HashMap<Integer, Connection>();

    public static void addConnection(int id, Connection dbConnection)
    {
        if (dbConnection == null)
            throw new IllegalArgumentException("Input param 'Connection dbConnection' is NULL");
        try
        {
        	boolean isValid;
        	try
        	{
        		// The timeout is in seconds. Drivers lacking the JDBC4 isValid raise
        		// AbstractMethodError, and then only isClosed() is checked.
        		isValid = dbConnection.isValid(2); // jdbc4
        	}
        	catch (java.lang.AbstractMethodError err)
        	{			        
        		try{
        			isValid = !dbConnection.isClosed();
        		}catch (Exception ex){
        			isValid = false;
        		}
        	}			        

        	if (!isValid)
                throw new IllegalArgumentException("Input param 'Connection dbConnection' is not valid");
        } 
        catch (SQLException ex)
        {
            throw new IllegalArgumentException("Input param 'Connection dbConnection' is not valid: " + ex);
        }
	// A re-added id replaces the previous connection for that number.
	dbConnectionMap.put(new Integer(id), dbConnection);
    }

    private static void loadStatements() throws SQLException
    {
        if (isStaticInitOk)
            return;

        Connection dbConnection = getValidConnection(1);
        
        if (dbConnection == null)
            throw new IllegalArgumentException("Input parameter 'Connection dbConnection' is NULL");
		try
		{				       
			if (!dbConnection.isValid(1)) // jdbc4
	    		throw new SQLException("Input 'Connection dbConnection' is not valid");
		}
		catch (java.lang.AbstractMethodError ex)				
		{
			try
			{
				if (dbConnection.isClosed())
					throw new SQLException("Input 'Connection dbConnection' is closed");
			}
			catch(Exception ex2)
			{
				throw new SQLException("Input 'Connection dbConnection' is closed");
			}		
		}
	 
		
		// Pre/post operation names are built as "entity.op", the same form as statement names, so
		// they can be looked up in statementDefMap. Rows marked deleted and operations of other
		// components are excluded.
		String operListReadSql = "" +
		    "SELECT " +
		    "   ent.*, " +
		    "   op.*, " +
		    "   nextop.sz_entity_name||'.'||nextop.sz_op_name AS sz_next_operation_name, " +
		    "   prevop.sz_entity_name||'.'||prevop.sz_op_name AS sz_previous_operation_name " +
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
                    " AND " + 
                    "   op.sz_component_name = ? " +
		    "ORDER BY " +
		    "   ent.sz_ent_name ASC, op.sz_op_name ASC;";
	    // simple logging
	    elvisLogger.config("SQL to read statement definitions: " + operListReadSql);
	    // simple logging
	    
		// esegue prepared statement
		PreparedStatement readOperationsStmt = dbConnection.prepareStatement(operListReadSql);
		// Only operations whose sz_component_name equals componentName are loaded.
		readOperationsStmt.setString(1, componentName);
		ResultSet operationsResSet = readOperationsStmt.executeQuery();

		// CONTROLLO: non vuota
		if (operationsResSet == null || operationsResSet.isAfterLast())
		{
		    elvisLogger.severe("No statement could be read from DB for component " + componentName);
		    return;
		}
		
		// leggo metadati per conoscere elenco colonne presenti nel resultset
	    ResultSetMetaData operationMeta = operationsResSet.getMetaData();
	    int colCount = operationMeta.getColumnCount();
	    ArrayList<String> operationCols = new ArrayList<String>();
	    for (int colIndex = 1; colIndex <= colCount; colIndex++)
	        operationCols.add(operationMeta.getColumnName(colIndex));
		
		// prepared statement per i parametri
		String paramListReadSql = "" +
                    "SELECT " +
                    "   param.*, " +
                    "   reqparam.sz_par_nick AS sz_require_param_nick, " +
                    "   exclparam.sz_par_nick AS sz_exclude_param_nick " +
                    "FROM " +
                    "   system.db_parameters param " +
                    "   LEFT JOIN " +
                    "   system.db_parameters reqparam " +
                    "   ON " +
                    "   (reqparam.n0_par_id = param.n0_require_param_id) " +
                    "   LEFT JOIN " +
                    "   system.db_parameters exclparam " +
                    "   ON " +
                    "   (exclparam.n0_par_id = param.n0_exclude_param_id) " +
                    "WHERE " +
                    "   param.dt_deleted_when IS NULL " + 
                    " AND " +
                    "   param.n0_operation_id = ? " +
                    "ORDER BY " +
                    "   param.sz_par_name ASC;";
		// simple logging
		elvisLogger.config("SQL to read parameters definitions: " + paramListReadSql);
		// simple logging

		PreparedStatement readParamsStmt = dbConnection.prepareStatement(paramListReadSql);
		ResultSet parametersResSet;

        // colonne del resultset dei parametri, lette alla prima esecuzione
        ArrayList<String> parameterCols = null;

		// Elabora il resultset dela query
        HashMap<String,Object> statementDefRow = new HashMap<String,Object>();
        HashMap<String,Object> parameterDefRow = new HashMap<String,Object>();
        HashMap<String,HashMap<String,Object>> parametersMap = new HashMap<String,HashMap<String,Object>>();
        String statementName;
        String statementNick;
        elvisLogger.config("----------------------------------------------------------------------------");
        elvisLogger.config("Statements read from DB:");
        while (operationsResSet.next())
		{
		    // leggo nome statement
		    statementName = operationsResSet.getString("sz_ent_name") + '.' + operationsResSet.getString("sz_op_name");
		    statementNick = operationsResSet.getString("sz_ent_nick") + '.' + operationsResSet.getString("sz_op_nick");
		    elvisLogger.config("===>>> Statement name: " + statementName + "(nick " + statementNick + ")");
		    
		    // acquisisco dettagli statement
		    statementDefRow.clear();
		    for (String colName : operationCols)
		    {
		        Object columnValue = operationsResSet.getObject(colName);
		        statementDefRow.put(colName, columnValue);
		        
		        // simple logging
		        elvisLogger.config("- " + colName + ": " + columnValue);
		        // simple logging
		    }
		    
		    // prepared statement per parametri
		    readParamsStmt.setInt(1, (Integer)statementDefRow.get("n0_op_id"));
		    parametersResSet = readParamsStmt.executeQuery();

	        // leggo metadati delle colonne dei parametri (una sola volta)
		    if (parameterCols == null)
		    {
                ResultSetMetaData parameterMeta = parametersResSet.getMetaData();
                int columnCount = parameterMeta.getColumnCount();
                parameterCols = new ArrayList<String>();
                for (int colIndex = 1; colIndex <= columnCount; colIndex++)
                    parameterCols.add(parameterMeta.getColumnName(colIndex));
		    }
		    
		    // acquisisco relativi parametri
		    parametersMap.clear();
		    String parameterName;
            while (parametersResSet.next())
		    {
                parameterName = parametersResSet.getString("sz_par_nick");
                elvisLogger.config("- Parameter name: " + parameterName);

                parameterDefRow.clear();
                for (String colName : parameterCols)
                {
                    Object columnValue = parametersResSet.getObject(colName);
                    parameterDefRow.put(colName, columnValue);
                    
		            // simple logging
		            elvisLogger.config("   - " + colName + ": " + columnValue);
		            // simple logging
                }
                // The row map is reused and cleared per parameter, so a copy is stored.
                parametersMap.put(parameterName, new HashMap<String,Object>(parameterDefRow));
		    }
            // Parameters are keyed by sz_par_nick. Two parameters sharing a nick leave only the
            // last one.
            statementDefRow.put("hm_parameters", new HashMap<String,HashMap<String,Object>>(parametersMap));

            // aggiungo statement alla mappa
            statementDefMap.put(statementName, new HashMap<String,Object>(statementDefRow));
            // Each operation is stored twice, under "entity.op" and under "entityNick.opNick", so
            // buildStatements compiles both keys.
            statementDefMap.put(statementNick, new HashMap<String,Object>(statementDefRow));
		}
        // simple logging
        elvisLogger.config("----------------------------------------------------------------------------");
        // simple logging

        // chiudo tutto
		readOperationsStmt.close();
		readParamsStmt.close();
        return;
    }

    /**
     * Accessor to input statements mapping definition.
     * @param statementName Statement name.
     * @param configPropertyName Property.
     * @return Corresponding value.
     */
    public static Object getStatementConfigProperty(String statementName, String configPropertyName)
    {
        if (!isStaticInitOk)
            throw new IllegalStateException("method called before static initialization");
        if (statementName == null)
            throw new IllegalArgumentException("Input parameter 'String statementName' is NULL");
        if (configPropertyName == null)
            throw new IllegalArgumentException("Input parameter 'String configPropertyName' is NULL");
        
        HashMap<String,Object> statementConfigMap = statementDefMap.get(statementName);
        if (statementConfigMap == null)
            throw new IllegalArgumentException("statementName '" + statementName + "' undefined");
        return statementConfigMap.get(configPropertyName);
    }

    /**
     * Accessor to input statement parameter names/types definitions.
     * @return HashMap of parameter name, parameter type. Null pointer will be returned if the statement is not configured
     */
    public static Map<String, String> getParameterTypesMap(String statementName)
    {
        if (!isStaticInitOk)
            throw new IllegalStateException("method called before static initialization");
        if (statementName == null)
            throw new IllegalArgumentException("Input parameter 'String statementName' is NULL");
        
        return stmtParamsMaps.get(statementName);
    }

    public static ArrayList<String> getStatementWarningsArray(String statementName, int connectionNumber)
    {
        if (!isStaticInitOk)
            throw new IllegalStateException("method called before static initialization");
        
        // This throws if no connection was ever added. The result is not used otherwise.
        getConnection(connectionNumber);

        // copia locale, per non alterare i warning memorizzati
        ArrayList<String> storedWarnings = statementWarningsMap.get(statementName);
        ArrayList<String> warningsArray;
        if (storedWarnings == null)
            warningsArray = new ArrayList<String>();
        else
            warningsArray = new ArrayList<String>(storedWarnings);
        
        // 1. costruzione statement
        Throwable stmtBuildEx = stmtBuildExcept.get(statementName);
        if (stmtBuildEx != null)
            warningsArray.add("ERROR: " + stmtBuildEx);

        // A missing entry counts as an error, so a statement never compiled always reports at
        // least one line.
        Object stmtOrEx = statementMap.get(statementName + "|Conn" + connectionNumber);
        if (!(stmtOrEx instanceof DbStatement))
        {
            if (stmtOrEx != null)
                warningsArray.add("ERROR: " + stmtOrEx);
            else
                warningsArray.add("ERROR: statement not compiled for unknown reasons");
        }

        // A fresh copy is returned so callers cannot alter the stored warnings.
        return new ArrayList<String>(warningsArray);
    }
    
    /**
     * Returns the map of the response message names.
     * @return Map statement name - response message name.
     */
    public static Map<String, String> getResponseMessageNamesMap()
    {
        if (!isStaticInitOk)
            throw new IllegalStateException("method called before static initialization");
        
        // The live map is returned, so callers share it with this class.
        return respMsgNamesMap;
    }

    /**
     * Returns names of all existing statements
     * @return Set of statement names.
     */
    public static Set<String> getStatementNamesSet()
    {
        if (!isStaticInitOk)
            throw new IllegalStateException("method called before static initialization");
        
        return new HashSet<String>(statementDefMap.keySet());
    }

    /**
     * Perform a complete compilation of the existing statements.<br/>
     * Log errors. Populate map of statements - errors.
     * @param connectionNumber Connection number.
     * @throws SQLException 
     */
    public static void buildStatements(int connectionNumber) throws SQLException
    {
        // ritardos la inizializzazione statica
        staticInitialize(1);
        
        // compile tutto
        Iterator<String> stmtNamesIter = statementDefMap.keySet().iterator();
        String statementName;
        while (stmtNamesIter.hasNext())
        {
            statementName = stmtNamesIter.next();
            try
            {
                // A failed build is stored as the exception itself under "name|ConnN".
                // getStatement ignores non-DbStatement entries and retries the build on the next
                // call.
                getStatement(statementName, connectionNumber);
            }
            catch (Exception ex)
            {
                statementMap.put((statementName + "|Conn" + connectionNumber), ex);
                elvisLogger.severe("Statement '" + statementName + "' could not be built due to this exception: " + ex);
            }
        }
        
        // simple logging
        elvisLogger.config("----------------------------------------------------------------------------");
        elvisLogger.config("Statements compilation status:");
        // simple logging
        stmtNamesIter = statementDefMap.keySet().iterator();
        while (stmtNamesIter.hasNext())
        {
            statementName = stmtNamesIter.next();
            // simple logging
            Object stmtExObj = statementMap.get(statementName + "|Conn" + connectionNumber);
            ArrayList<String> warningsArray = statementWarningsMap.get(statementName);
            // A statement is OK only when it compiled and has no stored warnings.
            if (stmtExObj instanceof DbStatement && (warningsArray == null || warningsArray.isEmpty()))
                elvisLogger.config("- " + statementName + ": OK");
            else
            {
                if (stmtExObj != null)
                    elvisLogger.severe("- " + statementName + ": KO - " + stmtExObj);
                else
                    elvisLogger.severe("- " + statementName + ": KO");
                if (warningsArray != null)
                {
                    for (int i=0; i < warningsArray.size(); i++)
                        elvisLogger.severe("   " + warningsArray.get(i));
                }
            }
            // simple logging
        }
        // simple logging
        elvisLogger.config("----------------------------------------------------------------------------");
        // simple logging
    }

    public static Connection getConnection(int connectionNumber)
    {
        // The empty-map case throws, but an unknown id returns null.
        if (dbConnectionMap.isEmpty())
            throw new IllegalArgumentException("Connections not available");

        Connection dbConnection =  dbConnectionMap.get(connectionNumber);

        return dbConnection;
    }

    public static Connection getValidConnection(int connectionNumber)
    {
        Connection dbConnection =  getConnection(connectionNumber);
        
        if (dbConnection == null)
        {
        	elvisLogger.info("connection "+connectionNumber+" not active");
        	// A missing connection returns null rather than throwing, so the constructor can fall
        	// back to text-only analysis.
        	return null;
        }

        boolean isValid;
        try
        {
            try
    		{
            	// The timeout is 2 seconds. AbstractMethodError marks a pre-JDBC4 driver, so
            	// isClosed() is used instead.
            	isValid = dbConnection.isValid(2); 
    		}
            catch (AbstractMethodError err) // jdbc4:
    		{
			try
			{
				isValid = !dbConnection.isClosed();
			}
			catch (Exception ex)
			{
				isValid = false;
			}
    		}
        	if (!isValid) // jdbc4	
                throw new IllegalArgumentException("Input param 'int connectionNumber' = " + connectionNumber + " does not correspond to a valid DB connection");
        } 
        catch (SQLException ex)
        {
            throw new IllegalArgumentException("Input param 'int connectionNumber' = " + connectionNumber + " does not correspond to a valid DB connection: " + ex);
        }
        
        return dbConnection;
    }

    public static DbStatement getStatement(String statementName, int connectionNumber) throws SQLException
    {
        elvisLogger.fine("===>>> getStatement('" + statementName + "', " + connectionNumber + ")");
        
        if (statementName == null)
            throw new IllegalArgumentException("Input parameter 'String statementName' is NULL");

        // ritardos la INIZIALIZZAZIONE statica
        staticInitialize(1);
        
        // acquisisco la prepared statementStr, se esiste
        String hashKey = statementName + "|Conn" + connectionNumber;
        Object stmtObj = statementMap.get(hashKey);
        DbStatement stmt = null;
        if (stmtObj instanceof DbStatement)
        	stmt = (DbStatement) stmtObj;
        
        // alloco lo statement se non presente
        if (stmt == null)
        {
            // simple logging
            elvisLogger.fine("Statement '" + statementName + "' not found, now trying to allocate it..." );
            // simple logging
            
            // carico statement dalla mappa delle definizioni
            Map<String, Object> statementDefRow = statementDefMap.get(statementName);
            if (statementDefRow == null)
                throw new IllegalArgumentException("Input statement '" + statementName + "' is not defined");
            Object statementTextObj = statementDefRow.get("sz_op_sql_code");
            if (statementTextObj == null || !(statementTextObj instanceof String))
                throw new IllegalArgumentException("Input statement '" + statementName + "' has no SQL defined");
            
            // simple logging
            int connId = (int)statementDefRow.get("n0_db_connection");
            elvisLogger.finest("Connection ID for this statement is " + connId);
            // simple logging
            // costruisco lo statement
            stmt = new DbStatement(connId, statementName, (String)statementTextObj, stmtParamsMaps.get(statementName));
            
            // put input per creare elemento alla map
            statementMap.put(hashKey, stmt);
            // simple logging
            statementWarningsMap.put(statementName, null);
            stmtBuildExcept.put(statementName, null);
         }

        // simple logging
        elvisLogger.finer("Returning DbStatement instance '" + statementName + "' with normalized SQL code: \n" + stmt.getNormalizedText());
        elvisLogger.fine("<<<=== getStatement('"+ statementName + "', " + connectionNumber + "): OK");
        // simple logging
            
        return stmt;
    }

    /**
     * Returns the text of the SQL statement corresponding to the creation
     * of this object, including comments.
     *
     * @return SQL statement text.
     */
    public String getOriginalText()
    {
	return originalSql;
    }

    /**
     * Returns the stripped text of the SQL statement corresponding to the
     * creation of this object.
     *
     * @return SQL statement text with no comments.
     */
    public String getNocommentText()
    {
	return nocommentSql;
    }

    /**
     * Returns the normalized text of the SQL statement corresponding to the
     * creation of this object.
     *
     * @return Normalized SQL statement text.
     */
    public String getNormalizedText()
    {
	return normalizedSql;
    }

    /**
     * Return the precondition statement Name
     *
     * @return precondition statement Name.
     */
    public String getPreconditionStatementName()
    {
	return preExecStmtName;
    }

    /**
     * Return the postcondition statement name
     *
     * @return postcondition statement name.
     */
    public String getPostconditionStatementName()
    {
	return postExecStmtName;
    }

    /**
     * Return the response message name
     *
     * @return response message name in the format order#name.
     */
    public String getResponseMessageName()
    {
	return respMessageName;
    }

    /**
     * Returns true if the statement returns some context data.
     * @return Context data returning.
     */
    public boolean isContextReturned()
    {
        return isContextReturned;
    }

    /**
     * Returns true if the statement writes some data (i.e. insert, update or delete).
     * @return Writing statement.
     */
    public boolean isWriteStatement()
    {
        return isWriteStatement;
    }

    /**
     * Returns the parameter name-index map for this statement.
     * <p>
     * THIS RETURNED MAP SHOULD NOT BE MODIFIED in any way.
     * <p>
     *
     * @return Map containing the specified parameter name as key and index as value.
     */
    public Map<String, Integer> getParameterMap()
    {
        return this.paramIndexesMap;
    }

    /**
     * Given a parameter name, returns the parameter index.
     * The parameter name should be passed without the leading string ":<"
     * and the trailing string ">".
     * @param paramName Parameter name.
     * @return Parameter index (null=unknown).
     */
    public Integer getParamIndex(String paramName)
    {
        if (paramName == null)
            throw new IllegalArgumentException("Input param 'String paramName' is null");
        // Both "x" and ":<x>" are accepted, because the marker characters are stripped before
        // lookup.
        String paramNameLocal = paramName.replaceAll(":<", "");
        paramNameLocal = paramNameLocal.replaceAll(">", "");
        return this.paramIndexesMap.get(paramNameLocal);
    }

    /**
     * Checks whether the String parameter 'paramName' is present in the paramIndexesMap, and returns its index.
     * @param paramName Parameter name.
     * @return Parameter index.
     */
    public int checkAndGetParamIndex(String paramName)
    {
        if (paramName == null)
            throw new IllegalArgumentException("Input param 'String paramName' is null");
        String paramNameLocal = paramName.replaceAll(":<", "");
        paramNameLocal = paramNameLocal.replaceAll(">", "");
        Integer paramIndex = paramIndexesMap.get(paramNameLocal);
        if (paramIndex == null)
            throw new IllegalArgumentException("Input param paramName='" + paramNameLocal + "' not used in this statement");
        return paramIndex;
    }

    private List<Integer> getParamIndexes(String paramName)
    {
        String name = this.parameterNamesMap.get(this.checkAndGetParamIndex(paramName));
        List<Integer> indexes = new ArrayList<Integer>();
        for (Map.Entry<Integer, String> entry : this.parameterNamesMap.entrySet())
            if (name.equals(entry.getValue()))
                indexes.add(entry.getKey());
        return indexes;
    }

    /**
     * Checks whether the int parameter 'paramIndex' is in the range 1..paramIndexesMap.size().
     * @param paramIndex param index.
     * @return Param Index.
     */
    public int checkParamIndex(int paramIndex)
    {
        if (paramIndex < 1)
            throw new IndexOutOfBoundsException("Input param 'int paramIndex' out of minimum range (1): " + paramIndex);
        // The upper bound is the number of distinct names. When a name repeats, this is less than
        // the number of '?' markers.
        if (paramIndex > this.paramIndexesMap.size())
            throw new IndexOutOfBoundsException("Input param 'int paramIndex' out of maximum range (" + this.paramIndexesMap.size() + "): " + paramIndex);
        return paramIndex;
    }

    /**
     * Set del parametro boolean.
     * @param paramName Nome parametro.
     * @param paramValue Valore parametro.
     * @throws SQLException Eccezione SQL.
     */
    public void setParameter(String paramName, Boolean paramValue) throws SQLException
    {
        try
        {
            // simple logging
            elvisLogger.finer("=== setParameter('" + paramName + "', " + paramValue + ")" );
            // simple logging
            for (int index : this.getParamIndexes(paramName))
            {
                if (paramValue == null)
                    preparedStatement.setNull(index, Types.BOOLEAN);
                else
                    preparedStatement.setBoolean(index, paramValue.booleanValue());
            }
            // The name is recorded as given, with any ":<"/">" kept. execAndGetResults compares
            // only the count of entries.
            this.parameterBoundMap.put(paramName, true);
        }
        catch (Exception ex)
        {
            elvisLogger.logException(ex);
            // simple logging
            elvisLogger.severe("=== setParameter('" + paramName + "', " + paramValue + "): ERROR" );
            // simple logging
            throw ex;
        }
    }

    /**
     * Set del parametro boolean number.
     * @param paramIndex Indice numerico del parametro.
     * @param paramValue Valore parametro.
     * @throws SQLException Eccezione SQL.
     */
    public void setParameter(int paramIndex, Boolean paramValue) throws SQLException
    {
        try
        {
            // simple logging
            elvisLogger.finer("=== setParameter(" + paramIndex + ", " + paramValue + ")" );
            // simple logging
            if (paramValue == null)
                preparedStatement.setNull(this.checkParamIndex(paramIndex), Types.BOOLEAN);
            else
                preparedStatement.setBoolean(this.checkParamIndex(paramIndex), paramValue.booleanValue());
            // The bound flag is keyed by name, so setting one index also counts for any other
            // index with the same name.
            this.parameterBoundMap.put(this.parameterNamesMap.get(paramIndex), true);
        }
        catch (Exception ex)
        {
            elvisLogger.logException(ex);
            // simple logging
            elvisLogger.severe("=== setParameter(" + paramIndex + ", " + paramValue + "): ERROR" );
            // simple logging
            throw ex;
        }
    }

    /**
     * Set del parametro integer.
     * @param paramName Nome parametro.
     * @param paramValue Valore parametro.
     * @throws SQLException Eccezione SQL.
     */
    public void setParameter(String paramName, Integer paramValue) throws SQLException
    {
        try
        {
            // simple logging
            elvisLogger.finer("=== setParameter('" + paramName + "', " + paramValue + ")" );
            // simple logging
            for (int index : this.getParamIndexes(paramName))
            {
                if (paramValue == null)
                    preparedStatement.setNull(index, Types.INTEGER);
                else
                    preparedStatement.setInt(index, paramValue.intValue());
            }
            this.parameterBoundMap.put(paramName, true);
        }
        catch (Exception ex)
        {
            elvisLogger.logException(ex);
            // simple logging
            elvisLogger.severe("=== setParameter('" + paramName + "', " + paramValue + "): ERROR" );
            // simple logging
            throw ex;
        }
    }

    /**
     * Set del parametro integer number.
     * @param paramIndex Indice numerico del parametro.
     * @param paramValue Valore parametro.
     * @throws SQLException Eccezione SQL.
     */
    public void setParameter(int paramIndex, Integer paramValue) throws SQLException
    {
        try
        {
            // simple logging
            elvisLogger.finer("=== setParameter(" + paramIndex + ", " + paramValue + ")" );
            // simple logging
            if (paramValue == null)
                preparedStatement.setNull(this.checkParamIndex(paramIndex), Types.INTEGER);
            else
                preparedStatement.setInt(this.checkParamIndex(paramIndex), paramValue.intValue());
            this.parameterBoundMap.put(this.parameterNamesMap.get(paramIndex), true);
        }
        catch (Exception ex)
        {
            elvisLogger.logException(ex);
            // simple logging
            elvisLogger.severe("=== setParameter(" + paramIndex + ", " + paramValue + "): ERROR" );
            // simple logging
            throw ex;
        }
    }

    /**
     * Set del parametro string.
     * @param paramName Nome parametro.
     * @param paramValue Valore parametro.
     * @throws SQLException Eccezione SQL.
     */
    public void setParameter(String paramName, String paramValue) throws SQLException
    {
        try
        {
            // simple logging
            elvisLogger.finer("=== setParameter('" + paramName + "', '" + paramValue + "')" );
            // simple logging
            preparedStatement.setString(this.checkAndGetParamIndex(paramName), paramValue);
            for (int index : this.getParamIndexes(paramName))
            {
                if (paramValue == null)
                    preparedStatement.setNull(index, Types.VARCHAR);
                else
                    preparedStatement.setString(index, paramValue);
            }
            this.parameterBoundMap.put(paramName, true);
        }
        catch (Exception ex)
        {
            elvisLogger.logException(ex);
            // simple logging
            elvisLogger.severe("=== setParameter('" + paramName + "', '" + paramValue + "'): ERROR" );
            // simple logging
            throw ex;
        }
    }

    /**
     * Set del parametro string number.
     * @param paramIndex Indice numerico del parametro.
     * @param paramValue Valore parametro.
     * @throws SQLException Eccezione SQL.
     */
    public void setParameter(int paramIndex, String paramValue) throws SQLException
    {
        try
        {
            // simple logging
            elvisLogger.finer("=== setParameter(" + paramIndex + ", " + paramValue + ")" );
            // simple logging
            if (paramValue == null)
                preparedStatement.setNull(this.checkParamIndex(paramIndex), Types.VARCHAR);
            else
                preparedStatement.setString(this.checkParamIndex(paramIndex), paramValue);
            this.parameterBoundMap.put(this.parameterNamesMap.get(paramIndex), true);
        }
        catch (Exception ex)
        {
            elvisLogger.logException(ex);
            // simple logging
            elvisLogger.severe("=== setParameter(" + paramIndex + ", " + paramValue + "): ERROR" );
            // simple logging
            throw ex;
        }
    }

    /**
     * Esegue lo statement con parametri allocati e ritorna eventuale resultSet.<br/>
     * E' una esecuzione con parametri allocati preventivamente .
     *
     * @return Resultset corrispondente all'esecuzione.
     * @throws SQLException Eccezione SQL.
     */
    public CachedRowSet execAndGetResults() throws SQLException
    {
       try
        {
            // simple logging
            elvisLogger.fine("===>>> execAndGetResults('" + statementName + "')" );
            // simple logging

            // CONTROLLO: statement con parametri settati
            if (this.paramIndexesMap.size() != this.parameterBoundMap.size())
            {
                Set<String> allParamsSet = ((Map<String,Integer>)paramIndexesMap.clone()).keySet();
                allParamsSet.removeAll(this.parameterBoundMap.keySet());
                throw new SQLException("Unbound parameter(s) in the statement: " + allParamsSet);
            }

            // rileva tempo di inizio
            long startTimeLong = System.nanoTime();

            // simple logging
            elvisLogger.fine("isWriteStatement=" + isWriteStatement + " isContextReturned=" + isContextReturned);
            // simple logging
            
            if (this.isWriteStatement && !this.isContextReturned)
            {
                // esegue
                this.updatedRowNum = preparedStatement.executeUpdate();
                this.resultSet = null;
            }
            else
            {
                // esegue
                this.resultSet = preparedStatement.executeQuery();
                if (this.resultSet == null)
                    throw new DbException("Statement '" + statementName + "' executed but returned null ResultSet");
                this.updatedRowNum = -1;
            }

            // calcola e controlla tempo di esecuzione
            long elapsedExecMillis = (System.nanoTime() - startTimeLong) / 1000000;

            // simple logging
            elvisLogger.finest("======= Statement '" + statementName + "' executed in " + elapsedExecMillis + " ms");
            // simple logging

            // CONTROLLO: aggiornato una sola riga se scrittura
            if (this.updatedRowNum > 1 && !statementType.startsWith("MULTI"))
                throw new DbException("Statement '" + statementName + "' executed but touched more than one row: " + this.updatedRowNum);

            // cached rowset per il resultset
            cachedRowSet = new CachedRowSetImpl();
            int resSetSize;
            if (resultSet == null)
            {
                // For writes, the URL property carries the updated row count as text, for example
                // "1", because there are no rows to return.
                cachedRowSet.setUrl(String.valueOf(updatedRowNum));
                resSetSize = -1;
            }
            else
            {
                cachedRowSet.populate(resultSet);
                resSetSize = cachedRowSet.size();
                this.resultSet = null; // non più necessario
            }

            // CONTROLLO: letta una sola riga se lettura
            if (resSetSize > 1 && !statementType.startsWith("MULTI"))
                throw new DbException("GETROW statement '" + statementName + "' executed but returned more than one row: " + resSetSize);

            // resetto i flag parametri legati/settati
            parameterBoundMap.clear();
            
            // simple logging
            elvisLogger.fine("<<<=== execAndGetResults('" + statementName + "'): OK");
            // simple logging

            return cachedRowSet;
        }
        catch (Exception ex)
        {
            elvisLogger.logException(ex);
            // simple logging
            elvisLogger.severe("<<<=== execAndGetResults('" + statementName + "'): ERROR");
            // simple logging
            throw new SQLException("execAndGetResults('" + statementName + "'): ERROR", ex);
        }
    }

   /**
     * Set di tutti i parametri dello statement avendoli in input e esegue il comando statement DB.
     * Controlla presenza di tutti input parameters. Esegue controlli: nomi/tipi parametri.
     * @param paramValuesMap parameters map.
     * @param contextMap context map.
     * @return ResultSet in versione cached.
     * @throws SQLException Eccezione SQL.
     */
    public CachedRowSet execWithParamsAndGetResults(Map<String,Object>paramValuesMap, Map<String,Object> contextMap) throws SQLException
    {
        try
        {
            // simple logging
            elvisLogger.fine("===>>> execWithParamsAndGetResults('"+statementName+"')" );
            // simple logging
            
            // CONTROLLO: paramValuesMap non null
            if (paramValuesMap == null)
                throw new IllegalArgumentException("Input param 'Map<String, Object> paramValuesMap");
            
            // eseguo il setParameter() di tutti i parametri BasicStatement.
            Iterator<String> paramNamesIter = parameterTypesMap.keySet().iterator();
            String paramName;
            String paramTypeStr;
            boolean isParamPresent;
            boolean isParamOk;
            Object paramValueObj;
            Integer paramValueInt;
            Boolean paramValueBool;
            String paramValueString;
            while (paramNamesIter.hasNext())
            {
                // acquisisco tipo del parametro
                paramName = paramNamesIter.next();
                paramTypeStr = parameterTypesMap.get(paramName);
                // CONTROLLO: paramType
                if (paramTypeStr == null)
                    throw new IllegalArgumentException("Type NOT DEFINED for parameter " + paramName);
                
                // controllo se paramName e' presente nella mappa
                isParamOk = false;

                // inizializzo i valori a tutti i possibili tipi
                paramValueInt =null;
                paramValueBool =null;
                paramValueString =null;

                isParamPresent = paramValuesMap.containsKey(paramName);
                if (isParamPresent)
                    paramValueObj = paramValuesMap.get(paramName);
                else
                {
                    // Input values take precedence over context values with the same name.
                    isParamPresent = contextMap.containsKey(paramName);
                    if (isParamPresent)
                        paramValueObj = contextMap.get(paramName);
                    else
                        paramValueObj =' ';
                }
                if (isParamPresent)
                {
                    if (paramTypeStr.contains("INT"))
                    {
                        // Any Number is accepted and truncated with intValue(). For example, 3.9
                        // becomes 3.
                        if (paramValueObj == null || paramValueObj instanceof Number)
                        {
                            if (paramValueObj==null)
                                paramValueInt = null;
                            else
                                paramValueInt = ((Number)paramValueObj).intValue();

                        isParamOk = true;
                        }
                         if (isParamOk == false)
                             throw new IllegalArgumentException("Input parameter '" + paramName + "' not integer/null ");
                         this.setParameter(paramName, paramValueInt);
                    }
                    else if (paramTypeStr.contains("BOOL"))
                    {
                        if (paramValueObj == null || paramValueObj instanceof Boolean)
                        {
                            paramValueBool = (Boolean)paramValueObj;
                            isParamOk = true;
                        }
                        if (isParamOk == false)
                            throw new IllegalArgumentException("Input parameter '" + paramName + "' not boolean/null ");
                        this.setParameter(paramName, paramValueBool);
                    }
                    else
                    {
                        if (paramValueObj == null || paramValueObj instanceof String)
                        {
                            paramValueString = (String)paramValueObj;
                            isParamOk = true;
                        }
                        if (isParamOk == false)
                            throw new IllegalArgumentException("Input parameter '" + paramName + "' not string/null ");
                        this.setParameter(paramName, paramValueString);
                    }
                }
                else if (!isParamPresent)
               	     throw new IllegalArgumentException("Input parameter '" + paramName + "' not present");
            }

            // setting dei parametri OK!!
            CachedRowSet results = this.execAndGetResults();
            // simple logging
            elvisLogger.fine("<<<=== execWithParamsAndGetResults('" + statementName + "'): OK");
            // simple logging
           
            return results;
            
        }
        catch (Exception ex)
        {
            elvisLogger.logException(ex);
            // simple logging
            elvisLogger.severe("<<<=== execWithParamsAndGetResults('" + statementName + "'): ERROR");
            // simple logging
            if (ex instanceof IllegalArgumentException)
                throw new IllegalArgumentException("execWithParamsAndGetResults('" + statementName + "'): ERROR", ex);
            else
                throw new SQLException("execWithParamsAndGetResults('" + statementName + "'): ERROR", ex);
        }
    }

    /**
     * Check input parameters of the message.
     * Checks : input parameter map,
     * message command name, message command name inside the parameter type map,
     * parameters in the message matching parameters in the parameter type map.
     * @param msg DB message.
     */
    public static void checkParams(DbMessage msg)
    {
        // acquisisco nome metodo chiamante (e di entrata controlli)
        StackTraceElement[] stackTraceArray = (Thread.currentThread()).getStackTrace();
        // Index 2 of the stack trace is the method that called checkParams. Index 0 is
        // getStackTrace and index 1 is checkParams.
        String methodName = stackTraceArray[2].getClassName() + "." + stackTraceArray[2].getMethodName();

        // CONTROLLO: msg non null
        if (msg == null)
            throw new IllegalArgumentException(methodName + ": invalid input parameters: 'Message msg' is null");

        // CONTROLLO: statementName null
        String statementName = msg.commandName;
        if (statementName == null)
            throw new IllegalArgumentException(methodName + ": invalid input parameters: " + "'String statementName' is null");

        // CONTROLLO: paramValuesMap non null
        Map<String,Object> paramValuesMap = msg.getParamValuesMap();
        if (paramValuesMap == null)
            paramValuesMap = new HashMap<String,Object>();
        
        // simple logging
        String logLine = "===>>> " + methodName + "(";
        for (String key : paramValuesMap.keySet())
        	logLine += ", " + key + ": " + paramValuesMap.get(key); // mostro valori parametri
        elvisLogger.finer(logLine + ")" );
        // simple logging

        // CONTROLLO: statementName in definition map
        Map<String,String> stmtParamTypesMap = getParameterTypesMap(statementName);
        if (stmtParamTypesMap == null)
            throw new IllegalArgumentException(methodName + ": statement required with input parameter " + "'String statementName' cannot be found: " + statementName);

        // ----------------------------------
        // CONTROLLO: congruenza tra paramValuesMap di input con i parametri previsti nello statement
        Map<String,Object> contextMap = msg.getContextMap();
        if (contextMap == null)
            contextMap = emptyMap;

        String paramName;
        String paramType;
        Iterator <String> paramNamesIter = stmtParamTypesMap.keySet().iterator();
        while (paramNamesIter.hasNext()) // per ogni parametro
        {
            // CONTROLLO: parametro type non null
            paramName = paramNamesIter.next();
            paramType = stmtParamTypesMap.get(paramName);
            if (paramType == null)
                throw new IllegalArgumentException("Type not defined for parameter '" + paramName);

            // CONTROLLO: parametro presente nella mappa
            boolean isParamInInput = paramValuesMap.containsKey(paramName);
            Object paramValueObj ;
            if (isParamInInput)
                paramValueObj = paramValuesMap.get(paramName);
            else
            {
                boolean isParamInContext = contextMap.containsKey(paramName);
                if (isParamInContext)
                    paramValueObj = contextMap.get(paramName);
                else
                	paramValueObj = ' ';
            }
            
            // confronto
            if (paramType.contains("INT"))
            {
            	// A null value passes every type, and it is later bound as SQL NULL.
            	if (paramValueObj != null && !(paramValueObj instanceof Number))
                    throw new IllegalArgumentException("Input parameter '" + paramName + "' not present or not integer/null ");
            }
            else
            	if (paramType.contains("BOOL"))
            	{
                	if (paramValueObj != null && !(paramValueObj instanceof Boolean))
                        throw new IllegalArgumentException("Input parameter '" + paramName + "' not present or not boolean/null ");
            	}
            	else //String
            	{
                	if (paramValueObj != null && !(paramValueObj instanceof String))
                    throw new IllegalArgumentException("Input parameter '" + paramName + "' not present or not string/null ");
            	}
        }
        // ----------------------------------
    }

    /**
     * Esegue il comando.
     * Strutture dati possibilmente in esecuzione in concorrenza sono regolate con
     * metodi synchronized.
     *
     * @param msg Messaggio di input.
     * @param connectionNumber Numero connessione DB.
     * @param nestingLevel Livello di nesting dei comandi pre/post exec.
     * @return HashMap : [String(CachedRowSet)]
     */
    public synchronized static Map<String, CachedRowSet> executeCommand(DbMessage msg, int connectionNumber, int nestingLevel) // livello di nesting dei commandi pre/post exec
    {
	// This reads msg.commandName, so a null msg throws here before the error handling inside
	// executeCommand.
	return executeCommand(msg, msg.commandName, connectionNumber, nestingLevel);
    }
    public static void CloseConnection(int connectionNumber) {
    	Connection conn = dbConnectionMap.get(connectionNumber);
    	if (conn != null) {
    		try {
				conn.close();
			} catch (SQLException e) {
				elvisLogger.logException(e);
			}
    	}
		// The key is kept with a null value, so getConnection's empty check still passes and
		// executeCommand reconnects on next use.
		dbConnectionMap.put(connectionNumber, null);
    }
    private synchronized static Map<String, CachedRowSet> executeCommand(DbMessage msg, String commandName, int connectionNumber, int nestingLevel) // livello di nesting dei commandi pre/post exec
    {
        boolean isTransactionOpen = false;
        Connection dbConnection = null;
        DbStatement dbStatement = null;
        long startTimeLong = System.nanoTime();
        HashMap<String,CachedRowSet> resultSetsMap = new HashMap<String,CachedRowSet>();
        boolean isPlugin = false;      
	 boolean tryToReconnect = false;
 
        // simple logging
        elvisLogger.finest("===>>> executeCommand('" + commandName + "')");
        // simple logging
        try {
	        // Controlli
	        if(connectionNumber < 0)
	            throw new IllegalArgumentException("Input parameter 'int connectionNumber' = " + connectionNumber + " is negative");
	        dbConnection = dbConnectionMap.get(connectionNumber);
	        // simple logging
	        elvisLogger.finest("Connection is " + (dbConnection == null ? "" : "not ")+ "null");
	        if (dbConnection!=null) elvisLogger.finest("Connection is " + (dbConnection.isClosed() ? "closed" : "open"));
	        // simple logging
	        
	        if (dbConnection!=null && dbConnection.isClosed()){
	        	dbConnection = null;
	        	dbConnectionMap.put(connectionNumber, null);
	        }
	        if (dbConnection==null) {
	        	for (DbConnInfo c:connectionPool) {
	        		
	        		if (c.id == connectionNumber) {
	        			// The log shows only the first 20 characters of the connection string,
	        			// which must therefore be at least 20 long.
	        			elvisLogger.info("Reconnecting to "+c.connstr.substring(0, 20)+"...");
	        			Connection conn = DriverManager.getConnection(c.connstr);
					try (Statement stmt = conn.createStatement()) 
					{
						// The timeout is 300000 ms, which is 5 minutes. A failure here is logged
						// and the connection is still used.
						stmt.executeUpdate("SET statement_timeout TO 300000"); // millisec --> 5 minuti
					} catch (Exception e){
						BaseElvis.logger.logException(e);
					}
	        			Pattern pat = Pattern.compile(":<.*?>", Pattern.DOTALL);
	        			
	        			for (DbStatement dbs:c.statements) {
	        				String s = pat.matcher(dbs.normalizedSql).replaceAll("?");
	        				dbs.preparedStatement = conn.prepareStatement(s);
	        			}
	        			elvisLogger.info("Reconnected!");
					addConnection(c.id, conn);
					dbConnection = conn;
	        		}
	        	}
	        }
	        if(commandName == null)
	            throw new DbException("Input param 'String commandName' is null");
	
	        // clean nesting stack
	        if (nestingLevel == 0)
	            execStmtSet.clear();
	        else if (execStmtSet.contains(commandName))
	        	throw new DbException("Statement '" + commandName + "' " + "not executed to avoid infinite recursion, check pre/post exec commands");
	
	        // push stack
	        execStmtSet.add(commandName);
	        
	        dbStatement = DbStatement.getStatement(commandName, connectionNumber);
	        if(dbStatement == null)
	            throw new DbException("DbStatement.getStatement('" + commandName + "', dbConnection, " + connectionNumber + ") returned null statement");

            // ============= FUNZIONE BASIC =============
            isPlugin = "PLUGIN".equals(dbStatement.statementType) ;
            // Plugin statements touch no database. They return one row whose text is
            // "PLUGIN:name.method.{...}" with the message parameters in it.
            if (isPlugin) {
                CachedRowSet crs = new CachedRowSetImpl();
                MyRowSet mrs = new MyRowSet();
                StringBuffer sb = new StringBuffer();
                sb.append("PLUGIN:");sb.append(dbStatement.pluginName);sb.append(".");sb.append(dbStatement.pluginMethod);sb.append(".{");
                Set<String> keys = msg.getParamValuesMap().keySet();
                for (String k:keys) {
                    Object o = msg.getParamValuesMap().get(k);
                    // Keys and values are inserted without escaping, so quotes inside values end
                    // up in the text as they are.
                    sb.append("\""+k+"\":\""+o+"\",");
                }
                // This replaces the trailing comma with '}', or closes the braces when there are no parameters.
                if (keys.isEmpty())
                    sb.append("}");
                else
                    sb.replace(sb.length()-1, sb.length(), "}");
                String s = new String(sb);
                elvisLogger.info("DBSTATEMENT from plugin call: "+s);
                mrs.setString(1, s);
                crs.populate(mrs);
                // A plugin result is keyed as "|command", with an empty response name.
                resultSetsMap.put("|" + commandName, crs);
	            return resultSetsMap;
            }
            // ============= FUNZIONE BASIC =============

	        // Verifica e gestisce il nesting dei comandi pre/post exec: al nesting UTENTE apre la transazione
	        String preExecStmtName = dbStatement.preExecStmtName;
	        String postExecStmtName = dbStatement.postExecStmtName;
	        // Only the top-level call of a chain that has pre or post steps opens a transaction.
	        // Nested calls run inside it.
	        if (nestingLevel == 0 && (preExecStmtName != null || postExecStmtName != null))
	        {
	            // simple logging
	            elvisLogger.finer("-------> Multiple statements, opening DB transaction...");
	            // simple logging
	            dbConnection.setAutoCommit(false);
	            isTransactionOpen = true;
	        }
	
	        // esegue comandi di "precondition" eventualmente presenti
	        if (preExecStmtName != null)
	        {
	            Map<String, CachedRowSet> preExecResultsMap = executeCommand(msg, preExecStmtName, connectionNumber, nestingLevel+1);
	            // Nested calls report failure through the message's throwable and a null result,
	            // not by throwing. The error is therefore rethrown here, so the outer call's
	            // rollback runs.
	            if (msg.getThrowable() != null)
	            {
	                Throwable msgTh = msg.getThrowable();
	                if (msgTh instanceof SQLException)
	                    throw new SQLException("Error executing preExec statement " + commandName, msgTh);
	                else
	                    throw new DbException("Error executing preExec statement " + commandName, msgTh);
	            }
	            if (preExecResultsMap == null)
	                throw new DbException("Precondition statement '" + preExecStmtName + "' " + "executed but returned NULL result set");
	            // accumula nella map
	            resultSetsMap.putAll(preExecResultsMap);
	        }

	        // esegue comando ed eventuali query
	        CachedRowSet resultSet = dbStatement.execWithParamsAndGetResults(msg.getParamValuesMap(), msg.getContextMap());
	        // --------------------------------------------------------------------------------------------
	        // ALLOCA IL RISULTATO SEMPLICE
	        if (msg.getThrowable() != null)
	        {
	            Throwable msgTh = msg.getThrowable();
	            if (msgTh instanceof SQLException)
	                throw new SQLException("Error executing statement " + commandName, msgTh);
	            else
	                throw new DbException("Error executing statement " + commandName, msgTh);
	        }
	        if (resultSet != null)
	        {
	        	String responseMsgName = dbStatement.respMessageName;
	        	if (responseMsgName == null)
	        		responseMsgName = "";
	        	// Results are keyed as "order#name|command", or "|command" when there is no
	        	// response name. Pre and post results are merged into the same map.
	        	resultSetsMap.put(responseMsgName + "|" + commandName, resultSet);
	            // simple logging
	            elvisLogger.finest("+++++++ Added results to resultSetsMap with key " + responseMsgName + "|" + commandName);
	            // simple logging
	        }
	        
            // --------------------------------------------------------------------------------------------
            // REINSERISCO I VALORI DI RITORNO NEL CONTESTO
            if (resultSet != null)
            {
                // Only the first row is copied into the context; the cursor goes back before it
                // for the callers, which read the rows with next().
                if (dbStatement.isContextReturned == true && resultSet.next())
                {
                    RowSetMetaData metadata = (RowSetMetaData) resultSet.getMetaData();
                    final int columnNumber = metadata.getColumnCount();
                    int columnIndex;
                    String columnName;
                    Object columnValueObj;
                    for (columnIndex = 1; columnIndex <= columnNumber; columnIndex++)
                    {
                        columnName = metadata.getColumnName(columnIndex);
                        columnValueObj = resultSet.getObject(columnIndex);
                        msg.addContextEntry(columnName, columnValueObj);
                        // simple logging
                         elvisLogger.info("+++++++ Saved back context: " + columnName + " := " + columnValueObj);
                        // simple logging
                    }
                }
                resultSet.beforeFirst();
            }

	        // esegue comando di "postcondition" eventualmente presente
	        if (postExecStmtName != null)
	        {
	            // recursive function
	            Map<String, CachedRowSet> postExecResMap = executeCommand(msg, postExecStmtName, connectionNumber, nestingLevel+1);
	            if (msg.getThrowable() != null)
	            {
	                Throwable msgTh = msg.getThrowable();
	                if (msgTh instanceof SQLException)
	                    throw new SQLException("Error executing postExec statement " + commandName, msgTh);
	                else
	                    throw new DbException("Error executing postExec statement " + commandName, msgTh);
	            }
	            if (postExecResMap == null)
	                throw new DbException("Postcondition statement '" + postExecStmtName + "' " + "executed but returned NULL result set");
	            // accumula nella map
	            resultSetsMap.putAll(postExecResMap);
	        }
	
	        // ============== COMMIT/RICHIUSURA DB TRANSACTION (conseguenza di nestingLevel==0) ====
	        if (isTransactionOpen)
	        {
	            // simple logging
	            elvisLogger.fine("<------- Resetting DB transaction to AutoCommit...");
	            // simple logging
	            dbConnection.setAutoCommit(true);
	        }
	        // ========================================================
	
	        // ferma il cronometro
	        if (nestingLevel == 0)
	            msg.setProcessingCompleted();

	        // calcola e controlla tempo di esecuzione
	        long elapsedExecMillis = (System.nanoTime() - startTimeLong) / 1000000;
	
	        // logging in uscita da <executeCommand>
	        elvisLogger.finest("<<<=== executeCommand('" +commandName+ "'): exec ms " + elapsedExecMillis);
	        return resultSetsMap;
	    }
	    catch (Exception ex)
	    {
	        // salva eccezione e memorizza
	        elvisLogger.logException(ex); 
	        // The error goes into the message, and callers see it alongside the null return.
	        msg.setError("executeCommand('" + commandName + "') - " + msg.getErrorMessage(), ex);
	
	        // The first failure to obtain a statement is kept per command name, and later failures
	        // do not overwrite it.
	        if (dbConnection != null && dbStatement == null && stmtBuildExcept.get(commandName) == null)
	        {
	            stmtBuildExcept.put(commandName, ex);
	            msg.setCannotCompileCommand();
	        }
	            
	        
	        // ============== ROLLBACK DB TRANSACTION (conseguenza di nestingLevel==0) ================
	        if (nestingLevel == 0)
	        {
	            // reset connessione a postgres (servono una rollback() e setAutoCommit(true))		
	            boolean isConnectionValid = false;
	            if (isTransactionOpen && dbConnection != null)
	            {
	                try
	                {
	                    // simple logging
	                    elvisLogger.fine("<------- Rolling back DB transaction...");
	                    // simple logging
	                    dbConnection.rollback();
	                    dbConnection.setAutoCommit(true);
	                    isConnectionValid = true;
	                }
	                catch (SQLException sqlEx)
	                {
	                    // If rollback or auto-commit reset fails, the connection is dropped so the
	                    // next call reconnects.
	                    dbConnection = null;
	    	        	dbConnectionMap.put(connectionNumber, null);
	                    
	                    // simple logging
	                    elvisLogger.severe("Could not reset DB connection to AutoCommit, reset it to NULL, due to: " + sqlEx.getMessage());
	                    // simple logging
	                }
	            }
	            if (ex instanceof SQLException && dbConnection != null && !isConnectionValid)
	            {
		        	try
		            {	
		        		{
		        			try
		        			{
		        				// A timeout of 0 means no timeout for isValid.
		        				isConnectionValid = dbConnection.isValid(0); // jdbc4
		        			}
		        			catch (java.lang.AbstractMethodError err)
		        			{			        
				        		try{
				        			isConnectionValid = !dbConnection.isClosed();
				        		}catch (Exception ex2){
				        			isConnectionValid = false;
				        		}
		        			}			        
		        			// simple logging
		        			elvisLogger.fine("dbConnection.isValid(0) = " + isConnectionValid);
		        			// simple logging
		        		}

		            } 
		            catch (SQLException sqlEx)
		            {
		            	//simple logging
		            	elvisLogger.severe("Invalid DB connection: "+sqlEx.getMessage());
		            	// connessione chiusa dal server: si tenta la riconnessione
		            	if (sqlEx.getMessage().contains("has been closed")){
		            		tryToReconnect = true;
		            	}
		            } 

		            if (tryToReconnect){
		            	elvisLogger.severe("=================================================");
		            	elvisLogger.severe("DBCONNECTION HAS BEEN CLOSED! Try to reconnect...");
		            	elvisLogger.severe("=================================================");
		            	try {
							// The wait gives the server 5 seconds before a new connection is
							// opened.
							Thread.sleep(5000);
						} catch (InterruptedException e) {
						} 	
		            	elvisLogger.severe("After sleep of 5 seconds...");

                        reconnect(connectionNumber, dbConnection);
                            
		            	elvisLogger.severe("After reconnection...");
		            	elvisLogger.severe("=================================================");
		            	
		            	tryToReconnect = false;
		            }
		            else if (!isConnectionValid)
		            {
	                    dbConnection = null;
	    	        	dbConnectionMap.put(connectionNumber, null);
		                elvisLogger.severe("Invalid DB connection reset to NULL");
		            }
	            }
	
	            
	            // ferma il cronometro
	            msg.setProcessingCompleted();
	        }
	        
	        // logging in uscita da <executeCommand>
	        elvisLogger.severe("<<<=== executeCommand('" + commandName + "'): ERROR (return NULL)");
	        // Every failure path ends here with null, and the detail is left in msg.
	        return null;
	    }
    }

    private static Gson bigG = new Gson();

    private static DbConnInfo []connectionPool;

    static boolean isPostgres(int connNo) throws Exception{

        for (DbConnInfo d:connectionPool) {
            if (d.id == connNo){
                // A null jdbcname means the default PostgreSQL driver.
                if(d.jdbcname == null)
                    return true;
                else
                    return false;
            }
        }
        // An id not in the pool is an error, not false.
        throw new Exception("Invalid connection "+connNo);
    }
    
    public static void performDbConnect(String taskname, String componentName, String pos_connetionURL) throws ClassNotFoundException, SQLException {
	try {
		if (componentName !=null) DbStatement.setComponentName(componentName);
		
		Connection elvisDbConnection = null;
		// legge configurazione da base dati
		try {
			// activation of jdbc driver
			String tmp = null;
			
			Class.forName("org.postgresql.Driver");
			// connecting to database
			if (pos_connetionURL!=null)
				elvisDbConnection = DriverManager.getConnection(pos_connetionURL);
			else
				elvisDbConnection = DriverManager.getConnection(
					"jdbc:postgresql://localhost/Elvis?user=elvispos&password=DB_PASSWORD_PLACEHOLDER");

			 // Execute a query
		    	String qry = "SELECT * FROM system.db_connections WHERE bl_active = true";
			// The rows are wrapped into one JSON array string, which Gson turns into DbConnInfo[]
			// below.
			String jsonQry = "SELECT array_to_json(array_agg(row_to_json(t))) FROM (" + qry + ") t";
			elvisLogger.info("Executing " + jsonQry);
	        
	        try {
	            Statement stmt = elvisDbConnection.createStatement();
	            boolean hasResults = stmt.execute(jsonQry);
	            // Returning here leaves connectionPool unset and builds no statements.
	            if (!hasResults)
	            	return;
	            ResultSet rs2;
	            rs2 = stmt.getResultSet();
	            	
	            if (rs2.next())
	            {
		            tmp = rs2.getString(1);
	            }
	        } catch (Exception e) {
				elvisLogger.logException(e);
	        	return ;
	        }
	        
			
			elvisDbConnection.close();
			if (tmp == null){
				elvisLogger.info("QUIT from db connection!!");
				return;
			}
			
			connectionPool = bigG.fromJson(tmp, DbConnInfo[].class);
			for (DbConnInfo c:connectionPool) {
				try {
					// A connection is opened when no task name is given, when its usedby is blank,
					// or when usedby contains the task name. Others are skipped.
					if (taskname == null || c.usedby == null || c.usedby.trim().equals("") || c.usedby.contains(taskname) ) {
						
						// Only non-PostgreSQL drivers are loaded by name. The PostgreSQL driver
						// was loaded above.
						if (c.jdbcname != null && ! c.jdbcname.equalsIgnoreCase("org.postgresql.Driver"))
							Class.forName(c.jdbcname);
							
						elvisLogger.info(c.getDescr().substring(0, 20));	
						
						Connection conn = DriverManager.getConnection(c.connstr);

		                if (c.jdbcname == null || "org.postgresql.Driver".equalsIgnoreCase(c.jdbcname))
		                {	                
							try (Statement stmt = conn.createStatement()) {
								stmt.executeUpdate("SET statement_timeout TO 300000"); // millisec --> 5 minuti
							} catch (Exception e) {
								BaseElvis.logger.logException(e);
							}
		                }
					
						DbStatement.addConnection(c.id, conn);
						// Skipped entries keep a null statements list.
						c.statements = new ArrayList<DbStatement>();
					}
				}
				catch(Exception ex){
					// A failing connection is logged and skipped, so the rest of the pool still
					// connects.
					BaseElvis.logger.logException(ex);
				}
			}
			
			// Definitions are always read and compiled through connection 1, so id 1 must be
			// present.
			buildStatements(1); // compila le statement


			return ;
		} catch (Exception ex) {
			elvisLogger.logException(ex);
			throw ex;
		} 
		
	} catch (Exception ex) {
		throw ex;
	} 
    }

    public int getConnId() {
        return connId;
    }

    public static DbConnInfo[] getConnectionPool() {
        return connectionPool;
    }

    public static boolean reconnect(int connectionNumber, Connection dbConnection) {
        try{
            // The caller's connection argument is replaced by the registered one.
            dbConnection = getConnection(connectionNumber);
            // simple logging
            BaseElvis.logger.finest("Connection is " + (dbConnection == null ? "" : "not ")+ "null");
            if (dbConnection!=null) BaseElvis.logger.finest("Connection is " + (dbConnection.isClosed() ? "closed" : "open"));
            // simple logging
            
            if (dbConnection!=null && dbConnection.isClosed()){
                dbConnection = null;
                dbConnectionMap.put(connectionNumber, null);
            }
            if (dbConnection==null) {
                for (DbConnInfo c:connectionPool) {
                    
                    if (c.id == connectionNumber) {

                        BaseElvis.logger.info("Reconnecting to "+c.connstr.substring(0, 20)+"...");
                        Connection conn = DriverManager.getConnection(c.connstr);
                    
                        
						try (Statement stmt = conn.createStatement()) 
						{
							stmt.executeUpdate("SET statement_timeout TO 300000"); // millisec --> 5 minuti
						} catch (Exception e){
							BaseElvis.logger.logException(e);
						}
                        
                        Pattern pat = Pattern.compile(":<.*?>", Pattern.DOTALL);
                        
                        // Statements are re-prepared from normalizedSql with markers turned back
                        // into '?'. Any earlier bindings are lost.
                        for (DbStatement dbs:c.statements) {
                            String s = pat.matcher(dbs.normalizedSql).replaceAll("?");
                            dbs.preparedStatement = conn.prepareStatement(s);
                        }
                        BaseElvis.logger.info("Reconnected!");
                    addConnection(c.id, conn);
                    }
                }
            
            }
        } catch (Exception e){
            BaseElvis.logger.logException(e); 
            return false;
        }
                                
        return true;                         
     
    }

    public boolean getExecutionIsLocal() {
        return executionIsLocal;
    }

    

    public static List<String> executeQueryWithoutDbStatement(String query, String pos_connetionURL, boolean isSelect) {
	try {
		
		List<String> tmp = new ArrayList<String>();
		
		Connection elvisDbConnection = null;
		// activation of jdbc driver			
		Class.forName("org.postgresql.Driver");
		// connecting to database
		if (pos_connetionURL!=null)
			elvisDbConnection = DriverManager.getConnection(pos_connetionURL);
		else
			elvisDbConnection = DriverManager.getConnection(
				"jdbc:postgresql://database/Elvis?user=elvispos&password=DB_PASSWORD_PLACEHOLDER");
	        
	        try {
	            Statement stmt = elvisDbConnection.createStatement();
	            // For queries, the first column of every row is returned as text. For other
	            // statements, one entry holds the affected row count, for example "1".
	            if (isSelect) {
		            boolean hasResults = stmt.execute(query);
		            if (!hasResults)
		            	return null;
		            ResultSet rs2;
		            rs2 = stmt.getResultSet();
		            	
		            if (rs2.next())
		            {
			            do {
				            tmp.add(rs2.getString(1));
		            	} while (rs2.next());
		            } else {
				        elvisLogger.info("NO DATA from query: " + query);
		            }
	            } else {
	            	int result = stmt.executeUpdate(query);
	            	tmp.add("" + result);
	            }
	        } catch (Exception e) {
				elvisLogger.logException(e);
	        	return null;
	        } finally {
				// The connection is closed in every case, including when execution fails.
				elvisDbConnection.close();
	        }
	        
			
		if (tmp == null){
			elvisLogger.info("QUIT from db connection!!");
			return null;
		}
			
		return tmp;
		
	} catch (Exception ex) {
		elvisLogger.logException(ex);
		return null;
	}
    }
    


    public static boolean getIsStaticInitOk() {
        return isStaticInitOk;
    }
    
    /**
     * Setting false makes the next staticInitialize load definitions again into the existing maps.
     * Existing entries are overwritten, not cleared.
     */
    public static void setIsStaticInitOk(boolean staticOk) {
        isStaticInitOk = staticOk;
    }

}
