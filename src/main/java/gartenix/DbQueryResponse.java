package gartenix;

/**
 *  questa deve essere la svuota tasche che ritorna informazioni al chiamante
 */
public class DbQueryResponse {
	public int code;
	public String msg;
}
