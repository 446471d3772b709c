/*
 * Holds XML request templates as string constants containing @name@ placeholder tags, to be filled
 * by replacing each tag with a value. Receipt templates wrap a body placeholder between begin and
 * end elements, while the item, adjustment, message and total templates are single elements. One
 * tag, such as TAG_TILLID or TAG_DESCRIPTION, appears in several templates.
 */
package veldevo;

public class VeldeVoRequestModels {
	
	// request templates
	public static final String TAG_ITEMSBLOCK = "@itemsBlock@";

	/**
	 * Tags and models are compile-time constant strings, so they are inlined into code that uses
	 * them; changing one means recompiling those users.
	 */
	public static final String TAG_VATID = "@vatID@";
	public static final String TAG_QUANTITY = "@quantity@";
	public static final String TAG_DESCRIPTION = "@description@";
	public static final String TAG_UNITPRICE = "@unitPrice@";
	public static final String TAG_ADJUSTMENTTYPE = "@adjustmentType@";
	public static final String TAG_AMOUNT = "@amount@";
	
	public static final String TAG_PAYMENT = "@payment@";
	public static final String TAG_INDEX = "@index@";
	public static final String TAG_PAYMENTTYPE = "@paymentType@";
	
	public static final String TAG_DAILYAMOUNT = "@dailyAmount@";
	public static final String TAG_TILLID = "@tillID@";
	public static final String TAG_ZREPNUMBER = "@zRepNumber@";
	public static final String TAG_RECNUMBER = "@recNumber@";
	public static final String TAG_DATETIME = "@dateTime@";
	public static final String TAG_RECAMOUNT = "@recAmount@";
	public static final String TAG_RECEIPTVAT = "@recVAT@";
	public static final String TAG_DOCTYPE = "@docType@";
	public static final String TAG_CASHAMOUNT = "@cashAmount@";
	public static final String TAG_EPAYAMOUNT = "@ePayAmount@";
	public static final String TAG_NOPAYAMOUNT = "@noPayAmount@";
	public static final String TAG_CHANGEAMOUNT = "@changeAmount@";
	public static final String TAG_PAIDAMOUNT = "@paidAmount@";
	
	public static final String TAG_REFZREPNUM = "@refZRepNum@";
	public static final String TAG_REFRECNUM = "@refRecNum@";
	public static final String TAG_REFDATE = "@refDate@";
	public static final String TAG_REFTILLID = "@refTillID@";
	
	public static final String TAG_SERVERURL = "@serverUrl@";
	public static final String TAG_USERID = "@userID@";
	public static final String TAG_PASSWORD = "@password@";
	public static final String TAG_TIMEOUT = "@timeout@";
	
	/**
	 * Every tag except TAG_ITEMSBLOCK sits inside a double-quoted attribute, so a substituted
	 * value containing a double quote, < or & must be escaped as an XML entity to keep the request
	 * well formed.
	 */
	public static final String MODEL_JSRT_INIT = "<setupJSRT><info URL=\"" + TAG_SERVERURL + "\" timeout=\"" + TAG_TIMEOUT + "\" user=\"" + TAG_USERID + "\" pasw=\"" + TAG_PASSWORD + "\" /></setupJSRT>";
	public static final String MODEL_JSRT_STATUS = "<infoJSRT />";
	
	/**
	 * These two take no values and can be used unchanged.
	 */
	public static final String MODEL_SERVER_INFO = "<createReport><serverInfo /></createReport>";
	public static final String MODEL_SERVER_FISCAL_INFO = "<createReport><fiscalInformation tillId=\""+ TAG_TILLID + "\" /></createReport>";
	public static final String MODEL_CREATE_TOKEN = "<createToken><till tillId=\"" + TAG_TILLID + "\" /></createToken>";
	public static final String MODEL_DAILY_CLOSURE = "<createDailyClosure><till tillId=\"" + TAG_TILLID +  "\" /></createDailyClosure>";
	
	/**
	 * Whatever replaces TAG_ITEMSBLOCK is placed verbatim between beginFiscalReceipt and
	 * endFiscalReceipt, so it must be element markup, not escaped text.
	 */
	public static final String MODEL_FISCALRECEIPT = "<printerFiscalReceipt><beginFiscalReceipt />" + TAG_ITEMSBLOCK + "<endFiscalReceipt /></printerFiscalReceipt>";
	/**
	 * Same body slot as MODEL_FISCALRECEIPT, but beginFiscalReceipt also carries the document type
	 * and four ref attributes.
	 */
	public static final String MODEL_FISCALRECEIPT_REFUNDORVOID = "<printerFiscalReceipt><beginFiscalReceipt docType=\"" + TAG_DOCTYPE + "\" refZRepNum=\"" + TAG_REFZREPNUM + "\" refRecNum=\"" + TAG_REFRECNUM + "\" refDate=\"" + TAG_REFDATE + "\" refTillID=\"" + TAG_REFTILLID + "\" />" + TAG_ITEMSBLOCK + "<endFiscalReceipt /></printerFiscalReceipt>";

	public static final String MODEL_PRINTRECITEM = "<printRecItem vatID=\"" + TAG_VATID + "\" quantity=\"" + TAG_QUANTITY + "\" description=\"" + TAG_DESCRIPTION + "\" unitPrice=\"" + TAG_UNITPRICE +"\" />";
	public static final String MODEL_PRINTRECITEMVOID = "<printRecItemVoid vatID=\"" + TAG_VATID + "\" quantity=\"" + TAG_QUANTITY + "\" description=\"" + TAG_DESCRIPTION + "\" unitPrice=\"" + TAG_UNITPRICE +"\" />";
	
	/**
	 * Fixed voidLastItem="1" with no placeholders, unlike MODEL_PRINTRECITEMVOID, which names the
	 * item through its attributes.
	 */
	public static final String MODEL_PRINTRECITEMVOIDEDLAST = "<printRecItemVoid voidLastItem=\"1\" />";
	public static final String MODEL_PRINTRECREFUND = "<printRecRefund vatID=\"" + TAG_VATID + "\" quantity=\"" + TAG_QUANTITY + "\" description=\"" + TAG_DESCRIPTION + "\" unitPrice=\"" + TAG_UNITPRICE +"\" />";
	public static final String MODEL_PRINTRECREFUNDVOID = "<printRecRefundVoid />";
	
	public static final String MODEL_PRINTRECITEMADJUSTMENT = "<printRecItemAdjustment vatID=\"" + TAG_VATID + "\" adjustmentType=\"" + TAG_ADJUSTMENTTYPE + "\" description=\"" + TAG_DESCRIPTION + "\" amount=\"" + TAG_AMOUNT + "\" />";
	public static final String MODEL_PRINTRECITEMADJUTMENTVOID = "<printRecItemAdjustmentVoid />";
	
	/**
	 * Reuses TAG_DESCRIPTION for the message attribute, so fill it with the message text.
	 */
	public static final String MODEL_PRINTRECMESSAGE = "<printRecMessage message=\"" + TAG_DESCRIPTION + "\" />";
	public static final String MODEL_PRINTRECTOTAL = "<printRecTotal payment=\"" + TAG_PAYMENT + "\" description=\"" + TAG_DESCRIPTION + "\" paymentType=\"" + TAG_PAYMENTTYPE + "\" />";
	
	/**
	 * TAG_DOCTYPE fills a lower-case doctype attribute here; spaces around = in recVAT and
	 * cashAmount are allowed by XML.
	 */
	public static final String MODEL_FISCALINFORMATION = "<fiscalInformation dailyAmount=\"" + TAG_DAILYAMOUNT + "\" tillId=\"" + TAG_TILLID + "\" zRepNumber=\"" + TAG_ZREPNUMBER + "\" recNumber=\"" + TAG_RECNUMBER + "\" dateTime=\"" + TAG_DATETIME + "\" recAmount=\"" + TAG_RECAMOUNT + "\" recVAT = \"" + TAG_RECEIPTVAT + "\" doctype=\"" + TAG_DOCTYPE + "\" cashAmount= \"" + TAG_CASHAMOUNT + "\" ePayAmount=\"" + TAG_EPAYAMOUNT + "\" noPayAmount=\"" + TAG_NOPAYAMOUNT + "\" changeAmount=\"" + TAG_CHANGEAMOUNT + "\" paidAmount=\"" + TAG_PAIDAMOUNT + "\"/>";
	/**
	 * Same fields as MODEL_FISCALINFORMATION except the doctype attribute, which is absent.
	 */
	public static final String MODEL_FISCALINFORMATION_REFUNDORVOID = "<fiscalInformation dailyAmount=\"" + TAG_DAILYAMOUNT + "\" tillId = \"" + TAG_TILLID + "\" zRepNumber=\"" + TAG_ZREPNUMBER + "\" recNumber=\"" + TAG_RECNUMBER + "\" dateTime=\"" + TAG_DATETIME + "\" recAmount = \"" + TAG_RECAMOUNT + "\" recVAT = \"" + TAG_RECEIPTVAT + "\" cashAmount= \"" + TAG_CASHAMOUNT + "\" ePayAmount=\"" + TAG_EPAYAMOUNT + "\" noPayAmount=\"" + TAG_NOPAYAMOUNT + "\" changeAmount=\"" + TAG_CHANGEAMOUNT + "\" paidAmount=\"" + TAG_PAIDAMOUNT + "\"/>";
}
