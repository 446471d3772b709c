// Stand-in for the recycler's generated SOAP client: no SOAP, the device itself is simulated in memory.
// It keeps the denominations (recycler stock, type 3; collection cassette, type 4), answers each operation
// and sends StatusChangeEvent/HeartBeatEvent XML to the event listener registered with registerEventOperation.
// The simulated customer pays a change request with the smallest piece covering the amount (50.00 notes
// above that); a manual recharge inserts 10 coins each of 0.50, 1.00 and 2.00.
package com.valvidex.fcc.service;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.axis2.AxisFault;

public class BrueBoxServiceStub {

	// results: 1 cancelled, 3 busy (other session or running task), 5 already done, 6 nothing to end,
	// 9 session not open or not occupying, 10 not enough cash to pay out, 0x11 occupied by this session
	static final int OK = 0, CANCELLED = 1, BUSY = 3, ALREADY = 5, NOTHING = 6, NO_SESSION = 9, SHORT = 10, OCCUPIED = 0x11;
	static final int[] FV = { 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000 };
	static final int[] START = { 50, 50, 50, 50, 50, 40, 40, 30, 20, 20, 10, 0 };
	static final int[] RECHARGE = { 50, 100, 200 };
	static final long STEP = 300;
	static final TreeMap<Integer, Integer> stock = new TreeMap<>(), cassette = new TreeMap<>();
	static final Map<String, String> sessions = new HashMap<>();
	static final Map<InetSocketAddress, Socket> listeners = new HashMap<>();
	static String occupant;
	static int lastSession;
	static volatile boolean changing, depositing, cancel, replenishing;
	static Thread beat;

	static {
		for (int i = 0; i < FV.length; i++) {
			stock.put(FV[i], START[i]);
			cassette.put(FV[i], 0);
		}
	}

	/**
	 * The url is ignored in this stub and no connection is made. Every instance works on the same
	 * static in-memory device state, while an Axis2-generated client sends each call as a SOAP
	 * request to that endpoint.
	 */
	public BrueBoxServiceStub(String url) throws AxisFault {
	}

	public OpenResponse openOperation(OpenRequest r) {
		OpenResponse p = new OpenResponse();
		p.r = new OpenResponseType();
		p.r.result = big(open(r.q.user, p.r));
		return p;
	}

	public OccupyResponse occupyOperation(OccupyRequest r) {
		OccupyResponse p = new OccupyResponse();
		p.r = res(new OccupyResponseType(), occupy(r.q.sessionID));
		return p;
	}

	public ReleaseResponse releaseOperation(ReleaseRequest r) {
		ReleaseResponse p = new ReleaseResponse();
		p.r = res(new ReleaseResponseType(), release(r.q.sessionID));
		return p;
	}

	public CloseResponse closeOperation(CloseRequest r) {
		CloseResponse p = new CloseResponse();
		p.r = res(new CloseResponseType(), close(r.q.sessionID));
		return p;
	}

	public StatusResponse getStatus(StatusRequest r) {
		StatusResponse p = new StatusResponse();
		p.r = res(new StatusResponseType(), occupied(r.q.sessionID));
		p.r.status = new StatusType();
		p.r.status.devStatus = new DevStatusType[] { dev(1), dev(2) };
		return p;
	}

	public InventoryResponse inventoryOperation(InventoryRequest r) {
		InventoryResponse p = new InventoryResponse();
		p.r = res(new InventoryResponseType(), occupied(r.q.sessionID));
		if (p.r.result.signum() == 0)
			p.r.cash = new CashType[] { cash(3, stock), cash(4, cassette) };
		return p;
	}

	public void startchangeOperation(ChangeRequest r, BrueBoxServiceCallbackHandler h) {
		new Thread(() -> {
			ChangeResponse p = new ChangeResponse();
			int rc;
			try {
				p.r = res(new ChangeResponseType(), rc = change(r.q.sessionID, Integer.parseInt(r.q.amount)));
			} catch (Exception e) {
				h.receiveErrorchangeOperation(e);
				return;
			}
			h.receiveResultchangeOperation(p);
			if (rc != BUSY && rc != NO_SESSION)
				status(1, 0);
		}).start();
	}

	public ChangeCancelResponse changeCancelOperation(ChangeCancelRequest r) {
		ChangeCancelResponse p = new ChangeCancelResponse();
		p.r = res(new ChangeCancelResponseType(), cancel(r.q.sessionID));
		return p;
	}

	public ResetResponse resetOperation(ResetRequest r) {
		ResetResponse p = new ResetResponse();
		p.r = res(new ResetResponseType(), reset(r.q.sessionID));
		return p;
	}

	public PowerControlResponse powerControlOperation(PowerControlRequest r) {
		PowerControlResponse p = new PowerControlResponse();
		p.r = res(new PowerControlResponseType(), reset(r.q.sessionID));
		return p;
	}

	public CashoutResponse cashoutOperation(CashoutRequest r) {
		CashoutResponse p = new CashoutResponse();
		p.r = res(new CashoutResponseType(), cashout(r.q.sessionID, r.q.cash.denomination));
		return p;
	}

	public CollectResponse collectOperation(CollectRequest r) {
		CollectResponse p = new CollectResponse();
		p.r = res(new CollectResponseType(), collect(r.q.sessionID));
		return p;
	}

	public UnLockUnitResponse unLockUnitOperation(UnLockUnitRequest r) {
		UnLockUnitResponse p = new UnLockUnitResponse();
		p.r = res(new UnLockUnitResponseType(), unlock(r.q.sessionID));
		return p;
	}

	public StartReplenishmentFromEntranceResponse startReplenishmentFromEntranceOperation(StartReplenishmentFromEntranceRequest r) {
		StartReplenishmentFromEntranceResponse p = new StartReplenishmentFromEntranceResponse();
		p.r = res(new StartReplenishmentFromEntranceResponseType(), replenish(r.q.sessionID, true));
		if (p.r.result.signum() == 0)
			new Thread(() -> {
				pause(STEP);
				int sum = recharge();
				if (sum > 0)
					status(3, sum);
			}).start();
		return p;
	}

	public EndReplenishmentFromEntranceResponse endReplenishmentFromEntranceOperation(EndReplenishmentFromEntranceRequest r) {
		EndReplenishmentFromEntranceResponse p = new EndReplenishmentFromEntranceResponse();
		p.r = res(new EndReplenishmentFromEntranceResponseType(), replenish(r.q.sessionID, false));
		if (p.r.result.signum() == 0)
			status(1, 0);
		return p;
	}

	public RegisterEventResponse registerEventOperation(RegisterEventRequest r) {
		RegisterEventResponse p = new RegisterEventResponse();
		p.r = res(new RegisterEventResponseType(), register(r.q.sessionID, r.q.url, r.q.port.intValue(), true));
		return p;
	}

	public UnRegisterEventResponse unRegisterEventOperation(UnRegisterEventRequest r) {
		UnRegisterEventResponse p = new UnRegisterEventResponse();
		p.r = res(new UnRegisterEventResponseType(), register(r.q.sessionID, r.q.url, r.q.port.intValue(), false));
		return p;
	}

	// ---- the simulated device

	static synchronized int open(String user, OpenResponseType t) {
		for (Map.Entry<String, String> s : sessions.entrySet())
			if (s.getValue().equals(user)) {
				t.sessionID = s.getKey();
				return ALREADY;
			}
		sessions.put(t.sessionID = String.valueOf(++lastSession), user);
		return OK;
	}

	static synchronized int occupy(String sid) {
		if (!sessions.containsKey(sid))
			return NO_SESSION;
		if (occupant == null) {
			occupant = sid;
			return OK;
		}
		return sid.equals(occupant) ? OCCUPIED : BUSY;
	}

	static synchronized int release(String sid) {
		if (!sessions.containsKey(sid))
			return NO_SESSION;
		if (!sid.equals(occupant))
			return ALREADY;
		occupant = null;
		return OK;
	}

	static synchronized int close(String sid) {
		if (sessions.remove(sid) == null)
			return NO_SESSION;
		if (sid.equals(occupant))
			occupant = null;
		return OK;
	}

	static synchronized int occupied(String sid) {
		return sid != null && sid.equals(occupant) ? OK : NO_SESSION;
	}

	static synchronized int ready(String sid) {
		return occupied(sid) != OK ? NO_SESSION : changing || replenishing ? BUSY : OK;
	}

	static int change(String sid, int amount) {
		synchronized (BrueBoxServiceStub.class) {
			int rc = ready(sid);
			if (rc != OK)
				return rc;
			changing = depositing = true;
			cancel = false;
		}
		status(2, 0);
		int paid = 0;
		List<Integer> cash = new ArrayList<>();
		if (amount > 0) {
			Integer fv = stock.ceilingKey(amount);
			if (fv != null)
				cash.add(fv);
			else
				for (int p = 0; p < amount; p += 5000)
					cash.add(5000);
		}
		for (int fv : cash) {
			pause(STEP);
			if (cancel)
				break;
			add(stock, fv, 1);
			status(3, paid += fv);
		}
		synchronized (BrueBoxServiceStub.class) {
			depositing = false;
		}
		status(20, paid);
		status(10, paid);
		int due = cancel ? paid : paid - amount, out = payOut(due);
		if (out > 0) {
			status(5, out);
			status(7, out);
			pause(STEP);
		}
		status(21, out);
		if (out > 0)
			status(19, 0);
		int rc = cancel ? CANCELLED : out < due ? SHORT : OK;
		changing = false;
		return rc;
	}

	static synchronized int payOut(int due) {
		int out = 0;
		for (int fv : stock.descendingKeySet()) {
			int n = Math.min(stock.get(fv), (due - out) / fv);
			add(stock, fv, -n);
			out += n * fv;
		}
		return out;
	}

	static synchronized int cancel(String sid) {
		if (occupied(sid) != OK)
			return NO_SESSION;
		if (!changing)
			return NOTHING;
		if (!depositing)
			return BUSY;
		cancel = true;
		return OK;
	}

	static int reset(String sid) {
		synchronized (BrueBoxServiceStub.class) {
			if (occupied(sid) != OK)
				return NO_SESSION;
			cancel = true;
			replenishing = false;
		}
		status(8, 0);
		status(1, 0);
		return OK;
	}

	static synchronized int cashout(String sid, DenominationType[] d) {
		int rc = ready(sid);
		for (int i = 0; rc == OK && i < d.length; i++)
			if (stock.getOrDefault(d[i].fv.intValue(), -1) < d[i].piece.intValue())
				rc = SHORT;
		for (int i = 0; rc == OK && i < d.length; i++)
			add(stock, d[i].fv.intValue(), -d[i].piece.intValue());
		return rc;
	}

	static synchronized int collect(String sid) {
		int rc = ready(sid);
		for (int fv : FV)
			if (rc == OK) {
				add(cassette, fv, stock.get(fv));
				stock.put(fv, 0);
			}
		return rc;
	}

	// unlocking lets the operator take the collection cassette out: it is emptied
	static synchronized int unlock(String sid) {
		int rc = occupied(sid);
		for (int fv : FV)
			if (rc == OK)
				cassette.put(fv, 0);
		return rc;
	}

	static synchronized int replenish(String sid, boolean start) {
		if (occupied(sid) != OK)
			return NO_SESSION;
		if (start ? changing || replenishing : !replenishing)
			return start ? BUSY : NOTHING;
		replenishing = start;
		return OK;
	}

	static synchronized int recharge() {
		int sum = 0;
		for (int fv : RECHARGE)
			if (replenishing) {
				add(stock, fv, 10);
				sum += 10 * fv;
			}
		return sum;
	}

	static synchronized int register(String sid, String url, int port, boolean on) {
		if (occupied(sid) != OK)
			return NO_SESSION;
		InetSocketAddress a = new InetSocketAddress(url, port);
		if (on)
			listeners.putIfAbsent(a, null);
		else
			close(listeners.remove(a));
		if (beat == null) {
			beat = new Thread(() -> {
				for (long w = 1000;; w = 10000) {
					pause(w);
					event("<HeartBeatEvent/>");
				}
			});
			beat.setDaemon(true);
			beat.start();
		}
		return OK;
	}

	static void status(int st, int amount) {
		event("<StatusChangeEvent><Status>" + st + "</Status><Amount>" + amount + "</Amount><Error>0</Error></StatusChangeEvent>");
	}

	static synchronized void event(String xml) {
		for (Map.Entry<InetSocketAddress, Socket> l : listeners.entrySet())
			try {
				if (l.getValue() == null) {
					l.setValue(new Socket());
					l.getValue().connect(l.getKey(), 1000);
				}
				l.getValue().getOutputStream().write(("<BbxEventRequest>" + xml + "\n</BbxEventRequest>\n").getBytes());
			} catch (IOException e) {
				close(l.setValue(null));
			}
	}

	static void close(Socket s) {
		try {
			if (s != null)
				s.close();
		} catch (IOException e) {
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static void add(Map<Integer, Integer> m, int fv, int n) {
		m.put(fv, m.get(fv) + n);
	}

	static BigInteger big(long v) {
		return BigInteger.valueOf(v);
	}

	static <T extends Res> T res(T t, int rc) {
		t.result = big(rc);
		return t;
	}

	static DevStatusType dev(int id) {
		DevStatusType d = new DevStatusType();
		d.devid = big(id);
		d.st = big(1000);
		return d;
	}

	static synchronized CashType cash(int type, Map<Integer, Integer> m) {
		CashType c = new CashType();
		c.type = big(type);
		List<DenominationType> l = new ArrayList<>();
		for (Map.Entry<Integer, Integer> e : m.entrySet()) {
			DenominationType d = new DenominationType();
			d.cc = "EUR";
			d.devid = big(e.getKey() >= 500 ? 1 : 2);
			d.fv = big(e.getKey());
			d.piece = big(e.getValue());
			d.status = BigInteger.ZERO;
			l.add(d);
		}
		c.denomination = l.toArray(new DenominationType[0]);
		return c;
	}

	// ---- request / response types

	static class Req {
		String id, seqNo, sessionID;
		public void setId(String v) { id = v; }
		public void setSeqNo(String v) { seqNo = v; }
		public void setSessionID(String v) { sessionID = v; }
	}

	static class Res {
		BigInteger result;
		public BigInteger getResult() { return result; }
	}

	static class Opt {
		BigInteger type;
		public void setType(BigInteger v) { type = v; }
	}

	public static class StatusOptionType extends Opt { }
	public static class InventoryOptionType extends Opt { }
	public static class CollectOptionType extends Opt { }
	public static class RequireVerificationType extends Opt { }
	public static class UnLockUnitOptionType extends Opt { }
	public static class PowerControlOptionType extends Opt { }
	public static class CollectPartialType { }

	public static class DenominationType {
		String cc;
		BigInteger devid, fv, piece, status;
		public String getCc() { return cc; }
		public BigInteger getFv() { return fv; }
		public BigInteger getPiece() { return piece; }
		public BigInteger getStatus() { return status; }
		public void setCc(String v) { cc = v; }
		public void setDevid(BigInteger v) { devid = v; }
		public void setFv(BigInteger v) { fv = v; }
		public void setPiece(BigInteger v) { piece = v; }
		public void setStatus(BigInteger v) { status = v; }
	}

	public static class CashType {
		BigInteger type;
		DenominationType[] denomination;
		public BigInteger getType() { return type; }
		public DenominationType[] getDenomination() { return denomination; }
		public void setType(BigInteger v) { type = v; }
		public void setDenomination(DenominationType[] v) { denomination = v; }
	}

	public static class DevStatusType {
		BigInteger devid, st;
		public BigInteger getDevid() { return devid; }
		public BigInteger getSt() { return st; }
	}

	public static class StatusType {
		DevStatusType[] devStatus;
		public DevStatusType[] getDevStatus() { return devStatus; }
	}

	public static class OpenRequestType extends Req {
		String user, userPwd, deviceName;
		public void setUser(String v) { user = v; }
		public void setUserPwd(String v) { userPwd = v; }
		public void setDeviceName(String v) { deviceName = v; }
	}
	public static class OpenRequest { OpenRequestType q; public void setOpenRequest(OpenRequestType v) { q = v; } }
	public static class OpenResponseType extends Res { String sessionID; public String getSessionID() { return sessionID; } }
	public static class OpenResponse { OpenResponseType r; public OpenResponseType getOpenResponse() { return r; } }

	public static class CloseRequestType extends Req { }
	public static class CloseRequest { CloseRequestType q; public void setCloseRequest(CloseRequestType v) { q = v; } }
	public static class CloseResponseType extends Res { }
	public static class CloseResponse { CloseResponseType r; public CloseResponseType getCloseResponse() { return r; } }

	public static class OccupyRequestType extends Req { }
	public static class OccupyRequest { OccupyRequestType q; public void setOccupyRequest(OccupyRequestType v) { q = v; } }
	public static class OccupyResponseType extends Res { }
	public static class OccupyResponse { OccupyResponseType r; public OccupyResponseType getOccupyResponse() { return r; } }

	public static class ReleaseRequestType extends Req { }
	public static class ReleaseRequest { ReleaseRequestType q; public void setReleaseRequest(ReleaseRequestType v) { q = v; } }
	public static class ReleaseResponseType extends Res { }
	public static class ReleaseResponse { ReleaseResponseType r; public ReleaseResponseType getReleaseResponse() { return r; } }

	public static class StatusRequestType extends Req { StatusOptionType option; public void setOption(StatusOptionType v) { option = v; } }
	public static class StatusRequest { StatusRequestType q; public void setStatusRequest(StatusRequestType v) { q = v; } }
	public static class StatusResponseType extends Res { StatusType status; public StatusType getStatus() { return status; } }
	public static class StatusResponse { StatusResponseType r; public StatusResponseType getStatusResponse() { return r; } }

	public static class InventoryRequestType extends Req { InventoryOptionType option; public void setOption(InventoryOptionType v) { option = v; } }
	public static class InventoryRequest { InventoryRequestType q; public void setInventoryRequest(InventoryRequestType v) { q = v; } }
	public static class InventoryResponseType extends Res { CashType[] cash; public CashType[] getCash() { return cash; } }
	public static class InventoryResponse { InventoryResponseType r; public InventoryResponseType getInventoryResponse() { return r; } }

	public static class ChangeRequestType extends Req { String amount; public void setAmount(String v) { amount = v; } }
	public static class ChangeRequest { ChangeRequestType q; public void setChangeRequest(ChangeRequestType v) { q = v; } }
	public static class ChangeResponseType extends Res { }
	public static class ChangeResponse { ChangeResponseType r; public ChangeResponseType getChangeResponse() { return r; } }

	public static class ChangeCancelRequestType extends Req { }
	public static class ChangeCancelRequest { ChangeCancelRequestType q; public void setChangeCancelRequest(ChangeCancelRequestType v) { q = v; } }
	public static class ChangeCancelResponseType extends Res { }
	public static class ChangeCancelResponse { ChangeCancelResponseType r; public ChangeCancelResponseType getChangeCancelResponse() { return r; } }

	public static class ResetRequestType extends Req { }
	public static class ResetRequest { ResetRequestType q; public void setResetRequest(ResetRequestType v) { q = v; } }
	public static class ResetResponseType extends Res { }
	public static class ResetResponse { ResetResponseType r; public ResetResponseType getResetResponse() { return r; } }

	public static class PowerControlRequestType extends Req { PowerControlOptionType option; public void setOption(PowerControlOptionType v) { option = v; } }
	public static class PowerControlRequest { PowerControlRequestType q; public void setPowerControlRequest(PowerControlRequestType v) { q = v; } }
	public static class PowerControlResponseType extends Res { }
	public static class PowerControlResponse { PowerControlResponseType r; public PowerControlResponseType getPowerControlResponse() { return r; } }

	public static class CashoutRequestType extends Req { CashType cash; public void setCash(CashType v) { cash = v; } }
	public static class CashoutRequest { CashoutRequestType q; public void setCashoutRequest(CashoutRequestType v) { q = v; } }
	public static class CashoutResponseType extends Res { }
	public static class CashoutResponse { CashoutResponseType r; public CashoutResponseType getCashoutResponse() { return r; } }

	public static class CollectRequestType extends Req {
		CollectOptionType option, ifCassette, mix;
		RequireVerificationType requireVerification;
		CollectPartialType partial;
		CashType cash;
		public void setOption(CollectOptionType v) { option = v; }
		public void setRequireVerification(RequireVerificationType v) { requireVerification = v; }
		public void setIFCassette(CollectOptionType v) { ifCassette = v; }
		public void setPartial(CollectPartialType v) { partial = v; }
		public void setMix(CollectOptionType v) { mix = v; }
		public void setCash(CashType v) { cash = v; }
	}
	public static class CollectRequest { CollectRequestType q; public void setCollectRequest(CollectRequestType v) { q = v; } }
	public static class CollectResponseType extends Res { }
	public static class CollectResponse { CollectResponseType r; public CollectResponseType getCollectResponse() { return r; } }

	public static class UnLockUnitRequestType extends Req { UnLockUnitOptionType option; public void setOption(UnLockUnitOptionType v) { option = v; } }
	public static class UnLockUnitRequest { UnLockUnitRequestType q; public void setUnLockUnitRequest(UnLockUnitRequestType v) { q = v; } }
	public static class UnLockUnitResponseType extends Res { }
	public static class UnLockUnitResponse { UnLockUnitResponseType r; public UnLockUnitResponseType getUnLockUnitResponse() { return r; } }

	public static class StartReplenishmentFromEntranceRequestType extends Req { }
	public static class StartReplenishmentFromEntranceRequest { StartReplenishmentFromEntranceRequestType q; public void setStartReplenishmentFromEntranceRequest(StartReplenishmentFromEntranceRequestType v) { q = v; } }
	public static class StartReplenishmentFromEntranceResponseType extends Res { }
	public static class StartReplenishmentFromEntranceResponse { StartReplenishmentFromEntranceResponseType r; public StartReplenishmentFromEntranceResponseType getStartReplenishmentFromEntranceResponse() { return r; } }

	public static class EndReplenishmentFromEntranceRequestType extends Req { }
	public static class EndReplenishmentFromEntranceRequest { EndReplenishmentFromEntranceRequestType q; public void setEndReplenishmentFromEntranceRequest(EndReplenishmentFromEntranceRequestType v) { q = v; } }
	public static class EndReplenishmentFromEntranceResponseType extends Res { }
	public static class EndReplenishmentFromEntranceResponse { EndReplenishmentFromEntranceResponseType r; public EndReplenishmentFromEntranceResponseType getEndReplenishmentFromEntranceResponse() { return r; } }

	public static class RegisterEventRequestType extends Req {
		String url;
		BigInteger port;
		public void setUrl(String v) { url = v; }
		public void setPort(BigInteger v) { port = v; }
	}
	public static class RegisterEventRequest { RegisterEventRequestType q; public void setRegisterEventRequest(RegisterEventRequestType v) { q = v; } }
	public static class RegisterEventResponseType extends Res { }
	public static class RegisterEventResponse { RegisterEventResponseType r; public RegisterEventResponseType getRegisterEventResponse() { return r; } }

	public static class UnRegisterEventRequestType extends RegisterEventRequestType { }
	public static class UnRegisterEventRequest { UnRegisterEventRequestType q; public void setUnRegisterEventRequest(UnRegisterEventRequestType v) { q = v; } }
	public static class UnRegisterEventResponseType extends Res { }
	public static class UnRegisterEventResponse { UnRegisterEventResponseType r; public UnRegisterEventResponseType getUnRegisterEventResponse() { return r; } }
}
