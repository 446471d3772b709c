/*
 * Sends the SAM GUI a SET_LANGUAGE message from the constructor. The message carries the language
 * code, the currency info, and a map of UI strings keyed by dotted names.
 */
package zenvifen;

import zenvifen.locale.CurrencyInfo;

import java.util.HashMap;

import json.JsonMessage;

/**
 * Set SAM frontend messages for customer dynamic screens.
 *
 */
public class SetSamGuiLanguage implements MsgConstants {

    public SetSamGuiLanguage(int langCode, CurrencyInfo currencyInfo, BaseElvis wsocket) {
    	
    	// This device type returns early, so no message is built or sent for it.
    	if(wsocket.getDeviceType()==28)
    		return;

        MainElvis.logger.info("Setting GUI Messages for lang " + langCode);
        // The parameters hold exactly three entries: language, currency and messages.
        HashMap<String, Object> _params = new HashMap<>();
        _params.put("language", langCode);
        _params.put("currency", currencyInfo);
        
        // Keys are grouped by prefix: general, cart and tenders. The GUI looks up its labels by
        // these names.
        HashMap<String, String> messages = new HashMap<>();
        messages.put("general.undo", wsocket.lh.getMsg(51331, 0));
        messages.put("general.confirm", wsocket.lh.getMsg(51332, 0));
        messages.put("general.history", wsocket.lh.getMsg(51333, 0));
        messages.put("general.category", wsocket.lh.getMsg(51334, 0));
        messages.put("general.checkout", wsocket.lh.getMsg(51335, 0));
        messages.put("general.best_sellers", wsocket.lh.getMsg(51336, 0));
        messages.put("general.search", wsocket.lh.getMsg(51346, 0));
        messages.put("general.functions", wsocket.lh.getMsg(51355, 0));
        messages.put("general.xact_info", wsocket.lh.getMsg(51469, 0));
        messages.put("general.xact_messages", wsocket.lh.getMsg(51470, 0));
        messages.put("cart", wsocket.lh.getMsg(51337, 0));
        messages.put("cart.size", wsocket.lh.getMsg(51338, 0));
        messages.put("cart.empty_notice", wsocket.lh.getMsg(51339, 0));
        messages.put("cart.total", wsocket.lh.getMsg(51340, 0));
        messages.put("cart.due", wsocket.lh.getMsg(51341, 0));
        messages.put("tenders.available", wsocket.lh.getMsg(51342, 0));
        messages.put("tenders.performed", wsocket.lh.getMsg(51343, 0));
        _params.put("messages", messages);

        // Only the source, target, command and parameters are set. The four other fields are null
        // and the number is 0.
        JsonMessage nsMsg = new JsonMessage(
                "SAM",
                "GUI",
                "SET_LANGUAGE",
                null, null, null, null, 0,
                _params);
        nsMsg.send(wsocket);
    }

}
