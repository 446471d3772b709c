/*
 * Holds a plugin call request: target plugin, method name, remote flag and parameters.
 */
package zenvifen;

public class ElvisPluginCall {

	public String plugin;
	public String method;
	public boolean remote;
	public String parms;
}
