/*
 * Bridges each Jetty websocket connection to its own MainElvis thread, which is built from
 * WsServer.clazz on connect, kept in WsServer.MainElvisTable under this endpoint and fed incoming
 * text through myQ.
 */
package jwebsocket;

import zenvifen.MainElvis;

import java.io.IOException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/** Jetty 9 websocket endpoint registered by WsServer: one served-class thread per connection. */
@WebSocket
public class JettyWebSocket {
	private Session session;

	public JettyWebSocket() {
	}

	@OnWebSocketConnect
	public void onConnect(Session s) {
		session = s;
		try {
			// WsServer.clazz needs a public constructor taking a JettyWebSocket; on failure only a
			// log line follows and no thread is registered.
			MainElvis me = (MainElvis) WsServer.clazz.getConstructor(JettyWebSocket.class).newInstance(this);
			WsServer.MainElvisTable.put(this, me);
			me.start();
			WsServer.log.info("Connection from " + s.getRemoteAddress() + " served by " + WsServer.clazz.getName());
		} catch (Exception e) {
			WsServer.log.logException(e);
		}
	}

	@OnWebSocketMessage
	public void onMessage(String text) {
		MainElvis me = WsServer.MainElvisTable.get(this);
		// Text that arrives with no registered thread is dropped.
		if (me != null)
			me.myQ.offer(text);
	}

	@OnWebSocketClose
	public void onClose(int statusCode, String reason) {
		WsServer.log.info("Connection closed: " + statusCode + " " + reason);
		// remove rather than get, so a message or a second close after this finds nothing.
		MainElvis me = WsServer.MainElvisTable.remove(this);
		if (me != null) {
			me._stop();
			me.interrupt();
		}
	}

	@OnWebSocketError
	public void onError(Throwable t) {
		WsServer.log.logThrowable(t);
	}

	public void send(String s) {
		try {
			// the remote endpoint takes one blocking send at a time, and several threads send
			synchronized (this) {
				session.getRemote().sendString(s);
			}
		} catch (IOException e) {
			WsServer.log.logException(e);
		}
	}
}
