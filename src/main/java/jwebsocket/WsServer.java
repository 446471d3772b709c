/*
 * Runs a Jetty server that accepts websocket connections handled by JettyWebSocket, over plain
 * HTTP or over TLS with a keystore. It also offers lookups over the static MainElvisTable, which
 * maps each open socket to its MainElvis thread. A constructor builds the server and sets the
 * shared static logger and served class, start() then launches Jetty, and stopAll() stops every
 * registered thread before stopping Jetty. The static lookups scan the table and return the first
 * match, so callers can find a store manager, an operator's thread or the bar self device without
 * a server reference.
 */
package jwebsocket;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;
import zenvifen.MainElvis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import json.JsonMessage;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class WsServer
{
	private Server									server;
	/**
	 * The keystore location and passwords are read only by the secure constructor, when it builds
	 * the SslContextFactory.
	 */
	private String									keystorePath	= "/usr/share/elvispos/lib/keystore.jks";
	private String									storePassword	= "password";
	private String									keyPassword		= "password";
	/**
	 * Static, so each construction replaces the logger for every instance and for all static
	 * callers.
	 */
	public static ElvisLogger						log;
	/**
	 * Loaded by name in a constructor; if loading fails it keeps its previous value, which is null
	 * before any successful load.
	 */
	public static Class<?>							clazz;
	/**
	 * Being a ConcurrentHashMap, its iterators are weakly consistent, so the scans below do not
	 * throw when sockets are added or removed mid-loop, but they may or may not see those changes.
	 */
	public static ConcurrentHashMap<JettyWebSocket, MainElvis>	MainElvisTable	= new ConcurrentHashMap<JettyWebSocket, MainElvis>();
	/**
	 * Holds the handlers that are put into the HandlerCollection; only the secure constructor adds
	 * to it.
	 */
	private List<Handler>							webSocketHandlerList	= new ArrayList<Handler>();

	/**
	 * Builds a server without TLS that has a single websocket handler; a failed class load is only
	 * logged, and construction still goes on.
	 */
	public WsServer( ElvisLogger elvisLogger, int port, String serveClass )
	{
		log = elvisLogger;
		log.info("WsServer @ 1");
		// Load the served class
		try
		{
			clazz = Class.forName( serveClass );
		}
		catch ( ClassNotFoundException e )
		{
			log.info("WsServer @ 2");
			log.logException( e );
		}

		// Create a basic jetty server object that will listen on port set by
		// caller.
		log.info("WsServer @ 3");
		// Server(port) creates its own plain connector, whereas the secure constructor adds its
		// connector explicitly.
		server = new Server( port );
		log.info("WsServer @ 4");
		WebSocketHandler wsHandler = new WebSocketHandler()
		{
			@Override
			public void configure( WebSocketServletFactory factory )
			{
				// a 0 idle timeout keeps the websocket from closing for
				// inactivity
				factory.getPolicy().setIdleTimeout( 0 );
				factory.register( JettyWebSocket.class );
			}
		};

		// Add the websocket to the server
		server.setHandler( wsHandler );
	}
	/**
	 * Builds a TLS server whose connector negotiates SSL first and then hands the decrypted stream
	 * to HTTP/1.1, over which websocket upgrades arrive.
	 */
	public WsServer( ElvisLogger elvisLogger, int port, String serveClass, boolean secure )
	{
		log = elvisLogger;
		// Load the served class
		try
		{
			clazz = Class.forName( serveClass );
		}
		catch ( ClassNotFoundException e )
		{
			log.logException( e );
		}

		// Create a basic jetty server object that will listen on port set by
		// caller.
		// Using the ServerConnector to listen.
		
		
		server = new Server();
		
		// Allows us to use more secure protocol
		SslContextFactory sslContextFactory = new SslContextFactory();
		
		// Change to another file if needed.
		sslContextFactory.setKeyStorePath( keystorePath );
		sslContextFactory.setKeyStorePassword( storePassword );
		sslContextFactory.setKeyManagerPassword( keyPassword );
		// The protocol name given to SslConnectionFactory tells it which connection factory comes
		// next on the connector, so it must match the HttpConnectionFactory created below.
		SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(
				sslContextFactory, HttpVersion.HTTP_1_1.asString() );
		HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(
				new HttpConfiguration() );
		// Factories are listed outermost first: SSL, then HTTP.
		ServerConnector sslConnector = new ServerConnector( server,
				sslConnectionFactory, httpConnectionFactory );
		sslConnector.setPort( port );
		
		// Set the connectors.
		server.addConnector( sslConnector );
		
		webSocketHandlerList.add( new WebSocketHandler()
		{
			@Override
			public void configure( WebSocketServletFactory factory )
			{
				// a 0 idle timeout keeps the websocket from closing for
				// inactivity
				factory.getPolicy().setIdleTimeout( 0 );
				factory.register( JettyWebSocket.class );
			}
		} );
		HandlerCollection handlerCollection = new HandlerCollection();
		handlerCollection.setHandlers( webSocketHandlerList.toArray( new Handler[0] ) );
		//Set the Handler.
		server.setHandler( handlerCollection );
	}

	/**
	 * Must follow a constructor; startup failures are only logged, so the caller is not told that
	 * the server failed to start.
	 */
	public void start()
	{
		// start JETTY SERVER
		try
		{
			server.start();
		}
		catch ( Exception e )
		{
			log.logException( e );
		}
	}

	public void stopAll()
	{
		Iterator<Map.Entry<JettyWebSocket, MainElvis>> iterator = MainElvisTable.entrySet()
				.iterator();
		while ( iterator.hasNext() )
		{
			Map.Entry<JettyWebSocket, MainElvis> entry = iterator.next();
			MainElvis b = entry.getValue();
			// _stop sets the thread's stop request, interrupt wakes it if it is blocked in a sleep
			// or wait, and join waits for it to end; an interrupted join is ignored, and the loop
			// moves on to the next thread.
			b._stop();
			b.interrupt();
			try
			{
				b.join();
			}
			catch ( InterruptedException e )
			{
			}
		}
		try
		{
			// Jetty is stopped only after every thread has been joined, and its failures go to
			// BaseElvis.logger rather than log.
			server.stop();
		}
		catch ( Exception e )
		{
			BaseElvis.logger.logException( e );
		}
	}

	/**
	 * True when ws may act as the logger: it already has theLogger set, or no other thread in the
	 * table has it. With threads A (theLogger set) and B, isLogger(B) is false and isLogger(A) is
	 * true.
	 */
	public boolean isLogger( MainElvis ws )
	{
		if ( ws.theLogger )
			return true;
		MainElvis b = null;
		Iterator<Map.Entry<JettyWebSocket, MainElvis>> iterator = MainElvisTable.entrySet()
				.iterator();
		while ( iterator.hasNext() )
		{
			Map.Entry<JettyWebSocket, MainElvis> entry = iterator.next();
			b = entry.getValue();
			if ( b.theLogger && b != ws )
				return false;
		}
		return true;
	}

	/**
	 * Sends the string to every socket currently in the table, in the map's iteration order.
	 */
	public void broadcastSend( String string )
	{
		Iterator<Map.Entry<JettyWebSocket, MainElvis>> iterator = MainElvisTable.entrySet()
				.iterator();
		while ( iterator.hasNext() )
		{
			Map.Entry<JettyWebSocket, MainElvis> entry = iterator.next();
			JettyWebSocket ws = entry.getKey();
			ws.send( string );
		}
	}

	// Returns the store manager thread of the given store, or null if none
	public static MainElvis getStoreManager( int storeNum )
	{
		// If several store managers match, the one returned is the first found in the map's
		// unspecified order.
		Iterator<Map.Entry<JettyWebSocket, MainElvis>> iterator = MainElvisTable.entrySet()
				.iterator();
		while ( iterator.hasNext() )
		{
			Map.Entry<JettyWebSocket, MainElvis> entry = iterator.next();
			MainElvis me = entry.getValue();
			if ( me.storeManager && me.storeNumber == storeNum )
			{
				return me;
			}
		}
		return null;
	}

	/**
	 * Returns the first thread whose operatorRequester equals opid, or null; getOperatorInPayment
	 * matches operator_id instead.
	 */
	public static MainElvis getOperatorThread( int opid )
	{
		Iterator<Map.Entry<JettyWebSocket, MainElvis>> iterator = MainElvisTable.entrySet()
				.iterator();
		while ( iterator.hasNext() )
		{
			Map.Entry<JettyWebSocket, MainElvis> entry = iterator.next();
			MainElvis me = entry.getValue();
			if ( me.operatorRequester == opid )
			{
				return me;
			}
		}
		return null;
	}
	/**
	 * Returns the first thread whose operator_id equals opid, or null if none matches.
	 */
	public static MainElvis getOperatorInPayment( int opid )
	{
		Iterator<Map.Entry<JettyWebSocket, MainElvis>> iterator = MainElvisTable.entrySet()
				.iterator();
		while ( iterator.hasNext() )
		{
			Map.Entry<JettyWebSocket, MainElvis> entry = iterator.next();
			MainElvis me = entry.getValue();
			if ( me.operator_id == opid )
				return me;
		}
		return null;
	}

	/**
	 * Flips bBarSelfActive on the first bar self device found and returns that device, or returns
	 * null if none is connected; any later bar self devices are left unchanged.
	 */
	public static MainElvis toggleBarSelfDevice()
	{
		Iterator<Map.Entry<JettyWebSocket, MainElvis>> iterator = MainElvisTable.entrySet()
				.iterator();
		while ( iterator.hasNext() )
		{
			Map.Entry<JettyWebSocket, MainElvis> entry = iterator.next();
			MainElvis me = entry.getValue();
			// 22 is the bar self device type
			if ( me.deviceType == 22 )
			{
				me.bBarSelfActive = !me.bBarSelfActive;

				// During a payment the flag still changes, but the GUI is not sent the new status.
				if ( !me.bPaymentInProgress )
				{
					JsonObjectNodeBuilder parm = me.jsonFactory.BuildParms( new ParmVal(
							"BarSelfStatus", me.bBarSelfActive ) );
					me.jsonFactory
							.sendJson( "GUI", "CMD_SET_BARSELF_STATUS", parm, null, null, 0, me );
				}
				return me;
			}
		}
		return null;
	}
	/**
	 * Unlike the toggle, this reaches every bar self device in the table, and it queues a LOGOFF
	 * message on each device's myQ instead of sending it at once.
	 */
	public static void forceBarSelfLogoff()
	{
		Iterator<Map.Entry<JettyWebSocket, MainElvis>> iterator = MainElvisTable.entrySet()
				.iterator();
		while ( iterator.hasNext() )
		{
			Map.Entry<JettyWebSocket, MainElvis> entry = iterator.next();
			MainElvis me = entry.getValue();
			if ( me.deviceType == 22 )
			{
				JsonMessage jm = new JsonMessage("SAMMANAGER", "SAM", "LOGOFF",
						null, null, null, null, 0, null);
				me.myQ.offer( jm.toString() );
				MainElvis.logger.info( "Sent automatic logoff to BAR SELF device" );
			}			
		}		
	}
}
