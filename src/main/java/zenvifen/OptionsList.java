package zenvifen;

/**
 * this class are the parms callbacks for the Functions retriever from db
 * this class implements the data mapping between the jdbc select functions and a callback function name
 * which make a copy of the callback es. (String) but ensure compatibilities when looking for part of the search 
 */

public class OptionsList {
    
    public int Id;
    public String Descr;
    public int Selectable;
    public int MenuPosition;
    public int MenuId;

    public int getId() {
        return Id;
    }

    public String getDescr() {
        return Descr;
    }
    
    public int getSelectable() {
        return Selectable;
    }
    
    public int getMenuPosition (){
        return MenuPosition;
    }
    
    public int getMenuId (){
        return MenuId;
    }
    
    /**
     * MenuId arrives as text; null or the literal "null" (any case) gives 0, otherwise it is
     * trimmed and parsed, and non-numeric text throws NumberFormatException.
     */
    OptionsList (int Id, String Descr, int Selectable, int MenuPosition, String MenuId) {
        this.Id = Id;
        this.Descr = Descr;
        this.Selectable = Selectable;
        this.MenuPosition = MenuPosition;
        if (MenuId != null && !MenuId.equalsIgnoreCase("null"))
            this.MenuId = Integer.parseInt(MenuId.trim());
        else 
            this.MenuId = 0;
    }
    
}
