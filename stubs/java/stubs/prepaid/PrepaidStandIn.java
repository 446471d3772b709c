// Stand-in for the prepaid/credit card server (ws port 2011) that Payment.sendPrePaidRequest calls for the CASHMOBILE tender.
package stubs.prepaid;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Card balances (cents) are kept by card nick in a properties file; SAM_PREP_PAY takes the amount off and answers
 * SAM_PREP_RESPONSE_OK, or shows the reason in an INFO_DIALOG_UPDATE and answers SAM_PREP_RESPONSE_KO when the card is
 * unknown or its balance is short. Recharge is done by editing the file. Usage: PrepaidStandIn [cards.properties] [port]
 */
@WebSocket
public class PrepaidStandIn {
	static final Properties cards = new Properties();
	static Path file;

	public static void main(String[] a) throws Exception {
		file = Paths.get(a.length > 0 ? a[0] : "stubs/prepaid/cards.properties");
		try (Reader r = Files.newBufferedReader(file)) {
			cards.load(r);
		}
		Server server = new Server(a.length > 1 ? Integer.parseInt(a[1]) : 2011);
		server.setHandler(new WebSocketHandler() {
			@Override
			public void configure(WebSocketServletFactory f) {
				f.register(PrepaidStandIn.class);
			}
		});
		server.start();
		System.out.println("Prepaid card stand-in: " + cards);
		server.join();
	}

	@OnWebSocketMessage
	public void onMessage(Session s, String text) throws IOException {
		System.out.println("SAM> " + text);
		JsonObject m = JsonParser.parseString(text).getAsJsonObject();
		JsonObject p = m.getAsJsonObject("parms");
		JsonElement n = p.get("nick");
		String nick = n == null || n.isJsonNull() ? null : n.getAsString();
		int amt = Integer.parseInt(p.get("amount").getAsString());
		String err = null;
		int left = 0;
		synchronized (cards) {
			String bal = nick == null ? null : cards.getProperty(nick);
			if (bal == null)
				err = "Unknown card " + nick;
			else if (amt > Integer.parseInt(bal.trim()))
				err = "Insufficient balance on card " + nick + ": " + bal.trim();
			else {
				left = Integer.parseInt(bal.trim()) - amt;
				cards.setProperty(nick, "" + left);
				try (Writer w = Files.newBufferedWriter(file)) {
					cards.store(w, "prepaid card balances in cents, by card nick");
				}
			}
		}
		JsonObject r = new JsonObject();
		if (err != null) {
			r.addProperty("Title", "Prepaid card");
			r.addProperty("Info3", err);
			r.addProperty("Button", "OK");
			r.addProperty("Callback", "INFO_DIALOG_CLOSE");
			send(s, "GUI", "INFO_DIALOG_UPDATE", r);
			r = new JsonObject();
			r.addProperty("Message", err);
		} else
			r.addProperty("balance", left);
		r.addProperty("nick", nick);
		send(s, "SAM", err == null ? "SAM_PREP_RESPONSE_OK" : "SAM_PREP_RESPONSE_KO", r);
	}

	static void send(Session s, String dst, String cmd, JsonObject parms) throws IOException {
		JsonObject m = new JsonObject();
		m.addProperty("Source", "PRE_PAID_CARD_SERVER");
		m.addProperty("Destination", dst);
		m.addProperty("Command", cmd);
		m.addProperty("Object", " ");
		m.addProperty("Method", " ");
		m.addProperty("Sync", 0);
		m.add("parms", parms);
		System.out.println("PREP> " + m);
		s.getRemote().sendString(m.toString());
	}
}
