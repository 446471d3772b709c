// Stand-in for the Tradelink loyalty enquiry: GET .../Loyalty/FindLoyaltyCard/<card> answers the card it
// keeps with ResponseCode 0, an unknown card with ResponseCode 1. The client's base URL is fixed in the
// code, so SAM reaches this through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
package servicestubs;

import java.util.Map;

import com.google.gson.JsonObject;

public class TradelinkStub extends HttpStub {

	static final String PATH = "/Loyalty/FindLoyaltyCard/";
	final Map<String, JsonObject> cards;

	public TradelinkStub(JsonObject data) {
		cards = index(data, "cards", "LoyaltyCard");
	}

	String answer(String path, Map<String, String> query, String body) {
		int i = path.indexOf(PATH);
		if (i < 0) return null;
		String code = path.substring(i + PATH.length());
		JsonObject card = cards.get(code);
		if (card == null) return "{\"ResponseCode\":1,\"Action\":0,\"LoyaltyCard\":\"" + code + "\"}";
		card.addProperty("ResponseCode", 0);
		return card.toString();
	}
}
