package zenvifen;

import com.google.gson.annotations.SerializedName;

/**
 * this class are the parms callbacks for the Functions retriever from db
 * this class implements the data mapping between the jdbc select functions and a callback function name
 * which make a copy of the callback es. (String) but ensure compatibilities when looking for part of the search 
 */
public class ScheduledTask {
	
	// Task Queue Details
	
	@SerializedName("n0_id")
	public int id;
        
	@SerializedName("n0_company_id")
	public int company;
        
	@SerializedName("n0_logo_id")
	public int logo;
        
	@SerializedName("n0_store_id")
	public int store;
        
	/**
	 * Int flag set to 1 on processing, as ResetAll does for CLOSEPERIOD.
	 */
	@SerializedName("bl_processed") 
	public int processed; // Indicates if that operation was processed 
	
	@SerializedName("sz_description")
	public String description; // Description of the command
	
	@SerializedName("sz_class_name") 
	public String classname; // Name of the class that handle this operation 
	
	@SerializedName("sz_method")
	public String methodname; // Name of the method that handle this operation
	
	@SerializedName("sz_parm")
	public String parm; // Parameters
        
        /**
         * Kept as a string as returned by the db; parsing is up to the caller.
         */
        @SerializedName("dt_to_execute")
	public String  dtexecute; // When this task is intended to be executed

        /**
         * Delay between retries, together with n0_retries for the retry count.
         */
        @SerializedName("n0_retry_delta")
	public int  retrydelta;

        @SerializedName("n0_retries")
	public int  retries;
	
	@SerializedName("sz_repost_flag")
	public String repostflag;
    
	@SerializedName("dt_executed") 
	public String dtexecuted; // Execution date of that operation
	
	@SerializedName("sz_result")
	public String result; // Result of the cmd/operation
	

	// Definition Details / Map
	
	@SerializedName("sz_task_owner")
	public String task_owner;  // Owner of the operation
	
	/**
	 * A step waits on depend_on_step within the same task owner.
	 */
	@SerializedName("n0_step")
	public int step;
	
	@SerializedName("n0_depend_on_step")
	public int depend_on_step;

}
