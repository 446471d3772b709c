/*
 * Inserts a customer row from GUI input and returns the new row's customer number, looked up by
 * email. execute reads the InputData entries into parallel field-name and value arrays and uses
 * only entries 0, 1 and 4. It checks that those field names are plain identifiers and escapes the
 * values before building the INSERT. getCustCode then reads sz_customer_no back using the fifth
 * value.
 */
package Sam;

import argo.jdom.JsonNode;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class CreateCustomer implements MsgConstants{

    CreateCustomer()
    {

    }

    /**
     * Returns null when fewer than five entries arrive, because vars[4] is then null and fails the
     * identifier check. It also returns null when the lookup afterwards fails. The arrays have
     * room for 20 entries.
     */
    String execute(JsonNode jn, Sam_2 ws)
    {
        List<JsonNode> jsonParms=ws.jsonFactory.getParmArrayList("InputData", jn);
        String vars[]=new String[20];
        String vals[]=new String[20];
        
        int len=jsonParms.size();
        if (jsonParms!=null)
            SamMain.logger.info("Trovato array di nodi "+jsonParms.toString()+" lungo "+len);
        
        int ii=0;
        
        for (Iterator<JsonNode> it = jsonParms.iterator(); it.hasNext(); ) {
            JsonNode n = it.next();
            // Slots follow input order, so the GUI must send the email as the fifth entry.
            vars[ii] = n.getStringValue("dbField");
            vals[ii] = n.getStringValue("value");
            SamMain.logger.info("Var  "+vars[ii]+" Value is"+vals[ii]);
            ii++;
        }
        
        // Field names cannot be escaped like values, so anything that is not a bare identifier
        // ends the call before any SQL is built.
        if (!isSqlIdentifier(vars[0]) || !isSqlIdentifier(vars[1]) || !isSqlIdentifier(vars[4]))
        {
            SamMain.logger.warning("Invalid customer field name in InputData");
            return null;
        }
        
        String query="INSERT INTO customer (n0_lkup_data_set, "+
                vars[0]+","+
                vars[1]+","+
                vars[4]+") "+
                "VALUES (1,'"+
                escapeSqlValue(vals[0])+"','"+
                escapeSqlValue(vals[1])+"','"+
                escapeSqlValue(vals[4])+"')";
        
        SamMain.logger.info("Executing "+query);
        // The insert's result is not read; the customer number is found by the email value
        // instead. n0_lkup_data_set is always 1.
        SendYB.execute(1001, query, ws);
        
        return (getCustCode(vals[4], ws));
    
    }
    
    /**
     * Returns the second "="-separated token of the result. For example, "SZ_CUSTOMER_NO=42" gives
     * "42". It returns null when the query fails or the result has no second token.
     */
    String getCustCode(String email, Sam_2 ws)
    {
        String query=new String("SELECT sz_customer_no FROM customer WHERE sz_email = '"+escapeSqlValue(email)+"'");
        SamMain.logger.info("Executing "+query);
        String result=SendYB.execute(1001, query, ws);
        StringTokenizer st_json;
        String tmp;
        int xx=0;

        SamMain.logger.info("RESULT: "+result);
        if (BaseElvis.isQueryResultOk(result))
        {
           // the result holds TOKEN=VALUE pairs; we take the values
           st_json=new StringTokenizer(result,"=");
           
           while (st_json.hasMoreTokens())
           {
               tmp=st_json.nextToken();
               if (xx==1)
                   return (tmp);                  // Get the second entry in what is presumably returned
               xx++;
           }
           return null;
        }
        else return null; 

    }

    // accepts only plain column names (letters, digits and underscores)
    private static boolean isSqlIdentifier(String name)
    {
        // For example, "sz_email" passes, while "sz email" or "a;b" fails.
        return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    // doubles single quotes so a value cannot end the SQL string literal
    private static String escapeSqlValue(String value)
    {
        // For example, it's becomes it''s, which SQL reads back as one quote.
        return value == null ? null : value.replace("'", "''");
    }
}
