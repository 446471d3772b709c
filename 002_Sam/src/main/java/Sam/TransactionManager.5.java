package Sam;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import catalina.Catalina;
import zenvifen.BaseElvis;
import zenvifen.MsgConstants;

import jwebsocket.ParmVal;
import peldeTra.ItemUnitDescrAndDecimals;

//# This class provides the data structures used to hold the information required for each item added to the current transaction.
public class TransactionManager implements Cloneable, MsgConstants
{
    public Plu[] pluArray = new Plu[Parms.maxItem];
    private Sam_2 g_ws;
    private int itemCount = 0;
    private int celiacAmount = 0;
    private int maxTicketAmount = 0;
    private int maxPercTicketAmount = 0;
    
    private int runningTotal = 0;
    private int balanceDue = 0;
    
    /**
     * This reads usrInp and the optional reason from the GUI message and then delegates. A missing
     * or non-numeric reason falls back to 0, because NumberFormatException is a subclass of
     * IllegalArgumentException.
     */
    public boolean updateItemPrice(int id,
                               JsonNode jn,
                               Sam_2 ws)
    {
        String szNewPrice = null;
        try
        {
            szNewPrice = jn.getStringValue("usrInp");
        }
        catch (Exception e)
        {
            SamMain.logger.info("Invalid user input price NOT updated");
            return false;
        }
        int n0Reason;
        try {
             String szReason;
              szReason = jn.getStringValue("reason");
              n0Reason = Integer.parseInt(szReason);
        }
        catch(IllegalArgumentException e)
        {
            SamMain.logger.info("Reason code not present set default 0");
            n0Reason = 0;
        }
        
        return updateItemPrice(id, n0Reason, szNewPrice, ws);
     }   
        /**
         * id is 1-based into pluArray. Returns false, with nothing changed, when the input is
         * unparsable or the discount rules block the edit.
         */
        public boolean updateItemPrice(int id, int n0Reason, String szNewPrice, Sam_2 ws)
  {      
        int newPrice = 0;      
        try
        { 
            if (ws.T_Manager.isOfflineRefundXct())
            {
                // In an offline refund transaction prices are stored negated, so an entry of 500
                // becomes -500. The same sign rule is applied again when the price is written at
                // line 109.
                newPrice = Integer.parseInt(szNewPrice) * -1;
            }
            else
            {
                newPrice = Integer.parseInt(szNewPrice);                
            }
        }
        catch (NumberFormatException e)
        {
            g_ws.dialogMsg(ws.lh.getMsg(51382, 0), ws.lh.getMsg(51383, 0), "notfound.png");
            return false;
        }
        int ori_itm_price = this.pluArray[id-1].price;
        int ori_qty = this.pluArray[id-1].qty;
        
        int ext_ori_price = ori_itm_price * ori_qty;
        int ext_new_price = newPrice * ori_qty;
        
        // Any line that already carries a manual discount is refused outright. During a resume the
        // dialog is suppressed but the change is still refused.
        if (this.pluArray[id-1].discount != 0)
        {
            if (!ws.sellItem.isResumeInProgress())
            {
                ws.dialogMsg(ws.lh.getMsg(31, 0), 
                    ws.lh.getMsg(51617, 0) + "<BR>" + 
                    ws.lh.getMsg(51619, 0) + "<BR>" + 
                    ws.lh.getMsg(51620, 0), "notfound.png");
            }
            BaseElvis.logger.warning("Blocked attempt to change price on item with manual discount. itemInd is " + id);
            return false;
        }
        // Outside refunds, the new extended price may not fall below the manual discount, which
        // would leave a negative line.
        if (!ws.T_Manager.isOfflineRefundXct() && (ext_new_price < this.pluArray[id-1].discount))
        {
            if (!ws.sellItem.isResumeInProgress())
            {
                g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), g_ws.lh.getMsg(141, 0), "notfound.png");
            }
            BaseElvis.logger.warning("Blocked attempt to set negative price on item with manual discount. itemInd is " + id);
            return false;
        }
        
        // The item's VAT share is taken out at its old values before any field changes and put
        // back at the end with the new values. Moving either call across the field updates would
        // double or lose VAT.
        this.updateVatTable(this.pluArray[id-1], true);
        
        // origprice is captured only once, the first time an override happens. Later overrides
        // keep the very first price as the reference, and the weight path in
        // updateItemUnitAndPrice depends on it. Integer.parseInt throws if origprice holds
        // non-numeric text.
        if(this.pluArray[id-1].origprice == null || Integer.parseInt(this.pluArray[id-1].origprice) == 0)
            this.pluArray[id-1].origprice = ((Integer)this.pluArray[id-1].price).toString();
                    
        if (ws.T_Manager.isOfflineRefundXct())
        {
            this.pluArray[id-1].price = Integer.parseInt(szNewPrice) * -1;        
        }
        else
        {
            this.pluArray[id-1].price = Integer.parseInt(szNewPrice);
        }
        
        this.pluArray[id-1].n0reasonCode = n0Reason;
        SamMain.logger.info("CURRENT Running Total: " + runningTotal + " Balance Due: " + balanceDue + " celiac amt: " + celiacAmount + " maxTicketAmount: " + maxTicketAmount + " maxPercTicketAmount: " + maxPercTicketAmount);
        // Totals are adjusted by the delta of the extended line amount, with old price*qty removed
        // and new price*qty added, rather than being recomputed. A 200 x 3 line overridden to 150
        // lowers both totals by 150.
        runningTotal = runningTotal - ext_ori_price + ext_new_price;
        balanceDue = balanceDue - ext_ori_price + ext_new_price;
        
        int lineDiscount;
        
        // Item type 13 has no line discount applied to the ticket or celiac amounts.
        if (this.pluArray[id-1].itemType == 13)
        {
            lineDiscount = 0;
        }
        else
        {
            lineDiscount = g_ws.pim.hp.getDiscountsForThisEntry(id, 2, 0, false);            
        }
        
        if(this.pluArray[id-1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly)
        {        
            if(lineDiscount != 0 && g_ws.deviceOptions.excludeDiscountedItemFromTicket) {

            }
            else
            {
                // The ticket cap also subtracts the current line discount on each edit, so
                // repeated edits of a discounted line subtract it again each time.
                maxTicketAmount = maxTicketAmount - ext_ori_price + ext_new_price - lineDiscount;
            } 
            if(g_ws.deviceOptions.maxPercPayableWithTicket > 0)
            {
                if(g_ws.deviceOptions.n0_perc_disc_mode == 1){
                    // The percentage cap is rounded according to n0_perc_disc_mode: 1 rounds up, 0
                    // rounds to nearest, -1 rounds down. Any other mode leaves the previous cap as
                    // it was. Ceil and floor only have an effect when maxPercPayableWithTicket is
                    // fractional, because int arithmetic would already truncate.
                    maxPercTicketAmount = (int)Math.ceil(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                }
                else if(g_ws.deviceOptions.n0_perc_disc_mode == 0){
                    maxPercTicketAmount = Math.round(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                }
                else if(g_ws.deviceOptions.n0_perc_disc_mode == -1){
                    maxPercTicketAmount = (int)Math.floor(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                } 
                
               SamMain.logger.info("UPDATED maxPercTicketAmount " + maxPercTicketAmount + " item discount " + lineDiscount);
            }
        }
        
        
        if (this.pluArray[id-1].bl_celiac)
        {
            celiacAmount = celiacAmount - ext_ori_price + ext_new_price - lineDiscount;
        }
        
        SamMain.logger.info("UPDATED Running Total: " + runningTotal + " Balance Due: " + balanceDue + " celiac amt: " + celiacAmount + " maxTicketAmount: " + maxTicketAmount + " maxPercTicketAmount: " + maxPercTicketAmount);
                
        String sprice = ws.formatCurrency.getFormatted(newPrice);
        
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Id", id), new ParmVal("PRICE", sprice));
        ws.jsonFactory.sendJson("GUI", "PRICE", parm, null, null, 0, ws);
        
        g_ws.pim.hp.sendModifierToPim(id, 1, this.pluArray[id-1]);
        
        g_ws.pim.hp.updateGuiTotals(false, ws);
        
        this.updateVatTable(this.pluArray[id-1], false);
        
        
        
        BaseElvis.logAlert.exec(this.getTransactionNumber(),
                50,
                "PRICEOVERRIDE",
                "Item:"+this.pluArray[id-1].code+" Price:"+ori_itm_price+"Forced:"+this.pluArray[id-1].price,
                ws.operator_id, 
                "SAM",
                ws
        );
                
        
        return true;
    }
    
    
    /**
     * This always edits the last sold item and ignores the passed id. A non-numeric usrInp throws
     * NumberFormatException from parseInt, which is not caught here.
     */
    public boolean updateItemQty(int id, JsonNode jn,  Sam_2 ws)
    {
            
            int index = 0;

            
            index = this.getLastSoldItemIndex();
            
            if (index == -1)
            {
                    BaseElvis.logger.severe("MISSING itemInd property set! Please check code!");
                    return false;
            }
            
            String szQty;
            try
            {
                szQty = jn.getStringValue("usrInp");
            }
            catch(IllegalArgumentException e)
            {
                BaseElvis.logger.warning("usrInp field not found inside JSON");
                return false;
            }
            
            BaseElvis.logger.info("Updating index " + index + " set quantity = " + szQty);
            
            // getLastSoldItemIndex is 0-based, so 1 is added to match the 1-based id.
            return updateItemQty(index + 1, Integer.parseInt(szQty), ws);
    }
    
    public boolean updateItemQty(int id,
                                 int qty,
                                 Sam_2 ws)
    {
        int ori_itm_price = this.pluArray[id-1].price;    
        int ori_qty = this.pluArray[id-1].qty;
        
        
        int new_qty = qty;
        int new_itm_price = ori_itm_price * new_qty;
            
        int automaticDisc = g_ws.pim.hp.getDiscountsForThisEntry(id, 1, 0, false);
        
        if (this.pluArray[id-1].discount != 0)
        {
            if (!ws.sellItem.isResumeInProgress())
            {
                ws.dialogMsg(ws.lh.getMsg(31, 0), 
                        ws.lh.getMsg(51618, 0) + "<BR>" + 
                        ws.lh.getMsg(51619, 0) + "<BR>" + 
                        ws.lh.getMsg(51620, 0), "notfound.png");
            }
            BaseElvis.logger.warning("Blocked attempt to change price on item with manual discount. itemInd is " + id);
            return false;
        }
        
        // Quantities of zero or below are rejected. The same check is not made by the JSON caller.
        if (new_qty <= 0)
        {
            g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), g_ws.lh.getMsg(142, 0), "notfound.png");
            return false;
        }
        SamMain.logger.info("New qty: " + new_qty + " Ext Price:" + (this.pluArray[id-1].price * new_qty) + " - ("+this.pluArray[id-1].discount+" - "+automaticDisc+")");
        // The floor here is the manual discount minus the automatic discount, compared against the
        // new extended price.
        if((this.pluArray[id-1].price * new_qty) < (this.pluArray[id-1].discount - automaticDisc))
        {
            if (!ws.sellItem.isResumeInProgress())
            {
                g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), g_ws.lh.getMsg(141, 0), "notfound.png");
            }
            BaseElvis.logger.warning("Blocked attempt to set negative price on item with manual discount. itemInd is " + id);
            return false;
        }
        int lineDiscount = g_ws.pim.hp.getDiscountsForThisEntry(id, 2, 0, false);
        
        if(this.pluArray[id-1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly)
        {
         
            if(lineDiscount != 0 && g_ws.deviceOptions.excludeDiscountedItemFromTicket) {

            }
            else
            {
                maxTicketAmount = maxTicketAmount - (ori_itm_price * ori_qty) + (new_itm_price) - lineDiscount;
            } 
            if(g_ws.deviceOptions.maxPercPayableWithTicket > 0)
            {
                if(g_ws.deviceOptions.n0_perc_disc_mode == 1){
                    maxPercTicketAmount = (int)Math.ceil(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                }
                else if(g_ws.deviceOptions.n0_perc_disc_mode == 0){
                    maxPercTicketAmount = Math.round(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                }
                else if(g_ws.deviceOptions.n0_perc_disc_mode == -1){
                    maxPercTicketAmount = (int)Math.floor(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                } 
               SamMain.logger.info("UPDATED maxPercTicketAmount " + maxPercTicketAmount + " new_discount " + lineDiscount);
            }
        }
        
        if (this.pluArray[id-1].bl_celiac)
        {
            celiacAmount = celiacAmount - (ori_itm_price * ori_qty) + (new_itm_price) - lineDiscount;
        }
        
        this.updateVatTable(this.pluArray[id-1], true);
        
        
        // qty is only written after the ticket and celiac adjustments, which use the saved ori_qty
        // values. The VAT removal above must still see the old qty.
        this.pluArray[id-1].qty = qty;
        
        runningTotal = runningTotal - (ori_itm_price * ori_qty) + (new_itm_price);
        balanceDue = balanceDue - (ori_itm_price * ori_qty) + (new_itm_price);
        
        // The item count tracks units, so 2 changed to 5 adds 3.
        itemCount = itemCount - ori_qty + new_qty;
        
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
            new ParmVal("Id", "" + id),
            new ParmVal("QUANTITY", "" + qty)
        );
        ws.jsonFactory.sendJson("GUI", "QUANTITY", parm, null, null, 0, ws);
        
        g_ws.pim.hp.updateGuiTotals(false, ws);
        
        g_ws.pim.hp.sendModifierToPim(id, 1, this.pluArray[id-1]);
        
        this.updateVatTable(this.pluArray[id-1], false);
       
                
        return true;
    }
     
    /**
     * Prompts for a new quantity or weight depending on unit type. Combo types 13 and 14 are
     * refused.
     */
    public boolean updateItemUnitAndPrice(int id, 
                               Sam_2 ws)
    {    
        int usrInp = 0;
        int sellingPrice = this.pluArray[id-1].price;    
        int origQty = this.pluArray[id-1].qty;
        int newItemPrice = 0;
        
        
        
        int automaticDisc = g_ws.pim.hp.getDiscountsForThisEntry(id, 1, 0, false);
        boolean updateQty = false;
        boolean updateWeight = false;
        
        if(this.pluArray[id-1].itemType == 13 || this.pluArray[id-1].itemType == 14)
        {
            g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), 
                   ws.lh.getMsg(51895, 0),
                   "notfound.png");
            SamMain.logger.warning("Change quantity for COMBO item NOT allowed. Do not continue"); 
            
            return false;
        }
        
        if (this.pluArray[id-1].discount != 0)
        {
            if (!ws.sellItem.isResumeInProgress())
            {
                ws.dialogMsg(ws.lh.getMsg(31, 0), 
                        ws.lh.getMsg(51618, 0) + "<BR>" + 
                        ws.lh.getMsg(51619, 0) + "<BR>" + 
                        ws.lh.getMsg(51620, 0), "notfound.png");
            }
            BaseElvis.logger.warning("Blocked attempt to change price on item with manual discount. itemInd is " + id);
            return false;
        }
        
        ItemUnitDescrAndDecimals descrAndDec = ws.sellItem.getUnitDescrAndDecimals(this.pluArray[id-1].n0_unit_type, this.pluArray[id-1].code);
        usrInp = Integer.parseInt(ws.sellItem.inputWithDecimalQty(this.pluArray[id-1].n0_unit_type));
        
        // -1 from the input prompt means the user went back, and 0 cancels the edit. Neither
        // changes anything.
        if(usrInp == -1)
        {
            SamMain.logger.info("User has pressed BACK BUTTON");
            return false;   //Back Button was pressed 
        }
        
        if(usrInp == 0)
        {
            SamMain.logger.info("User has pressed 0. Do not continue");
            return false;
        }
        
        if((this.pluArray[id-1].price * usrInp) < (this.pluArray[id-1].discount - automaticDisc)){
            g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), g_ws.lh.getMsg(141, 0), "notfound.png");
            SamMain.logger.warning("Negative price NOT allowed. Do not continue");
            return false;
        }
        
         
        SamMain.logger.info("Item Index: " + id + " original qty: " + origQty + " Selling price: " + sellingPrice+ " pluArray[id - 1].origprice: " + this.pluArray[id-1].origprice + " new unit value " + usrInp + " unit type " + this.pluArray[id-1].n0_unit_type );
        
        this.updateVatTable(this.pluArray[id-1], true); 
        //We will handle gift point
        if(this.pluArray[id-1].assignAttrToItem != null && this.pluArray[id-1].assignAttrToItem.bl_load_points)
        {
               // Points for the line are removed at the old qty here and re-added after the switch
               // at the new qty. Keep both reads of qty on either side of the switch, or the
               // points total drifts.
               ws.T_Manager.loadPoints = ws.T_Manager.loadPoints - (this.pluArray[id-1].assignAttrToItem.gift_item_point * this.pluArray[id-1].qty);
        }
        
        switch(this.pluArray[id-1].n0_unit_type){
             case 0:
             case 7:
             case 8:
             case 9:
             case 10:
             case 11:
             case 12:
             case 13:
             case 14:
             case 15:
             case 16:
             case 17:
                 this.pluArray[id-1].qty = usrInp;
                 newItemPrice = sellingPrice * usrInp;
                 itemCount = itemCount - origQty + usrInp;
                 updateQty = true;
                 SamMain.logger.info("UPDATED quantity "  + this.pluArray[id-1].qty + " Itemcount " + itemCount);
                 break;
             case 2:
             case 3:
             case 30:
             case 32:
             case 59:
                 this.pluArray[id-1].weight = usrInp;
                 // Weight price is rebuilt from origprice, not the current price, so repeated
                 // weight edits never compound. usrInp carries n0_decimals_amount implied
                 // decimals: origprice 250, input 1500 with 3 decimals gives round(250*1500/1000)
                 // = 375. The integer product is truncated before division, so the only rounding
                 // is Math.round of the already divided int.
                 newItemPrice = this.pluArray[id-1].price = (int) Math.round(Integer.parseInt(this.pluArray[id-1].origprice) * usrInp/Math.pow(10, descrAndDec.n0_decimals_amount));
                SamMain.logger.info("UPDATED weight " + this.pluArray[id-1].weight);
                updateWeight = true;
                 break;
             default:
                 this.pluArray[id-1].qty = usrInp;
                 newItemPrice = sellingPrice * usrInp;
                 itemCount = itemCount - origQty + usrInp;
                SamMain.logger.info("***UPDATED Itemcount "  + itemCount);
                 updateQty = true;
                 break;
         }
        
        if(this.pluArray[id-1].assignAttrToItem != null && this.pluArray[id-1].assignAttrToItem.bl_load_points)
        {
               ws.T_Manager.loadPoints = ws.T_Manager.loadPoints + (this.pluArray[id-1].assignAttrToItem.gift_item_point * this.pluArray[id-1].qty);
        }
        
        SamMain.logger.info("CURRENT Running Total: " + runningTotal + " Balance Due: " + balanceDue + " celiac amt: " + celiacAmount + " maxTicketAmount: " + maxTicketAmount + " maxPercTicketAmount: " + maxPercTicketAmount);
        // For weight items newItemPrice is the whole line amount while the old line is taken as
        // sellingPrice * origQty, so the totals stay consistent only while qty holds its pre-edit
        // value for these unit types.
        runningTotal = runningTotal - (sellingPrice * origQty) + (newItemPrice);
        balanceDue = balanceDue - (sellingPrice * origQty) + (newItemPrice);
        
         int lineDiscount = g_ws.pim.hp.getDiscountsForThisEntry(id, 2, 0, false);         
         if(this.pluArray[id-1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly)
         {  
             if(lineDiscount != 0 && g_ws.deviceOptions.excludeDiscountedItemFromTicket) {

             }
             else
             {
                 // Unlike the other two update paths, the line discount is not subtracted here.
                 maxTicketAmount = maxTicketAmount - (sellingPrice * origQty) + (newItemPrice);
             } 
             if(g_ws.deviceOptions.maxPercPayableWithTicket > 0)
             {
                 if(g_ws.deviceOptions.n0_perc_disc_mode == 1){
                     maxPercTicketAmount = (int)Math.ceil(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                 }
                 else if(g_ws.deviceOptions.n0_perc_disc_mode == 0){
                     maxPercTicketAmount = Math.round(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                 }
                 else if(g_ws.deviceOptions.n0_perc_disc_mode == -1){
                     maxPercTicketAmount = (int)Math.floor(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                 } 

                SamMain.logger.info("UPDATED maxPercTicketAmount " + maxPercTicketAmount + " item discount " + lineDiscount);
             }
             
         }
         
         if (this.pluArray[id-1].bl_celiac)
         {
            celiacAmount = celiacAmount - (sellingPrice * origQty) + (newItemPrice);
         }
        
        SamMain.logger.info("UPDATED Running Total: " + runningTotal + " Balance Due: " + balanceDue + " celiac amt: " + celiacAmount + " maxTicketAmount: " + maxTicketAmount + " maxPercTicketAmount: " + maxPercTicketAmount);
        if(updateQty)
        {
            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Id", "" + id),
                    new ParmVal("QUANTITY", "" + usrInp)
                    );
            ws.jsonFactory.sendJson("GUI", "QUANTITY", parm, null, null, 0, ws);
        }
        else if(updateWeight)
        {
            String sprice = ws.formatCurrency.getFormatted(this.pluArray[id-1].price);
            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Id", id), new ParmVal("PRICE", sprice));
            ws.jsonFactory.sendJson("GUI", "PRICE", parm, null, null, 0, ws);
        }
        
        g_ws.pim.hp.updateGuiTotals(false, ws);
        g_ws.pim.hp.sendModifierToPim(id, 1, this.pluArray[id-1]);

        this.updateVatTable(this.pluArray[id-1], false);               
                
        //Expected for Catalina
        int deltaQty = this.pluArray[id-1].qty - origQty;
        boolean isVoided = true;
            
        if ( deltaQty > 0 )
                isVoided = false;
            
        Catalina.addItem(ws, this.pluArray[id-1], Math.abs(deltaQty), isVoided);
        
        return true;
    }
}
