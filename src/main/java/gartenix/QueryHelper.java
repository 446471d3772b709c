/*
 * Turns JDBC rows into maps keyed by column name. Along the way, date and timestamp values become
 * text and PostgreSQL PGobject values become their string form. Dates are also read from and
 * written to text. A query written as a number, the <:> marker and then SQL is split into a
 * connection number and the query text.
 */
package gartenix;

import zenvifen.BaseElvis;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.postgresql.util.PGobject;

public class QueryHelper {
    
 // Shared formatters; SimpleDateFormat is not thread safe, so only the synchronized ParseDate/FormatDate use them
private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  
    // Convert each row of a ResultSet into a Map
    public static List<Map<String, Object>> mapRecords(ResultSet resultSet) throws SQLException {  
        List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();  
        ResultSetMetaData metaData = resultSet.getMetaData();  
        while (resultSet.next()) {  
            records.add(mapRecord(resultSet, metaData));
        }  
        return records;  
    } 
    
    public static Map<String, Object> mapRecord(ResultSet resultSet, ResultSetMetaData metaData) throws SQLException {
        Map<String, Object> record = new HashMap<String, Object>();  
        // JDBC columns start at 1. Rows are keyed by column name in a HashMap, so when two columns
        // share a name, as in a join, the later value replaces the earlier one.
        for (int c = 1; c <= metaData.getColumnCount(); c++) {  
            String columnName = metaData.getColumnName(c);  
            Object value = resultSet.getObject(c);  
            if (value == null){
                BaseElvis.logger.finest(columnName + " = " + value);  
            }
            else{
                BaseElvis.logger.finest(columnName + " " + value.getClass().getName() + " = " + value);  
            }
            // Transform dates to formatted strings
            if ((value instanceof Timestamp) || (value instanceof Date)){
                value = FormatDate((java.util.Date) value);
            }
            if (value instanceof PGobject){
                    String v = ((PGobject) value).getValue();
                    record.put(columnName, v); 

            }
            else{
                record.put(columnName, value);                  
            }
        }

        return record;  
        
    }
    
    // Parses "yyyy-MM-dd HH:mm:ss", falling back to "yyyy-MM-dd'T'HH:mm:ss"
    public static synchronized java.util.Date ParseDate(String dstr) throws ParseException{
        java.util.Date d;
        try
        {
        // A value such as one with a 'T' between date and time does not match the space in this
        // pattern and goes to the fallback; if that fails too, its ParseException reaches the
        // caller.
        d = dateFormat.parse(dstr);
        }
        catch (ParseException e){
            d = isoDateFormat.parse(dstr);
        }
        return d; 
    }

    public static synchronized String FormatDate(java.util.Date d){
        return dateFormat.format(d); 

    }      
    
    public static boolean isMultiDbQuery(String query){
        return query.contains("<:>");
    }
    
    /**
     * For "2<:>SELECT 1" this returns 2 and getQuery returns "SELECT 1". Text before the marker
     * must be an integer, or NumberFormatException is thrown. Check isMultiDbQuery first: without
     * a marker, getQuery has no second part.
     */
    public static int getConnection(String query){
        String parms[] = query.split("<:>");
        return Integer.parseInt(parms[0]);
    }

    public static String getQuery(String query){
        String parms[] = query.split("<:>");
        return parms[1];
    }
    
    
}
