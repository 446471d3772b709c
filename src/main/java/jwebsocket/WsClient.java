/*
 * Wraps a Jetty WebSocket client connection to one URI: connect starts the client and waits up to
 * 5 seconds for the handshake, send writes text through the session, and each incoming text
 * message is queued on receiveQ for other code to take. Jetty calls the annotated methods: onOpen
 * stores the session and sets the open flag, while onClose and onError clear it and tear the
 * client down through killWSC. close and killWSC both close the session and stop and destroy the
 * client; killWSC also stops the connection manager and returns at once if called while it is
 * already running.
 */
package jwebsocket;

import zenvifen.MainElvis;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketException;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

@WebSocket
public class WsClient {
	private boolean isOpenFlag = false;
	private Session session;
	private URI uri;
	public WebSocketClient client;
	/**
	 * Created with no capacity bound; onMessage offers every text message here, so readers must
	 * drain it or it keeps growing.
	 */
	public LinkedBlockingDeque<String> receiveQ = new LinkedBlockingDeque<String>();

	/**
	 * Set while killWSC runs so that a nested call during teardown returns at once; reset at the
	 * end of killWSC.
	 */
	private boolean isClosingConnection = false;
	
	/**
	 * Returns null when client is still null before connect, or when getState throws.
	 */
	public String getClientState()
	{
		try
		{
		  return client.getState();
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public WsClient(URI serverURI) {
		uri = serverURI;
	}

	public void connect() throws IOException, TimeoutException {
		client = new WebSocketClient();
		// An idle timeout of 0 disables idle closing, so a quiet connection stays open.
		client.getPolicy().setIdleTimeout(0);
		client.setMaxIdleTimeout(0);
		// Buffers of 102400 bytes, set on both the client and its policy so either limit agrees; a
		// text message (SAM's function list at log-in) may be up to 1 MiB.
		client.getPolicy().setMaxTextMessageSize(1048576);
		client.setMaxBinaryMessageBufferSize(102400);
		client.setMaxTextMessageBufferSize(102400);
		client.getPolicy().setMaxBinaryMessageBufferSize(102400);
		client.getPolicy().setMaxTextMessageBufferSize(102400);

		try {
			client.start();
			ClientUpgradeRequest request = new ClientUpgradeRequest();
			request.setRequestURI(uri);
			Future<Session> futSess = client.connect(this, request.getRequestURI(), request);
			// get waits at most 5000 ms for the upgrade to finish.
			futSess.get(5000, TimeUnit.MILLISECONDS);
			MainElvis.logger.info("###WS BUFFER SIZE IS " + client.getMaxTextMessageBufferSize());
		} catch (Exception e) {
			String szErr = "";
			if (e instanceof TimeoutException)
				szErr = "Timeout ";
			else if (e instanceof IOException)
				szErr = "IO ";
			MainElvis.logger.severe(szErr+"Exception occurred on connection to " + uri);
			if (e instanceof TimeoutException)
				throw new TimeoutException("Timeout on connection");
			else if (e instanceof IOException)
				throw new TimeoutException("Io Exception on connection");
		}
	}

	public boolean isOpen() {
		return isOpenFlag;
	}

	/**
	 * session is set only by onOpen, so send must follow a successful connect; a
	 * WebSocketException is logged and turned into an IOException.
	 */
	public void send(String s) throws IOException {
		try {
			session.getRemote().sendString(s);
		} catch (WebSocketException e) {
			MainElvis.logger.logException(e);
			throw new IOException("WebSocket error");
		}
	}

	/**
	 * Unlike killWSC, close has no re-entry guard and does not call the connection manager.
	 */
	public void close() {
		if (session != null) {
			MainElvis.logger.info("Closing PIM Session...");
			session.close(69, "Testacoda");
		}
		try {
			MainElvis.logger.info("Stopping PIM Client...");
			client.stop();
		} catch (Exception e) {
			MainElvis.logger.logException(e);
		}
		MainElvis.logger.info("Dropping PIM Client...");
		client.destroy();
	}

	@OnWebSocketConnect
	public void onOpen(Session session) {
		MainElvis.logger.info("on Open");
		this.session = session;
		isOpenFlag = true;
	}

	@OnWebSocketMessage
	public void onMessage(Session session, String message) {
		MainElvis.logger.info("WsClient got message:" + message);

		// offer on a deque with no capacity bound always succeeds, so no message is dropped here.
		receiveQ.offer(message);
	}

	public void killWSC(String reason)
	{
		if(isClosingConnection)
		{
			MainElvis.logger.info("Skip WS CLIENT with Reason: " + reason + " because it is already closing");
			return;
		}
		
		MainElvis.logger.info("Closing WS CLIENT with Reason: " + reason);
		isClosingConnection=true;
		
		if (session != null) {
			MainElvis.logger.info("Closing WS CLIENT Session...");
			session.close(69, "Testacoda");
		}

		try {
			MainElvis.logger.info("STOPPING WS CLIENT...");
			client.stop();
		} catch (Exception e) {
			MainElvis.logger.warning("WSClient already stopped");
    		} 
		MainElvis.logger.info("DESTROY WS CLIENT...");
		client.destroy();
		try {
			MainElvis.logger.info("WS CLIENT client.getConnectionManager().stop();");
			client.getConnectionManager().stop();
		} catch (Exception e) {
			MainElvis.logger.logException(e);
		}
		
			
        MainElvis.logger.info("WS CLIENT client.getConnectionManager().destroy();");
        client.getConnectionManager().destroy();
        // Cleared at the end so a later teardown on this object is not skipped.
        isClosingConnection=false;
		}

	@OnWebSocketClose
	public void onClose(Session session, int status, String reason) {
		// The flag is cleared before teardown so isOpen reports false while the client is being
		// stopped.
		isOpenFlag = false;
		killWSC("onClose");
		MainElvis.logger.info("WsClient Socket closed, status=" + status + ", reason=" + reason);
	}

	@OnWebSocketError
	public void onError(Throwable error) {
		isOpenFlag = false;
		killWSC("onError");
		MainElvis.logger.info("WsClient Socket error !!!");
		MainElvis.logger.logThrowable(error);
	}
}
