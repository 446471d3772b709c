/*
 * Relays results from the payment terminal layer to the active client as JSON messages, and keeps
 * the latest receipt lines so they can be sent again. Each callback looks up the client through
 * jLock.getActiveClient() and builds a message with that client's jsonFactory. It then passes the
 * message to sendData, or logs a severe error when no client is active. checkPAN is the exception:
 * with no client it does nothing. Billing goes out as a StartBilling marker, one BillingLine
 * message per line, then an EndBilling marker. The two voucher callbacks first pull tagged fields
 * out of a raw byte reply and only then build their message.
 */
package jhim;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import eft.BillingLine;
import eft.EftCallbackIF;
import eft.PanData;
import eft.UIRequest;

import zenvifen.BaseElvis;

import java.util.ArrayList;
import java.util.List;

import json.JsonMessage;

import jwebsocket.ParmVal;

final class MyCallback implements EftCallbackIF {

	/**
	 * Read by message(String) for its openDialog parameter. Only the two-argument overload sets
	 * it, for one call, so every other message is sent with false.
	 */
	private boolean openDialog = false;
	private boolean reprintBillingInProgress = false; //if true billling is not added to lastBilling
	private static final int UPB_HEADER_LENGTH = 21;

	/**
	 * True when a field whose value starts four bytes after pos and runs len bytes ends inside
	 * data. A negative len fails too; it comes from a length byte of 0x80 or more read as signed.
	 * Example: pos 48, len 5 and a data length of 57 give 48 + 4 + 5 = 57, which fits.
	 */
	private static boolean fieldFits(byte[] data, int pos, int len) {
		return len >= 0 && pos + 4 + len <= data.length;
	}

	/**
	 * Sets the field before delegating and clears it afterwards, so the flag applies to this one
	 * message only.
	 */
	@Override
	public void message(String text, boolean openDialog) {
		this.openDialog = openDialog;
		this.message(text);
		this.openDialog = false;
	}

	@Override
	public void message(String text) {
		boolean abortButton = true;

		// The client is looked up on every call and not kept, so each message goes to whichever
		// client is active at that moment.
		JhimRunner client = jLock.getActiveClient();
		if (client != null) {
			// The abort button flag is false only for the two EFT types named here, compared
			// without regard to case. Every other configured type gets true.
			if ("eft.EftTerm88".equalsIgnoreCase(Jhim.jhimCfg.getEftType())
					|| ("eft.EFTArgentea".equalsIgnoreCase(Jhim.jhimCfg.getEftType()) == true)) {
				abortButton = false;
			}

			// The text is trimmed before sending, so it must not be null once a client has been
			// found.
			String jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", "Message", 1, client.jsonFactory.BuildParms(
					new ParmVal("text", text.trim()),
					new ParmVal("abortButton", abortButton),
					new ParmVal("openDialog", openDialog)));

			Jhim.logger.info("Sending Message to SAM: "+jsonString);
			client.sendData(jsonString);
		}
		else {
			BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send Message!");
		}
	}

	/**
	 * Lines from the most recent billing call that was not a reprint. billing appends to it only
	 * while a client is active.
	 */
	ArrayList<BillingLine> lastBilling = new ArrayList<BillingLine>();

	/**
	 * Replaces the list with a new empty one instead of clearing it.
	 */
	@Override
	public void resetLastBilling(){
		lastBilling = new ArrayList<BillingLine>();
	}
	public void reprintBilling() {  // copies the stored lines and resends them without storing them again
		if (lastBilling != null){
			int i=0;
			// Copies the list into an array because billing takes an array. An empty list sends
			// only the start and end markers.
			BillingLine [] b = new BillingLine[lastBilling.size()];
			for ( BillingLine bb : lastBilling)
				b[i++]=bb;
			// Without this flag billing would append every resent line to lastBilling again,
			// doubling the list on each reprint. It is cleared once billing returns.
			reprintBillingInProgress = true;
			billing(b);
			reprintBillingInProgress = false;
		}
	}

	/**
	 * Holds the array passed to the latest UPBBilling call, kept even when no client was active,
	 * so reprintUPBBilling can send it later.
	 */
	private String [] lastUPBBilling;
	/**
	 * Goes through UPBBilling, which stores the same array again, so the stored value does not
	 * change.
	 */
	public void reprintUPBBilling(){
		if (lastUPBBilling != null)
			UPBBilling(lastUPBBilling);
	}
	@Override
	public void billing(BillingLine[] billLines) {
		JhimRunner client = jLock.getActiveClient();
		String jsonString; 

		if (client != null) {
			BaseElvis.logger.info("Notify SAM that Billing is ready!");

			// The start and end markers carry no parameters. The receiver treats every line sent
			// between them as one billing.
			jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", 
					"StartBilling", 1, (JsonObjectNodeBuilder) null);
			client.sendData(jsonString);

			for(BillingLine b : billLines) {
				BaseElvis.logger.info("Sending billing line: "+b.getText());
				// Each formatting flag is sent as the number 1 or 0, not as a boolean.
				jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", "BillingLine", 
						1, client.jsonFactory.BuildParms(
								new ParmVal("text", b.getText()),
								new ParmVal("bold", b.isBold()?1:0),
								new ParmVal("compressed", b.isCompressed()?1:0),
								new ParmVal("doubleheight", b.isDoubleHeight()?1:0),
								new ParmVal("doublewidth", b.isDoubleWidth()?1:0),
								new ParmVal("barcode", b.isBarcode()?1:0)
								));
				client.sendData(jsonString);
				// Lines are stored in the order they were sent, so a reprint repeats that order.
				if (reprintBillingInProgress == false)
					lastBilling.add(b);
			}

			jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", "EndBilling", 
					1, (JsonObjectNodeBuilder) null);

			client.sendData(jsonString);
		}
		else {
			BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send billing!");
		}
	}

	/**
	 * The value is kept in a static field of Eft, so it is shared rather than held by this
	 * callback.
	 */
	@Override
	public void SetPMVProgressive(long _progressive){
		Eft._mealVoucherProgressive = _progressive;
		BaseElvis.logger.info("Set PMV Progressive to " + _progressive);
	}

	@Override
	public void response(int returnCode, String result, String PAN,
			String xactType, String authCode, String time, int cardType,
			String acquirerId, String sTAN, int opNo, int amtPaid) {

		JsonObjectNodeBuilder _parms;
		String _jsonMsg;

		JhimRunner client = jLock.getActiveClient();

		if (client != null) 
		{	
			// Null strings are sent as empty strings, so every key is present in every message.
			// The int fields are sent as given.
			_parms = client.jsonFactory.BuildParms(
					new ParmVal("ReturnCode", returnCode),
					new ParmVal("Result", result == null ? "" : result),
					new ParmVal("PAN", PAN == null ? "" : PAN),
					new ParmVal("XactType", xactType == null ? "" : xactType),
					new ParmVal("AuthCode", authCode == null ? "" : authCode),
					new ParmVal("Time", time == null ? "" : time),
					new ParmVal("CardType", cardType),
					new ParmVal("AcquirerId", acquirerId == null ? "" : acquirerId),
					new ParmVal("STAN", sTAN == null ? "" : sTAN),
					new ParmVal("OpNo", opNo),
					new ParmVal("AmtPaid", amtPaid)
					);

			_jsonMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", "Response", 1, _parms);

			Jhim.logger.info("Sending Response to SAM: "+_jsonMsg);
			client.sendData(_jsonMsg);
		}
		else {
			BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send back Response");
		}
	}

	// Callback for response to coverflex payment
	@Override
	public void coverflexResponse(
			int returnCode,
			String result,
			String _operationId,
			int coverflexTotalAmount,
			int coverflexCouponAmount,
			int coverflexCardAmount) {
		JsonObjectNodeBuilder _parms;
		String _jsonMsg;

		JhimRunner client = jLock.getActiveClient();
		if (client != null) 
		{	
			// Uses the same Response message name as response(). The card fields get fixed values,
			// AmtPaid gets the total amount, and the four Coverflex fields are added. Result and
			// the operation id are passed on without a null check.
			_parms = client.jsonFactory.BuildParms(
					new ParmVal("ReturnCode", returnCode),
					new ParmVal("Result", result),
					new ParmVal("PAN",""),
					new ParmVal("XactType","coverflex"),
					new ParmVal("AuthCode",""),
					new ParmVal("Time",""),
					new ParmVal("CardType",0),
					new ParmVal("AcquirerId","coverflex"),
					new ParmVal("STAN",""),
					new ParmVal("OpNo",""),
					new ParmVal("AmtPaid",coverflexTotalAmount),
					new ParmVal("CoverflexOperationId", _operationId),
					new ParmVal("CoverflexTotalAmount", coverflexTotalAmount),
					new ParmVal("CoverflexCouponAmount", coverflexCouponAmount),
					new ParmVal("CoverflexCardAmount", coverflexCardAmount)
					);

			_jsonMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", "Response", 1, _parms);

			Jhim.logger.info("Sending CoverflexPayment Response to SAM: "+_jsonMsg);
			client.sendData(_jsonMsg);

		}
		else {
			BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send back Response");
		}
	}

	// Callback for total
	@Override
	public void totalResponse(long total) {

		JhimRunner client = jLock.getActiveClient();
		String jsonString;

		if (client != null) 
		{	
			// The long total is narrowed to int, so totals outside the int range wrap around. For
			// example, 2147483648 is sent as -2147483648.
			jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", "Totals", 1, 
					client.jsonFactory.BuildParms(new ParmVal("Amount", (int)total))
					);

			Jhim.logger.info("Sending Total Response to SAM: "+jsonString);
			client.sendData(jsonString);
		}
		else {
			BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send back totalResponse!");
		}
	}

	// Callback for refund
	@Override
	public void statusResponse(String time, int returnCode, String release) {

		JhimRunner client = jLock.getActiveClient();
		String jsonString;

		if (client != null) 
		{	
			// Sent under the Refund message name. None of the three values is checked for null.
			jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", "Refund", 1, 
					client.jsonFactory.BuildParms(new ParmVal("Time", time),
							new ParmVal("ReturnCode", returnCode),
							new ParmVal("Release", release)
							));

			Jhim.logger.info("Sending Refund Response to SAM: "+jsonString);
			client.sendData(jsonString);
		}
		else {
			BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send refund response!");
		}

	}

	@Override
	public void showMenu(UIRequest [] req) {

		JhimRunner client = jLock.getActiveClient();

		if (client != null) 
		{	
			Jhim.logger.info("Sending Show Menu Response to SAM...");
			// The menu items and the client are handed to a new JsonMessage. The object is not
			// kept here.
			new JsonMessage("SAM", null, null, null, "EftResp", "Menu", 0, req, client);
		}
		else {
			BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send Show Menu response!");
		}

	}

	// Callback for checkPAN request
	@Override
	public void checkPAN(byte acquirerID, String PAN, byte[] xdata) {
		// Wraps the three arguments in a PanData. xdata is stored as the same array reference.
		PanData panData = new PanData();

		panData.acquirerID = acquirerID;
		panData.PAN = PAN;
		panData.xdata = xdata;

		JhimRunner client = jLock.getActiveClient();

		if (client != null) 
		{	
			// Unlike the other callbacks, a missing client is neither logged nor reported.
			new JsonMessage("SAM", null, null, null, "EftResp", "CheckPAN", 0, panData, client);
		}
	}

	@Override
	public void UPBBilling(String [] billLines) {
		JhimRunner client = jLock.getActiveClient();
		String jsonString; 
		// Stored before the client check, so a later reprint can still send lines whose first send
		// was skipped.
		lastUPBBilling = billLines ;
		if (client != null) {
			// Same start, lines, end sequence as billing, but under the UPBConfirm type, with
			// plain text lines and no formatting flags.
			jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "UPBConfirm", 
					"StartBilling", 1, (JsonObjectNodeBuilder) null);
			Jhim.logger.info("Sending UPB Billing to SAM...");
			client.sendData(jsonString);
			for(String line : billLines) {
				Jhim.logger.info("Sending UPB Billing line to SAM: "+line);
				jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "UPBConfirm", 
						"BillingLine", 1, client.jsonFactory.BuildParms(
								new ParmVal("text", line)
								));

				client.sendData(jsonString);
			}
			jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "UPBConfirm", 
					"EndBilling", 1, (JsonObjectNodeBuilder) null);
			Jhim.logger.info("Sending UPB Billing completed to SAM!");
			client.sendData(jsonString);

		}
		else
		{
			BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send UPBbilling!");
		}
	}

	/**
	 * Reads an optional extra data block from a reply. Bytes 46 and 47 give the block's length and
	 * the scan starts at byte 48. Each field is three tag bytes, one length byte, then the value.
	 * A return code of 1 takes an error text instead and skips the scan.
	 */
	@Override
	public void UPBresponsePMV(int returnCode,String  upbOpId, byte [] data)
	{
		JhimRunner client = jLock.getActiveClient();
		String jsonString; 
		// szAmount starts as the string 0, so the voucher amount is never empty when its tag is
		// absent. The other voucher fields stay empty.
		String szAmount ="0", szExpiryDate ="", szIssuerData= "", szErrorMsg = "";
		short xDataLen = 0;
		int pos;
		int  amountLen = 0, expiryDateLen = 0, issuerLen = 0,loopLimit;

		if (returnCode != 1)   // extra datas may be present
		{ 

			// Big-endian length of the extra data taken from bytes 46 and 47, e.g. 0x00 and 0x14
			// give 20. Byte 47 is read unsigned, so values of 0x80 and above add to the
			// result.
			xDataLen =  data.length >= 48 ? (short) ((data[46] << 8) + (data[47] & 0xFF)) : 0;   
			BaseElvis.logger.info("extra data len received = " + xDataLen);


			// The scan stops at the end of the declared block or the end of data, whichever comes
			// first. Example: a length of 20 with 60 bytes of data gives min(68, 60) = 60. A
			// declared length with its high bit set is negative, which leaves the limit below 48,
			// so nothing is read.
			loopLimit =  Math.min(48 + xDataLen, data.length);
			// pos + 2 < loopLimit keeps all three tag bytes inside the block.
			for (pos = 48 ; pos < loopLimit && pos+2 < loopLimit; pos++) 
			{


				// pos + 3 < data.length keeps the length byte inside data before it is read.
				if (pos + 3 < data.length && data[pos] == (byte) 0x1f && data[pos+1] == (byte) 0x81 && data[pos+2] == (byte) 0x06)  
				{
					amountLen = data[pos+3];
					// A field that would run past data ends the whole scan. Values found before it
					// are still sent.
					if (!fieldFits(data, pos, amountLen))
						break;
					szAmount = new String (data, pos + 4 , amountLen);
					BaseElvis.logger.info("Paper Voucher Value is " + szAmount);
					// Leaves pos on the last value byte, so the loop's pos++ lands on the byte
					// after the field. Example: a field at 48 with length 5 has its value at 52 to
					// 56; pos becomes 56, then 57.
					pos += 3 + amountLen;
				}
				if (pos + 3 < data.length && data[pos] == (byte) 0x1f && data[pos+1] == (byte) 0x81 && data[pos+2] == (byte) 0x1B) 
				{ 	
					expiryDateLen = data[pos+3];
					if (!fieldFits(data, pos, expiryDateLen))
						break;
					szExpiryDate = new String (data, pos + 4, expiryDateLen);
					BaseElvis.logger.info("Paper Voucher Expiration date is " + szExpiryDate);
					pos += 3 + expiryDateLen;
				}
				if (pos + 3 < data.length && data[pos] == (byte) 0x1f && data[pos+1] == (byte) 0x81 && data[pos+2] == (byte) 0x20) 
				{ 	
					issuerLen = data[pos+3];
					if (!fieldFits(data, pos, issuerLen))
						break;
					szIssuerData = new String (data, pos + 4, issuerLen);
					BaseElvis.logger.info("Paper Voucher Issuer data are " + szIssuerData);
					pos += 3 + issuerLen;
				}	
			}
			BaseElvis.logger.info("---- End processing extra data info.");
		}
		else
		{
			// The error text is at most 40 bytes from offset 50, decoded with the platform default
			// charset and trimmed. Example: 70 bytes give the 20 bytes from 50 to 69. Data of 50
			// bytes or fewer gives an empty text.
			szErrorMsg = data.length > 50 ? new String(data, 50, Math.min(40, data.length - 50)).trim() : "";
		}

		if (client != null)
		{
			jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "UPBRequest", 
					"ResponsePMV", 1, client.jsonFactory.BuildParms(
							new ParmVal("ReturnCode", returnCode),
							new ParmVal("OperationID", upbOpId),
							new ParmVal("ErrorMsg", szErrorMsg),
							new ParmVal("VoucherAmount", szAmount),
							new ParmVal("VoucherIssuer",szIssuerData),
							new ParmVal("VoucherExpiry", szExpiryDate)));

			client.sendData(jsonString);
		}
		else
		{
			BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send UPBresponse for PAPER Meal Voucher!");
		}
	}

	/**
	 * Scans the same extra data block as UPBresponsePMV. Here it looks for an amount, an issuer,
	 * any number of carnet groups and an immediate confirm flag. Each carnet group holds nested
	 * fields for quantity, amount and expiry and becomes one UPBCarnet.
	 */
	@Override
	public void UPBresponseEMV(int returnCode, String upbOpId, byte [] data)
	{
		JhimRunner client = jLock.getActiveClient();
		List<UPBCarnet> usedVoucher = new ArrayList<UPBCarnet>();
		String szAmountPaid = "", szIssuerData = "", szErrorMsg = "";
		int amountLen = 0,  issuerLen = 0, carnetLen = 0, tagLen = 0,xDataLen = 0;
		boolean immediateConfirm=true, tagForConfirmPresent = false;
		int pos;

		if (returnCode != 1)    // extra datas may be present
		{ 
			// Same header length rule as for paper vouchers, including byte 47 being read
			// unsigned.
			xDataLen =  data.length >= 48 ? (short) ((data[46] << 8) + (data[47] & 0xFF)) : 0;   
			BaseElvis.logger.info("extra data len received = " + xDataLen);
			// Same limit rule as for paper vouchers, so a negative declared length means nothing
			// is read.
			int loopLimit = Math.min(48 + xDataLen, data.length);
			for (pos = 48 ; pos < loopLimit && pos+2 < loopLimit; pos++) 
			{
				/* Amount extra datas */
				if (pos + 3 < data.length && data[pos] == (byte) 0x1f && data[pos+1] == (byte) 0x81 && data[pos+2] == (byte) 0x06)
				{

					amountLen = data[pos+3];
					if (!fieldFits(data, pos, amountLen))
						break;
					szAmountPaid = new String (data, pos + 4 , amountLen);
					BaseElvis.logger.info("electronic Voucher Value is " + szAmountPaid);
					pos += 3 + amountLen;
				}

				/* Issuer extra datas */
				if (pos + 3 < data.length && data[pos] == (byte) 0x1f && data[pos+1] == (byte) 0x81 && data[pos+2] == (byte) 0x20)
				{ 	
					issuerLen = data[pos+3];
					if (!fieldFits(data, pos, issuerLen))
						break;
					szIssuerData = new String (data, pos + 4, issuerLen);
					BaseElvis.logger.info("Electronic Voucher Issuer data are " + szIssuerData);
					pos += 3 + issuerLen;
				}

				/* Used Carnet extra datas */
				if (pos + 3 < data.length && data[pos] == (byte) 0x1f && data[pos+1] == (byte) 0x84&& data[pos+2] == (byte) 0x01)
				{
					// These start as null for each group, so values from one carnet never carry
					// over into the next.
					String voucherExp = null,voucherAmt = null, voucherQty = null;
					carnetLen = data[pos+3];
					BaseElvis.logger.info("Carnet len " + carnetLen);
					if (!fieldFits(data, pos, carnetLen))
						break;
					// innerLoopLim is the end of this carnet's value, so nested fields are looked
					// for only inside the group. fieldFits has already kept that end within data.
					int x, innerLoopLim = pos+4+ carnetLen;
					for (x = pos+4 ; x < innerLoopLim ;x++)
					{
						/* quantity extra datas */
						if (x + 3 < data.length && data[x] == (byte) 0x1f && data[x+1] == (byte) 0x81 && data[x+2] == (byte) 0x40) 
						{	
							tagLen = data[x+3];
							// A break here leaves only the nested loop. The carnet is still added
							// if its quantity and amount were already read.
							if (!fieldFits(data, x, tagLen))
								break;
							voucherQty = new String (data, x + 4, tagLen);
							BaseElvis.logger.info("Carnet voucher qty " + voucherQty);
							x += 3 + tagLen;
						}
						/* amount extra datas */
						if (x + 3 < data.length && data[x] == (byte) 0x1f && data[x+1] == (byte) 0x81 && data[x+2] == (byte) 0x41)
						{
							tagLen = data[x+3];
							if (!fieldFits(data, x, tagLen))
								break;
							voucherAmt = new String (data, x + 4, tagLen);
							BaseElvis.logger.info("Carnet amount " + voucherAmt);
							x += 3 + tagLen;
						}
						/* expiry date extra datas */
						if (x + 3 < data.length && data[x] == (byte) 0x1f && data[x+1] == (byte) 0x81 && data[x+2] == (byte) 0x42)
						{ 	
							tagLen = data[x+3];
							if (!fieldFits(data, x, tagLen))
								break;
							voucherExp = new String (data, x + 4, tagLen);
							BaseElvis.logger.info("Carnet exp " + voucherExp);
							x += 3 + tagLen;
						}
					}
					if (voucherQty != null && voucherAmt != null)  //update array only if is used a carnet
					{	
						// Expiry may still be null here, since only quantity and amount are
						// required.
						UPBCarnet carnet =  new UPBCarnet();
						carnet.amount = voucherAmt;
						carnet.quantity = voucherQty;
						carnet.expDate = voucherExp;
						usedVoucher.add(carnet);
						BaseElvis.logger.info("Carnet added voucher  " + usedVoucher.size());
					}
					// Moves pos past the whole group, nested fields included, whatever the nested
					// loop managed to read.
					pos += 3 + carnetLen;
				}

				// Checks pos + 4 because the flag is read from the first value byte. The length
				// byte is ignored and pos is not moved past this field, so the scan continues one
				// byte at a time.
				if (pos + 4 < data.length && data[pos] == (byte) 0x1f && data[pos+1] == (byte) 0x83&& data[pos+2] == (byte) 0x47)
				{
					// Only the value 1 means an immediate confirm. Any other byte, including 0,
					// turns it off.
					if (data[pos+4] == 1)
						immediateConfirm = true;
					else
						immediateConfirm = false;
					tagForConfirmPresent = true;
					BaseElvis.logger.info("Immediate Confirm? " + immediateConfirm);
				}
			}
		}
		else // error message present!
		{
			// Same error text rule as for paper vouchers: up to 40 bytes from offset 50, trimmed.
			szErrorMsg = data.length > 50 ? new String(data, 50, Math.min(40, data.length - 50)).trim() : "";
		}
		// A return code of 1 skips the scan, so that case always sends true.
		if (tagForConfirmPresent == false)
			immediateConfirm = true; //if we dont receive the tag 1f8347 we force voucher confirm
		if (client != null)
		{
			JsonArrayNodeBuilder carnetArray=null;
			String jsonString;
			if (usedVoucher.size() != 0)
			{
				// Each carnet is copied into a new UPBCarnet, and the array is then built into
				// JSON by BuildParmsArray.
				UPBCarnet [] carnets = new UPBCarnet[usedVoucher.size()];
				int idx =0;
				for (UPBCarnet c : usedVoucher)
				{
					carnets[idx] = new UPBCarnet();
					carnets[idx].amount = c.amount;
					carnets[idx].quantity = c.quantity;
					carnets[idx].expDate = c.expDate;
					BaseElvis.logger.info("oo amount " + carnets[idx].amount +
							" qty " + carnets[idx].quantity +
							" expDt " + carnets[idx].expDate);
					idx++;
				}
				BaseElvis.logger.info("oo length " + carnets.length);
				carnetArray = client.jsonFactory.BuildParmsArray(carnets,BaseElvis.logger);
			}

			// The two messages differ only in the Carnet entry, which is present only when at
			// least one carnet was parsed.
			if (carnetArray!= null)  
				jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "UPBRequest", 
						"ResponseEMV", 1, client.jsonFactory.BuildParms(
								new ParmVal("ReturnCode", returnCode),
								new ParmVal("OperationID", upbOpId),
								new ParmVal("ErrorMsg", szErrorMsg),
								new ParmVal("AmountPaid", szAmountPaid),
								new ParmVal("VoucherIssuer",szIssuerData),
								new ParmVal("Carnet",carnetArray),
								new ParmVal("ImmediateConfirm",immediateConfirm)
								));
			else
				jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "UPBRequest", 
						"ResponseEMV", 1, client.jsonFactory.BuildParms(
								new ParmVal("ReturnCode", returnCode),
								new ParmVal("OperationID", upbOpId),
								new ParmVal("ErrorMsg", szErrorMsg),
								new ParmVal("AmountPaid", szAmountPaid),
								new ParmVal("VoucherIssuer",szIssuerData),
								new ParmVal("ImmediateConfirm",immediateConfirm)
								));

			client.sendData(jsonString);
		}
		else
		{
			BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send UPBresponse for ELECTRONIC Meal Voucher!");
		}
	}

	/**
	 * A null result is sent as an empty string. The operation id is sent as given.
	 */
	@Override	
	public void UPBresponse(int returnCode, String result, String operationID) {

		JhimRunner client = jLock.getActiveClient();
		String jsonString; 

		BaseElvis.logger.info("Sending UPBresponse("+returnCode+","+result+","+operationID+") to SAM");
		if (client != null) 
		{
			jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "UPBRequest", 
					"Response", 1, client.jsonFactory.BuildParms(
							new ParmVal("ReturnCode", returnCode),
							new ParmVal("Result", result==null?"":result),
							new ParmVal("OperationID", operationID)
							));

			client.sendData(jsonString);
		}
		else
		{
			BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send UPBresponse!");
		}
	}

	/**
	 * Same shape as UPBresponse but under the OnlineItemConfirm type, carrying only the return
	 * code and result.
	 */
	@Override	
	public void OnlineItemConfirmResponse(int returnCode, String result) {

		JhimRunner client = jLock.getActiveClient();
		String jsonString; 

		BaseElvis.logger.info("Sending OnlineItemConfirmResponse("+returnCode+","+result+") to SAM");
		if (client != null) 
		{
			jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "OnlineItemConfirm", 
					"Response", 1, client.jsonFactory.BuildParms(
							new ParmVal("ReturnCode", returnCode),
							new ParmVal("Result", result==null?"":result)
							));

			client.sendData(jsonString);
		}
		else
		{
			BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send OnlineItemConfirmResponse!");
		}
	}

	/**
	 * Reported under the GiftCardBalance type, with a null result sent as an empty string.
	 */
	@Override	
	public void PrepaidCardBalanceResponse(int returnCode, String result) {

		JhimRunner client = jLock.getActiveClient();
		String jsonString; 

		BaseElvis.logger.info("Sending PrepaidCardBalanceResponse("+returnCode+","+result+") to SAM");
		if (client != null) 
		{
			jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "GiftCardBalance", 
					"Response", 1, client.jsonFactory.BuildParms(
							new ParmVal("ReturnCode", returnCode),
							new ParmVal("Result", result==null?"":result)
							));

			client.sendData(jsonString);
		}
		else
		{
			BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send PrepaidCardBalanceResponse!");
		}
	}

	@Override	
	public void paymentResponse(int returnCode, String pAN, String xactType,
			String authCode, String time, String result, int cardType,
			String acquirerId, String sTAN, int opNo, int amtPaid) {

		JhimRunner client = jLock.getActiveClient();
		String jsonString; 

		BaseElvis.logger.info("Sending paymentResponse("+returnCode+","+result+") to SAM!");
		if (client != null) 
		{
			// Uses the same EftResp Response name as response(), but carries only return code,
			// result, card type, time, acquirer id and amount paid.
			jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", 
					"Response", 1, client.jsonFactory.BuildParms(
							new ParmVal("ReturnCode", returnCode),
							new ParmVal("Result", result==null?"":result),
							new ParmVal("CardType", cardType),
							new ParmVal("Time", time==null?"":time),
							new ParmVal("AcquirerId", acquirerId==null?"":acquirerId),
							new ParmVal("AmtPaid", amtPaid)
							));

			client.sendData(jsonString);
		}
		else
		{
			BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send payment response!");
		}
	}
}
