/*
 * Runs a fixed query over the balance table through SendYB and parses the JSON result into
 * HadoopData records. The records are shown as rows of a GUI search list: one header row followed
 * by one row per record.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.SendYB;

import jwebsocket.ParmVal;

import peldeTra.HadoopData;

public class HadoopQuery
{
    
    void xactHeaderQuery(Sam_2 ws)
    {
        String qry;
        qry = "3<:>select * from balance order by DT_PERIOD";
        MainElvis.logger.info("EXECUTING: " + qry );
        // Request code 1008 and the query text go to SendYB together, and the result string is
        // checked before it is parsed.
        String q_result = SendYB.execute(1008,qry, ws);
        MainElvis.logger.info("Result: " +  q_result );
        if ( ! BaseElvis.isQueryResultOk(q_result))
        {
            // A failed result ends the method before the prompt opens, so nothing is shown.
            return;
        }
        HadoopData[] hadoopDataArray = BaseElvis.gson.fromJson(q_result, HadoopData[].class);
        MainElvis.logger.info("I GOT: " + hadoopDataArray.length + " Records");
        ws.sd.prompt(4, "GENERIC", "Hadoop Query TEST", " ", null, null, null, ws);

        // The header row uses index 0. It sets the fifth column to the same EMPTY label and blank
        // data as every record row.
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", "Hadoop Query TEST "), new ParmVal("Label", "  "), new ParmVal("index", 0), new ParmVal("label1", "|"),
                new ParmVal("data1", "Descr "), new ParmVal("label2", "|"), new ParmVal("data2", "Store "), new ParmVal("label3", "|"), new ParmVal("data3", "Amount"),
                new ParmVal("label4", "|"), new ParmVal("data4", "Time Stamp"), new ParmVal("label5", "EMPTY"), new ParmVal("data5", ""));
        ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
        for (int aa = 0; aa < hadoopDataArray.length; aa++)
        {
            if (hadoopDataArray[aa] != null)
            {
                // Records use index aa + 1 so they follow the header; the record at aa 2 goes to
                // index 3. A null entry leaves its index unused.
                parm = ws.jsonFactory.BuildParms(new ParmVal("Title", "Hadoop TEST Query"), new ParmVal("Label", " "),
                        new ParmVal("index", aa + 1), new ParmVal("label1", "|"), new ParmVal("data1", hadoopDataArray[aa].szDescr),
                        new ParmVal("label2", "|"), new ParmVal("data2", hadoopDataArray[aa].n0Store + ""),
                        new ParmVal("label3", "|"), new ParmVal("data3", hadoopDataArray[aa].n0Amount + ""),
                        new ParmVal("label4", "|"), new ParmVal("data4", hadoopDataArray[aa].dtPeriod + ""), new ParmVal("label5", "EMPTY"), new ParmVal("data5", ""));
                ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
            }
        }
        
    }
}
