package zenvifen;

/**
 * Public fields, so a mapper can fill them by name without setters.
 */
public class Cluster {

	public int n0_id;
	/*
	 * Cluster description
	 * */
	public String sz_description;
	/*
	 * Assignement date
	 * */
	public String dt_date_start;

/*
 * De-assignement date
 * */
	public String dt_date_end;
	/*
	 * Host id of restaurante
	 * */
	public String sz_host_rs;
	/*
	 * if != 0 the host code of customer
	 * */
	public String sz_host_code;
}
