// Stand-in for the EureCart shop service: GET /order?code=<order number> answers the order it keeps (its
// totalIncTax the sum of the items' totalPriceIncTax), an unknown number a 404; POST /order/setPaid marks a
// payment-pending order (status 11) paid (status 15, the amount kept) with OK, and answers KO with a code
// and message for an unknown order or one already paid.
package servicestubs;

import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class EureCartStub extends HttpStub {

	final Map<String, JsonObject> orders;

	public EureCartStub(JsonObject data) {
		orders = index(data, "orders", "id");
	}

	String answer(String path, Map<String, String> query, String body) {
		if (path.endsWith("/order")) {
			JsonObject order = orders.get(query.get("code"));
			if (order == null) return null;
			int total = 0;
			for (JsonElement item : order.getAsJsonArray("items"))
				total += item.getAsJsonObject().get("totalPriceIncTax").getAsInt();
			order.addProperty("totalIncTax", total);
			return order.toString();
		}
		if (!path.endsWith("/order/setPaid")) return null;
		JsonObject paid = JsonParser.parseString(body).getAsJsonObject();
		JsonObject order = orders.get(String.valueOf(paid.get("orderId").getAsLong()));
		if (order == null) return "{\"status\":\"KO\",\"code\":\"1\",\"message\":\"order not found\"}";
		if (!"11".equals(order.get("status").getAsString())) return "{\"status\":\"KO\",\"code\":\"2\",\"message\":\"order already paid\"}";
		order.addProperty("status", "15");
		order.addProperty("paidAmount", paid.get("amount").getAsString());
		return "{\"status\":\"OK\"}";
	}
}
