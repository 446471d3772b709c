/*
 * Serializable record whose every field is a String with no initializer, so each is null until
 * assigned; numeric values such as the severity are kept as text.
 */
package Obtevan;

import java.io.Serializable;

public class Rdb_log_alert implements Serializable
{
	public String DT_TIME_STAMP;			           
	public String N0_OPERATOR_NO;			  
	public String N0_TERMINAL_NO;			  
	public String N0_XACT_NO;			  
	public String N0_SEQUENCE_NO;			  
	public String N0_UNIQUE_STR_NO;			  
	public String DT_PERIOD_NO;				 
	public String N0_LKUP_DATA_SET;			 
	public String N0_SEVERITY;				 
	public String SZ_CODE;					 
	public String SZ_LOG;					 
	public String SZ_SOURCE;				
}
