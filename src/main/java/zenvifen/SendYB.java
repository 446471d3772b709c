/*
 * Sends one command and its data over RMI, retrying every second while the service reports it is
 * not ready or a remote error occurs.
 */
package zenvifen;

import SyneLin.YBNotReadyException;

import java.rmi.RemoteException;

public class SendYB {

	/**
	 * Returns the call's result, or null after any other Throwable or once ws reports stopped;
	 * with a null ws, only success or such a Throwable ends the loop.
	 */
	public static String execute(int command, Object data, BaseElvis ws) {

		while (true) {
			try {
				return BaseElvis.yb_i.rmicall(command,data);

			} catch (YBNotReadyException e) {
				BaseElvis.logger.severe("YB not yet ready");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					/* ignore */
				}

			} catch (RemoteException e) {
				BaseElvis.logger.severe("RMI Remote error, trying to reconnect: " + e.getCause());
				// Reconnects before the next attempt.
				BaseElvis.connectToYb(ws);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					/* ignore */
				}
			} catch (Throwable t) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					/* ignore */
				}
				MainElvis.logger.logThrowable(t);
				BaseElvis.logger.severe("SHIT HAPPENS WHILE EXECUTING RMI: " + t.getMessage());
				break;
			}
			
			// Reached only after a retryable failure, since a successful call returns at once.
			if (ws!=null)
			{
				if (ws.isStopped())
				{
					BaseElvis.logger.severe("YB not anymore available");
					break;
				}
					
			}
				

		}
		return null;
	}
}
