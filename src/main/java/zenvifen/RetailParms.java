package zenvifen;

/**
 * this class are the parms callbacks for the Functions retriever from db
 * this class implements the data mapping between the jdbc select functions and a callback function name
 * which make a copy of the callback es. (String) but ensure compatibilities when looking for part of the search 
 */

public class RetailParms {
    
    public int n0_id;
    public JRetailParms j_parameter ;
    public boolean is_active ;
         
}
