/*
 * Command addressed to a POS operator. The constructor sets only operator and action, so
 * remoteCommand and params stay null until assigned.
 */
package zenvifen.models;

public class POSRemoteCommand {
	public String operatorId;
	public String action;
	public String remoteCommand;
	public String params;

	public POSRemoteCommand(String _operatorId, String _action) {
		operatorId = _operatorId;
		action = _action;
	}
}
