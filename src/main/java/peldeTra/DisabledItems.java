package peldeTra;

import java.io.Serializable;

/**
 * Serializable wrapper for a single item indicator string.
 */
public class DisabledItems implements Serializable {
    public String ItemInd;

    public String getItemInd() {
        return ItemInd;
    }

   public DisabledItems(String i) {
        ItemInd = i;
    }
}
