// Stand-in for the DiTech fidelity and digital coupon services. Card API (JSON): GET .../card/get and
// .../card/getPrenotazioni (?card=&store=), POST .../message/notify {GUID}. Coupon emit (JSON): POST
// .../couponing/dcemitfull issues EAN-13 coupons of a promotion up to its per-card Quota. Check, uncheck
// and burn (XML-RPC, POST .../couponingfixed/<method>): check locks an issued coupon of that card,
// uncheck releases it, burn uses it up. Unknown cards answer CODE "404"; refusals ReturnCode "1".
package servicestubs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class DiTechStub extends HttpStub {

	final Map<String, JsonObject> cards, promos;
	final Map<String, JsonObject> coupons = new HashMap<>();
	final Map<String, Integer> emitted = new HashMap<>();
	final Set<String> notified = new HashSet<>();
	long nextCoupon = 1;

	public DiTechStub(JsonObject data) {
		cards = index(data, "cards", "COD_TES");
		promos = index(data, "promotions", "PromoCode");
	}

	String answer(String path, Map<String, String> query, String body) throws Exception {
		if (path.endsWith("/card/get")) return card(query.get("card"));
		if (path.endsWith("/card/getPrenotazioni")) {
			JsonArray list = new JsonArray();
			JsonObject card = cards.get(query.get("card"));
			if (card != null && card.has("prenotazioni"))
				for (JsonElement p : card.getAsJsonArray("prenotazioni"))
					if ("true".equals(query.get("history")) || !"R".equals(p.getAsJsonObject().get("STATO").getAsString())) list.add(p);
			JsonObject r = new JsonObject();
			r.add("prenotazioni", list);
			return r.toString();
		}
		if (path.endsWith("/message/notify")) {
			String guid = JsonParser.parseString(body).getAsJsonObject().get("GUID").getAsString();
			boolean known = cards.values().stream().anyMatch(c -> c.has("Messaggi") && c.get("Messaggi").toString().contains("\"" + guid + "\""));
			if (known) notified.add(guid);
			return known ? "{\"CODE\":\"200\",\"MESSAGE\":\"OK\"}" : "{\"CODE\":\"404\",\"MESSAGE\":\"Messaggio non trovato\"}";
		}
		if (path.endsWith("/couponing/dcemitfull")) return emit(JsonParser.parseString(body).getAsJsonObject());
		if (path.contains("/couponingfixed/")) return redeem(DocumentHelper.parseText(body).getRootElement());
		return null;
	}

	/** The kept card with CODE "200", its bookings reduced to EXIST_PRENOTAZIONI and notified messages left out. */
	String card(String code) {
		JsonObject card = cards.get(code);
		if (card == null) return "{\"CODE\":\"404\",\"COD_TES\":\"" + code + "\"}";
		JsonObject r = card.deepCopy();
		r.addProperty("CODE", "200");
		r.addProperty("EXIST_PRENOTAZIONI", r.has("prenotazioni") && r.remove("prenotazioni").getAsJsonArray().size() > 0);
		if (r.has("Messaggi")) {
			JsonArray msgs = new JsonArray();
			for (JsonElement m : r.getAsJsonArray("Messaggi"))
				if (!notified.contains(m.getAsJsonObject().get("GUID").getAsString())) msgs.add(m);
			r.add("Messaggi", msgs);
		}
		return r.toString();
	}

	String emit(JsonObject req) {
		String promoCode = req.get("PromoCode").getAsString(), card = req.get("CardCode").getAsString();
		int count = req.get("NumCoupons").getAsInt();
		JsonObject promo = promos.get(promoCode), answer = new JsonObject();
		String message = promo == null ? "Promozione non attiva" : !cards.containsKey(card) ? "Carta non riconosciuta" : null;
		if (message != null) {
			answer.add("Coupons", new JsonArray());
		} else {
			int left = promo.get("Quota").getAsInt() - emitted.getOrDefault(card + "|" + promoCode, 0);
			if (count > left) {
				JsonObject warning = new JsonObject(), quota = new JsonObject();
				warning.addProperty("Message", "Limite coupon raggiunto per la carta " + card);
				quota.addProperty("Residuo", left);
				answer.add("Warning", warning);
				answer.add("Contingentamento", quota);
			} else {
				JsonArray list = new JsonArray();
				for (int i = 0; i < count; i++) {
					String code = ean13(String.format("29%010d", nextCoupon++));
					JsonObject c = new JsonObject(), state = new JsonObject();
					state.addProperty("PromoCode", promoCode);
					state.addProperty("Card", card);
					state.addProperty("State", "E");
					coupons.put(code, state);
					c.addProperty("Codice", code);
					c.addProperty("ResponseMessage", "Coupon emesso");
					c.addProperty("MessageHeader", promo.get("Header").getAsString());
					c.addProperty("Text", promo.get("Text").getAsString());
					c.addProperty("MessageFooter", promo.get("Footer").getAsString());
					list.add(c);
				}
				emitted.put(card + "|" + promoCode, emitted.getOrDefault(card + "|" + promoCode, 0) + count);
				answer.add("Coupons", list);
			}
		}
		JsonObject resp = new JsonObject(), descr = new JsonObject();
		resp.addProperty("requestIDField", UUID.randomUUID().toString());
		resp.addProperty("responderIDField", "DCSERVICE");
		resp.addProperty("responseTimestampField", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
		resp.addProperty("responseCodeField", message == null ? "OK" : "KO");
		resp.addProperty("responseMessageField", message == null ? "OK" : message);
		descr.addProperty("languageField", "it");
		descr.addProperty("typeCodeField", message == null ? "INFO" : "ERROR");
		descr.addProperty("valueField", message == null ? "OK" : message);
		resp.add("responseDescriptionField", descr);
		answer.add("Response", resp);
		return answer.toString();
	}

	/** params: coupon, card, store, transaction, operator, device/pos[, promo]. */
	String redeem(Element call) {
		List<String> p = new ArrayList<>();
		for (Node n : call.selectNodes("params/param/value")) p.add(n.getStringValue().trim());
		String code = p.get(0), method = call.elementText("methodName"), rc = "1", msg;
		JsonObject c = coupons.get(code);
		String state = c == null ? null : c.get("State").getAsString();
		if (c == null) msg = "Coupon inesistente";
		else if (!c.get("Card").getAsString().equals(p.get(1))) msg = "Coupon non associato alla carta";
		else if ("B".equals(state)) msg = "Coupon gia' utilizzato";
		else if (method.equals("checkcoupon")) {
			if ("L".equals(state)) msg = "Coupon impegnato in altra transazione";
			else { c.addProperty("State", "L"); rc = "0"; msg = "Coupon valido"; }
		} else if (method.equals("uncheckcoupon")) {
			if ("L".equals(state)) { c.addProperty("State", "E"); rc = "0"; msg = "Coupon sbloccato"; }
			else msg = "Coupon non impegnato";
		} else if (method.equals("burncoupon")) {
			c.addProperty("State", "B"); rc = "0"; msg = "Coupon utilizzato";
		} else msg = "Metodo sconosciuto " + method;
		return "<?xml version=\"1.0\"?><methodResponse><params><param><value><struct>" + member("ReturnCode", rc) + member("PosMessage", msg)
				+ member("CouponCode", code) + member("PromoCode", c == null ? "" : c.get("PromoCode").getAsString()) + "</struct></value></param></params></methodResponse>";
	}

	static String member(String name, String value) {
		return "<member><name>" + name + "</name><value><string>" + value.replace("&", "&amp;").replace("<", "&lt;") + "</string></value></member>";
	}

	static String ean13(String body) {
		int sum = 0;
		for (int i = 0; i < 12; i++) sum += (body.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
		return body + (10 - sum % 10) % 10;
	}
}
