/*
 * Holds all JHIM settings as static fields. Each new JhimConfig loads jhim.properties from the
 * database under JHIM, and LoadPropFromDb writes the values into those statics. Defaults from the
 * field initializers stay when loading fails. Instances are accessors over shared static state, so
 * building another one reloads and overwrites settings for every caller. The constructor also
 * lists the configured devices and records the jar timestamp.
 */
package jhim;

import zenvifen.BaseElvis;
import zenvifen.LoadPropFromDb;

import java.io.File;
import java.rmi.registry.Registry;
import java.util.ArrayList;

public class JhimConfig  {
	/**
	 * Jhim._init checks this right after construction; true ends the process.
	 */
	static boolean _shouldTerminate=false;
	public static int claimTimeout=-1;
	public static String h1="";
	public static String h2="";
	public static String h3="";
	public static String h4="";
	public static String h5="";
	public static String h6="";
	public static String h7="";
	public static String h8="";
	public static String h9="";
	public static String h10="";
	public static String t1="";
	public static String t2="";
	public static String t3="";
	public static String t4="";
	public static String t5="";
	public static String t6="";
	public static String t7="";
	public static String t8="";
	public static String t9="";
	public static String t10="";
	public static int retailHeaderRow=-1;
	private static boolean bMSRConfigured = false; 
	private static boolean bEFTConfigured = false;
	private static boolean bCashChangerConfigured = false; 
	private static boolean bScannerConfigured = false; 
	private static boolean bFiscalPrinterConfigured = false; 
	private static boolean bDrawerConfigured = false; 
	private static boolean bCuLineDisplayConfigured = false; 
	private static boolean bOpLineDisplayConfigured = false;
	private static boolean bDepositConfigured = false;
	private static boolean bScaleConfigured = false;
	private static boolean bRelayConfigured = false;
	private static boolean bGloryConfigured = false;
	private static boolean bRTConfigured = false;
	private static boolean isNosales = false;
	private static boolean checkNonFiscLinesErr = false;
	private static boolean bRTPrinter=false;
	private static int delayBetween2Read = 500;
	public static boolean writeToFile = false;
	/**
	 * Read by both Jhim.initialize and Jhim.terminate.
	 */
	public static boolean tcpBridge = false;
	private static String szCashChangerJposName = "defaultCashChanger";
	private static String szEftJposName = "none";
	private static String szMsrJposName = "none";
	private static String szScannerJposName = "defaultScanner";
	private static String szFiscalPrinterJposName = "defaultFiscalPrinter";
	private static String szDrawerJposName = "defaultDrawer";
	private static String szCuDisplayJposName = "defaultLineDisplay";
	private static String szOpDisplayJposName = "none";
	private static String szDepositName = "defaultDeposit";
	/**
	 * While null or empty, Jhim.initScales returns without creating a scale.
	 */
	public static String szScaleName = null;
	public static String szRelayName = "FourPOSRelay";
	private static String szCuLineDef1, szCuLineDef2;
	/**
	 * Path that Jhim.readInputFile polls for lines to forward.
	 */
	public static String readFromFile=null;
	/**
	 * Port of the WebSocket server; the TCP bridge uses this value plus 1000.
	 */
	private static int port = 2004;
	private static boolean printQRcode = false;
	/**
	 * An empty value makes Jhim.initGlory refuse to create Glory.
	 */
	private static String gloryServer = "";
	private static String gloryClient = "";
	static long jts;
	private static String ipAddress;
	private static String jhimDescription;
	private static String eftAddress;
	private static int eftPort;
	private static int eftTermid;
	private static int eftRegid;
	private static String eftType="eft.EftTerm88";
	public static boolean testdisp=false;
	public static boolean cclScoLamp=false;
	/**
	 * Per instance, starts empty, and gets one entry for each configured device during
	 * construction.
	 */
	private ArrayList<Object>jd=new ArrayList<Object>();
	private static String rtPrinterCode;
	
	static Registry registry;
	static public boolean disableScaleOverride = true;
	public static String hTotStrDecpoint=".";
	public static int hTotDecPosPrinted=2;
	public static int hTotDecPos=2;
	public static int hTotCurDivisor=100;
	public static boolean blSetHeaderWhenDailyClosure = false;
	
	public boolean isCheckNonFiscLinesErr() {
		return checkNonFiscLinesErr;
	}
	
	public void setCheckNonFiscLinesErr(boolean checkNonFiscLinesErr) {
		// Writes the static field, so the change is seen through every instance.
		JhimConfig.checkNonFiscLinesErr = checkNonFiscLinesErr;
	}
	
	public void setNosales(boolean value) {
		isNosales=value;
	}
	
	public boolean getNosales() {
		return isNosales;
	}
	public boolean getCclScoLamp() {
		return cclScoLamp;
	}
	
	public String getEftAddress() {
		return eftAddress;
	}
	
	public int getEftPort() {
		return eftPort;
	}
	
	public int getEftTermid() {
		return eftTermid;
	}
	
	public int getEftRegid() {
		return eftRegid;
	}
	
	public String getEftType() {
		return eftType;
	}
	public String getSzCuLineDef1() {
		return szCuLineDef1;
	}

	public String getSzCuLineDef2() {
		return szCuLineDef2;
	}

	/**
	 * Last-modified time in milliseconds of jhim.jar in the working directory, or 0 when the file
	 * is absent.
	 */
	private long jhimTimestamp() {
		File f = new File("jhim.jar");
		if(!f.exists()) {
			return (long)0;
		}
		return f.lastModified();
	}
	
	public JhimConfig() {
		getJhimProperties();
	}
	
	/**
	 * logProperties runs even when loading failed, so the log then shows the defaults.
	 */
	private void getJhimProperties() {
		LoadPropFromDb loadPropFromDb = new LoadPropFromDb();
		boolean response = loadPropFromDb.LoadProproperties("jhim.properties","JHIM",null,BaseElvis.logger);
		if(response) {
			loadPropFromDb.applyProperties(JhimConfig.class);
	   	}
		loadPropFromDb.logProperties(JhimConfig.class);
		if(bCashChangerConfigured) {
			jd.add(new JhimDevice("Changer", szCashChangerJposName));
		}
		if(bEFTConfigured) {
			jd.add(new JhimDevice("Eft", szEftJposName));
		}
		if(bMSRConfigured) {
			jd.add(new JhimDevice("MSR", szMsrJposName));
		}
		if(bScannerConfigured) {
			jd.add(new JhimDevice("Barcode", szScannerJposName));
		}
		if(bFiscalPrinterConfigured) {
			jd.add(new JhimDevice("Printer", szFiscalPrinterJposName));
		}
		if(bDrawerConfigured) {
			jd.add(new JhimDevice("Drawer", szDrawerJposName));
		}
		if(bCuLineDisplayConfigured) {
			jd.add(new JhimDevice("Display", szCuDisplayJposName));
		}
		if(bDepositConfigured) {
			jd.add(new JhimDevice("Deposit", szDepositName));
		}
		// Scale and relay entries get fixed names instead of configured ones.
		if(bScaleConfigured) {
			jd.add(new JhimDevice("Scale", "SCALE"));
		}
		if(bRelayConfigured) {
			jd.add(new JhimDevice("Scale", "RELAY"));
		}
		// With no devices, this returns before jts is set, so jts keeps its previous value (0 at
		// first). Construction still completes.
		if(jd.size()==0) {
			Jhim.logger.severe("NO DEVICES CONFIGURED");
			return;
		}
		jts=jhimTimestamp();
	}
	
	public boolean isCashChangerConfigured() {
		return bCashChangerConfigured;
	}
	
	public boolean isEFTConfigured() {
		return bEFTConfigured;
	}
	
	public boolean isMSRConfigured() {
		return bMSRConfigured;
	}
	
	public boolean isScannerConfigured() {
		return bScannerConfigured;
	}
	
	public boolean isFiscalPrinterConfigured() {
		return bFiscalPrinterConfigured;
	}
	
	public boolean isDrawerConfigured() {
		return bDrawerConfigured;
	}
	
	public boolean isCuLineDisplayConfigured() {
		return bCuLineDisplayConfigured;
	}
	
	public boolean isRTPrinter() {
		return bRTPrinter;
	}
	
	public boolean isOpLineDisplayConfigured() {
		return bOpLineDisplayConfigured;
	}
	
	public boolean isDepositConfigured() {
		return bDepositConfigured;
	}
	
	public boolean isScaleConfigured() {
		return bScaleConfigured;
	}
	
	public boolean isRelayConfigured() {
		return bRelayConfigured;
	}
	
	public boolean isGloryConfigured() {
		return bGloryConfigured;
	}
	
	/**
	 * Nosales mode overrides the configured flag and always reports false.
	 */
	public boolean isRTConfigured() {
		if(isNosales) return false;
		return bRTConfigured;
	}

	public String getSzCashChangerJposName() {
		return szCashChangerJposName;
	}

	public String getSzEftJposName() {
		return szEftJposName;
	}

	public String getSzMsrJposName() {
		return szMsrJposName;
	}

	public String getSzScannerJposName() {
		return szScannerJposName;
	}

	public String getSzFiscalPrinterJposName() {
		return szFiscalPrinterJposName;
	}

	public String getSzDrawerJposName() {
		return szDrawerJposName;
	}

	public String getSzCuDisplayJposName() {
		return szCuDisplayJposName;
	}

	public String getSzOpDisplayJposName() {
		return szOpDisplayJposName;
	}

	public String getSzDepositName() {
		return szDepositName;
	}

	public int getPort() {
		return port;
	}

	public boolean getPrintQRcode() {
			return printQRcode;
	}
	
	public String getGloryServer() {
		return gloryServer;
	}
	
	public String getGloryClient() {
		return gloryClient;
	}

	public String getRTPrinterCode() {
		return rtPrinterCode;
	}
}
