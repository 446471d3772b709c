/*
 * Turns an array of DiTechMessaggi into text lines for the GUI and for later printing. For each
 * message marked PRINT, header, description and footer are split on "<br>" and joined in that
 * order. All lines go into definiteList, which is sent once as XACTMESSAGES, and each message's
 * own lines, plus barcode and notify markers, are stored in msgsToPrint under its GUID for
 * getMsgsToPRint.
 */
package Sam;

import zenvifen.BaseElvis;
import zenvifen.ditech.models.DiTechMessaggi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jwebsocket.ParmVal;

public class DiTechUtility {

	String [] descrizione;
	String [] header;
	String [] footer;
	String [] stringArrayToPrint;

	int cntprint=0;
	int cntshow=0;
	
	/**
	 * definiteList and msgsToPrint are never cleared, so they build up across calls on one
	 * instance; a repeated GUID replaces its earlier entry.
	 */
	private ArrayList<String> definiteList = new ArrayList<String>();
	private ArrayList<String> singleCoupon = new ArrayList<String>();
	private HashMap<String, ArrayList<String>> msgsToPrint = new HashMap<String, ArrayList<String>>();

	public DiTechUtility(){

		this.definiteList = new ArrayList<String>();
		this.singleCoupon = new ArrayList<String>();
		this.msgsToPrint  = new HashMap<String, ArrayList<String>>();

	}

	public void msgHandlerDisplay(DiTechMessaggi[] msgs, Sam_2 ws){

		for(int i=0; i<msgs.length;i++){

			if(msgs[i].PRINT==true)
			{
				header = splitStrings(  msgs[i].HEADER,ws  );
				if(header!=null)
					cntprint = header.length;

				descrizione   = splitStrings(  msgs[i].DESCRIZIONE,ws);
				if(descrizione!=null)
					cntprint+= descrizione.length;

				footer   = splitStrings(  msgs[i].FOOTER,ws  );
				if(footer!=null)
					cntprint+=footer.length;

				// Parts are copied at offsets equal to the lengths of the earlier non-null parts.
				// Example: header 2 lines, description 3, footer 1 puts description at 2 and
				// footer at 5.
				stringArrayToPrint = new String[cntprint];

				if(header!=null)
					System.arraycopy(header, 0, stringArrayToPrint, 0, header.length);

				if(descrizione!=null){
					if(header!=null)
						System.arraycopy(descrizione, 0, stringArrayToPrint, header.length,   descrizione.length);
					else System.arraycopy(descrizione, 0, stringArrayToPrint, 0, descrizione.length);
				}

				if(footer!=null){

					if(descrizione!=null)
						System.arraycopy(footer, 0, stringArrayToPrint, (header!=null ? header.length : 0) + descrizione.length,   footer.length);
					else if(header!=null)
						System.arraycopy(footer, 0, stringArrayToPrint,  header.length, footer.length);
					else System.arraycopy(footer, 0, stringArrayToPrint, 0, footer.length);
				}
			}
			else stringArrayToPrint = new String[0];

			// A new list per message, so each map entry keeps its own lines.
			singleCoupon  = new ArrayList<String>();

			for (int y=0; y<stringArrayToPrint.length; y++)
			{
				definiteList.add(stringArrayToPrint[y]);
				singleCoupon.add(stringArrayToPrint[y]);
			}

			// removeAll drops every empty string and null, which also clears nulls left by the
			// copy.
			definiteList.removeAll(Arrays.asList("",null));
			singleCoupon.removeAll(Arrays.asList("",null));

			// Markers go only into the per-message list, never into the lines sent to the GUI.
			if("GTIN".equalsIgnoreCase(msgs[i].TIPO_CODICE)){

				singleCoupon.add("#BCODE#"+ msgs[i].CODICE);
			}
			
			singleCoupon.add("#REQNOTIFY#"+ msgs[i].REQ_NOTIFY);

			SamMain.logger.info("Adding " + singleCoupon.size() + " message lines for GUID " + msgs[i].GUID);
			msgsToPrint.put(msgs[i].GUID,	singleCoupon);

			SamMain.logger.info("GUID : "+msgs[i].GUID + "   CODE : " +msgs[i].CODICE );
			SamMain.logger.info("IMG : "+msgs[i].IMG + "   IMG_NOME : " +msgs[i].IMG_NOME );
			SamMain.logger.info("ID : "+msgs[i].ID + "   REQ_NOTIFY : " +msgs[i].REQ_NOTIFY );

		}//fine ciclo messaggi

		if(definiteList != null && definiteList.size() > 0)
		{
			ws.jsonFactory.sendJson("GUI", "XACTMESSAGES", ws.jsonFactory.BuildParms(new ParmVal("Messages", BaseElvis.gson.toJson(definiteList))), null, null, 0, ws);
		}
	}

	/**
	 * Returns null for null input. Splits on the literal "<br>" and replaces every "<b>" with a
	 * space; trailing empty pieces are dropped by split. Example: "A<br><b>B" gives ["A", " B"].
	 */
	public String[] splitStrings(String tmp,Sam_2 ws){

		if(tmp==null) return null;

		String[] arrayToReturn = tmp.split("<br>");

		for(int i=0; i<arrayToReturn.length; i++){
			arrayToReturn[i] = arrayToReturn[i].replaceAll("<b>", " ");
			SamMain.logger.info("Splitted String N ["+i+"] Data :["+arrayToReturn[i]+"]");
		}

		return arrayToReturn;
	}

	public HashMap<String, ArrayList<String>> getMsgsToPRint(){

		return this.msgsToPrint;
	}
}
