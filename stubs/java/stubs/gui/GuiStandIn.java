// Stand-in for the till's browser GUI.
package stubs.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Connects to JHIM and to SAM, relays each message by its Destination (as
 * Sam.AutoLogin.parse does), prints every message on one line, and sends the GUI's JSON commands, one per line, from a
 * file or standard input to SAM (Source GUI and Destination SAM are filled in when missing; '#' lines are skipped).
 * Each command waits until SAM serves the session (no SAMINIT start-up status) and SAM and JHIM have been quiet for
 * quietMs. Usage: GuiStandIn [commands|-] [samPort 2005] [jhimPort 2004] [quietMs 1500]
 */
public class GuiStandIn {
	static final WebSocketClient client = new WebSocketClient();
	static Link sam, jhim;
	static volatile long last = System.currentTimeMillis();

	@WebSocket
	public static class Link {
		final String name;
		volatile Session session;
		volatile boolean startup;

		Link(String name) {
			this.name = name;
		}

		@OnWebSocketConnect
		public void onConnect(Session s) {
			startup = false;
			session = s;
			System.out.println("# connected to " + name);
		}

		@OnWebSocketClose
		public void onClose(int code, String reason) {
			session = null;
			System.out.println("# " + name + " closed " + code + " " + reason);
			if (this == sam && jhim.session != null)
				jhim.session.close(); // reconnects to the next SAM session, which gets JHIM's jhimConnected
		}

		@OnWebSocketMessage
		public void onMessage(String text) {
			last = System.currentTimeMillis();
			relay(this, text);
		}
	}

	static synchronized void relay(Link from, String text) {
		String dst = "", src = "";
		try {
			JsonObject m = JsonParser.parseString(text).getAsJsonObject();
			dst = m.has("Destination") ? m.get("Destination").getAsString() : "";
			src = m.has("Source") ? m.get("Source").getAsString() : "";
		} catch (RuntimeException e) {
		}
		if (from == sam && "SAMINIT".equals(src))
			from.startup = true;
		Link to = "JHIM".equalsIgnoreCase(dst) ? jhim : "SAM".equalsIgnoreCase(dst) ? sam : null;
		System.out.println(from.name + (to != null ? ">" + to.name : "") + " " + text);
		try {
			if (to != null)
				to.session.getRemote().sendString(text);
		} catch (Exception e) {
			System.out.println("# not sent to " + to.name + ": " + e);
		}
	}

	/** Keeps the link connected, reconnecting when the server closes it (SAM replaces its start-up server). */
	static void keep(Link l, String uri) {
		Thread t = new Thread(() -> {
			while (true) {
				try {
					if (l.session == null && (l == sam || sam.session != null && !sam.startup))
						client.connect(l, new URI(uri)).get(5, TimeUnit.SECONDS);
				} catch (Exception e) {
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static void waitReady(long quiet) throws InterruptedException {
		long start = System.currentTimeMillis();
		while (sam.session == null || sam.startup || System.currentTimeMillis() - last < quiet && System.currentTimeMillis() - start < 30000)
			Thread.sleep(100);
	}

	public static void main(String[] a) throws Exception {
		String host = System.getProperty("host", "127.0.0.1");
		long quiet = a.length > 3 ? Long.parseLong(a[3]) : 1500;
		client.setMaxIdleTimeout(0);
		client.getPolicy().setMaxTextMessageSize(1 << 20);
		client.start();
		jhim = new Link("JHIM");
		sam = new Link("SAM");
		keep(sam, "ws://" + host + ":" + (a.length > 1 ? a[1] : "2005"));
		keep(jhim, "ws://" + host + ":" + (a.length > 2 ? a[2] : "2004")); // once SAM serves: its jhimConnected must reach the session
		BufferedReader in = a.length > 0 && !"-".equals(a[0]) ? Files.newBufferedReader(Paths.get(a[0])) : new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			JsonObject m = JsonParser.parseString(line).getAsJsonObject();
			if (!m.has("Source"))
				m.addProperty("Source", "GUI");
			if (!m.has("Destination"))
				m.addProperty("Destination", "SAM");
			waitReady(quiet);
			System.out.println("GUI>SAM " + m);
			last = System.currentTimeMillis();
			synchronized (GuiStandIn.class) {
				sam.session.getRemote().sendString(m.toString());
			}
		}
		waitReady(quiet);
		System.exit(0);
	}
}
