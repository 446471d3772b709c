/*
 * Turns a barcode event into a GUI message. It reads Data, Type and an optional Qty from the
 * event's parms, and drops codes that are missing or shorter than 8 characters. What is left is
 * queued as a message on tsc.myQ, built from the current scanner command and callback.
 */
package Sam;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import zenvifen.MainElvis;

import jhim.JhimConstants;

import json.JsonMessage;

import peldeTra.ScanData;

public class ScannerEvent implements JhimConstants {

	public static void barcode(JsonRootNode rootNode, Sam_2 tsc) {
		ScanData sc = null;
		String barcodeData = null;
		String barcodeType = null;
		int qty=1;
		JsonNode jsonParms=rootNode.getNode("parms");
		barcodeData=jsonParms.getStringValue("Data");
		barcodeType=jsonParms.getStringValue("Type");
		if (barcodeData==null) {
			MainElvis.logger.severe("ERR: BarcodeData is null!");
			return;
		}
		MainElvis.logger.info("######SCANNER EVENT "+"data: "+barcodeData+" type: "+barcodeType+" length: "+barcodeData.length());
	    // Runs before the length and type checks, so codes rejected below still trigger it.
	    tsc.sellItem.setSkipBestSeller();

		//check lunghezza code che sia sostenibile
		if (barcodeData.length() < 8){
			MainElvis.logger.severe("ERR: BarcodeData is too short!");
			return;
		}
		if (barcodeType==null) {
			MainElvis.logger.severe("ERR: BarcodeData is null!");
			return;
		}
		try {
			// A missing or non-integer Qty throws an IllegalArgumentException or a subclass of it,
			// and the quantity falls back to 1.
			qty = Integer.parseInt(jsonParms.getNumberValue("Qty"));
		} catch(IllegalArgumentException e) {
			MainElvis.logger.warning("Qty field not found inside JSON");
			qty=1;
		}

		// ScanData is attached only for quantities above 1; for a single item sc stays null and
		// the message carries just the barcode text.
		if (qty > 1) {
			sc= new ScanData();
			sc.Data=barcodeData;
			sc.Qty=qty;
		}
		
	    // With the option on, 12-digit codes are padded with a leading zero, for example
	    // "123456789012" becomes "0123456789012", in the ScanData too.
	    if(tsc.deviceOptions.bl_leading_zero_for_ean12 && barcodeData.length()==12){
		  barcodeData="0"+barcodeData;
		  if (sc != null) sc.Data=barcodeData;
	    }

        JsonMessage jm=new JsonMessage("GUI","SAM",tsc.scannerCallBack.scannerCommandGet(),tsc.scannerCallBack.scannerCallBackGet(),barcodeData,null,null,0,sc);

		MainElvis.logger.info("Scanner Send Json "+jm.toString());
		tsc.myQ.offer(jm.toString());
	}
}
