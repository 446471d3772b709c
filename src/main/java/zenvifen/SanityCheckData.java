package zenvifen;

/**
 * this class are the parms callbacks for the Functions retriever from db
 * this class implements the data mapping between the jdbc select functions and a callback function name
 * which make a copy of the callback es. (String) but ensure compatibilities when looking for part of the search 
 */

public class SanityCheckData {
	
	 /**
	  * Row of system.db_sanity_checks; sz_sql_code may contain :<logo>.
	  */
	 int n0_id;
	 String sz_name;
	 String sz_descr;
	 int n0_descr_msg_id;
	 int n0_company_logo_id;
	 String sz_fail_descr;
	 int n0_fail_msg_id;
	 String sz_remedy_descr;
	 int n0_remedy_msg_id;
	 String sz_sql_code;

}
