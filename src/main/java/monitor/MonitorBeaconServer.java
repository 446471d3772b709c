/*
 * Runs a background TCP listener that accepts short connections, reads one message from each, and,
 * if the sender's address matches a configured monitor, parses it as a JSON remote command and
 * applies it to the open sessions. Each connection is closed after a single read. The constructor
 * starts the thread, and _stop only ends the loop once select next returns.
 */
package monitor;

import Sam.Parms;
import Sam.Sam_2;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.models.POSRemoteCommand;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jwebsocket.JettyWebSocket;
import jwebsocket.WsServer;

public class MonitorBeaconServer extends Thread
{
	private int									timeout				= 5000;
	private int									port				= 9876;	// default
	private boolean								stopped				= false;

	public MonitorBeaconServer ( int port, int timeout )
	{
		this.port = port;
		this.timeout = timeout;
		
		// The thread begins listening as soon as the object is built, so port and timeout must be
		// set before this call.
		start();
	}
	
	public void _stop()
	{
		stopped = true;
	}

	public void run()
	{
		try
		{
			Selector selector = Selector.open();

			ServerSocketChannel serverSocket = ServerSocketChannel.open();

			InetSocketAddress serverAddress = new InetSocketAddress( "0.0.0.0", port );

			serverSocket.bind( serverAddress );

			serverSocket.configureBlocking( false );

			int ops = serverSocket.validOps();

			// For a server socket, validOps is only OP_ACCEPT, so this key reports new
			// connections.
			serverSocket.register( selector, ops, null );

			while ( !stopped )
			{
				BaseElvis.logger.info( "i'm a server and i'm waiting for new connection and buffer select..." );

				// Blocks until at least one channel is ready, so a _stop request is seen only
				// after the next connection or read.
				selector.select();

				Set<SelectionKey> keys = selector.selectedKeys();

				@SuppressWarnings("rawtypes")
				Iterator i = keys.iterator();
				while ( i.hasNext() )
				{
					SelectionKey myKey = (SelectionKey) i.next();

					if ( myKey.isAcceptable() )
					{
						SocketChannel client = serverSocket.accept();

						client.configureBlocking( false );

						client.register( selector, SelectionKey.OP_READ );

						BaseElvis.logger.info( "Connection Accepted from Host '" + client.getRemoteAddress() + "'!!!" );

					}
					else if ( myKey.isReadable() )
					{
						SocketChannel socketClient = (SocketChannel) myKey.channel();
						ByteBuffer messageBuffer = ByteBuffer.allocate( 256 );
						socketClient.read( messageBuffer );
						// The whole 256-byte array is decoded, and trim strips the unused zero
						// bytes at its end; a 20-byte message yields 20 characters.
						String message = new String( messageBuffer.array() ).trim();
						if ( fromMonitor( socketClient ) )
							handleIncomingMessage( message );
						socketClient.close();
					}
					// The selector never clears its selected set by itself, so a key left there
					// would be handled again on the next pass.
					i.remove();
				}
			}

		}
		catch ( Exception e )
		{
		}

	}

	// Commands are taken only from the store monitors this till is configured for
	private static boolean fromMonitor( SocketChannel client )
	{
		// A null or empty address is skipped, and one that fails to resolve falls through to the
		// next entry.
		for ( String monitor : new String[] { Parms.monitorAddress, Parms.serverMonitorAddress } )
		{
			try
			{
				if ( monitor != null && !monitor.isEmpty()
						&& InetAddress.getByName( monitor ).equals( ( (InetSocketAddress) client.getRemoteAddress() ).getAddress() ) )
					return true;
			}
			catch ( IOException e )
			{
			}
		}
		return false;
	}

	private void handleIncomingMessage( String message )
	{
		POSRemoteCommand cmd = BaseElvis.gson.fromJson( message, POSRemoteCommand.class );
		
		// Each session whose user matches the operator is unlocked. The unknown-command warning is
		// logged once per session, and nothing is logged if no sessions are open.
		for(Map.Entry<JettyWebSocket, MainElvis> entry: WsServer.MainElvisTable.entrySet())
		{
			Sam_2 sam = (Sam_2) entry.getValue();
			BaseElvis.logger.info( "############### MESSAGGIO: " + cmd.action + " per OP " + cmd.operatorId + " - SAM OP:" + sam.userId );
			if(cmd.action.equals( "POS.unlock" ))
			{
				if(sam.userId != null && sam.userId.equals( cmd.operatorId ))
					sam.supervisor.promptForControl(true);
			}
			else
				BaseElvis.logger.warning( "MONITOR UNKNOWN COMMAND !" );
		}
	}
}
