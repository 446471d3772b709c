/*
 * Relays JSON-protocol commands to a device service reached through Util and sends the results
 * back. Apart from isOnline and isReachable, each static handler calls one Util operation and
 * converts the response to JSON with gson. It sends that as a JsonMessage to the client that
 * jLock.getActiveClient() currently returns. If the call throws, it sends the same response type
 * with rc -1 and ex set to the exception message. Constructing an instance hands it to Util as the
 * AsyncStatusCallback, so device events and heartbeats reach the instance methods, which forward
 * them and stamp the shared static lastEvent.
 */
package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import com.valvidex.fcc.service.BrueBoxServiceStub;
import com.valvidex.fcc.service.Util;

import zenvifen.BaseElvis;

import quataTo.AsyncStatusCallback;
import quataTo.AsyncStatusData;
import quataTo.CashOutResponseData;
import quataTo.ChangeCancelResponseData;
import quataTo.ChangeResponseData;
import quataTo.Denomination;
import quataTo.ErrorEventData;
import quataTo.InventoryResponseData;
import quataTo.ManualRechargeResponseData;
import quataTo.OnlineStatusData;
import quataTo.RebootResponseData;
import quataTo.ReleaseAllResponseData;
import quataTo.ResetResponseData;
import quataTo.StatusResponseData;
import quataTo.UnlockUnitResponseData;

import java.math.BigInteger;
import java.util.List;

import jhim.helpers.NetUtility;

import json.JsonMessage;

import jwebsocket.ParmVal;

public class Glory implements AsyncStatusCallback {
	String client;
	/**
	 * Time in milliseconds of the last async status, heartbeat or error event. It is static, so it
	 * is shared by all instances. It stays -1 until the first event, so isOnline reports offline
	 * until then.
	 */
	static long lastEvent = -1;
	Thread connectionThread;
	/**
	 * Static and overwritten by every constructor call, so isReachable always probes the most
	 * recently given server.
	 */
	static String serverAddress; // Serve per ping in isReachable.

	/**
	 * Passes this instance to Util as the status callback without keeping the Util object; the
	 * handlers then reach Util only through its static methods.
	 */
	public Glory(String gloryServer, String gloryClient) throws Exception {
		serverAddress=gloryServer;
		new Util(gloryServer, gloryClient, BaseElvis.logger, this);
	}
	
	// Attiva thread per controllo connessioni presenti e assenti con il server Glory.
	private void startConnectionThread(final String gloryServer) {
		// Polls every 5 seconds and only logs the result. A host that answers the 900 ms
		// reachability probe is then queried for status. Any exception from that query is
		// swallowed so the loop keeps running.
		connectionThread = new Thread() {
			public void run() {
				while(!connectionThread.isInterrupted()) {
					if (NetUtility.isReachable(gloryServer, 900)) {
						try {
							StatusResponseData sr = Util.getStatus(0);
							BaseElvis.logger.info("GLORY IS ONLINE - " + Util.clientsCount + " - " + sr.deviceStatus[0].status);
						} catch (Exception e) {
						}
					}
					else {
						BaseElvis.logger.info("GLORY IS OFFLINE - " + Util.clientsCount);
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		connectionThread.start();
	}

	// Stoppa thread per controllo connessioni presenti e assenti con il server Glory.
	public void stopConnectionThread() {
		// Interrupts the thread and waits in join for it to end. Clearing the field afterwards
		// makes a second call do nothing.
		if (connectionThread != null) {
			connectionThread.interrupt();
			try {
				connectionThread.join();
			} catch (InterruptedException e) {
			}
		}
		connectionThread = null;
	}

	public void close() throws Exception {
		// Stops the polling thread before Util's async processing, so the thread does not query
		// Util after it has been stopped.
		stopConnectionThread();
		Util.StopAsync();
		BaseElvis.logger.info("STOP ASYNC");
		
	}

	public static void Change (JsonRootNode n, JhimRunner tsc) {
		JsonNode jsonParms = n.getNode("parms");
		// Parsing happens outside the try. A non-integer amt such as 12.5 throws
		// NumberFormatException to the caller and no ChangeResponse is sent.
		int amt = Integer.parseInt(jsonParms.getNumberValue("amt"));
		ChangeResponseData cr = null;

		try {
			cr = Util.Change(amt);
			// The reply goes to the client jLock reports active now, not to tsc. If there is none,
			// the result is dropped without logging.
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {				
				BaseElvis.logger.info("Received answer from Util.Change(): rc = " + cr.rc);
				// ChangeResult further down also sends messages named ChangeResponse, for results
				// Util reports through the callback.
				new JsonMessage("SAM", null, null, null, "Glory", "ChangeResponse", 1, BaseElvis.gson.toJson(cr), t);
			}
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
			// Deve marcare errore su socket cmq!
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {
				// Only rc and ex are set; every other field keeps its default, so the client must
				// check rc before reading them.
				cr=new ChangeResponseData();
				cr.rc=-1;
				cr.ex=e.getMessage();
				new JsonMessage("SAM", null, null, null, "Glory", "ChangeResponse", 1, BaseElvis.gson.toJson(cr), t);
			}
		}
	}
	
	public static void ChangeCancel (JsonRootNode n, JhimRunner tsc) {
		ChangeCancelResponseData ccr = null;
		try {
			ccr = Util.ChangeCancel();
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) 
				new JsonMessage("SAM", null, null, null, "Glory", "ChangeCancelResponse", 1, BaseElvis.gson.toJson(ccr), t);
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
			// Deve marcare errore su socket cmq!
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {
				ccr=new ChangeCancelResponseData();
				ccr.rc=-1;
				ccr.ex=e.getMessage();
				new JsonMessage("SAM", null, null, null, "Glory", "ChangeCancelResponse", 1, BaseElvis.gson.toJson(ccr), t);
			}
		}
	}

	public static void Status (JsonRootNode n, JhimRunner tsc) {
		try {
			StatusResponseData sr = Util.getStatus(0);
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) 
				new JsonMessage("SAM", null, null, null, "Glory", "StatusResponse", 1, BaseElvis.gson.toJson(sr), t);
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
			// Deve marcare errore su socket cmq!
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {
				StatusResponseData sr=new StatusResponseData();
				sr.rc = -1;
				sr.ex=e.getMessage();
				new JsonMessage("SAM", null, null, null, "Glory", "StatusResponse", 1, BaseElvis.gson.toJson(sr), t);
			}
		}
	}

	public static void Inventory (JsonRootNode n, JhimRunner tsc) {
		// The total is built only for the log and is not added to the response that is sent.
		int iInventoryTotal = 0;
		InventoryResponseData ir = null;
		try {
			ir = Util.Inventory();
			
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {				
				// *** Calcolo inventario ***
				for (int i=0;i<2;i++) {
					if (ir.cash[i].type == 3) {
						for (Denomination d : ir.cash[i].denomination) {
							// Sums face value times piece count, but only for entries whose type
							// is 3. Example: fv 500 with 4 pieces adds 2000.
							iInventoryTotal += d.piece*d.fv;
							// Denominations with fv 0 add nothing to the total and are left out of
							// the log.
							if (d.fv!=0)
								BaseElvis.logger.info("Denom val: " + d.fv + " pieces: " + d.piece + " total = " + d.piece*d.fv);
						}
					}
				}
				BaseElvis.logger.info("---------------------------------------");
				BaseElvis.logger.info("Inventory total is: " + iInventoryTotal);
				BaseElvis.logger.info("---------------------------------------");
				new JsonMessage("SAM", null, null, null, "Glory", "InventoryResponse", 1, BaseElvis.gson.toJson(ir), t);
			}
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {
				ir=new InventoryResponseData();
				ir.rc=-1;
				ir.ex=e.getMessage();
				new JsonMessage("SAM", null, null, null, "Glory", "InventoryResponse", 1, BaseElvis.gson.toJson(ir), t);
			}
		}		
	}

	public static void Reset(JsonRootNode n, JhimRunner tsc) {
		try {
			ResetResponseData rr = Util.Reset();
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {
				new JsonMessage("SAM", null, null, null, "Glory", "ResetResponse", 1, BaseElvis.gson.toJson(rr), t);
			}
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {
				ResetResponseData rr=new ResetResponseData();
				rr.rc = -1;	
				rr.ex=e.getMessage();
				new JsonMessage("SAM", null, null, null, "Glory", "ResetResponse", 1, BaseElvis.gson.toJson(rr), t);
			}
		}
	}

	/**
	 * Starts "Manual recharging" 
	 */
	public static void ManualRecharge(JsonRootNode n, JhimRunner tsc) {
		try {
			ManualRechargeResponseData rr = Util.ManualRecharge();
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {
				new JsonMessage("SAM", null, null, null, "Glory", "ManualRechargeResponse", 1, BaseElvis.gson.toJson(rr), t);
			}
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {
				ManualRechargeResponseData rr = new ManualRechargeResponseData();
				rr.rc=-1;
				rr.ex=e.getMessage();
				new JsonMessage("SAM", null, null, null, "Glory", "ManualRechargeResponse", 1, BaseElvis.gson.toJson(rr), t);
			}
		}
	}

	/**
	 * Ends "Manual recharging"
	 */
	public static void ManualRechargeEnd(JsonRootNode n, JhimRunner tsc) {
		try {
			// Reuses ManualRechargeResponseData but replies under the name
			// ManualRechargeEndResponse, so the client can tell the two apart.
			ManualRechargeResponseData rr = Util.ManualRechargeEnd();
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) 
				new JsonMessage("SAM", null, null, null, "Glory", "ManualRechargeEndResponse", 1, BaseElvis.gson.toJson(rr), t);
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {
				ManualRechargeResponseData rr = new ManualRechargeResponseData();
				rr.rc=-1;
				rr.ex=e.getMessage();
				new JsonMessage("SAM", null, null, null, "Glory", "ManualRechargeEndResponse", 1, BaseElvis.gson.toJson(rr), t);
			}
		}
	}

	public static void ReleaseAll(JsonRootNode n, JhimRunner tsc) {
		try {
			ReleaseAllResponseData rr = Util.ReleaseAll();
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {
				new JsonMessage("SAM", null, null, null, "Glory", "ReleaseAllResponse", 1, BaseElvis.gson.toJson(rr), t);
			}
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {
				ReleaseAllResponseData rr=new ReleaseAllResponseData();
				rr.rc=-1;
				rr.ex=e.getMessage();				
				new JsonMessage("SAM", null, null, null, "Glory", "ReleaseAllResponse", 1, BaseElvis.gson.toJson(rr), t);
			}
		}
	}

	public static void CashOut(JsonRootNode n, JhimRunner tsc) {
		JsonNode jsonParmsArray = n.getNode("parms");					// contiene il vettore denom, che contiene parametri...
		jsonParmsArray.getNode("denom");
		// Each element of parms.denom carries its fields as strings, which are converted below. A
		// non-numeric value throws NumberFormatException before the try, so no CashOutResponse is
		// sent.
		List<JsonNode> jsonParms = tsc.jsonFactory.getParmArrayList("denom", jsonParmsArray);
		int x=0;
		// Sized from the list and filled in list order by x, so denoms matches the request one to
		// one.
		BrueBoxServiceStub.DenominationType[] denoms = new BrueBoxServiceStub.DenominationType[jsonParms.size()];	
		for (JsonNode n1:jsonParms)
		{
			denoms[x]=new  BrueBoxServiceStub.DenominationType();
			denoms[x].setCc(n1.getStringValue("localCc"));
			denoms[x].setDevid(new BigInteger(n1.getStringValue("localDevid")));
			denoms[x].setFv(new BigInteger(n1.getStringValue("localFv")));
			denoms[x].setPiece(new BigInteger(n1.getStringValue("localPiece")));
			denoms[x].setStatus(new BigInteger(n1.getStringValue("localStatus")));
			x++;
		}
		
		try {
			CashOutResponseData rr = Util.CashOut(denoms);
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {
				new JsonMessage("SAM", null, null, null, "Glory", "CashOutResponse", 1, BaseElvis.gson.toJson(rr), t);
			}
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {
				CashOutResponseData rr=new CashOutResponseData();
				rr.rc=-1;
				rr.ex=e.getMessage();
				new JsonMessage("SAM", null, null, null, "Glory", "CashOutResponse", 1, BaseElvis.gson.toJson(rr), t);
			}
		}
	}

	public static void UnlockUnit(JsonRootNode n, JhimRunner tsc) {
		try {
			UnlockUnitResponseData ur = Util.UnlockUnit();
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {
				new JsonMessage("SAM", null, null, null, "Glory", "UnlockUnitResponse", 1, BaseElvis.gson.toJson(ur), t);
			}
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {
				UnlockUnitResponseData ur = new UnlockUnitResponseData();
				ur.rc=-1;
				ur.ex=e.getMessage();
				new JsonMessage("SAM", null, null, null, "Glory", "UnlockUnitResponse", 1, BaseElvis.gson.toJson(ur), t);
			}
		}
	}
	
	public static void Reboot(JsonRootNode n, JhimRunner tsc) { 
		try {
			RebootResponseData pcrd = Util.PowerControl(1);

			JhimRunner t = jLock.getActiveClient();
			if (t!=null) 
				new JsonMessage("SAM", null, null, null, "Glory", "RebootResponse", 1, BaseElvis.gson.toJson(pcrd), t);			
		} catch (Exception e) {
			BaseElvis.logger.logException(e); 
			JhimRunner t = jLock.getActiveClient();
			if (t!=null) {
				RebootResponseData pcrd = new RebootResponseData();
				pcrd.rc=-1;
				pcrd.ex=e.getMessage();
				new JsonMessage("SAM", null, null, null, "Glory", "RebootResponse", 1, BaseElvis.gson.toJson(pcrd), t);
			}
		}
	}	

	public static void isOnline(JsonRootNode n, JhimRunner tsc) {
		OnlineStatusData s = new OnlineStatusData();
		// A closed socket means offline without looking at the event time.
		if (Util.socketOpen == false)
			s.status=false;
		else {
			// Offline se non abbiamo ricevuto eventi dal Glory negli ultimi 60 secondi
			long now = System.currentTimeMillis();
			// Online only if an event arrived within the last 60000 ms. Example: lastEvent 10000
			// and now 75000 give 65000, so the device is reported offline.
			if ((now-lastEvent)>60000) {
				s.status=false;
				BaseElvis.logger.warning("More than 1 minute without communication with GLORY! (now=" + now + ", lastseen=" + lastEvent + ") Assume OFFLINE!");				
			}
			else
				s.status=true;
			BaseElvis.logger.finest("now=" + now + ", lastseen=" + lastEvent + ", online=" + s.status);
		}
		// Unlike the device handlers, the reply goes straight to tsc, with the boolean in the
		// status parameter.
		String jsonString = tsc.jsonFactory.Build("JHIM", "SAM", "NONE", 
				"Glory", "OnlineStatus", 0, 
				tsc.jsonFactory.BuildParms( 
						new ParmVal("status",s.status)));
		Jhim.logger.info("<<<=== To SAM: " + jsonString);
		tsc.sendData(jsonString);
	}

	public static void isReachable(JsonRootNode n, JhimRunner tsc) {
		OnlineStatusData s = new OnlineStatusData();
		// Uses a 1000 ms probe of the address saved by the constructor. The answer is sent to tsc
		// in the same way as isOnline.
		if (NetUtility.isReachable(serverAddress, 1000)) 
			s.status = true;
		else
			s.status=false;

		String jsonString = tsc.jsonFactory.Build("JHIM", "SAM", "NONE", 
				"Glory", "ReachableStatus", 0, 
				tsc.jsonFactory.BuildParms( 
						new ParmVal("status",s.status)));
		Jhim.logger.info("<<<=== To SAM: " + jsonString);
		tsc.sendData(jsonString);
	}
	
	
	//------------------------------------------------------------------------------------------------
	// Callback di AsyncStatusCallback
	@Override
	public void sendAsyncStatus(AsyncStatusData as) {
		// The time is stamped before the client check, so an event counts toward isOnline even
		// when no client receives it.
		lastEvent = System.currentTimeMillis();
		JhimRunner t = jLock.getActiveClient();
		if (t!=null) 
			new JsonMessage("SAM", null, null, null, "Glory", "AsyncStatus", 1, BaseElvis.gson.toJson(as), t);
		else
			BaseElvis.logger.finest("Async status not sent, no active client: " + BaseElvis.gson.toJson(as));
	}

	@Override
	public void heartBeat() {
		// Records liveness only; nothing is forwarded.
		lastEvent = System.currentTimeMillis();
		BaseElvis.logger.finest("Heartbeat@" + lastEvent);
	}

	@Override
	public void ChangeResult(int rc) {
		BaseElvis.logger.fine("ChangeResult: rc = " + rc);
		// Delegates with a null exception, which the two-argument form turns into an empty ex.
		ChangeResult(rc, null);
	}
	
	@Override
	public void ChangeResult(int rc, Exception e) {
		// Builds the ChangeResponse from the callback's rc alone. Unlike the synchronous error
		// path, a null exception yields ex "" rather than a message.
		ChangeResponseData crd = new ChangeResponseData();
		crd.rc = rc;
		if (e==null)
			crd.ex = "";
		else
			crd.ex = e.getMessage();
		JhimRunner t = jLock.getActiveClient();
		BaseElvis.logger.fine("ChangeResult: rc = " + crd.rc + " exception: " + crd.ex);
		if (t!=null) 
			new JsonMessage("SAM", null, null, null, "Glory", "ChangeResponse", 1, BaseElvis.gson.toJson(crd), t);
		else
			BaseElvis.logger.warning("Change response not sent, no active client: " + BaseElvis.gson.toJson(crd));
	}

	/**
	 * Collect and unlock results are accepted and ignored. UnlockUnit answers reach the client
	 * only through the UnlockUnit handler's own reply.
	 */
	@Override
	public void CollectResult(int result) { }

	@Override
	public void CollectResult(int result, Exception e) { }

	@Override
	public void UnlockUnitResult(int result) { }

	@Override
	public void UnlockUnitResult(int result, Exception e) { }

	@Override
	public void sendErrorEvent(ErrorEventData ee) {
		// Error events also refresh lastEvent, so they keep isOnline reporting online.
		lastEvent = System.currentTimeMillis();
		JhimRunner t = jLock.getActiveClient();
		BaseElvis.logger.severe("Error occurred on GLORY device: " + ee.error);
		if (t!=null) 
			new JsonMessage("SAM", null, null, null, "Glory", "ErrorEvent", 1, BaseElvis.gson.toJson(ee), t);
		else
			BaseElvis.logger.finest("Error event not sent, no active client: " + BaseElvis.gson.toJson(ee));
	}
}
