/*
 * Plain record holding an operator authorization group's id, description and command.
 */
package zenvifen.authgroup;

public class AuthGroup {
	public int n0_operator_authorization_groups_descr_id;
	public String sz_description;
	public String sz_command;
}
