/*
 * Descriptive fields of a shopping list; only name is read, for logging in getDetails.
 */
package zenvifen.eurecartStoreManager.models;

public class EureCartUserShoppingList{

    public String name;
    public String description;
    public String note;
    public String creationDate;
    public String lastChangeDate;
    public String pickUpCodeUserShoppingListFK;

}
