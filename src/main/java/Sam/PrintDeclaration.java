/*
 * Prints non-fiscal declaration slips for pickups, deposits and tender counts, and all the work
 * happens in the constructors. Each constructor clears the receipt details, opens a non-fiscal
 * document with startNF and adds lines with printNF. It then appends the
 * store-terminal-cashier-number footer from printBottomLines, closes with endNF, and only then
 * prints. The first constructor always prints two copies. The second prints one, plus another when
 * a CASH tender had a non-zero amount, and shows a wait dialog around printing unless getNoJhim is
 * true.
 */
package Sam;

import Sam.dialogs.infoDialog.InfoDialogParms;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;

import java.util.HashMap;
import java.util.Map;

import peldeTra.TenderRecord;

public class PrintDeclaration implements MsgConstants{

    /**
     * isPickup chooses between two message pairs for the title and the amount line. Amount,
     * cashier, dt and store are printed exactly as given.
     */
    public PrintDeclaration(Sam_2 ws, boolean isPickup,String amount, String cashier, String dt, String store) {
        Receipt receipt = new Receipt();
        receipt.cleanReceiptDetails(ws); 
        receipt.startNF(ws);        
        
        receipt.printNFSpecial(isPickup?ws.lh.getMsg(50289, 0):ws.lh.getMsg(50290, 0), 1, 1, ws);        
        receipt.printNF(isPickup?ws.lh.getMsg(50291, 0)+amount:ws.lh.getMsg(50292, 0)+amount, ws);        
        receipt.printNF(ws.lh.getMsg(50293, 0)+cashier, ws);        
        receipt.printNF(ws.lh.getMsg(50294, 0)+dt, ws);        
        receipt.printNF(ws.lh.getMsg(50295, 0)+store, ws);
        receipt.printNF(ws.lh.getMsg(50296, 0), ws);
        receipt.printNF(" ", ws);
        receipt.printNF("__________________________",ws);
        receipt.printNF(" ", ws);
        printBottomLines(receipt, ws);
        receipt.endNF(ws);
        // The same receipt is printed twice, giving two identical copies.
        receipt.printReceipt(false, true, true,ws);
        receipt.printReceipt(false, true, true,ws);
    }
    /**
     * The keys of tenderList end in a tender id after their last '_', and its values are amounts.
     * xactType picks the operation word and the title.
     */
    public PrintDeclaration(Sam_2 ws, HashMap<String, Integer> tenderList, String cashier, String dt, String store,int xactType) {
        Receipt receipt = new Receipt();
        String line;
        String operation = "";
        String title = "";
        boolean atLeastOne = false;
        String amount;
        TenderRecord tenderRec = null;
        boolean cashCounted = false;

        // Codes 1, 3 and 14 share operation message 51621, and codes 2 and 4 share 51622. Any
        // other code falls back to fixed Italian text.
        switch (xactType) {
            case 1:
                operation = ws.lh.getMsg(51621, 0);
                title = ws.lh.getMsg(51624, 0);
                break;
            case 2:
                operation = ws.lh.getMsg(51622, 0);
                title = ws.lh.getMsg(50290, 0);
                break;
            case 3:
                operation = ws.lh.getMsg(51621, 0);
                title = ws.lh.getMsg(51623, 0);
                break;
            case 4:
                operation = ws.lh.getMsg(51622, 0);                
                title = ws.lh.getMsg(50289, 0);
                break;
            case 10:
                operation = ws.lh.getMsg(51866, 0);
                title = ws.lh.getMsg(51867, 0);
                break;
            case 14:
                operation = ws.lh.getMsg(51621, 0);                
                title = ws.lh.getMsg(51625, 0);
                break;                
            default:
                operation = " prelevato-versato: \u20ac ";
                title = "PRELEVATO-VERSATO";
        }        
        receipt.cleanReceiptDetails(ws); 
        receipt.startNF(ws);  

        receipt.printNFSpecial(title, 1, 1, ws);        
        if (tenderList != null) {                                    
            for (Map.Entry<String, Integer> entry : tenderList.entrySet()) {
            String tmp_tender_id = entry.getKey();
            // the tender id is the last '_' separated part of the key
            String tmp1[] = tmp_tender_id.split("_"); 
            String tender_id =  tmp1[tmp1.length -1];
            // The tender is looked up and logged even for a zero amount. That entry is then
            // skipped without printing a line.
            tenderRec = ws.accountability.getTender(ws, tender_id);
            SamMain.logger.info("bl_is_cash: "+ tenderRec.bl_is_cash+" tender_id: "+tender_id +" Descr: "+tenderRec.sz_default_descr );
            if (entry.getValue()==0){
                continue;
            }
                if ("CASH".equalsIgnoreCase(tenderRec.tender_type)) {
                    cashCounted = true;
                }
                atLeastOne = true;
                amount = ws.formatCurrency.getFormatted(entry.getValue());
                // The description is padded or cut to 22 characters. The operation and the amount
                // are each right-aligned and cut to 9.
                line = String.format("%-22.22s%9.9s %9.9s", tenderRec.sz_default_descr, operation, amount);
                receipt.printNF(line, ws);
            }        
            BaseElvis.logger.info("tipo: " + xactType);

            line = String.format("%-22.22s", "Tagli: ");
            receipt.printNF(line, ws);
            // Denominations are listed whenever tenderList is non-null, even if every tender
            // amount was zero.
            Map<Integer, Integer> cash = ws.getCashCnt();            
            for (Map.Entry<Integer, Integer> coin : cash.entrySet()) {
                String _cash = "";
                // Denomination keys are in cents: 500 prints as 5, 20 as 0.20 and 5 as 0.05.
                if (coin.getKey()>=100)
                    _cash = (coin.getKey()/100) + "";                    
                else{
                if (coin.getKey() >=10)
                     _cash = "0."+coin.getKey();                    
                else
                     _cash = "0.0"+coin.getKey();
                }
                line = String.format("%-22.22s%9.9s ", _cash,coin.getValue() + "");
                receipt.printNF(line, ws);                
            }
            // When every tender amount was zero, a single zero "Dichiarato" line is printed in
            // place of the tender lines.
            if (!atLeastOne) {
                amount = ws.formatCurrency.getFormatted(0);
                line = String.format("%-22.22s%9.9s %9.9s", "Dichiarato", operation, amount);
                receipt.printNF(line, ws);
            }
        } else {
            // A null tender list prints only message 51792, with no tender or denomination lines.
            line = "   " + ws.lh.getMsg(51792, 0);
            receipt.printNF(line, ws);
        }

        receipt.printNF(" ", ws);
        // The cashier line here reads ws.userId.
        receipt.printNF(ws.lh.getMsg(50293, 0) + " " + ws.userId, ws);
        receipt.printNF(ws.lh.getMsg(50294, 0) + " " + dt, ws);
        receipt.printNF(ws.lh.getMsg(50295, 0) + " " + store, ws);
        receipt.printNF(" ", ws);
        receipt.printNF(ws.lh.getMsg(50296, 0), ws);
        receipt.printNF(" ", ws);
        receipt.printNF("__________________________", ws);
        receipt.printNF(" ", ws);
        printBottomLines(receipt, ws);
        receipt.endNF(ws);
        // The dialog's callback is NONE, and it is closed after the last copy is printed.
        if(!ws.getNoJhim()){
        // show a wait dialog while printing
        InfoDialogParms waitDialogParms = new InfoDialogParms(ws.lh.getMsg(52200, 0));                       
        waitDialogParms.Message = ws.lh.getMsg(52201, 0);
        waitDialogParms.Callback="NONE";
        ws.dialogManager.infoDialog.open(null, waitDialogParms);
        }
        receipt.printReceipt(false, true, true,ws);
        // A second copy is printed only when a CASH tender with a non-zero amount was listed.
        if (cashCounted){
            receipt.printReceipt(false, true, true,ws);
        }
        if(!ws.getNoJhim()){
        ws.dialogManager.infoDialog.close(null);
        }
    }

   
    private void printBottomLines(Receipt receipt, Sam_2 ws) {
        // Store and POS id are zero-padded to 5 digits, userId is right-aligned in 8 and the
        // transaction number is padded to 4. For example, store 12, POS 3, user 7 and transaction
        // 45 give 00012-00003-       7-0045.
        String botline = String.format("%05d-%05d-%8s-%04d", ws.device_id.storeid, ws.Pos_id, ws.userId,ws.T_Manager.getTransactionNumber());                
        receipt.printNF(" Neg -Term -Cassiere-Num.", ws);
        receipt.printNF(botline, ws);
        
    }

}
