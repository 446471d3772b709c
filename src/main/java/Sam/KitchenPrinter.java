package Sam;

import argo.jdom.JdomParser;
import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;
import argo.saj.InvalidSyntaxException;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import jhim.JhimConstants;

import json.JsonMessage;

import jwebsocket.WsClient;

import peldeTra.TimeoutParm;

/**
 * Client for a kitchen printer reached over a websocket; incoming messages are routed by name to
 * the static handlers below.
 */
@SuppressWarnings("deprecation")
public class KitchenPrinter implements JhimConstants, MsgConstants {

	public Sam_2 ws;
	private WsClient wsc;
	private final JdomParser JDOM_PARSER = new JdomParser();
	private String KitchenAddress = "localhost";
	private int KitchenPort = 2020;
	private int LockStatus;
	private boolean isDefaultPrinter = false;
	/**
	 * Status is shared by every printer assigned to the same kitchen, keyed by kitchen code, and
	 * it lives for the whole process.
	 */
	private static HashMap<Integer,KitchenPrinterStatus> ps = new HashMap<Integer,KitchenPrinterStatus>();
	private KitchenPrinterStatus stat;
	int assignedKitchen;

	/* Constructs a printer
	 *  
	 * @param uriAddress the address of the printer to connect to.
	 * @param uriPort the port number of the printer to connect to.
	 * @param iKitchen the code of the kitchen to which the printer is attached (if used in docker the address is reset to "jhim")
	 * @param bDefault if the printer must be used as default for the passed kitchen
	 * @param ws25 the Sam instance
	 */
	public KitchenPrinter(String uriAddress, int uriPort, int iKitchen, boolean bDefault, Sam_2 ws25) throws IOException, URISyntaxException, TimeoutException
	{
		ws = ws25;
		KitchenAddress = uriAddress;
		KitchenPort = uriPort;
		isDefaultPrinter = bDefault;
		assignedKitchen = iKitchen;
		SamMain.logger.fine("Opening connection with printer for Kitchen " + iKitchen);
		//CONFIG INFO: OVERRIDE INIT PRINTER ADDRESS ONLY IF IN DOCKER
		if (BaseElvis.isDocker())
		{
			    KitchenAddress = "jhim";
		}

		// open the connection with the kitchen printer
		if (KitchenPort != -1) open();
		else open(KitchenAddress);

		// The status entry is fetched or created only after the connection has been opened.
		stat = ps.get(assignedKitchen);
		if (stat == null) {
			stat = new KitchenPrinterStatus();
			ps.put(assignedKitchen, stat);
		}
	}

	/* Constructs a printer
	 * 
	 * @throws URISyntaxException 
	 *  
	 */
	public KitchenPrinter(Sam_2 ws25) throws IOException, URISyntaxException, TimeoutException
	{
		ws = ws25;
		SamMain.logger.fine("Opening connection with kitchen printer...");
		open();

		stat = ps.get(assignedKitchen);
		if (stat == null) {
			stat = new KitchenPrinterStatus();
			ps.put(assignedKitchen, stat);
		}
	}

	/**
	 * This method is used to open the printer connection at the given address
	 * @throws URISyntaxException 
	 */
	private void open(String uriAddress) throws IOException, URISyntaxException, TimeoutException
	{
		wsc = new WsClient(new URI("ws://" + uriAddress));
		wsc.connect();
	}

	private void open() throws IOException, URISyntaxException, TimeoutException
	{
		SamMain.logger.fine("Connecting to " + KitchenAddress + ":" + KitchenPort);
		wsc = new WsClient(new URI("ws://" + KitchenAddress + ":" + KitchenPort));
		wsc.connect();
	}

	/**
	 * This method is used to close the printer connection
	 */
	public void close()
	{
		wsc.close();
	}

	public void setAsDefaultPrinter(boolean status)
	{
		isDefaultPrinter = status;
	}

	public boolean isTheDefaultPrinter()
	{
		return isDefaultPrinter;
	}

	public boolean isJhimConnected()
	{
		return stat.bjhimConnected;
	}

	public void setJhimConnected(boolean status)
	{
		stat.bjhimConnected = status;
	}

	/**
	 * Handles at most one queued message for each call and returns true if one was taken, so
	 * callers loop until it returns false.
	 */
	public boolean processKitchenPrinterMsg()
	{
		if (wsc.receiveQ.size() > 0) {
			String msg = wsc.receiveQ.remove();
			if (ws.jsonFactory.isJsonString(msg)) {
				this.parse(msg);
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The method name from the message selects a public static handler taking (JsonRootNode,
	 * KitchenPrinter); with no match, m stays null and the NullPointerException catch below logs
	 * it.
	 */
	public void parse(String jsonText) {

		Class<?> cl = null;
		Method m = null;
		Class<?> nodeClass = null, kpClass = null;
		try {
			nodeClass = Class.forName("argo.jdom.JsonRootNode");
			kpClass = this.getClass(); 
		} catch (ClassNotFoundException e) {
			SamMain.logger.logException(e);
		}

		Class[] parms = { nodeClass, kpClass };
		try {
			JsonRootNode json = JDOM_PARSER.parse(jsonText);
			
			String objName = this.getClass().getName();
			// The method name comes from jsonFactory, not from the json just parsed, so it must
			// already hold this message.
			String methodName = ws.jsonFactory.getMethod();
			SamMain.logger.info("Parsing request from Kitchen JHIM: " + objName + "." + methodName);
			cl = this.getClass();
			try {
				m = cl.getMethod(methodName, parms);
			}
			catch (NoSuchMethodException | SecurityException e) 
			{
				SamMain.logger.logException(e);
			}
			try {
				// Handlers are static, so the target is null and the printer is passed as the
				// second argument.
				m.invoke(null, json, this);
			} 
			catch (IllegalAccessException | IllegalArgumentException e) 
			{
				SamMain.logger.logException(e);
			} catch (NullPointerException e) {
				SamMain.logger.logException(e);
			}
		} catch (InvalidSyntaxException e) {
			SamMain.logger.logException(e);
		} catch (InvocationTargetException  e ) {
			SamMain.logger.logException(e);
			SamMain.logger.logThrowable(e.getTargetException());
		}
	}

	/**
	 * Handles the reset notification from the Kitchen printer
	 * @param root
	 * @param kp
	 */
	public static void reset(JsonRootNode root, KitchenPrinter kp) {
		MainElvis.logger.info("Received reset notification from printer of Kitchen " + kp.assignedKitchen);
	}

	/**
	 * Kitchen printer reports connection confirm
	 * @param root
	 * @param kp
	 */
	public static void jhimConnected(JsonRootNode root, KitchenPrinter kp) {
		MainElvis.logger.info("Received connection confirm from printer of Kitchen " + kp.assignedKitchen);
		kp.stat.bjhimConnected = true;
	}

	/**
	 * Handles the expiration of the lock on the Kitchen printer
	 * @param root
	 * @param kp (KitchenPrinter) object
	 */
	public static void ExpiredLock(JsonRootNode root, KitchenPrinter kp) {
		// -1 is the "no answer yet" value that Start spins on; only 1 lets printing go ahead.
		kp.LockStatus = -1;
	}

	/**
	 * Handles the respond to a locking request
	 * @param root
	 * @param kp (KitchenPrinter) object
	 */
	public static void LockResp(JsonRootNode root, KitchenPrinter kp) {
		JsonNode jsonParms = root.getNode("parms");
		// The green field sets the lock state: 0 makes Start fail with BUSY and 1 grants the lock.
		kp.LockStatus = Integer.parseInt(jsonParms.getNumberValue("green"));
	}

	/**
	 * Handles the unlocked state for the Kitchen printer
	 * @param root
	 * @param kp (KitchenPrinter) object
	 */
	public static void NotLocked(JsonRootNode root, KitchenPrinter kp) {
		BaseElvis.logger.warning("Jhim not locked");
		kp.LockStatus = -1;
	}

	public boolean showPrnErrStatus(Sam_2 ws) {
		// Returns true only when an error is flagged, after reporting the first matching bit in
		// priority order: offline, receipt, journal, slip, then cover.
		if (!stat.prnErr) {
			return stat.prnErr;
		}

		// status bits: 0x80000000 online, 0x4 receipt empty, 0x10 journal empty, 0x40 slip empty, 0x1 cover open
		if ((stat.prnStatus & 0x80000000) == 0) {
			MainElvis.logger.severe("Status: Kitchen Printer offline");
			ws.errorManager.setTicket(ws.lh.getMsg(50186, 0),"jhim");
			ws.errorManager.exec("JPOS", "108", ws);
			return stat.prnErr;
		}
		else if ((stat.prnStatus & 4) != 0) {
			MainElvis.logger.severe("Status: Kitchen Printer end of receipt paper");
			ws.errorManager.setTicket(ws.lh.getMsg(50187,0),"jhim");
			ws.errorManager.exec("FPRINT", "203", ws);
			return stat.prnErr;
		}
		else if ((stat.prnStatus & 0x10) != 0) {
			MainElvis.logger.severe("Status: Kitchen Printer end of journal paper");
			ws.errorManager.exec("FPRINT", "202", ws);
			return stat.prnErr;
		}
		else if ((stat.prnStatus & 0x40) != 0) {
			MainElvis.logger.severe("Status: Kitchen Printer end of slip paper");
			ws.errorManager.exec("FPRINT", "204", ws);
			return stat.prnErr;
		}
		if ((stat.prnStatus & 1) != 0) {
			MainElvis.logger.warning("Status: Kitchen Printer cover open");
			ws.errorManager.exec("FPRINT", "201", ws);
			return stat.prnErr;
		}

		// Reached when prnErr is set but no known bit matches; the flag stays set and the method
		// still reports false.
		return false;
	}

	/**
	 * Update the printer status upon request by the printer jhim
	 * @param root
	 * @param kp (KitchenPrinter) object
	 */
	public static void statusUpdate(JsonRootNode root, KitchenPrinter kp) {
		JsonNode jsonParms = root.getNode("parms");
		kp.stat.prnStatus = Integer.parseInt(jsonParms.getNumberValue("PrinterStatus"));

		// OK only when online is set and none of the paper-empty or cover bits are; for example
		// 0x80000000 is OK, while 0x80000004 is a receipt-paper error.
		if (((kp.stat.prnStatus & 0x80000000) != 0) && 
				((kp.stat.prnStatus & 4) == 0) &&
				((kp.stat.prnStatus & 0x10) == 0) &&
				((kp.stat.prnStatus & 0x40) == 0) &&
				((kp.stat.prnStatus & 1) == 0) )	
		{
			MainElvis.logger.info("Status: Kitchen Printer OK");
			kp.stat.prnErr = false;
			kp.stat.bjhimConnected = true;
		}
		else
		{
			MainElvis.logger.warning("Status: Error from kitchen printer: " + kp.stat.prnStatus);
			kp.stat.prnErr = true;
		}
	}

	/** Logs a JavaPOS exception reported by the Kitchen printer
	 * @param root
	 * @param kp (KitchenPrinter) object
	 */
	public static void ShowJposException(JsonRootNode root, KitchenPrinter kp) {
		JsonNode jsonParms = root.getNode("parms");
		String szErrMsg = jsonParms.getStringValue("msg");
		int errID = Integer.parseInt(jsonParms.getNumberValue("err"));
		int extErrID = Integer.parseInt(jsonParms.getNumberValue("exterr"));
		MainElvis.logger.severe("JHIM JPOS Err. " + szErrMsg
				+ " code: " + errID + " ext. Code: " + extErrID);

		MainElvis.logger.warning("Error occurred on printer of kitchen " + kp.assignedKitchen);
		kp.stat.prnErr = true;

		//manage printer offline
		if (errID == 101) kp.stat.prnStatus = kp.stat.prnStatus & 0x7fffffff;
	}

	/**
	 * Ignored notification
	 * @param root
	 * @param kp
	 */
	public static void endTransResult(JsonRootNode root, KitchenPrinter kp) {
	}

	/**
	 * Ignored notification
	 * @param root
	 * @param kp
	 */
	public static void fiscalTotal(JsonRootNode root, KitchenPrinter kp) {
	}


	/**
	 * Ignored notification
	 * @param root
	 * @param kp
	 */
	public static void directIOOccurred(JsonRootNode root, KitchenPrinter kp) {
	}


	/**
	 * Ignored notification
	 * @param root
	 * @param kp
	 */
	public static void outPutComplete(JsonRootNode root, KitchenPrinter kp) {
	}


	/**
	 * Ignored notification
	 * @param root
	 * @param kp
	 */
	public static void errorOccurred(JsonRootNode root, KitchenPrinter kp) {
	}

	/**
	 * Ignored notification
	 * @param root
	 * @param kp
	 */
	public static void currStatus(JsonRootNode root, KitchenPrinter kp) {
	}

	/**
	 * Starts the non fiscal printing session
	 * @throws Exception throws OFFLINE/BUSY exception in case of printer unavailable
	 */
	public void Start() throws Exception {
		if (!isJhimConnected())
		{
			SamMain.logger.warning("JHIM is not connected retry open()...");
			if (KitchenPort != -1) open();
			else open(KitchenAddress);
		}

		//verify if the kitchen printer is up or not
		if (!wsc.isOpen())
		{
			SamMain.logger.warning("Kitchen printer not available");
			throw new Exception("OFFLINE"); //jhim offline
		}

		LockStatus = -1;
		TimeoutParm t = new TimeoutParm();
		t.Timeout = "" + Parms.lockTimeout;
		wsc.send( new JsonMessage("SAM","JHIM"," ",null,null,"Lock","get",0,t).toString() );
		//wait for the locking, up to 5 seconds
		long timeout = Calendar.getInstance().getTimeInMillis() + 5000;
		while (LockStatus == -1 && Calendar.getInstance().getTimeInMillis() < timeout) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				
			} 
			ws.messageSpooler.execute();
		}

		if (LockStatus != 1)
		{
			SamMain.logger.warning("Kitchen printer busy");
			throw new Exception("BUSY"); //jhim busy
		}

		SamMain.logger.fine("Starting printing on kitchen printer... ");
		wsc.send( new JsonMessage("SAM","JHIM"," ",null,null,"Printer","StartNonFiscal",0,null).toString() );
	}

	/**
	 * Unlocks the printer (which allows other cassiere to take possession of it)
	 * @throws Exception
	 */
	public void Release() throws Exception {
		wsc.send( new JsonMessage("SAM","JHIM"," ",null,null,"Lock","release",0,null).toString() );
	}

	/**
	 * Stops the non-fiscal printing session
	 * @throws Exception
	 */
	public void Stop() throws Exception
	{		
		// EndNonFiscal goes out before the lock is released, so the session closes while it is
		// still owned.
		if (LockStatus != 1) throw new Exception("BUSY"); //jhim busy

		wsc.send( new JsonMessage("SAM","JHIM"," ",null,null,"Printer","EndNonFiscal",0,null).toString() );
		this.Release();
	}

	/**
	 * Prints a line of text
	 * @param s the text to be printed
	 * @throws Exception 
	 */
	public void Print(String s) throws Exception
	{
		// A printer error flag blocks printing even while the socket stays open; only a good
		// statusUpdate clears it.
		if (!wsc.isOpen() || stat.prnErr)
		{
			SamMain.logger.warning("Kitchen printer not available");
			throw new Exception("OFFLINE"); //jhim offline
		} 

		if (LockStatus != 1) throw new Exception("BUSY"); //jhim busy

		PrinterParms p = new PrinterParms();
		p.Method = "PrintCR";
		p.Text = s;

		wsc.send( new JsonMessage("SAM","JHIM"," ",null,null,"Printer",p.Method,0,p).toString() );
	}

	/**
	 * Prints a line of text using special parameters
	 * @param s (String) the text to be printed
	 * @param dw (int) doublewidth flag, unused
	 * @param dh (int) doubleheight flag
	 * @param b (int) bold flag
	 * @param c (int) compressed flag, unused
	 * @throws Exception
	 */
	public void PrintSpecial(String s, int dw, int dh, int b, int c) throws Exception
	{
		if (!wsc.isOpen() || stat.prnErr)
		{
			SamMain.logger.warning("Kitchen printer not available");
			throw new Exception("OFFLINE"); //jhim offline
		} 

		if (LockStatus != 1) throw new Exception("BUSY"); //jhim busy

		PrinterParms p = new PrinterParms();
		p.Method = "PrintCRSpecial";
		p.Text = s;
		p.Compressed = 0;
		p.Doubleheight = dh;
		// Compressed and double-width are always sent as 0; dw and c are ignored.
		p.Doublewidth = 0;
		p.Bold = b;

		wsc.send( new JsonMessage("SAM","JHIM"," ",null,null,"Printer",p.Method,0,p).toString() );

	}

	/**
	 * Prints a barcode
	 * @param type (int) the barcode type to be used
	 * @param txt (String) the barcode number
	 * @throws Exception
	 */
	public void PrintBarcode(int type, String txt) throws Exception
	{
		if (!wsc.isOpen() || stat.prnErr)
		{
			SamMain.logger.warning("Kitchen printer not available");
			throw new Exception("OFFLINE"); //jhim offline
		} 

		if (LockStatus != 1) throw new Exception("BUSY"); //jhim busy

		PrinterParms p = new PrinterParms();
		p.Method = "PrintBarcode";
		p.Text = txt;
		p.Type = type;

		wsc.send( new JsonMessage("SAM","JHIM"," ",null,null,"Printer",p.Method,0,p).toString() );
	}

}
