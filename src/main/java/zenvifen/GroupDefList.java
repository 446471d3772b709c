/*
 * Carries a group definition in public fields with matching getters, filled from a code,
 * description, quantity trigger, amount trigger and discount flag.
 */
package zenvifen;

public class GroupDefList {
    public String Id;
    public String Descr;
    public int Qty;
    public int Amt;
    public boolean DiscFlag;
    public int MenuPosition;
    public int Selectable;
    
    
    /**
     * MenuPosition always starts at -1 and Selectable at 1; the class has no setters, so only
     * direct field writes change them.
     */
    GroupDefList(String szcode, String szcodedesc, int n0qtytrigger,int n0amttrigger, boolean blgetdiscountportion)
    {
        Id = szcode;
        Descr = szcodedesc;
        Qty = n0qtytrigger;
        Amt = n0amttrigger;
        DiscFlag = blgetdiscountportion;
        MenuPosition = -1;
        Selectable = 1;
    }
    
    
    public String getId(){
        return Id;
    }
    
    public String getDescr(){
       return Descr;
    }
    public int getQty(){
        return Qty;
    }
    public int getAmt(){
        return Amt;
    }
    public boolean getDiscFlag(){
        return DiscFlag;
    }    
    public int getMenuPosition(){
        return MenuPosition;
    }
    public int getSelectable(){
        return Selectable;
    }
    
    
}
