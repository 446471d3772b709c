/*
 * Describes one fixed result column to JDBC callers: a VARCHAR column named sz_ret, read as
 * java.lang.String, in table MyTable with an empty schema name. No getter reads its index
 * argument, so any column number, including 0 or one past the count, gets the same answer and
 * never an SQLException. Getters with no fixed answer write a finest-level entry to the shared
 * BaseElvis logger and return null, 0 or false. Every setter only logs, so the description never
 * changes and the order of calls does not matter.
 */
package gartenix;

import zenvifen.BaseElvis;

import java.sql.SQLException;
import java.sql.Types;

import javax.sql.RowSetMetaData;

public class MyMetaData implements RowSetMetaData{

        
    public String getCatalogName(int i) throws SQLException {
        BaseElvis.logger.finest("Called uninmplemented method:"); return null;
    }

    public String getColumnClassName(int i) throws SQLException {
        // This class name, the type code from getColumnType and the name from getColumnTypeName
        // all describe the same string column, so changing one of them means changing the other
        // two to keep callers consistent.
        return "java.lang.String";
    }

    public int getColumnCount() throws SQLException{
        // Readers such as QueryHelper.mapRecord loop from 1 up to this count, so index 1 is the
        // only column they ask about, and each row they build has exactly one entry.
        return 1;
    }

    public int getColumnDisplaySize(int i) throws SQLException {
        BaseElvis.logger.finest("Called uninmplemented method:"); return 0;
    }

    public String getColumnLabel(int i) throws SQLException {
        return "sz_ret";
    }

    public String getColumnName(int i) throws SQLException {
        // The label and the name are the same, so a reader that keys rows by column name, as
        // mapRecord does, stores the single value under sz_ret.
        return "sz_ret";
    }

    public int getColumnType(int i) throws SQLException {
        return Types.VARCHAR;
    }
    
    public String getColumnTypeName(int i) throws SQLException {
        return "VARCHAR";
    }

    public int getPrecision(int i) throws SQLException {
        BaseElvis.logger.finest("Called uninmplemented method:"); return 0;
    }

    public int getScale(int i) throws SQLException {
        BaseElvis.logger.finest("Called uninmplemented method:"); return 0;
    }

    public String getSchemaName(int i) throws SQLException {
        // Returns an empty string rather than null, so callers can use the schema name without a
        // null check.
        return "";
    }

    public String getTableName(int i) throws SQLException {
        return "MyTable";
    }

    public boolean isAutoIncrement(int i) throws SQLException{
        BaseElvis.logger.finest("Called uninmplemented method:"); return false;
    }

    public boolean isCaseSensitive(int i) throws SQLException {
        BaseElvis.logger.finest("Called uninmplemented method:"); return false;
    }

    public boolean isCurrency(int i) throws SQLException{
        BaseElvis.logger.finest("Called uninmplemented method:"); return false;
    }

    public boolean isDefinitelyWritable(int i) throws SQLException {
        BaseElvis.logger.finest("Called uninmplemented method:"); return false;
    }

    public int isNullable(int i) throws SQLException {
        // 0 is the value of ResultSetMetaData.columnNoNulls, so callers that check this method
        // treat the column as never null.
        BaseElvis.logger.finest("Called uninmplemented method:"); return 0;
    }

    public boolean isReadOnly(int i) throws SQLException{
        BaseElvis.logger.finest("Called uninmplemented method:"); return false;
    }

    public boolean isSearchable(int i) throws SQLException{
        BaseElvis.logger.finest("Called uninmplemented method:"); return false;
    }

    public boolean isSigned(int i) throws SQLException{
        BaseElvis.logger.finest("Called uninmplemented method:"); return false;
    }

    public boolean isWritable(int i) throws SQLException {
        BaseElvis.logger.finest("Called uninmplemented method:"); return false;
    }

    public boolean isWrapperFor(Class<?> type) throws SQLException{
        // Together with unwrap returning null, this leaves callers no way to reach an underlying
        // metadata object through the wrapper methods.
        BaseElvis.logger.finest("Called uninmplemented method:"); return false;
    }

    public <T> T unwrap(Class<T> type) throws SQLException {
        BaseElvis.logger.finest("Called uninmplemented method:"); return null;
    }

    public void setAutoIncrement(int i, boolean bln) throws SQLException{
        // This and every setter below discard their arguments; setColumnCount in particular leaves
        // the count at 1.
        BaseElvis.logger.finest("Called uninmplemented method:"); 
    }

    public void setCaseSensitive(int i, boolean bln) throws SQLException{
        BaseElvis.logger.finest("Called uninmplemented method:"); 
    }

    public void setCatalogName(int i, String string) throws SQLException{
        BaseElvis.logger.finest("Called uninmplemented method:"); 
    }

    public void setColumnCount(int i) throws SQLException{
        BaseElvis.logger.finest("Called uninmplemented method:"); 
    }

    public void setColumnDisplaySize(int i, int i1) throws SQLException{
        BaseElvis.logger.finest("Called uninmplemented method:"); 
    }

    public void setColumnLabel(int i, String string) throws SQLException {
        BaseElvis.logger.finest("Called uninmplemented method:"); 
    }

    public void setColumnName(int i, String string) throws SQLException {
        BaseElvis.logger.finest("Called uninmplemented method:"); 
    }

    public void setColumnType(int i, int i1) throws SQLException{
        BaseElvis.logger.finest("Called uninmplemented method:"); 
    }

    public void setColumnTypeName(int i, String string) throws SQLException {
        BaseElvis.logger.finest("Called uninmplemented method:"); 
    }

    public void setCurrency(int i, boolean bln) throws SQLException{
        BaseElvis.logger.finest("Called uninmplemented method:"); 
    }

    public void setNullable(int i, int i1) throws SQLException{
        BaseElvis.logger.finest("Called uninmplemented method:"); 
    }

    public void setPrecision(int i, int i1) throws SQLException{
        BaseElvis.logger.finest("Called uninmplemented method:"); 
    }

    public void setScale(int i, int i1) throws SQLException {
        BaseElvis.logger.finest("Called uninmplemented method:"); 
    }

    public void setSchemaName(int i, String string) throws SQLException{
        BaseElvis.logger.finest("Called uninmplemented method:"); 
    }

    public void setSearchable(int i, boolean bln) throws SQLException {
        BaseElvis.logger.finest("Called uninmplemented method:"); 
    }

    public void setSigned(int i, boolean bln) throws SQLException{
        BaseElvis.logger.finest("Called uninmplemented method:"); 
    }

    public void setTableName(int i, String string) throws SQLException {
        BaseElvis.logger.finest("Called uninmplemented method:"); 
    }

}
