/*
 * Lets the operator pick a reduced VAT rate for the sale and reprices sold items at that rate.
 * execute loads the rate list with a query, keeps it in vatRates and sends it to the GUI as search
 * rows. setVatExemption then stores the chosen row's percentage and slot, and shows its
 * description beside the customer. computeVatExemptPrice reads that shared state to strip an
 * item's original VAT and apply the chosen one, so execute and setVatExemption must have run
 * before a reduced rate is applied.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.InfoDialog;
import peldeTra.VatTaxRates;

public class VatExempt implements MsgConstants 
{
    /**
     * Supplies the logged-in user, the JSON factory, the currency formatter and the message texts
     * that every method here uses.
     */
    Sam_2 ws;
    /**
     * Rates from the last successful execute, in query result order; null until then, so every
     * method that indexes it needs execute to have run first.
     */
    VatTaxRates vatRates[];
    /**
     * -1 means no reduced rate is chosen; while it is -1, computeVatExemptPrice leaves prices
     * untouched.
     */
    private int vatExemptRate = -1;
    /**
     * Slot in vatRates of the chosen rate, or -1 when none; resetVatIndex clears it but leaves
     * vatExemptRate as it was.
     */
    private int vatIndex     = -1;


   public VatExempt (Sam_2 wss)
   {
      ws = wss;
   }

   /**
    * Precondition: setVatExemption has set vatIndex; with -1 the array access throws.
    */
   public int getVatExemptCode()
   {
       return (vatRates[vatIndex].n0_id);
   }


   public int getVatExemptRate()
   {
       return (vatExemptRate);
   }
   
   public void setVatExemptRate(int rate)
   {
       vatExemptRate = rate;
   }

   public void resetVatIndex()
   {
       vatIndex = -1;
   }

   /**
    * Returns a single space, not an empty string, when no rate has been chosen.
    */
   public String getVatExemptDescription()
   {
       if (vatIndex == -1)
           return (" ");
       
       return (vatRates[vatIndex].sz_descr.trim());
   }
   
   
    public void execute()
    {
       String query = VatTaxRates.query;
       String q_result = null;

       // Each placeholder in the shared template is replaced once, on a local copy, so
       // VatTaxRates.query itself keeps its placeholders for the next call.
       query = query.replaceFirst(":<language>",ws.operatorLogIn.theUser.lang);
        query = query.replaceFirst(":<company>",""+ws.operatorLogIn.theUser.company);
        query = query.replaceFirst(":<logo>",""+ws.operatorLogIn.theUser.logo);
       
       BaseElvis.logger.info("Executing: "+query);
       q_result=SendYB.execute(1003, query, ws);

       BaseElvis.logger.info("Result is: "+q_result);

       // On a failed query only an info dialog is opened; vatRates keeps its previous value and no
       // prompt or rows are sent.
       if (!BaseElvis.isQueryResultOk(q_result))   // se e' andata male
       {
            new JsonMessage("GUI","INFO_DIALOG_OPEN",null, null, null, null,0,
                            new InfoDialog("Definizione classi IVA", 
                                            "default.png","Classi IVA non definite", 
                                            "Funzione non possibile","", "OK",
                                            "INFO_DIALOG_CLOSE"),ws);
            return;
       }

       // The selection prompt is opened before the result is parsed and before any row is sent to
       // it.
       ws.gS.prompt(2,0,"vatex","SELECT",
                    "Vendita IVA agevolata",
                    " ",
                    "NONE",false,false,null,ws);
       
       vatRates = BaseElvis.gson.fromJson(q_result,
                                                          VatTaxRates[].class);
       
       JsonObjectNodeBuilder parm = null;
       // Row 0 is the header: the column titles come from message ids, and columns 3 to 5 are
       // marked EMPTY with data 0.
       parm = ws.jsonFactory.BuildParms(new ParmVal("index", 0),
                                        new ParmVal("Title",ws.lh.getMsg(50251,0)),
                                        new ParmVal("Label",""),
                                        new ParmVal("label1","|"),
                                        new ParmVal("data1",ws.lh.getMsg(50252,0)), 
                                        new ParmVal("label2","|"),
                                        new ParmVal("data2",ws.lh.getMsg(50216,0)),
                                        new ParmVal("label3","EMPTY"),  
                                        new ParmVal("data3","0"),
                                        new ParmVal("label4","EMPTY"),  
                                        new ParmVal("data4","0"),
                                        new ParmVal("label5","EMPTY"),  
                                        new ParmVal("data5","0"));
        ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE",parm,null,null,0,ws);
        
        // Each non-null rate becomes row e+1, so GUI rows run one above the array slot, e.g.
        // vatRates[0] is sent as index 1; null slots are skipped without shifting later rows.
        for (int e=0; e < vatRates.length; e++)
        {
            if (vatRates[e] != null)
            {
                parm = ws.jsonFactory.BuildParms(new ParmVal("index", e+1),
                                    new ParmVal("label1","|"),
                                    new ParmVal("data1",ws.formatCurrency.getFormatted(vatRates[e].n3_vat_percentage)+"%"), 
                                    new ParmVal("label2","|"),
                                    new ParmVal("data2",vatRates[e].sz_descr),
                                    new ParmVal("label3","EMPTY"),  
                                    new ParmVal("data3","0"),
                                    new ParmVal("label4","EMPTY"),  
                                    new ParmVal("data4","0"),
                                    new ParmVal("label5","EMPTY"),  
                                    new ParmVal("data5","0"));
                ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE",parm,null,null,0,ws);
            }
        }
    }
    
    /**
     * index addresses vatRates directly, not the GUI row number. The close message is sent first,
     * so an index outside vatRates throws only after the dialog has been closed and before
     * anything is stored.
     */
    public void setVatExemption(int index)
    {
        String szMsg;
        
        ws.jsonFactory.sendJson("GUI","SEARCH_DIALOG_CLOSE",null,null,null,0,ws);
        vatExemptRate    = vatRates[index].n3_vat_percentage;
        vatIndex         = index;
        
        // With customer details the trimmed description follows them after " - "; without them the
        // untrimmed description is sent alone.
        String custDetails = ws.T_Manager.getCustomerDetails();
        if (custDetails != null)
        { 
            szMsg = custDetails + " - "+vatRates[vatIndex].sz_descr.trim();
        }
        else
        {
            szMsg    = vatRates[vatIndex].sz_descr;
        }
        JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(new ParmVal("Val", szMsg));
        
        ws.jsonFactory.sendJson("GUI","CUSTOMER",parms,null,null,0,ws);
    }
    
    
    
    /**
     * locPlu refers to soldItm, so the caller's item is changed in place and returned. Nothing
     * changes unless a rate is chosen and it is lower than the item's VAT; vat must parse as an
     * int or NumberFormatException is thrown.
     */
    public Plu computeVatExemptPrice(Plu soldItm)
    {
        int origVat;
        
        Plu locPlu = new Plu();
        
        origVat     = Integer.parseInt(soldItm.vat);
        locPlu           = soldItm;

        BaseElvis.logger.info("vatExemptRate "+vatExemptRate+"origVat "+origVat);
        
        if ((vatExemptRate != -1) && (vatExemptRate < origVat) )
        {
            //Scorpora l'IVA dal prezzo netto e ricalcola l'imponibile
            locPlu.price  = getNetPrice(locPlu.price,origVat);
            // The vat text and vatcode switch to the chosen rate; vatcode comes from
            // getVatExemptCode, which needs vatIndex to be set.
            locPlu.vat = ""+vatExemptRate;
            
            locPlu.vatcode = getVatExemptCode();
            // With a chosen rate of 0 the net price is kept as the final price.
            if (vatExemptRate >0)
            {
                locPlu.price = getGrossPrice(locPlu.price,vatExemptRate);    
            }
        }
        return(locPlu);
    }


    
    /**
     * The VAT part is worked out from the gross amount and subtracted from it; the int casts drop
     * fractions at each step.
     */
    public int getNetPrice(int amount,int vatPerc)
    {
        float fGross;
        float fvatPerc;
        float fvat;
        int vatAmt;
        
        fGross = (float) amount;
        fvatPerc = (float)  vatPerc;
        fvatPerc = fvatPerc/100;
        fvat     = (int) (fGross * fvatPerc);
        vatAmt = (int) ( fvat / (100+fvatPerc));
        
        BaseElvis.logger.info("Gross Price = "+amount+" vat amount = "+vatAmt);
        
        return (amount-vatAmt);
    }
 

    
   /**
    * vat is divided by 100 before use: with amount 1000 and vat 400, intVat is 4 and the result is
    * 1000 + 4000/100 = 1040.
    */
   private int getGrossPrice(int amount, int vat)
    {
        int intVat = vat/100;
        BaseElvis.logger.info("Net Price = "+amount+" new vat amount = "+vat);
        int toReturn;
        toReturn = amount + (amount * intVat/100);
        return (toReturn);
    }
    
}
