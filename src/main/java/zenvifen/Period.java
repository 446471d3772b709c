package zenvifen;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * this class are the parms callbacks for the Functions retriever from db
 * this class implements the data mapping between the jdbc select functions and a callback function name
 * which make a copy of the callback es. (String) but ensure compatibilities when looking for part of the search 
 */

public class Period implements Serializable  {

    /**
     * Period row from the db; status comes from column sz_status, period maps by its own name.
     */
    public String period;
    
    @SerializedName("sz_status")
    public String status;     
}
