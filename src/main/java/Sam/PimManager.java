package Sam;

import argo.jdom.JdomParser;
import argo.jdom.JsonRootNode;
import argo.saj.InvalidSyntaxException;

import zenvifen.BaseElvis;
import zenvifen.network.Localhost;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import jwebsocket.WsClient;

public class PimManager {
	public WsClient wsc;   /* Needs an active wsclient */
	public boolean bWaitPimMsg = false;
	public HandlePromo hp;   /* Classe che handle Promo */
	String objectStore;
	Sam_2 ws;
	
	public void setSkipTransaction(int xact)
	{
		// Passes the transaction number to HandlePromo for skipping.
		hp.setTransToSkip = xact;
	}

	public PimManager(Sam_2 ws, String objectStore) throws UnknownHostException {
		this.ws = ws;
		SamMain.logger.info("Opening PIM ");
		// Connection is opened before HandlePromo is built; open may leave wsc null, and then
		// processPimMsg and close do nothing and HandlePromo's sends report error 0027.
		this.open();
		
		SamMain.logger.info("Handle Promo ");
		hp = new HandlePromo(ws);
		this.objectStore = objectStore;
	}

	private void open() {
		// Gives up to six connection attempts in total, one second apart.
		int retries = 5;

		SamMain.logger.info("Opening PIM Web socket connection");
		
		String pimHost;
		try {
			pimHost = Localhost.getLocalIp().getHostAddress();
		} catch (UnknownHostException e) {
			pimHost = "127.0.0.1";
		}

		// Inside Docker the service name "pim" replaces the local address.
		if (BaseElvis.isDocker()) {
			pimHost = "pim";
		}

		while(true) {
			try {
				wsc = new WsClient(new URI("ws://" + pimHost + ":2014"));
				SamMain.logger.info("----- PIM CONNECTION After new websocket");
				wsc.connect();
				SamMain.logger.info("----- PIM CONNECTION After connect");
			} catch (URISyntaxException | IOException | TimeoutException e) {
				try {Thread.sleep(1000);} catch (InterruptedException e1) {}
				wsc = null;
				if(retries-- > 0) {
					continue;
				}
			}
			// Reached after success or once retries are used up; in the latter case wsc is null.
			break;
		}

		if(wsc == null) {
			// A failed connection raises an alert instead of stopping construction.
			BaseElvis.logAlert.exec(-1, 1, "MISSING PIM","Impossibile stabilire connessione con servizio PIM", -1, "PIM", ws);
		}
	}

	void close() {
		if(wsc != null)
			wsc.killWSC("pim.close");
	}

	public boolean processPimMsg() {
		// Handles at most one queued message per call; returns true if one was taken, even when it
		// was not JSON, and false while PIM is not connected.
		if(wsc != null && wsc.receiveQ.size() > 0) {
			String msg = wsc.receiveQ.remove();
			if(ws.jsonFactory.isJsonString(msg)) {
				parse(msg);
			}
			return true;
		}
		return false;
	}

	public String getObj(JsonRootNode n) {
		return n.getStringValue("Object");
	}

	public String getMethod(JsonRootNode n) {
		return n.getStringValue("Method");
	}

	private final JdomParser JDOM_PARSER = new JdomParser();
	@SuppressWarnings("rawtypes")
	public void parse(String jsonText){
		Class cl = null;
		Method m = null;
		Class jsonRootClass = null;
		Class samClass = null;

		try {
			// Target methods must take exactly (JsonRootNode, Sam.Sam_2) to be found by
			// getDeclaredMethod.
			jsonRootClass = Class.forName("argo.jdom.JsonRootNode");
			samClass = Class.forName("Sam.Sam_2");
		} catch (ClassNotFoundException e1) {
			SamMain.logger.logException(e1);
		}

		Class[] paramTypes = {jsonRootClass, samClass};


		try {
			JsonRootNode json = JDOM_PARSER.parse(jsonText);
			String objName = getObj(json);
			String methodName = getMethod(json);
			//creo la classe
			try {
				// The message's Object field is resolved as a class name inside objectStore.
				cl = Class.forName(objectStore + "." + objName);
			} catch (ClassNotFoundException e) {
				SamMain.logger.logException(e);
				return;
			}
			//trovo il metodo
			try {
				m = cl.getDeclaredMethod(methodName, paramTypes);
			} catch (NoSuchMethodException | SecurityException e) {
				SamMain.logger.logException(e);
				return;
			}
			
			try {
				//invoko il metodo per quella classe passando json e oggetto sam come prametri
				if (hp != null && cl.isInstance(hp)) {
					SamMain.logger.info("Invoke  " + objName + "." + methodName);
					m.invoke(hp, json, ws);
				} else {
					SamMain.logger.severe("Error invoking" + objName + "." + methodName + "()");
				}

			} catch (IllegalAccessException | IllegalArgumentException e) {
				SamMain.logger.logException(e);
			}
		} catch (InvalidSyntaxException e) {
			SamMain.logger.logException(e);
		} catch (InvocationTargetException e) {
			SamMain.logger.logException(e);
			SamMain.logger.logThrowable(e.getTargetException());
		}
	}

}
