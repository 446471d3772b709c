// Base of the HTTP stand-ins (DiTech, Amacrai, Tradelink, EureCart): a JDK HttpServer on 127.0.0.1 that hands
// path, query parameters and body to answer(); a null answer is a 404.
package servicestubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

abstract class HttpStub implements HttpHandler {

	HttpServer server;

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> query = new HashMap<>();
		if (ex.getRequestURI().getRawQuery() != null)
			for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) query.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		String out;
		int status = 200;
		try {
			synchronized (this) { out = answer(ex.getRequestURI().getPath(), query, body); }
			if (out == null) { status = 404; out = ""; }
		} catch (Exception e) {
			status = 500;
			out = String.valueOf(e);
		}
		byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", out.startsWith("<") ? "text/xml" : "application/json");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	abstract String answer(String path, Map<String, String> query, String body) throws Exception;

	/** Indexes the objects of data[arrayName] by their key member. */
	static Map<String, JsonObject> index(JsonObject data, String arrayName, String key) {
		Map<String, JsonObject> map = new HashMap<>();
		JsonArray list = data == null ? null : data.getAsJsonArray(arrayName);
		if (list != null)
			for (JsonElement e : list) map.put(e.getAsJsonObject().get(key).getAsString(), e.getAsJsonObject());
		return map;
	}
}
