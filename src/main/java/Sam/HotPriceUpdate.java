package Sam;

import argo.jdom.JsonNode;

import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.SendYB;

/**
 * Hot price change (GENERIC_INPUT CMD_HOT_PRICE_UPDATE). Like the other *_OK inputs, the parms
 * hold an InputData list of dbField/value pairs: "code" is the barcode, "price" the new price in
 * cents. YB stores it for this store through the named statement Plu.hotPriceUpdate.
 */
public class HotPriceUpdate {

	public void sendPriceUpdate(JsonNode parms, Sam_2 ws) {
		DbAccessByNick dbn = new DbAccessByNick();
		dbn.szNickName = "Plu.hotPriceUpdate";
		String code = null;
		int price = 0;
		// Later pairs with the same dbField overwrite earlier ones. A missing code stays null and
		// a missing price stays 0. A non-numeric price throws NumberFormatException before
		// anything is sent.
		for (JsonNode n : ws.jsonFactory.getParmArrayList("InputData", parms)) {
			if ("code".equals(n.getStringValue("dbField")))
				code = n.getStringValue("value");
			else if ("price".equals(n.getStringValue("dbField")))
				price = Integer.parseInt(n.getStringValue("value"));
		}
		dbn.paramValuesMap.put("sz_barcode", code);
		dbn.paramValuesMap.put("n0_price", price);
		dbn.paramValuesMap.put("n0_store_id", ws.Store_id);
		String result = SendYB.execute(10001, dbn, ws);
		SamMain.logger.info("Hot price update " + code + " to " + price + ": " + result);
		// On failure the dialog shows the code with a warning icon instead of the formatted price.
		if (BaseElvis.isQueryResultOk(result))
			ws.dialogMsg(ws.lh.getMsg(51501, 0), code + " " + ws.formatCurrency.getFormatted(price), null);
		else
			ws.dialogMsg(ws.lh.getMsg(51501, 0), ws.lh.getMsg(29, 0) + " " + code, "warning.png");
	}
}
