// Stand-in for the Amacrai loyalty/credit service: POST /loyalty/?tessera=..&store=.. answers the card
// it keeps (an unknown card comes back with an empty cardNumber, which the till reports as not found);
// POST /transaction adds creditSpent to, or takes creditDeposit off, the card's credit_spent.
package servicestubs;

import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class AmacraiStub extends HttpStub {

	final Map<String, JsonObject> cards;

	public AmacraiStub(JsonObject data) {
		cards = index(data, "cards", "cardNumber");
	}

	String answer(String path, Map<String, String> query, String body) {
		if (path.startsWith("/loyalty")) {
			JsonObject card = cards.get(query.get("tessera"));
			return card != null ? card.toString() : "{\"cardNumber\":\"\",\"card_status\":0}";
		}
		if (!path.startsWith("/transaction")) return null;
		JsonObject xact = JsonParser.parseString(body).getAsJsonObject();
		JsonObject card = xact.has("cardNumber") ? cards.get(xact.get("cardNumber").getAsString()) : null;
		if (card == null) return "{\"status\":\"KO\",\"message\":\"card not found\"}";
		int spent = card.get("credit_spent").getAsInt();
		spent += xact.has("creditDeposit") ? -xact.get("creditDeposit").getAsInt() : xact.get("creditSpent").getAsInt();
		card.addProperty("credit_spent", spent);
		return "{\"status\":\"OK\",\"credit_spent\":" + spent + "}";
	}
}
