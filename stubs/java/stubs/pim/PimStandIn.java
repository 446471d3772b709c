// Stand-in for the PIM promotion engine (ws port 2014) that SAM's PimManager/HandlePromo talk to.
package stubs.pim;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * One connection per SAM session keeps that transaction's items; beginTransaction sends the promotions of a rule file (savePromoRec) and
 * one rule kind is applied for real: a percentage off (reward 309, n0_reward_value %) on the discountable items whose
 * department is sz_trigger_code when sz_trigger_code_type is DEPT; a digital coupon rule (reward 319) gives its
 * n0_reward_value coupons on the first item of that department; a digital coupon redeem rule (reward 322,
 * sz_trigger_code_type COLLECTION) counts the addVoucher codes equal to sz_trigger_code, up to one per n0_trigger_value
 * of the discounted total, as coupons on the first item. Answers go to HandlePromo as Object/Method.
 * Usage: PimStandIn [promos.json] [port]
 */
@WebSocket
public class PimStandIn {
	static JsonArray promos;
	static final AtomicInteger xactSeq = new AtomicInteger();
	Session session;
	int pimXact = -1;
	final Map<Integer, JsonObject> items = new TreeMap<>();
	final Map<String, Integer> given = new HashMap<>();
	final Map<String, Integer> vouchers = new HashMap<>();

	public static void main(String[] a) throws Exception {
		start(a.length > 0 ? a[0] : "stubs/pim/promos.json", a.length > 1 ? Integer.parseInt(a[1]) : 2014).join();
	}

	public static Server start(String ruleFile, int port) throws Exception {
		promos = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(ruleFile)))).getAsJsonArray();
		Server server = new Server(port);
		server.setHandler(new WebSocketHandler() {
			@Override
			public void configure(WebSocketServletFactory f) {
				f.getPolicy().setIdleTimeout(0);
				f.register(PimStandIn.class);
			}
		});
		server.start();
		System.out.println("PIM stand-in on port " + port + ", " + promos.size() + " promotions");
		return server;
	}

	@OnWebSocketConnect
	public void onConnect(Session s) {
		session = s;
	}

	@OnWebSocketMessage
	public void onMessage(String text) throws IOException {
		System.out.println("SAM> " + text);
		JsonObject m = JsonParser.parseString(text).getAsJsonObject();
		JsonObject p = m.get("parms") != null && m.get("parms").isJsonObject() ? m.getAsJsonObject("parms") : new JsonObject();
		String method = m.get("Method").getAsString();
		JsonObject it = p.has("itmInd") ? items.get(p.get("itmInd").getAsInt()) : null;
		switch (method) {
		case "beginTransaction":
			items.clear();
			given.clear();
			vouchers.clear();
			pimXact = xactSeq.incrementAndGet();
			JsonObject recs = new JsonObject();
			recs.add("dbresults", promos);
			send("savePromoRec", recs);
			send("beginTransactionResult", parm("pimTransaction", pimXact));
			break;
		case "itemSold":
		case "itemSoldDelayed":
			items.put(p.get("itmInd").getAsInt(), p);
			rewards(false);
			break;
		case "itemModifier":
			if (it != null) {
				it.add("qty", p.get("qty"));
				it.add("extPrice", p.get("extprice"));
				it.add("discountable", p.get("discountable"));
			}
			rewards(false);
			break;
		case "itemDelete":
			// SAM drops the line's discounts itself when it voids the item
			items.remove(p.get("itmInd").getAsInt());
			given.keySet().removeIf(k -> k.endsWith("," + p.get("itmInd").getAsInt()));
			break;
		case "addVoucher":
			vouchers.merge(p.get("voucherCode").getAsString(), 1, Integer::sum);
			rewards(true);
			break;
		case "deleteVoucher":
			vouchers.computeIfPresent(p.get("voucherCode").getAsString(), (k, n) -> n > 1 ? n - 1 : null);
			rewards(false);
			break;
		case "total":
		case "synctotal":
			rewards(false);
			send(p.get("callback").getAsString(), parm("xTotal", p.has("xTotal") ? p.get("xTotal").getAsInt() : 0));
			break;
		case "payment":
		case "paymentDelete":
			send(p.get("callback").getAsString(), parm("tndId", p.get("tndId").getAsInt()));
			break;
		case "voidTransaction":
		case "endTransaction":
			items.clear();
			given.clear();
			vouchers.clear();
			break;
		case "customerCard":
		case "delCustCard":
			break;
		default:
			JsonObject e = parm("pimTransaction", pimXact);
			e.addProperty("method", method);
			e.addProperty("error", "unknown method");
			e.addProperty("cause", text);
			send("pimErrorOccurred", e);
		}
	}

	/** Works out each line's department discount and sends what changed since the last applyRewards. */
	void rewards(boolean always) throws IOException {
		JsonArray res = new JsonArray();
		for (JsonElement e : promos) {
			JsonObject r = e.getAsJsonObject();
			int rw = r.get("n0_reward_id").getAsInt();
			String type = r.get("sz_trigger_code_type").getAsString(), code = r.get("sz_trigger_code").getAsString();
			if (rw == 322 ? !"COLLECTION".equalsIgnoreCase(type) : rw != 309 && rw != 319 || !"DEPT".equalsIgnoreCase(type))
				continue;
			int pid = r.get("n0_id").getAsInt(), min = r.has("n0_trigger_value") ? r.get("n0_trigger_value").getAsInt() : 0;
			int coupons = rw != 322 ? r.get("n0_reward_value").getAsInt() : Math.min(vouchers.getOrDefault(code, 0), min > 0 ? net() / min : Integer.MAX_VALUE);
			boolean first = true;
			for (Map.Entry<Integer, JsonObject> i : items.entrySet()) {
				JsonObject it = i.getValue();
				boolean in = rw == 322 || it.get("dept").getAsString().equals(code);
				int disc = rw != 309 ? (in && first ? coupons : 0) : in && it.get("discountable").getAsInt() == 1
						? Math.round(it.get("extPrice").getAsInt() * r.get("n0_reward_value").getAsInt() / 100f) : 0;
				first &= !in;
				String k = pid + "," + i.getKey();
				int before = given.getOrDefault(k, 0);
				if (disc == before)
					continue;
				JsonObject d = parm("n0_promo_id", pid);
				d.addProperty("delta", disc != 0 ? "NEW" : "OLD");
				d.addProperty("n0_index", i.getKey());
				d.addProperty("n0_itemrow_id", i.getKey());
				d.addProperty("n2_ext_price_discount", disc != 0 ? disc : before);
				d.addProperty("n2_log_discount", disc != 0 ? disc : before);
				d.addProperty("n0_points", 0);
				d.addProperty("n0_promoappl_id", pid);
				res.add(d);
				given.put(k, disc);
			}
		}
		if (res.size() > 0 || always) {
			JsonObject rw = new JsonObject();
			rw.add("dbresults", res);
			send("applyRewards", rw);
		}
	}

	/** The items' total less the percentage discounts given. */
	int net() {
		int t = 0;
		for (JsonObject i : items.values())
			t += i.get("extPrice").getAsInt();
		for (JsonElement e : promos)
			if (e.getAsJsonObject().get("n0_reward_id").getAsInt() == 309)
				for (Map.Entry<String, Integer> g : given.entrySet())
					if (g.getKey().startsWith(e.getAsJsonObject().get("n0_id").getAsInt() + ","))
						t -= g.getValue();
		return t;
	}

	static JsonObject parm(String k, int v) {
		JsonObject o = new JsonObject();
		o.addProperty(k, v);
		return o;
	}

	void send(String method, JsonObject parms) throws IOException {
		JsonObject m = new JsonObject();
		m.addProperty("Source", "PIM");
		m.addProperty("Destination", "SAM");
		m.addProperty("Command", "none");
		m.addProperty("Object", "HandlePromo");
		m.addProperty("Method", method);
		m.addProperty("Sync", 0);
		m.add("parms", parms);
		System.out.println("PIM> " + m);
		session.getRemote().sendString(m.toString());
	}
}
