/*
 * Plain holder of delivery strings plus an int paid amount that starts at 0.
 */
package Obtevan;

public class DeliveryInfo 
{
	public String sz_address;
	public String sz_time;
	public String sz_email;
	public int paid_amount;
	public String sz_name;
	public String sz_lname;
}
