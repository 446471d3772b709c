/*
 * Turns a JSON list of kiosk orders into Plu records and passes each one to the GUI through the
 * cell's sellItem. Each field of an outer node is one item carrying code, name, price and
 * quantity.
 */
package Sam;

import Iorb.Defines;

import argo.jdom.JsonField;
import argo.jdom.JsonNode;

import java.util.List;

public class KioskLoadItems implements Defines {

	KioskLoadItems(List<JsonNode> jsonParms, Sam_2 ws) {
		int len = jsonParms.size();
		if (jsonParms != null) {
			SamMain.logger.info("Array of nodes " + jsonParms.toString() + " lungo " + len);
		}
		for (JsonNode node : jsonParms) {
			List<JsonField> jfl = node.getFieldList();

			// A PIM transaction is begun once per outer node, before any of its items are sent.
			ws.pim.hp.sendBeginXactToPim();
			for (JsonField jf : jfl) {
				JsonNode val = jf.getValue();
				SamMain.logger.info("Value  " + val.toString());
				Plu plu = new Plu();
				plu.code = val.getStringValue("code"); //map on normal item
				plu.descr = val.getStringValue("name");
				String tmp_price = val.getNumberValue("price");
				// Price text goes to cents and is rounded to the nearest cent, since float error can
				// give 28.999998 for "0.29".
				float fi = Float.parseFloat(tmp_price)  * 100.0f; 
				plu.price = Math.round(fi);
				// Quantity must be whole-number text; "2.0" throws.
				plu.qty = Integer.parseInt(val.getNumberValue("quantity"));
				SamMain.logger.info("Item code is  " + plu.code + " qty is" + plu.qty);
				// Department, VAT and item type are fixed for every kiosk item, not read from the
				// message.
				plu.dept = "43";
				plu.vat ="1000";
				plu.itemType = 0;
				SamMain.logger.info("Sending to GUI");
				ws.sellItem.sendItemToGui(plu,plu.qty,false,true,false,ws);
			}
		}
	}
}
