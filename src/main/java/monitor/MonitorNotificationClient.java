/*
 * Sends state notifications over UDP to two monitors: a SAM customer display on the loopback
 * address, and a transaction monitor whose address and port come from Parms. The thread started by
 * the constructor sends a NOTIFY heartbeat whenever no SAM message has gone out for
 * samNotifyTimeout milliseconds. It sends one per MainElvis thread in WsServer's table, or one
 * without state when the table is empty. sendNotification lets other code push a command at once.
 * It shares the lazily opened sockets and the lastSAMNotify timestamp with the heartbeat, so a
 * recent push delays the next heartbeat.
 */
package monitor;

import Sam.Parms;
import Sam.Plu;
import Sam.Sam_2;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.states.SAMState;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;

import jwebsocket.JettyWebSocket;
import jwebsocket.WsServer;

public class MonitorNotificationClient extends Thread
{
	private DatagramSocket	samMonitorClient	= null;
	private DatagramSocket	xactMonitorClient	= null;
	private InetAddress		xactMonitorAddress	= null;
	private int				xactMonitorPort		= -1;
	private boolean			stopped				= false;
	/**
	 * Time of the last SAM send; it is updated only after a packet has actually been sent.
	 */
	private Long			lastSAMNotify		= 0L;
	private int				samNotifyTimeout	= 2000;

	/**
	 * The port is the base port plus the camera id, so base 5000 and camera 3 give 5003. If the
	 * address lookup throws, the port line is skipped and the port stays -1.
	 */
	public MonitorNotificationClient ()
	{
		try
		{
			xactMonitorAddress = InetAddress.getByName( Parms.xactMonitorAddress );
			xactMonitorPort = Parms.baseXactMonitorPort + Parms.xactMonitorCameraId;
		}
		catch ( Exception e )
		{
		}
		
		// The thread starts inside the constructor, so run may begin before the caller holds the
		// reference.
		start();
	}

	public void _stop()
	{
		stopped = true;
	}

	public void run()
	{
		while ( !stopped )
		{
			Long now = System.currentTimeMillis();

			// in case of system clock reset
			if ( now < lastSAMNotify )
				lastSAMNotify = now - samNotifyTimeout;

			// For example, after the clock jumps back to now = 50000, the reset sets lastSAMNotify
			// to 48000; 48000 + 2000 < 50000 is false, so the heartbeat waits for the next pass.
			// Otherwise a send happens once the gap exceeds 2000 ms.
			if ( lastSAMNotify + samNotifyTimeout < now )
			{
				if ( WsServer.MainElvisTable.entrySet().isEmpty() )
				{
					sendToSAMMonitor( "NOTIFY", null );
				}
				else
				{
					Iterator<Map.Entry<JettyWebSocket, MainElvis>> iterator = WsServer.MainElvisTable
							.entrySet().iterator();
					while ( iterator.hasNext() )
					{
						Map.Entry<JettyWebSocket, MainElvis> entry = iterator.next();
						// The values in the table must be Sam_2 instances for this cast to
						// succeed.
						Sam_2 sam = (Sam_2) entry.getValue();

						sendToSAMMonitor( "NOTIFY", sam );
					}
				}
			}

			try
			{
				// The 100 ms pause bounds how late a heartbeat can be and keeps the loop from
				// spinning.
				Thread.sleep( 100 );
			}
			catch ( InterruptedException e )
			{
			}
		}
	}

	/**
	 * Only a PLU command, which carries parms, goes to the transaction monitor. Every command also
	 * goes to the SAM monitor, which receives the state of sam but not parms.
	 */
	public void sendNotification( String command, JsonObjectNodeBuilder parms, Sam_2 sam )
	{
		try
		{
			if ( "PLU".equals( command ) )
			{
				MonitorNotification notification = new MonitorNotification( command, parms, null );
				sendToXACTMonitor( command, notification, sam );
			}

			sendToSAMMonitor( command, sam );

		}
		catch ( Exception e )
		{
		}
	}

	private void sendToXACTMonitor( String command, MonitorNotification notification, Sam_2 sam )
	{
		// A negative camera id turns this monitor off completely.
		if ( Parms.xactMonitorCameraId < 0 )
		{ // disabled
			return;
		}

		// The socket is opened on first use and reopened if it was closed; if opening fails, the
		// send below throws and the error is only logged.
		if ( xactMonitorClient == null || xactMonitorClient.isClosed() )
		{
			try
			{
				BaseElvis.logger.info( "Starting UDP XACT Monitor Notification Client..." );
				xactMonitorClient = new DatagramSocket();
			}
			catch ( IOException e )
			{
				BaseElvis.logger.warning( "Error opening UDP XACT Monitor Notification Client..." );
				BaseElvis.logger.logException( e );
			}
		}

		try
		{
			BaseElvis.logger.info( "Sending message to UDP XACT Monitor..." );

			byte[] dataToSend = notification.getJSON().getBytes();

			DatagramPacket message = new DatagramPacket(
					dataToSend,
					dataToSend.length,
					xactMonitorAddress,
					xactMonitorPort );

			xactMonitorClient.send( message );

		}
		catch ( Exception e )
		{
			BaseElvis.logger.logException( e );
		}
	}

	/**
	 * When the display is disabled, this returns before lastSAMNotify is updated, so the heartbeat
	 * check passes and logs the disabled message on every 100 ms pass.
	 */
	private void sendToSAMMonitor( String command, Sam_2 sam )
	{
		if ( !Parms.useMonitorCustomerDisplay )
		{
			BaseElvis.logger.info( "SAMMonitorCustomerDisplay is disabled" );
			return;
		}

		if ( samMonitorClient == null || samMonitorClient.isClosed() )
		{
			try
			{
				BaseElvis.logger.info( "Starting UDP SAM Monitor Notification Client..." );
				samMonitorClient = new DatagramSocket();
			}
			catch ( IOException e )
			{
				BaseElvis.logger.warning( "Error opening UDP SAM Monitor Notification Client..." );
				BaseElvis.logger.logException( e );
			}
		}

		try
		{
			BaseElvis.logger.finest( "Sending message to UDP SAM Monitor command is [" + command + "]" );

			byte[] dataToSend;

			// Without a sam, the notification carries no state and its guiMessage is null.
			if ( sam == null )
			{
				MonitorNotification notification = new MonitorNotification( command, null, null );
				dataToSend = notification.getJSON().getBytes();
			}
			else
			{
				SAMState state = getSAMState( sam );

				MonitorNotification notification = new MonitorNotification( command, null, state );
				dataToSend = notification.getJSON().getBytes();
			}

			InetAddress localhost = InetAddress.getByName( "127.0.0.1" );

			DatagramPacket message = new DatagramPacket(
					dataToSend,
					dataToSend.length,
					localhost,
					17393 );

			samMonitorClient.send( message );

			// Set only after a successful send, so a failed send is tried again on the next
			// heartbeat pass.
			lastSAMNotify = System.currentTimeMillis();
		}
		catch ( Exception e )
		{
			BaseElvis.logger.logException( e );
		}
	}

	/**
	 * Copies a snapshot of sam's transaction into a SAMState for Gson; the device fields keep
	 * their defaults when device_id is null.
	 */
	private SAMState getSAMState( Sam_2 sam )
	{
		SAMState state = new SAMState();

		state.operatorId = sam.userId;

		if ( sam.device_id != null )
		{
			state.deviceId = sam.device_id.deviceid;
			state.deviceNumber = sam.device_id.devicenumber;
			state.deviceType = sam.device_id.devicetype;
			state.serialNumber = sam.device_id.szserialnumber;
		}

		// numberOfItems comes from the manager's own count, while the cart below skips empty and
		// voided slots, so the two can differ.
		state.numberOfItems = sam.T_Manager.getItemCount();

		for ( Plu p : sam.T_Manager.pluArray )
		{
			if ( p == null || p.voided )
				continue;

			state.cart.add( p.asSlimPlu() );
		}

		state.transactionNumber = sam.T_Manager.getTransactionNumber();
		state.transactionTotal = sam.T_Manager.getNetTotal();

		// The reported discount adds the refund item discount to the total discount.
		state.transactionTotalDiscount = sam.T_Manager.getTotalDiscount()
				+ sam.T_Manager.getDiscRefundItem();

		state.status = sam.T_Manager.getSamStatus();
		state.error = sam.T_Manager.getSamError();
		state.errorLevel = sam.T_Manager.getSamErrorLevel();

		return state;
	}
}
