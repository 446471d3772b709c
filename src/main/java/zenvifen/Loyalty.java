package zenvifen;

/**
 * Plain record; fields are public and carry no checks or defaults.
 */
public class Loyalty 
{
	//Customer ID
	public int n0_customer_id;
	//Loyalty ID
    public int n0_loyalty_category_id;
        //Loyalty Customer ID
	public String sz_code;
	//Stato iniziativa
	public int n0_status;
	//Attivo
	public boolean bl_active;
	//Status
	public String sz_status;
	
}
