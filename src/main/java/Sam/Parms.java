/*
 * Holds process-wide settings as static fields with preset values, plus two helpers that turn some
 * of them into a yes-or-no answer. No code here loads, checks or guards the values. Code in the
 * Sam package can read or reassign the package-private fields, and any code can reach the public
 * ones, so every caller sees a change at once. Both helpers read the fields each time they are
 * called: one compares the two monitor addresses, the other combines the PLD recovery flag with a
 * device's type.
 */
package Sam;

/**
 * Default settings, kept in static fields shared by the whole process.
 */
public class Parms {

  /**
   * Starts false and, as a plain static field, is one value shared by every thread of the process.
   */
  static boolean _shouldTerminate=false;
  static int web_socket_port=2005;
  static int max_thread=50;
  static int lockTimeout=-1;
  static boolean tesiDemoVersion=false;
  static int giftDefaultInitBal=0;
  static boolean bottomlinePrintDate=true;
  static boolean resetAfterZRead=false;
  static boolean invoiceInReceipt=true;
  static boolean SendEmailViaServer=true;
  public static String monitorAddress=null;
  public static int monitorInterval=2000;
  public static String serverMonitorAddress=null;
  public static int serverMonitorInterval=10000;
  public static String monitorSupervisorCode="4120000000001";
  /**
   * Returns false when monitorAddress is null instead of throwing.
   */
  public static boolean isSameMonitorAddress() {
    try {
      // equals is called on monitorAddress, so a null monitorAddress throws NullPointerException
      // and the catch returns false. With both addresses null, as they are by default, the result
      // is therefore false, not true. A set monitorAddress with a null serverMonitorAddress also
      // gives false, from equals itself.
      return monitorAddress.equals(serverMonitorAddress);
    } catch (Exception e) {
      return false;
    }
  }
  static boolean useBeacon=false;
  static String slaveAddress="";
  static int delayBeforeGloryCancel=3000;
  static int maxItem=5000;

  
  static boolean forceNoJhim=false;
  
  /**
   * Nine optional header lines, each null until assigned.
   */
  static String addHeader1=null;
  static String addHeader2=null;
  static String addHeader3=null;
  static String addHeader4=null;
  static String addHeader5=null;
  static String addHeader6=null;
  static String addHeader7=null;
  static String addHeader8=null;
  static String addHeader9=null;

  
  /**
   * Holds the text NONE instead of null, so calling equals on the default value does not throw.
   */
  public static String changerType="NONE";
  public static int deviceId=-1;
  public static int zreadDeviceId=-1;
  static String szCyviRelType="NONE";

  
  /**
   * Timeouts are in milliseconds: 60000 is 60 s and 30000 is 30 s.
   */
  static int kioskIdleTimeout=60*1000;
  static int kioskDialogTimeout=30*1000;
  static String kioskTenderType="EFT";
  
  static boolean scontrinoInChiaro=false;
  static boolean printSaldiContingentate=false;
  
  static boolean checkWeightLabelOnScale=false;
  static boolean calcPriceFromScaleWeight=false;
  public static boolean askWeightConfirm=false;
  static boolean scaleLabelOverride=false;
  static boolean acceptLowerWeights=false;
  
  static boolean diTechUseYB=true;
  static String diTechAPIUrl=null;
  static String diTechDCEmitAPIUrl ="http://10.50.0.22/dcservice_test/api";
  static String diTechDCRedeemAPIUrl ="http://10.50.0.22/dcservice_test/XMLRPCInterface.rem";
  static int    httpConnectionTimeout=10000;
  
  static boolean eureCartUseYB = false;
  
  static String eureCartAPIUrl = "https://shop.example/soap";
  static String eureCartUsername = "<EURECART_USERNAME>";
  static String eureCartPassword = "<EURECART_PASSWORD>";
  static String eureCartSMAPIUrl = "https://shop.example";
  static String eureCartSMUsername = "<EURECART_USERNAME>";
  static String eureCartSMPassword = "<EURECART_SM_PASSWORD>";
  
  static int eureCartGetOrderTimeout = 45000;
  
  static String posEurecartUserID = "26";
  
  static boolean bPaybackActive=false;
	
  public static boolean disableAutomaticCardRecognition=false;
  
  /**
   * Item discount limits pair a percentage of 50 with an allowance of 1000; the total limits below
   * keep the same percentage but double the allowance to 2000.
   */
  static int maxItemPercentageManDiscount=50;
  static int maxItemAllowanceManDiscount=1000;
  
  static int maxTotalPercentageManDiscount=50;
  static int maxTotalAllowanceManDiscount=2000;
  
  //PARMS for  housekeeping
  
  static boolean doHouseKeeping = false;
  /**
   * Kept as a string in hours:minutes:seconds layout, not a time type, so any parsing is left to
   * the code that reads it.
   */
  static String  houseKeepingTime= "23:00:00";
  
  /**
   * 10*60*1000 = 600000 ms.
   */
  public static long wakeUpDitechTimer=10*60*1000; //wake up Ditech every 10 minutes
  
  /**
   * Has no initializer, so it starts at 0, the Java default for an int field.
   */
  public static int zreadStoreId;
  
  //PARMS for multi discount GUI
  public static boolean multiDiscountGui=false;
  
  //param for network status interval
  
  public static Long networkStatusInterval=10*1000L;	
  
  //param for pos update available polling interval
  public static Long posUpdateAvailableInterval=10*1000L;
  
  
  //money rounding mode and rounding value
  public static String paymentRoundMode="math";
  
  /**
   * Rounding value used together with paymentRoundMode.
   */
  public static int paymentRoundVal = 5;
  
  public static boolean useMonitorCustomerDisplay=true;
  
  public static String xactMonitorAddress = "127.0.0.1";
  
  public static int baseXactMonitorPort = 8000;
  
  public static int xactMonitorCameraId = 0;
  
  public static boolean bSCOWithScale=true;
  
  public static boolean blSCODemo=false;
  
  public static boolean bl_prevent_price_change_within_transaction=true;
  
  public static boolean blZReadPOSReport=true;
  
  public static boolean pldRecoveryActive=true;
  
  public static int pldPlayBackDelay=250;
  
  /**
   * PLD recovery is on only when the flag is set and the device type is none of 20, 22, 12 or 28.
   */
  public static boolean isPLDRecoveryActive(Sam_2 _sam) {
    // The && tests stop at the first false one. For example, with pldRecoveryActive false
    // getDeviceType is never called, and for device type 22 it is called twice before the result
    // is false. For any other type, such as 5, all four checks pass and the result is true.
    // Because getDeviceType is called again for each comparison, _sam must not be null once the
    // flag is set.
    if (
        (pldRecoveryActive)&&        
        (_sam.getDeviceType()!=20)&&
        (_sam.getDeviceType()!=22)&&
        (_sam.getDeviceType()!=12)&&
        (_sam.getDeviceType()!=28)
        ){
      return true;
    }else return false;    
  }
  
  public static String loyaltyHTTPApiURL = "http://10.9.12.77:4665";
  public static boolean loyaltyHTTPApiUseYB = false;
  public static int loyaltyHTTPApiTimeout = 5000;
  public static String loyaltyHTTPApiAuthUser=null;
  public static String loyaltyHTTPApiAuthPass=null;
  
  public static boolean printSingleReceipt=false;
	
  
  public static boolean fastPaidInMode=true;
  
  public static boolean allowCashRTRefund=true;
  
  /**
   * 1000*180 = 180000 ms, which is three minutes. The abort timeout is 5000 ms.
   */
  public static int eftExitTimeout=1000*180;
  public static int eftAbortExitTimeout=1000*5;
  
	public static boolean blCatalina=false;
	public static String catalinaIp="127.0.0.1";
	public static int catalinaPort=1000;
	
	public static boolean printVoidReceipt=true;
	
	//PARMS for External Service Interface
	public static String extServiceProvider="DESERTVIEW";
	public static boolean extServiceUseProxy=false;
	public static String extServiceURL="http://127.0.0.1:8082";
	public static String extServiceClientID="TILL1";
	public static String extServiceClientType="TRADELINK";
	public static String extServiceUsername="<EXT_SERVICE_USERNAME>";
	public static String extServicePassword="<EXT_SERVICE_PASSWORD>";
	public static String extServiceOperator="User1-ADMIN";
	
	/**
	 * Both extra-document settings are ints rather than booleans and start at 0.
	 */
	public static int printExtraDocRefund = 0;
	public static int printExtraDocVoidPrevXact = 0;
	
  public static String creditInterfaceName="AMACRAI";
  public static String creditHTTPApiURL = "http://10.9.12.77:4698/";
  /**
   * Value is in milliseconds, so 500 is half a second.
   */
  public static int creditHTTPApiTimeout = 500;

}
