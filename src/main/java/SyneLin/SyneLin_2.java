/*
 * Remote RMI interface with one call taking a command code and an argument.
 */
package SyneLin;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SyneLin_2 extends Remote{

	public String rmicall(int cmd, Object p) 
			throws YBNotReadyException, RemoteException;

}
