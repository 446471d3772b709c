// Stand-in for the store monitor server that SAM's monitor.NIOMonitorClient connects to (TCP 37777, at Parms.monitorAddress):
// prints each POS state SAM sends (one JSON object every monitorInterval ms, with no separator; a state equal to the last
// one of its connection is not printed again) and sends each line of standard input, a POSRemoteCommand in JSON, to every
// connected SAM ('#' and empty lines are skipped), e.g. {"action":"POS.zRead"} or {"action":"POS.unlock","operatorId":"1"}.
// Usage: java stubs.monitor.MonitorStandIn [port 37777]
package stubs.monitor;

import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonitorStandIn {
	static final List<Socket> sams = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 37777);
		System.out.println("monitor stand-in listening on " + server.getLocalPort());
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					sams.add(s);
					System.out.println("SAM connected from " + s.getRemoteSocketAddress());
					new Thread(() -> read(s)).start();
				} catch (Exception e) {
					System.out.println("accept: " + e);
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			for (Socket s : sams) {
				try {
					OutputStream out = s.getOutputStream();
					out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
					System.out.println("TO " + s.getRemoteSocketAddress() + ": " + line);
				} catch (Exception e) {
					sams.remove(s);
				}
			}
			if (sams.isEmpty())
				System.out.println("no SAM connected: " + line);
		}
		System.exit(0);
	}

	/** Prints the JSON values SAM sends until it closes the connection. */
	static void read(Socket s) {
		String last = null;
		try (JsonReader r = new JsonReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			r.setLenient(true);
			while (true) {
				String state = JsonParser.parseReader(r).toString();
				if (!state.equals(last))
					System.out.println("SAM " + s.getRemoteSocketAddress() + ": " + state);
				last = state;
			}
		} catch (Exception e) {
			System.out.println("SAM " + s.getRemoteSocketAddress() + " closed");
		}
		sams.remove(s);
	}
}
