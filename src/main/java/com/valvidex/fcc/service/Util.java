/*
 * Turns calls on a web-service stub into static operations, each run as a full cycle: open a
 * session, occupy the device, send one request, then release and close. Every message in a cycle
 * is numbered from one shared counter. The constructor must run first. It sets the stub, the
 * client address and the callback, registers this client for device events and starts a listener
 * thread. Synchronous operations copy the device's result code into a response object's rc, and
 * any failure goes through ErrorClose, which releases, closes and rethrows. Change is asynchronous
 * and reports through the callback. The listener accepts TCP connections, extracts the XML between
 * BbxEventRequest tags and passes status, error and heartbeat events to the callback.
 */
package com.valvidex.fcc.service;

import com.valvidex.fcc.service.BrueBoxServiceStub.*;

import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;

import quataTo.AsyncStatusCallback;
import quataTo.AsyncStatusData;
import quataTo.Cash;
import quataTo.CashOutResponseData;
import quataTo.ChangeCancelResponseData;
import quataTo.ChangeResponseData;
import quataTo.Denomination;
import quataTo.DeviceStatus;
import quataTo.ErrorEventData;
import quataTo.InventoryResponseData;
import quataTo.ManualRechargeResponseData;
import quataTo.RebootResponseData;
import quataTo.ReleaseAllResponseData;
import quataTo.ResetResponseData;
import quataTo.StatusResponseData;
import quataTo.UnlockUnitResponseData;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axis2.AxisFault;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Util {

	/**
	 * Holds the session ID from the latest successful openRequest, and every other request reads
	 * it. It is only ever replaced, never cleared here, so the null checks below fail only until
	 * the first open succeeds.
	 */
	static String		sessionId	= null;
	/**
	 * Message counter shared by all requests, and each call site post-increments it. A full
	 * open-occupy-request-release-close cycle uses five numbers: starting at 1, the status request
	 * goes out as 3 and the close as 5.
	 */
	static int 			sequence	= 1;

	public static final String		PASSWORD_DEFAULT		= "p@ssword"; // password Glory di default

	public static final String		PREFISSO_NOME_CASSA		= "CASSA_";	//prefisso che precede il numero stazione 
	
	// definizione tipologie di richiesta del comando FCC_REQ_GETSTATUS
	public static final int					FCC_REQ_GETSTATUS_WITHOUT_CASH = 0x00000000;	//senza informazioni chassis riciclatore
	public static final int					FCC_REQ_GETSTATUS_WITH_CASH    = 1;	//con informazioni chassis riciclatore

	/**
	 * Result code shared by Change, its background handler and UnlockUnit. The handler writes it
	 * on the callback thread, while Change reads it right after starting the call.
	 */
	private static int			rc = 0;

	/**
	 * Created by the constructor and dereferenced by every static method, so none of them may be
	 * called before a Util instance exists.
	 */
	private static BrueBoxServiceStub	fcc;
	/**
	 * Receives change results from the Change handler and the events that SocketWorker.process
	 * decodes.
	 */
	static AsyncStatusCallback			callback;
	/**
	 * Builds the user suffix in openRequest and is sent as the event URL in StartAsync and
	 * StopAsync.
	 */
	static String      			myip;
	/**
	 * When null, the worker thread prints to standard output instead. Most other paths log through
	 * BaseElvis.logger either way.
	 */
	static ElvisLogger			log;


	/**
	 * Arguments go into static fields, so a second instance replaces the stub, address and
	 * callback for all callers. A stub failure is rethrown as a plain Exception carrying only the
	 * AxisFault message.
	 */
	public Util(String serverAddress, String clientAddress, ElvisLogger log, AsyncStatusCallback callback) throws Exception
	{
		Util.myip = clientAddress; // IP of client for lock
		Util.callback=callback;
		Util.log = log;
		try {
			fcc = new BrueBoxServiceStub("http://" + serverAddress + "/axis2/services/BrueBoxService");
		} catch (AxisFault e) {
			
			throw new Exception(e.getMessage());
		}
		
		// avvio asyncrono
		try {
			// A registration failure is only logged, so construction continues and the listener
			// starts even without registration.
			StartAsync();
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
		}

		
		// avvio thread per ricezione XML asincroni
		sWorker = new SocketWorker();
		sWorker.start();

	}

	public static void openRequest(String seqNo, String numCassa, String user) throws Exception
	{
		OpenRequestType req = new OpenRequestType();
		req.setSeqNo(seqNo);
		// If myip contains no dot, lastIndexOf returns -1 and substring(0) makes the whole address
		// the suffix; a null myip throws.
		String lastToken = myip.substring(myip.lastIndexOf(".")+1);
		req.setUser(user+ "_" + lastToken); // identifica utenza.cassa nella glory
		req.setUserPwd(Util.PASSWORD_DEFAULT); // password glory di default
		req.setDeviceName(Util.PREFISSO_NOME_CASSA + numCassa); // nome fisico della cassa 
		// The user becomes the given user plus the last dotted segment of the address, so elvis
		// with an address ending in .42 becomes elvis_42, on device CASSA_ plus numCassa.
		BaseElvis.logger.info("GLORY sending open Request by  " + user+ "_" + lastToken + " device " +   Util.PREFISSO_NOME_CASSA + numCassa);
		OpenRequest r = new OpenRequest();
		r.setOpenRequest(req);
		OpenResponse response = fcc.openOperation(r);

		OpenResponseType res = response.getOpenResponse();
		int risultato = res.getResult().intValue();

		// Results 0 and 5 both count as success, and any other code throws before sessionId is
		// touched.
		if (risultato != 0 && risultato != 5)
		{
			throw new Exception("Errore richiesta Open Request: " + risultato);
		}

		sessionId = res.getSessionID();
		BaseElvis.logger.info("GLORY open result for  " + user+ "_" + lastToken + " device " +   Util.PREFISSO_NOME_CASSA + numCassa + " sessionId " + sessionId);


	}

	/**
	 * Ends the session in sessionId. Like openRequest it accepts 0 and 5 and throws otherwise, but
	 * it leaves sessionId set.
	 */
	public static void closeRequest(String seqNo) throws Exception
	{
		if (sessionId == null)
			throw new Exception ("Session ID nullo");

		CloseRequestType req = new CloseRequestType();
		req.setSeqNo(seqNo);
		req.setSessionID(sessionId);
		CloseRequest r = new CloseRequest();
		r.setCloseRequest(req);
		CloseResponse response = fcc.closeOperation(r);

		CloseResponseType res = response.getCloseResponse();
		int risultato = res.getResult().intValue();

		if (risultato != 0 && risultato != 5)
		{
			throw new Exception("Errore richiesta Close Request: " + risultato);
		}

		BaseElvis.logger.info("GLORY Close Request seqNo  " +  seqNo  + " sessionId " + sessionId + " result " + risultato);

	}

	public static void occupyRequest(String seqNo) throws Exception
	{
		if (sessionId == null)
			throw new Exception ("Session ID nullo");

		OccupyRequestType req = new OccupyRequestType();
		req.setSeqNo(seqNo);
		req.setSessionID(sessionId);
		OccupyRequest r = new OccupyRequest();
		r.setOccupyRequest(req);
		OccupyResponse response = fcc.occupyOperation(r);

		OccupyResponseType res = response.getOccupyResponse();
		int risultato = res.getResult().intValue();

		// Occupy accepts a third code, 0x11 (17), besides 0 and 5. Anything else throws, which in
		// most callers leads to ErrorClose.
		if (risultato != 0 && risultato != 5 && risultato != 0x11)
		{
			throw new Exception("Errore richiesta Occupy Request: " + risultato);
		}
		BaseElvis.logger.info("GLORY Occupy Request seqNo  " +  seqNo  + " sessionId " + sessionId + " result " + risultato);
	}

	/**
	 * Counterpart of occupyRequest, sent before closeRequest in every cycle, and it passes on
	 * codes 0 and 5.
	 */
	public static void releaseRequest(String seqNo) throws Exception
	{
		if (sessionId == null)
			throw new Exception ("Session ID nullo");

		ReleaseRequestType req = new ReleaseRequestType();
		req.setSeqNo(seqNo);
		req.setSessionID(sessionId);
		ReleaseRequest r = new ReleaseRequest();
		r.setReleaseRequest(req);
		ReleaseResponse response = fcc.releaseOperation(r);

		ReleaseResponseType res = response.getReleaseResponse();
		int risultato = res.getResult().intValue();

		if (risultato != 0 && risultato != 5)
		{
			throw new Exception("Errore richiesta Release Request: " + risultato);
		}

		BaseElvis.logger.info("GLORY Release Request seqNo  " +  seqNo  + " sessionId " + sessionId + " result " + risultato);




	}

	/**
	 * The option is sent unchanged as the status option type, and each device's id and status are
	 * copied into DeviceStatus entries. On failure ErrorClose rethrows, so the final rc assignment
	 * runs only on success.
	 */
	public static StatusResponseData getStatus (int option) throws Exception
	{
		StatusResponseData srd= new StatusResponseData();
		// This local rc shadows the static field. Its -1 start value is overwritten by the
		// response before any use.
		BigInteger rc = new BigInteger("-1");

		try
		{
			openRequest("" + sequence++, "1", "elvis");
			occupyRequest("" + sequence++);
			// Unlike the other requests, which use id "1", this one sends the fixed id "1234".
			String id = "1234";
			String seqNo = "" + sequence++;	
			StatusRequestType req = new StatusRequestType();
			req.setId(id);
			req.setSeqNo(seqNo);
			StatusOptionType opt = new StatusOptionType();
			opt.setType(BigInteger.valueOf(option));
			req.setOption(opt);
			req.setSessionID(sessionId);

			StatusRequest r = new StatusRequest();
			r.setStatusRequest(req);
			StatusResponse response = fcc.getStatus(r);

			StatusResponseType res = response.getStatusResponse();
			rc = res.getResult();
			StatusType st = res.getStatus();


			DevStatusType[] dst = st.getDevStatus();
			int dstLen = dst.length;
			// An empty device list leaves srd.deviceStatus unassigned.
			if (dstLen > 0)
			{
				DeviceStatus[] dsa = new DeviceStatus[dstLen];

				for (int i = 0; i < dstLen; i++)
				{
					dsa[i] = new DeviceStatus();
					dsa[i].id = dst[i].getDevid().intValue();
					dsa[i].status = dst[i].getSt().intValue();
				}

				srd.deviceStatus = dsa;
			}


			rc = res.getResult();
			releaseRequest("" + sequence++);
			closeRequest("" + sequence++);


		} catch (Exception e) {

			ErrorClose(e);
		}

		srd.rc = rc.intValue();
		return srd;
	}

	/**
	 * Each CashType in the response becomes a Cash with its type and an array of Denomination
	 * records holding currency, face value, piece count and status.
	 */
	public static InventoryResponseData Inventory() throws Exception
	{
		InventoryResponseData ird = new InventoryResponseData();

		BigInteger res = new BigInteger("0");

		// StartAsync runs outside the try, so a registration failure propagates before the
		// inventory cycle begins. Since StartAsync is a full cycle itself, one inventory uses ten
		// sequence numbers.
		StartAsync();

		try
		{
			openRequest("" + sequence++, "1", "elvis");
			occupyRequest("" + sequence++);

			InventoryRequestType irt = new InventoryRequestType();
			irt.setId("1");
			irt.setSeqNo("" + sequence++);
			irt.setSessionID(sessionId);
			InventoryOptionType iOpt = new InventoryOptionType();
			iOpt.setType(new BigInteger("0"));
			irt.setOption(iOpt);

			InventoryRequest r = new InventoryRequest();
			r.setInventoryRequest(irt);
			InventoryResponse ir = fcc.inventoryOperation(r);

			InventoryResponseType iResp = ir.getInventoryResponse();
			res = iResp.getResult();
			// rc is stored before the cash list is checked, so it is set even when no cash comes
			// back.
			ird.rc = res.intValue();

			CashType[] cta = iResp.getCash();

			// On a null or empty cash list the cycle is closed here and ird.cash is not assigned.
			if (cta == null || cta.length == 0)
			{
				releaseRequest("" + sequence++);
				closeRequest("" + sequence++);
				return ird;
			}
			else
			{
				int ctLen = cta.length;
				ird.cash = new Cash[ctLen];

				for (int i = 0;  i < ctLen; i++)
				{
					ird.cash[i] = new Cash();
					ird.cash[i].type = cta[i].getType().intValue();

					DenominationType[] dta = cta[i].getDenomination();

					// A cash entry without denominations gets no denomination array.
					if (dta != null && dta.length > 0)
					{

						int dtLen = dta.length;

						ird.cash[i].denomination = new Denomination[dtLen];

						for (int j = 0;  j < dtLen; j++)
						{

							ird.cash[i].denomination[j] = new Denomination();
							ird.cash[i].denomination[j].cc = dta[j].getCc();
							ird.cash[i].denomination[j].fv = dta[j].getFv().intValue();
							ird.cash[i].denomination[j].piece = dta[j].getPiece().intValue();
							ird.cash[i].denomination[j].status = dta[j].getStatus().intValue();
						}

					}
				}

				releaseRequest("" + sequence++);
				closeRequest("" + sequence++);
			}
		}
		catch (Exception e)
		{
			ErrorClose(e);
		}

		return ird;
	}

	/**
	 * Starts the change operation asynchronously and returns at once, leaving the session open and
	 * occupied. The handler below releases and closes when the outcome arrives. crd.rc is the
	 * static rc as it stands when startchangeOperation returns: the 0 set above, unless the
	 * handler has already run. The real outcome reaches the caller through callback.ChangeResult.
	 */
	public static ChangeResponseData Change(final int amt) throws Exception
	{
		final ChangeResponseData crd = new ChangeResponseData();

		try
		{

			rc = 0;
			openRequest("" + sequence++, "1", "elvis");
			occupyRequest("" + sequence++);

			ChangeRequestType crt = new ChangeRequestType();
			crt.setId("1");
			crt.setSeqNo("" + sequence++);
			crt.setSessionID(sessionId);
			// The amount goes out as its decimal string, so 1250 is sent as "1250".
			crt.setAmount("" + amt);
			ChangeRequest r = new ChangeRequest();
			r.setChangeRequest(crt);

			final boolean[] finish = new boolean[1];
			finish[0] = false;

			// Local handler class that reaches rc, sequence and callback through the static fields
			// rather than through captured locals.
			class BrueBoxServiceEventHandler extends BrueBoxServiceCallbackHandler {

				boolean[] _finished;

				public BrueBoxServiceEventHandler(boolean[] finished)
				{
					super();
					_finished = finished;
				}

				// la chiamata asincrona di change e' terminata in errore
				@Override
				public void receiveErrorchangeOperation(Exception e) {
					BaseElvis.logger.severe("GLORY CHANGE ERROR");
					BaseElvis.logger.logException(e);
					// Sets rc to -1, reports the exception, then tries release and close, each in
					// its own try so a failed release does not skip the close. Both failures are
					// discarded.
					rc = -1;
					_finished[0] = true;
					callback.ChangeResult(-1, e);
					try {
						releaseRequest("" + sequence++);
					} catch (Exception e1) {

					}

					try {
						closeRequest("" + sequence++);
					} catch (Exception e1) {

					}
				}

				// partita la funzione asyncrona e arrivato il risultato
				/**
				 * auto generated Axis2 call back method for changeOperation method
				 * override this method for handling normal response from changeOperation operation
				 */
				@Override
				public void receiveResultchangeOperation(
						BrueBoxServiceStub.ChangeResponse result
						) {
					super.receiveResultchangeOperation(result);


					BrueBoxServiceStub.ChangeResponseType res = result.getChangeResponse();
					// The device's code becomes the shared rc and is passed to ChangeResult.
					// Release and close then run on this callback thread, drawing sequence numbers
					// from the same counter as the caller's thread.
					rc = res.getResult().intValue();
					BaseElvis.logger.info("GLORY Change Result: " + rc);				
					_finished[0] = true;
					callback.ChangeResult(rc);					
					try {

						BaseElvis.logger.info("=====>>>>> Performing Release Request after ChangeResult.");
						releaseRequest("" + sequence++);

					} catch (Exception e) 
					{

					}

					try {

						BaseElvis.logger.info("=====>>>>> Performing Close Request after ChangeResult.");
						closeRequest("" + sequence++);

					} catch (Exception e) 
					{

					}
				}
			}

			fcc.startchangeOperation(r, new BrueBoxServiceEventHandler(finish));

		} catch (Exception e) {
			// Unlike the other operations, this path rethrows without calling ErrorClose.
			throw e;
		}

		crd.rc = rc;
		return crd;
	}

	/**
	 * Sends a change cancel in its own full cycle and returns the device's result code, with
	 * failures going through ErrorClose.
	 */
	public static ChangeCancelResponseData ChangeCancel() throws Exception
	{
		ChangeCancelResponseData ccrd = new ChangeCancelResponseData();

		BigInteger res = new BigInteger("0");

		try
		{


			openRequest("" + sequence++, "1", "elvis");

			occupyRequest("" + sequence++);


			ChangeCancelRequestType ccrt = new ChangeCancelRequestType();
			ccrt.setId("1");
			ccrt.setSeqNo("" + sequence++);
			ccrt.setSessionID(sessionId);

			ChangeCancelRequest r = new ChangeCancelRequest();
			r.setChangeCancelRequest(ccrt);
			ChangeCancelResponse ccr = fcc.changeCancelOperation(r);

			ChangeCancelResponseType ccResp = ccr.getChangeCancelResponse();
			res = ccResp.getResult();

			releaseRequest("" + sequence++);

			closeRequest("" + sequence++);


		}
		catch (Exception e)
		{
			ErrorClose(e);
		}

		ccrd.rc = res.intValue();
		return ccrd;
	}

	/**
	 * Same cycle with a reset request. res stays 0 only on paths that never reach the assignment,
	 * and those all end in a throw.
	 */
	public static ResetResponseData Reset() throws Exception
	{
		ResetResponseData rrd = new ResetResponseData();

		BigInteger res = new BigInteger("0");

		try
		{

			openRequest("" + sequence++, "1", "elvis");
			occupyRequest("" + sequence++);

			ResetRequestType rrt = new ResetRequestType();
			rrt.setId("1");
			rrt.setSeqNo("" + sequence++);
			rrt.setSessionID(sessionId);
			ResetRequest r = new ResetRequest();
			r.setResetRequest(rrt);
			ResetResponse rr = fcc.resetOperation(r);

			ResetResponseType rResp = rr.getResetResponse();
			res = rResp.getResult();

			releaseRequest("" + sequence++);
			closeRequest("" + sequence++);

		} catch (Exception e) {
			ErrorClose(e);
		}

		rrd.rc = res.intValue();
		return rrd;
	}

	/**
	 * Wraps the caller's denominations, as given, in a CashType of type 2 and sends them in a
	 * cashout request; the array is not checked for null or empty.
	 */
	public static CashOutResponseData CashOut(DenominationType[] denoms) throws Exception
	{
		CashOutResponseData rrd = new CashOutResponseData();

		BigInteger res = new BigInteger("0");
		BigInteger cash = new BigInteger("2");

		try
		{

			CashType ct = new CashType();
			ct.setType(cash);
			ct.setDenomination(denoms);

			openRequest("" + sequence++, "1", "elvis");
			occupyRequest("" + sequence++);

			CashoutRequestType rrt = new CashoutRequestType();
			rrt.setId("1");
			rrt.setSeqNo("" + sequence++);
			rrt.setSessionID(sessionId);
			rrt.setCash(ct);

			CashoutRequest r = new CashoutRequest();
			r.setCashoutRequest(rrt);
			CashoutResponse rr = fcc.cashoutOperation(r);

			CashoutResponseType rResp = rr.getCashoutResponse();
			res = rResp.getResult();

			releaseRequest("" + sequence++);
			closeRequest("" + sequence++);

		} catch (Exception e) {
			ErrorClose(e);
		}

		rrd.rc = res.intValue();
		return rrd;
	}

	/**
	 * Starts replenishment from the entrance, and ManualRechargeEnd ends it. Each is a full cycle,
	 * so the device is released between the two calls.
	 */
	public static ManualRechargeResponseData ManualRecharge() throws Exception
	{
		ManualRechargeResponseData rrd = new ManualRechargeResponseData();

		BigInteger res = new BigInteger("0");

		try
		{

			openRequest("" + sequence++, "1", "elvis");
			occupyRequest("" + sequence++);

			StartReplenishmentFromEntranceRequestType rrt = new StartReplenishmentFromEntranceRequestType();
			rrt.setId("1");
			rrt.setSeqNo("" + sequence++);
			rrt.setSessionID(sessionId);		

			StartReplenishmentFromEntranceRequest r = new StartReplenishmentFromEntranceRequest();
			r.setStartReplenishmentFromEntranceRequest(rrt);
			StartReplenishmentFromEntranceResponse rr = fcc.startReplenishmentFromEntranceOperation(r);

			StartReplenishmentFromEntranceResponseType rResp = rr.getStartReplenishmentFromEntranceResponse();
			res = rResp.getResult();

			releaseRequest("" + sequence++);
			closeRequest("" +sequence++);

		} catch (Exception e) {
			ErrorClose(e);
		}

		rrd.rc = res.intValue();
		return rrd;
	}

	/**
	 * Builds a collect request entirely from fixed values and returns only its result code. These
	 * are option type 1, require-verification type 2, IF-cassette and mix types 0, and an empty
	 * partial element. Cash type 5 carries one EUR denomination with device id 1, face value 5000,
	 * one piece and status 0.
	 */
	public static ReleaseAllResponseData ReleaseAll() throws Exception
	{
		ReleaseAllResponseData rard = new ReleaseAllResponseData();
		BigInteger res = new BigInteger("0");
		BigInteger collectOptionsParms = new BigInteger("1"); // 2 richiede conferma cliente
		BigInteger reqVer = new BigInteger("2"); //  1 SI 2 NO
		BigInteger iffCassette = new BigInteger("0");
		BigInteger optionsParmMix = new BigInteger("0");
		BigInteger cash = new BigInteger("5");
		BigInteger d = new BigInteger("1");
		BigInteger p = new BigInteger("1");

		BigInteger s = new BigInteger("0");
		BigInteger fv = new BigInteger("5000");
		DenominationType[] denom = new DenominationType[1];
		denom[0] = new DenominationType();
		denom[0].setCc("EUR");
		denom[0].setDevid(d);
		denom[0].setFv(fv);
		denom[0].setPiece(p);
		denom[0].setStatus(s);

		CollectOptionType cot = new CollectOptionType();

		RequireVerificationType revt = new RequireVerificationType();
		CollectOptionType cass = new CollectOptionType();
		CollectOptionType mix = new CollectOptionType();
		CollectPartialType part = new CollectPartialType();
		CashType cashType = new CashType();

		cot.setType(collectOptionsParms);
		revt.setType(reqVer);
		cass.setType(iffCassette);
		mix.setType(optionsParmMix);
		cashType.setType(cash);
		cashType.setDenomination(denom);

		try
		{


			openRequest(String.valueOf(sequence++), "1", "elvis");
			occupyRequest(String.valueOf(sequence++));

			CollectRequestType creqt = new CollectRequestType();
			creqt.setId("1");
			creqt.setSeqNo(String.valueOf(sequence++));
			creqt.setSessionID(sessionId);
			creqt.setOption(cot);
			creqt.setRequireVerification(revt);
			creqt.setIFCassette(cass);
			creqt.setPartial(part);
			creqt.setMix(mix);
			creqt.setCash(cashType);

			CollectRequest creq = new CollectRequest();

			creq.setCollectRequest(creqt);
			CollectResponse cres = fcc.collectOperation(creq);

			CollectResponseType crt = cres.getCollectResponse();
			res = crt.getResult();
			rard.rc = res.intValue();

			releaseRequest(String.valueOf(sequence++));
			closeRequest(String.valueOf(sequence++));
		}
		catch (Exception e)
		{
			ErrorClose(e);
		}

		return rard;
	}

	/**
	 * Sends an unlock request with option type 1. It also resets the static rc to 0, which this
	 * method never reads back.
	 */
	public static UnlockUnitResponseData UnlockUnit() throws Exception
	{
		UnlockUnitResponseData crd= new UnlockUnitResponseData();

		BigInteger unlockParm = new BigInteger("1");
		BigInteger res = new BigInteger("0");

		UnLockUnitOptionType uuot = new UnLockUnitOptionType();
		uuot.setType(unlockParm);

		try
		{


			rc = 0;
			openRequest("" + sequence++, "1", "elvis");
			occupyRequest("" + sequence++);

			UnLockUnitRequestType crt = new UnLockUnitRequestType();
			crt.setId("1");
			crt.setSeqNo("" + sequence++);
			crt.setSessionID(sessionId);
			crt.setOption(uuot);
			UnLockUnitRequest r = new UnLockUnitRequest();
			r.setUnLockUnitRequest(crt);
			UnLockUnitResponse rr = fcc.unLockUnitOperation(r);
			UnLockUnitResponseType rResp = rr.getUnLockUnitResponse();
			res = rResp.getResult();

			releaseRequest("" + sequence++);
			closeRequest("" + sequence++);


		} catch (Exception e) {
			ErrorClose(e);
		}

		crd.rc = res.intValue();
		return crd;
	}

	/**
	 * Returns the same response type as ManualRecharge, so callers tell start from end only by
	 * which method they called.
	 */
	public static ManualRechargeResponseData ManualRechargeEnd() throws Exception
	{
		ManualRechargeResponseData rrd = new ManualRechargeResponseData();

		BigInteger res = new BigInteger("0");

		try
		{

			openRequest("" + sequence++, "1", "elvis");
			occupyRequest("" + sequence++);

			EndReplenishmentFromEntranceRequestType rrt = new EndReplenishmentFromEntranceRequestType();
			rrt.setId("1");
			rrt.setSeqNo("" + sequence++);
			rrt.setSessionID(sessionId);	

			EndReplenishmentFromEntranceRequest r = new  EndReplenishmentFromEntranceRequest();
			r.setEndReplenishmentFromEntranceRequest(rrt);
			EndReplenishmentFromEntranceResponse rr = fcc.endReplenishmentFromEntranceOperation(r);

			EndReplenishmentFromEntranceResponseType rResp = rr.getEndReplenishmentFromEntranceResponse();
			res = rResp.getResult();

			releaseRequest("" + sequence++);
			closeRequest("" +sequence++);

		} catch (Exception e) {
			ErrorClose(e);
		}

		rrd.rc = res.intValue();
		return rrd;
	}



	public static RebootResponseData PowerControl(final int type) throws Exception
	{
		final RebootResponseData pcrd = new RebootResponseData();

		BigInteger res = new BigInteger("0");

		try
		{

			openRequest("" + sequence++, "1", "elvis");
			occupyRequest("" + sequence++);

			PowerControlRequestType pcrt = new PowerControlRequestType();
			PowerControlOptionType pcot = new PowerControlOptionType();
			// The type becomes a BigInteger through its decimal string and is sent unchanged as
			// the power-control option.
			pcot.setType(new BigInteger("" + type));
			pcrt.setId("1");
			pcrt.setSeqNo("" + sequence++);
			pcrt.setSessionID(sessionId);
			pcrt.setOption(pcot);

			PowerControlRequest r = new PowerControlRequest();
			r.setPowerControlRequest(pcrt);
			PowerControlResponse pcr = fcc.powerControlOperation(r);

			PowerControlResponseType rResp = pcr.getPowerControlResponse();
			res = rResp.getResult();

			releaseRequest("" + sequence++);
			closeRequest("" + sequence++);

		} catch (Exception e) {
			ErrorClose(e);
		}

		pcrd.rc = res.intValue();
		return pcrd;
	}

	/**
	 * Cleans up a failed cycle. Release and close are tried separately so a failed release still
	 * lets the close run, each failure is only logged, and two sequence numbers are used either
	 * way. It always ends by throwing e1, so code after a caller's catch runs only on success.
	 */
	private static void ErrorClose(Exception e1) throws Exception
	{
		try
		{
			releaseRequest("" + sequence++);

		} catch (Exception e) {
			BaseElvis.logger.severe("Error releasing Glory connection...");
			BaseElvis.logger.logException(e);
		}

		try
		{
			closeRequest("" + sequence++);

		} catch (Exception e) {
			BaseElvis.logger.severe("Error closing Glory connection...");
			BaseElvis.logger.logException(e);
		}

		throw e1;
	}

	///////////////////////////////////////////////////////////////////////
	//   ASYNCRONO
	///////////////////////////////////////////////////////////////////////
	static int port = 7777;
	/**
	 * Reassigned each time the worker's outer loop starts over.
	 */
	public static ServerSocket server;
	/**
	 * Goes up when a connection is accepted and down when its read loop ends; an IOException while
	 * reading skips the decrement.
	 */
	public static int clientsCount = 0;
	/**
	 * Set by the constructor and stopped by StopAsync.
	 */
	static SocketWorker sWorker;
	/**
	 * Becomes true only when registration returns 0, and StopAsync does not reset it.
	 */
	static boolean startAsyncSent = false;

	/**
	 * Registers myip and port as the destination for device events inside its own full cycle and
	 * returns the registration result. Release and close run before that result is checked.
	 */
	public static int StartAsync() throws Exception
	{		
		BaseElvis.logger.info("Sending StartAsync to FCC...");
		BigInteger res = new BigInteger("0");
		try
		{
			
			openRequest("" + sequence++, "1", "elvis");
			occupyRequest("" + sequence++);
			RegisterEventRequestType req = new RegisterEventRequestType();
			req.setId("1");
			req.setSeqNo("" + sequence++);
			req.setUrl(myip);
			req.setPort(BigInteger.valueOf(port));
			req.setSessionID(sessionId);

			RegisterEventRequest r = new RegisterEventRequest();
			r.setRegisterEventRequest(req);
			RegisterEventResponse response = fcc.registerEventOperation(r);

			RegisterEventResponseType resp = response.getRegisterEventResponse();
			res = resp.getResult();
			releaseRequest("" + sequence++);
			closeRequest("" + sequence++);
			if (res.intValue() == 0)
				startAsyncSent = true;
				
		} catch (Exception e) {
			ErrorClose(e);
			
		}

		return res.intValue();
	}

	/**
	 * Unregisters the same address and port. If anything throws, the worker is stopped again in
	 * the catch before ErrorClose rethrows.
	 */
	public static int StopAsync() throws Exception
	{
		BigInteger res = new BigInteger("0");

		try {
			openRequest("" + sequence++, "1", "elvis");
			occupyRequest("" + sequence++);
			UnRegisterEventRequestType req = new UnRegisterEventRequestType();
			req.setId("1");
			req.setSeqNo("" + sequence++);
			req.setUrl(myip);
			req.setPort(BigInteger.valueOf(port));
			req.setSessionID(sessionId);

			UnRegisterEventRequest r = new UnRegisterEventRequest();
			r.setUnRegisterEventRequest(req);
			UnRegisterEventResponse response = fcc.unRegisterEventOperation(r);

			UnRegisterEventResponseType resp = response.getUnRegisterEventResponse();
			res = resp.getResult();
			// Stops the worker before release and close run.
			sWorker._stop();
			releaseRequest("" + sequence++);
			closeRequest("" + sequence++);

		} catch (Exception e) {
			sWorker._stop();
			ErrorClose(e);
		}

		return res.intValue();
	}

	/**
	 * False while the worker waits in accept, and true from a client's connection until the loop
	 * returns to accept.
	 */
	public static boolean socketOpen = false;


	/**
	 * Listener thread. The outer loop rebuilds the ServerSocket after any error, and the inner
	 * loop serves one connection at a time, reading lines until the peer closes or stop is set.
	 */
	private class SocketWorker extends Thread
	{
		private boolean stop = false;
		/**
		 * The current connection's reader and socket are kept as fields so closeServer can close
		 * them from another thread and unblock readLine.
		 */
		BufferedReader rd = null;
		Socket client = null;
		/**
		 * Wrapper tags that frame each event; they are stripped, so process receives only what
		 * lies between them.
		 */
		String START = "<BbxEventRequest>";
		String END = "</BbxEventRequest>";

		@Override
		public void run()
		{

			while (!stop)
			{
				try {

					// A failure here, such as the port already being bound, falls to the outer
					// catch, which closes the socket, waits and retries.
					server = new ServerSocket(port); // inizializza server 
					server.setSoTimeout(5000); // imposta un timeout di 5sec per l'accept cosi puo arrivare a stop

					while (!stop)
					{ // attende connessioni finche non si ferma

						try {

							socketOpen = false;
							// Each 5-second accept timeout raises SocketTimeoutException, an
							// IOException, which the inner catch logs before the loop checks stop
							// again.
							client = server.accept();
							socketOpen = true;
							String line;

							if (log != null)
							{
								BaseElvis.logger.info("Client connected");
							}
							else
							{
								System.out.println("Client connected");
							}

							clientsCount++;

							// The reader decodes with the platform default charset.
							rd = new BufferedReader(new InputStreamReader(client.getInputStream()));

							String xml = null;

							BaseElvis.logger.info("***** Start read on Socket connection . ClientsCount " + clientsCount + " *****");

							// A line beginning with the end tag hands the buffer to process. A
							// line containing the start tag restarts the buffer with the text
							// after the tag. Every other line, including the end-tag line, is
							// appended without a newline. So lines <BbxEventRequest>,
							// <HeartBeatEvent/>, </BbxEventRequest> give process
							// "<HeartBeatEvent/>". An end tag not at the start of its line is only
							// appended.
							while (!stop && (line = rd.readLine()) != null)
							{
								BaseElvis.logger.finest("===> RECV ON SOCKET: " + line.length() + " bytes");
								if (line.startsWith(END))
								{
									// processa il messaggio appena concluso
									process(xml);
								}
								
								int idx = line.indexOf(START);
								if (idx != -1)
								{
									// è l'inizio di un XML
									xml = line.substring(idx + START.length());
								}
								else
								{
									// accoda al buffer precedente
									xml += line;
								}
							}


							// Reached when readLine returns null or stop is set.
							clientsCount--;
							BaseElvis.logger.warning("***** Exit from loop on read Socket. ClientsCount " + clientsCount + " *****");
	
							if (rd != null)
								rd.close();

							if (client != null && !client.isClosed())
								client.close();							

							if (log != null)
							{
								BaseElvis.logger.info("Client connected");
							}							
							else
							{
								System.out.println("Client connected");
							}

						} // inner try
						catch (IOException ex)
						{
							if (log != null)
								log.logException(ex);
							else
								ex.printStackTrace();
						}

					} // inner while

				} // outer try
				catch (Throwable e)
				{
					if (log != null)
						log.logThrowable(e);
					else
						e.printStackTrace();

					// Attende 1 secondo e poi ritenta
					try
					{
						// Closing the old socket frees the port before the next outer pass creates
						// a new one.
						if (server != null)
							server.close();								
					}
					catch (IOException e2){}

					try
					{
						// The pause keeps a persistent failure, such as a busy port, from spinning
						// the loop.
						sleep(1000);								
					}
					catch (InterruptedException e1){}
				}

			} // outer while

		} // run()

		/**
		 * Single instances reused for every event: each event overwrites their fields and passes
		 * the same object to the callback, so a receiver that keeps a reference later sees changed
		 * values.
		 */
		AsyncStatusData ev = new AsyncStatusData();
		ErrorEventData ee = new ErrorEventData();

		/**
		 * Parses one event body and checks for a status change first, then an error event, then a
		 * heartbeat, ignoring anything else. A body that fails to parse is logged and dropped,
		 * including one with a DOCTYPE, since that feature is turned on.
		 */
		private void process(String xml)
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser;
			Document document;

			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				parser = factory.newDocumentBuilder();
				// getBytes uses the platform default charset, and with the wrapper stripped the
				// text must still form a single root element to parse.
				document = parser.parse(new ByteArrayInputStream(xml.getBytes()));
			} catch (ParserConfigurationException | SAXException | IOException e) {
				if (log != null)
					log.logException(e);
				else
					e.printStackTrace();
				return;
			}

			document.getDocumentElement().normalize();

			NodeList statusChange = document.getElementsByTagName("StatusChangeEvent");
			NodeList errorEvent = document.getElementsByTagName("eventError");


			if (statusChange.getLength() > 0)
			{
				Node p0 = statusChange.item(0); // statusChangeEvent
				NodeList nl = p0.getChildNodes(); // Status Amount Error

				String status = "-1";
				String amount = "-1";
				String error = "-1";

				// Only the first StatusChangeEvent is read. Each child adds its first child's
				// value, and a child with no children gives -1; whitespace text nodes have none
				// and match no name. <Status>3</Status><Amount>1500</Amount> gives status 3,
				// amount 1500, error -1.
				for (int i = 0; i < nl.getLength(); i++)
				{
					Node n = nl.item(i);
					Node fChild = n.getFirstChild();
					String val;
					if (fChild != null)
					{
						val = fChild.getNodeValue();
					} else {
						val = "-1";
					}

					if ("Status".equals(n.getNodeName())) status = val;
					if ("Amount".equals(n.getNodeName())) amount = val;
					if ("Error".equals(n.getNodeName())) error = val;
				}

				ev.status = status;
				ev.amount = amount;
				ev.error = error;

				BaseElvis.logger.info("GLORY ASYNC STATUS: " + status + " | AMOUNT: " + amount + " | ERROR: " + error);

				callback.sendAsyncStatus(ev);

			}  
			else if (errorEvent.getLength() > 0)
			{
				Node p0 = errorEvent.item(0); // eventError
				NodeList nl = p0.getChildNodes(); // ErrorCode RecoveryURL

				String url = "-1";
				String error = "-1";

				// The same extraction applies to the first eventError, reading ErrorCode and
				// RecoveryURL, each defaulting to -1.
				for (int i = 0; i < nl.getLength(); i++)
				{
					Node n = nl.item(i);
					Node fChild = n.getFirstChild();
					String val;
					if (fChild != null)
					{
						val = fChild.getNodeValue();
					} else {
						val = "-1";
					}

					if ("ErrorCode".equals(n.getNodeName())) error = val;
					if ("RecoveryURL".equals(n.getNodeName())) url = val;
				}

				ee.url = url;
				ee.error = error;

				BaseElvis.logger.warning("Glory error event error = " + error + " url = " + url);
				callback.sendErrorEvent(ee);
			}
			else if ( document.getElementsByTagName("HeartBeatEvent").getLength() > 0 )
			{
				BaseElvis.logger.fine("^^^^ Glory heartbeat ^^^^");
				callback.heartBeat();				
			}
		}
		// Porta a termine il thread del quale e' stato fatto l'override
		// che e' in attesa di nuove richieste di connessione
		public void _stop() throws IOException
		{
			// The flag is set first so the loops exit once closeServer unblocks readLine and
			// interrupt wakes a sleep. A pending accept is not interrupted and returns only at its
			// 5-second timeout.
			stop = true;
			closeServer();
			interrupt();
		}

		/**
		 * Closes only the current reader and client, not the ServerSocket, and swallows their
		 * IOExceptions, so these closes do not throw despite the declared signature.
		 */
		void closeServer() throws IOException
		{
			try
			{
				if (rd != null)
					rd.close();
			}
			catch (IOException e) {}
			try
			{
				if (client != null && !client.isClosed())
					client.close();
			}
			catch (IOException e) {}

		}


	} // private SocketWorker extends Thread







}
