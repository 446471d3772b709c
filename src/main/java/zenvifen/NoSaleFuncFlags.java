/*
 * Public holder for a no-sale function's command, number, three boolean flags and AuthGroup.
 */
package zenvifen;

import zenvifen.authgroup.AuthGroup;

public class NoSaleFuncFlags{
	public String    sz_command;
	public boolean   bl_store_only;
	public boolean   bl_auth_only;
	public boolean   bl_allwd_x_in_progr;
	public int       n0_func_number;
	public AuthGroup authGroup;
}
