/*
 * Starts WsServer on a free port with Sam.SamStartup run for each connection, and connects a
 * client. It checks the greeting, that a sent message is queued, and that the thread ends and is
 * dropped when the client closes.
 */
package jwebsocket;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import Sam.SamMain;
import Sam.SamStartup;
import zenvifen.ElvisLogger;
import zenvifen.MainElvis;

class JettyWebSocketTest {

	@Test
	void connectionServesTheClassQueuesMessagesAndStopsOnClose() throws Exception {
		SamMain.logger = new ElvisLogger("wstest");
		int port;
		// Binding to port 0 and closing the socket yields a port number that is free at that
		// moment.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		WsServer server = new WsServer(SamMain.logger, port, "Sam.SamStartup");
		server.start();
		WsClient client = new WsClient(new URI("ws://127.0.0.1:" + port));
		try {
			client.connect();
			String first = client.receiveQ.poll(5, TimeUnit.SECONDS);
			assertTrue(first.contains("INFO_DIALOG_OPEN") && first.contains(SamMain.InitStatus), first);
			MainElvis me = WsServer.MainElvisTable.values().iterator().next();
			assertTrue(me instanceof SamStartup && me.isAlive());
			client.send("{\"Command\":\"PING\"}");
			// Messages reach myQ on another thread, so this waits up to about 2 seconds (100 × 20
			// ms).
			for (int i = 0; i < 100 && me.myQ.isEmpty(); i++)
				Thread.sleep(20);
			assertEquals("{\"Command\":\"PING\"}", me.myQ.poll());
			client.close();
			// Closing the client must end the thread within 7 seconds and empty MainElvisTable.
			me.join(7000);
			assertFalse(me.isAlive());
			assertTrue(WsServer.MainElvisTable.isEmpty());
		} finally {
			server.stopAll();
		}
	}
}
