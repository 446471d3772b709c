/*
 * Runs one WebSocket connection's message loop. `run` first announces the host IP. It then keeps
 * letting the `MessageSpooler` pull one queued text at a time into `parse` until `_stop` sets the
 * flag, and finally releases the lock if this client holds it. `parse` rejects array text, parses
 * the JSON and optionally appends it to messages.log. It then applies the lock gate and
 * reflectively calls the static method named by "Method" on class jhim.<Object>, passing the
 * parsed node and this runner. `sendData` mirrors outgoing text into the same log before sending.
 */
package jhim;

import argo.jdom.JdomParser;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;
import argo.saj.InvalidSyntaxException;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.network.Localhost;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.UnknownHostException;

import jwebsocket.JettyWebSocket;
import jwebsocket.ParmVal;

/******************************************************************************
 * A new instance of this class is created once a new WebSocket connection is
 * established
 * 
 */
public class JhimRunner extends MainElvis {
	/**
	 * Set only by `_stop` and checked by `run` after each spooler pass, so the loop ends after at
	 * most one more message.
	 */
	private boolean stopped = false;
	MessageSpooler ms = new MessageSpooler(this);
	private static final JdomParser JDOM_PARSER = new JdomParser();
	/**
	 * Reopened in append mode and closed around every write, so each entry reaches messages.log
	 * before the call returns.
	 */
	BufferedWriter fileWriter = null;

	public JhimRunner(JettyWebSocket socket) {
		super("JHIM", Jhim.logger, socket);
		if (JhimConfig.writeToFile) {
			try {
				fileWriter = new BufferedWriter(new FileWriter(
						"messages.log", true));
				fileWriter.newLine();
				fileWriter.newLine();
				fileWriter.append("-- NEW RUN");
				fileWriter.newLine();
				fileWriter.close();
			} catch (IOException e) {
				BaseElvis.logger.logException(e);
			}
		}
	}

	public String getId(JsonRootNode jsonNode) {
		return jsonNode.getStringValue("Source");
	}

	public String getDest(JsonRootNode jsonNode) {
		return jsonNode.getStringValue("Destination");
	}

	public String getCmd(JsonRootNode jsonNode) {
		return jsonNode.getStringValue("Command");
	}

	public String getObj(JsonRootNode jsonNode) {
		return jsonNode.getStringValue("Object");
	}

	public String getMethod(JsonRootNode jsonNode) {
		return jsonNode.getStringValue("Method");
	}

	public int getSync(JsonRootNode jsonNode) {
		// Parses the number text as an int. "-1" gives -1, which exempts the message from the lock
		// gate in `parse`, while text such as "1.5" throws `NumberFormatException`.
		return Integer.parseInt(jsonNode.getNumberValue("Sync"));
	}

	private void notifyMyIP() {
		String hostAddr;
		try {
			hostAddr = Localhost.getLocalIp().getHostAddress();

		} catch (UnknownHostException e) {
			// Falls back to loopback so the announcement is still sent when the local address
			// cannot be resolved.
			hostAddr = "127.0.0.1";
		}
		// Announces the connection to "SAM" with this host's address and TermId, StoreId and
		// BrandId set to -1.
		String jsonString = jsonFactory.Build("JHIM", "SAM", "NONE", "Lock",
				"jhimConnected", 0,
				jsonFactory.BuildParms(new ParmVal("IPAddr", hostAddr),
						new ParmVal("TermId", -1), new ParmVal("StoreId", -1),
						new ParmVal("BrandId", -1)));
		sendData(jsonString);
	}

	// FORMATTER:OFF
	public void parse(String jsonText) {

		Method method = null;
		Class<?> clazz = null;
		Class<?> jsonRootNodeClass = null;
		Class<?> runnerClass = null;

		// Text starting with '[' is a JSON array, not the object whose fields the getters read.
		if (jsonText.startsWith("[")) {
			logger.warning("Invalid JSON message received: " + jsonText);
			return;
		}

		try {
			jsonRootNodeClass = Class.forName("argo.jdom.JsonRootNode");
			runnerClass = this.getClass(); // jhim.JhimRunner
		} catch (ClassNotFoundException ex) {
			logger.logException(ex);
		}
		// Every handler must take exactly (JsonRootNode, JhimRunner), as `Lock.get` does.
		Class<?>[] paramTypes = { jsonRootNodeClass, runnerClass };

		try {
			JsonRootNode json = JDOM_PARSER.parse(jsonText);
			String objName = getObj(json);
			String methodName = getMethod(json);

			if (JhimConfig.writeToFile) {
				try {
					fileWriter = new BufferedWriter(new FileWriter(
							"messages.log", true));
					fileWriter.append(jsonText);
					fileWriter.newLine();
					fileWriter.close();
				} catch (IOException e) {
					BaseElvis.logger.logException(e);
				}
			}

			/**
			 * Discard messages from clients that do not hold the lock and
			 * respond with a "NotLocked" response, unless the lock is
			 * persistent, the message is a Lock.get request or its Sync
			 * value is -1.
			 */
			if (!jLock.isPersistent()
					&& !(objName.equals("Lock") && methodName.equals("get"))
					&& !jLock.isLocked(this) && (-1 != getSync(json))) {
				// Example: with a non-persistent lock held by another client, Deposit.x with Sync
				// 5 gets a NotLocked reply and no handler runs.
				String jsonString = jsonFactory.Build("JHIM", "GUI", "NONE",
						"Lock", "NotLocked", 0,
						(JsonObjectNodeBuilder) null);
				logger.warning("msg " + objName + "." + methodName
						+ " discarded because NOT locked answer is NotLocked!");
				try {
					sendMessageJs(jsonString);
				} catch (IOException e) {
					logger.logException(e);
				}
				return;
			}

			if (objName.equals("Deposit") || objName.equals("Lock")) {
				logger.finest(jsonText);
			} else {
				logger.fine("===> Incoming message: " + jsonText);
			}

			try {
				// Object "MSR" resolves to jhim.MSR. An unknown name is logged and the message
				// dropped.
				clazz = Class.forName("jhim." + objName);
			} catch (ClassNotFoundException e) {
				logger.logException(e);
				return;
			}
			try {
				method = clazz.getMethod(methodName, paramTypes);
			} catch (NoSuchMethodException | SecurityException e) {
				logger.logException(e);
				return;
			}
			try {
				// The class object is passed as the receiver, so handlers must be static. An
				// instance method would make `invoke` throw `IllegalArgumentException`, which is
				// logged below.
				method.invoke(clazz, json, this);
			} catch (IllegalAccessException | IllegalArgumentException e) {
				logger.logException(e);
			}
		} catch (InvalidSyntaxException e) {
			logger.logException(e);
		} catch (RuntimeException e) {
			logger.logException(e);
		} catch (InvocationTargetException e) {
			logger.logException(e);
			logger.logThrowable(e.getTargetException());
		}
	}

	@Override
	public void run() {
		try {
			this.notifyMyIP();

			while (!stopped)
				ms.execute();

			// The lock is released both on a normal stop and after a crash, so other clients can
			// acquire it.
			jLock.releaseIfOwned(this);
		} catch (Throwable t) {
			logger.severe("***** Thread is dead *****");
			logger.logThrowable(t);
			jLock.releaseIfOwned(this);
		}

		jLock.lastClient = null;
	}

	@Override
	public void _stop() {
		// Only sets the flag; the current `execute` finishes before `run` exits.
		stopped = true;
	}

	public void sendData(String s) {
		if (JhimConfig.writeToFile) {
			try {
				fileWriter = new BufferedWriter(new FileWriter(
						"messages.log", true));
				fileWriter.append(s);
				fileWriter.newLine();
				fileWriter.close();
			} catch (IOException e) {
				logger.logException(e);
			}
		}
		// Send failures are logged rather than thrown, so callers never see them.
		try {
			sendMessageJs(s);
		} catch (IOException e) {
			logger.logException(e);
		}
	}
}
// FORMATTER:ON
