/*
 * Starts and stops the SAM service in three ways: main runs it in a plain JVM with a shutdown
 * hook, windowsService takes a start or stop command from procrun or jsvc, and the commons-daemon
 * Daemon methods let jsvc drive init, start and stop. Each path reaches initialize, which loads
 * settings into Parms, runs a websocket server during startup, connects to YB and ensures a
 * housekeeping scheduler row. It then swaps to a second websocket server on the same port before
 * creating monitors, beacons, loyalty clients and an HTTP server. terminate stops whichever of
 * these exist, and static fields such as logger, kioskMap and InitStatus are shared across the
 * package.
 */
package Sam;

import zenvifen.BaseElvis;
import zenvifen.DeviceId;
import zenvifen.ElvisLogger;
import zenvifen.LoadPropFromDb;
import zenvifen.Scheduler;
import zenvifen.SendYB;
import zenvifen.ServerRT;
import zenvifen.Versioning;
import zenvifen.amacraiFidelity.AmacraiFidelityClient;
import zenvifen.ditech.DiTechFidelityClient;
import zenvifen.eurecart.EureCartClient;
import zenvifen.eurecartStoreManager.EureCartSMClient;
import zenvifen.tradelinkFidelity.TradelinkFidelityClient;

import quareTia.QuareTiaHTTPServer;

import welraRo.Beacon;
import welraRo.BeaconClient;
import welraRo.BeaconServer;
import welraRo.BeaconStatus;
import welraRo.MasterOfflineHandler;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import jwebsocket.WsServer;

import monitor.MonitorNotificationClient;
import monitor.NIOMonitorClient;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;

public class SamMain implements Daemon {

	/**
	 * Single shared instance used by windowsService, so a stop command acts on the same object
	 * whose windowsStart loop is waiting on its monitor.
	 */
	private static SamMain samMain = new SamMain();
	private boolean stopped = false;

	/**
	 * Stays null until initialize runs, which is why windowsService checks it before logging the
	 * command.
	 */
	public static ElvisLogger logger;

	/**
	 * Maps a token to a kiosk and cell Sam_2 pair; SamPair.getKiosk(String) and getCell(String)
	 * read it and return null for an unknown token.
	 */
	public static ConcurrentHashMap<String, SamPair> kioskMap = new ConcurrentHashMap<String, SamPair>();

	public WsServer wsServer;

	Queue<String> myQ = new LinkedList<String>();
	int cnt = 0;
	public YBWait ybWaitCallBack = new YBWait();

	public static Scheduler scheduler;
	public static ClosePeriodAction closePeriodAction;

	public static ServerRT srt;
	/**
	 * Moves through Connecting to Background Services..., Starting scheduler, Completing
	 * initialization and Ready during initialize; SamStartup reports the current value every five
	 * seconds.
	 */
	public static String InitStatus = "Initialization";

	public static MonitorNotificationClient monitorNotification = null;
	public static NIOMonitorClient monitorClient = null;
	public static NIOMonitorClient serverMonitorClient = null;

	public static BeaconServer beaconServer = null;
	public static BeaconClient beaconClient = null;
	public static BeaconStatus beaconStatus;

	public static DiTechFidelityClient ditechFidClient = new DiTechFidelityClient();
	public static EureCartClient eureCartClient = new EureCartClient();
	public static EureCartSMClient eureCartSMClient = new EureCartSMClient();
	public static TradelinkFidelityClient tradelinkFidClient = new TradelinkFidelityClient();
	public static AmacraiFidelityClient amacraiFidClient = new AmacraiFidelityClient();
	public static QuareTiaHTTPServer _quareTiaHTTPServer = null;
	public static Sam_2 _quareTiaSession = null;

	public static void windowsService(String args[]) {
		// The program parameter "args[0]" can be "start" or "stop",
		// depending on what do you want the service
		// (the procrun or jsvc) to do with it.
		String cmd = "start";
		if (args.length > 0) {
			cmd = args[0];
			if (null != logger) {
				logger.info("cmd=" + cmd);
			}
		}

		// Any command other than start, including a misspelled one, goes to windowsStop; with no
		// arguments the default is start.
		if ("start".equals(cmd)) {
			samMain.windowsStart();
		} else {
			samMain.windowsStop();
		}
	}

	// method that is launched when jsvc or procrun start SAM
	public void windowsStart() {
		// _init has an empty body, so all setup happens in initialize.
		_init();
		initialize(); // initialize will set up your application with callings

		// to another methods like to set up a socket server, or a database, etc
		while (!samMain.isStopped()) {
			synchronized (this) {
				try {
					this.wait(60000);
				} catch (InterruptedException ex) {
				}
			}

		}
	}

	private boolean isStopped() {
		return stopped;
	}

	/**
	 * Sets stopped and calls terminate(), so the wait loop in windowsStart() ends after this
	 * returns.
	 */
	public void windowsStop() {
		stopped = true;
		terminate();
		synchronized (this) {
			this.notify();
		}
	}

	/**
	 * commons-daemon calls init, then start, then stop and destroy; destroy has nothing to release
	 * because terminate already runs in stop.
	 */
	public void init(DaemonContext arg0) throws DaemonInitException, Exception {
		_init();
	}

	public void start() {
		initialize();
	}

	@Override
	public void stop() {
		stopped = true;
		terminate();
	}

	@Override
	public void destroy() {
	}

	private void _init() {

	}

	private void initialize() {

		logger = new ElvisLogger("SAM");

		logger.info("Call WsServer");

		loadSamConfig("sam.properties", null);

		// Exits with status 7 before any server is started, so terminate has nothing created by
		// this run to stop.
		if (Parms._shouldTerminate) {
			BaseElvis.logger.info("Terminating because _shouldTerminate is TRUE in swdist.application_config. Goodbye!");
			terminate();
			System.exit(7);
		}

		// This first server names Sam.SamStartup as its handler class and runs only while YB
		// connects and the scheduler starts; it is replaced at the end of setup.
		wsServer = new WsServer(logger, Parms.web_socket_port, "Sam.SamStartup");

		logger.info("Out of WsServer");
		wsServer.start();
		logger.info("WsServer Started");
		InitStatus = "Connecting to Background Services...";
		logger.info("Connecting to YB...");
		BaseElvis.connectToYb(null);
		logger.info("YB Connect Done!");

		// Inserts the housekeeping row only when no unprocessed one exists, so restarts do not add
		// duplicate rows.
		if (Parms.doHouseKeeping) {
			if (existsSamHouseKeeping()) {
				logger.info("HouseKeeping record for SAM present");
			} else {
				insertSamHouseKeeping();
			}
		}

		InitStatus = "Starting scheduler";
		scheduler = new Scheduler("SAM,CLOSEPERIOD,PERIODCTL");
		scheduler.start(); // start the jobs scheduler
		logger.info("Scheduler started");
		InitStatus = "Completing initialization";

		logger.info("Startup at 1");

		// create the dir log if not exists
		File dir = new File("log");
		dir.mkdir();
		logger.info("Startup at 2");

		logger.info("Startup at 3");
		BaseElvis.setYBWaitCallBack(ybWaitCallBack);
		logger.info("Startup at 4");
		InitStatus = "Ready";

		// Both servers use Parms.web_socket_port, so the startup server is stopped before the
		// Sam.Sam_2 server is created on the same port.
		wsServer.stopAll();
		logger.info("Startup at 5");
		logger.info("Wait connection....");
		wsServer = new WsServer(logger, Parms.web_socket_port, "Sam.Sam_2");
		logger.info("Starting websocket thread");

		wsServer.start();

		logger.info("WS Started");

		Beacon.initialize();

		logger.info("Starting MonitorNotification...");
		monitorNotification = new MonitorNotificationClient();

		// Each monitor client is created only for a non-empty address and always uses port 37777;
		// a skipped client stays null and terminate passes over it.
		if ((null != Parms.monitorAddress && !"".equals(Parms.monitorAddress))) {
			logger.info("Starting MonitorClient...");
			monitorClient = new NIOMonitorClient(Parms.monitorAddress, 37777);
		}

		if ((null != Parms.serverMonitorAddress && !"".equals(Parms.serverMonitorAddress))) {
			logger.info("Starting ServerMonitorClient...");
			serverMonitorClient = new NIOMonitorClient(Parms.serverMonitorAddress, 37777);
			serverMonitorClient.isServer = true;
		}

		// Beacon client and server both use port 12030; terminate repeats this same condition
		// before stopping them.
		if ((Parms.useBeacon) && (!"".equals(Parms.slaveAddress))) {
			logger.info("Starting BeaconClient");
			beaconClient = new BeaconClient(Parms.slaveAddress, 12030, 2000);
			logger.info("Starting BeaconServer");
			beaconServer = new BeaconServer(12030, 4000, new MasterOfflineHandler());
		}

		// Parms.deviceId may already have been replaced by ELVIS_DEVICE_ID in loadSamConfig.
		setzReadStore(Parms.deviceId);

		wakeUpDigitalCouponService();

		// Amacrai uses its own loyaltyHTTPApiTimeout while EureCart uses the general
		// httpConnectionTimeout.
		AmacraiFidelityClient.setBaseAPIUrl(Parms.loyaltyHTTPApiURL);
		amacraiFidClient.useYB(Parms.loyaltyHTTPApiUseYB);
		amacraiFidClient.setHttpConnTimeout(Parms.loyaltyHTTPApiTimeout);

		EureCartClient.setBaseAPIUrl(Parms.eureCartAPIUrl);
		eureCartClient.useYB(Parms.eureCartUseYB);
		eureCartClient.setHttpConnTimeout(Parms.httpConnectionTimeout);

		_quareTiaHTTPServer = new QuareTiaHTTPServer();
		_quareTiaHTTPServer.start();

	}

	public static void wakeUpDigitalCouponService() {
		/**
		 * Perform fake call to digital coupon service to avoid issue in IIS.
		 * 
		 * With IIS/.NET, the first connection attempt can take up to 40 seconds
		 * to establish. This delay is present only on the first connection.
		 * After the first connection latency is at expected value.
		 */
		if (null != Parms.diTechAPIUrl && !"".equalsIgnoreCase(Parms.diTechAPIUrl)) {
			// The DiTech base, coupon emit and coupon redeem URLs are set only when diTechAPIUrl
			// is non-empty, and only then is the warm-up call made with placeholder -1 arguments
			// and its result discarded.
			DiTechFidelityClient.setBaseAPIUrl(Parms.diTechAPIUrl);
			ditechFidClient.useYB(Parms.diTechUseYB);
			DiTechFidelityClient.setbaseDCEmitApiUrl(Parms.diTechDCEmitAPIUrl);
			DiTechFidelityClient.setbaseDCRedeemApiUrl(Parms.diTechDCRedeemAPIUrl);
			BaseElvis.logger.info("Perform fake request to initialize DiTech IIS connection (first request may take up to 40 seconds)");
			ditechFidClient.onCheckFixValueDigitalCoupons("-1", "-1", -1, -1, -1, -1);
		}
	}

	/**
	 * Returns true only when the query succeeds and the EXISTS value comes back as t; a failed
	 * query counts as absent, so an insert is then attempted.
	 */
	private boolean existsSamHouseKeeping() {
		final String sql = "SELECT EXISTS(SELECT * FROM system.scheduler WHERE sz_task_owner = 'SAM' AND sz_class_name = 'Sam.ClosePeriodAction' and bl_processed = 0)";
		String q_result = SendYB.execute(1002, sql, null);

		if (BaseElvis.isQueryResultOk(q_result) && q_result.equalsIgnoreCase("t")) {
			return true;
		}
		return false;
	}

	private void insertSamHouseKeeping() {

		// If date formatting throws, correctDate stays empty and the scheduled time becomes a
		// space followed by houseKeepingTime.
		String correctDate = "";

		try {
			Date date = new Date();
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			correctDate = dateFormat.format(date);

		} catch (Exception e) {
		}

		// Company, logo and store ids are all derived from Parms.deviceId through nested
		// subqueries on system.devices, system.store and system.logos. The scheduled time is
		// today's yyyy-MM-dd date, a space and Parms.houseKeepingTime, so a time of 03:00 gives
		// today at 03:00. Owner SAM and class Sam.ClosePeriodAction match what
		// existsSamHouseKeeping looks for.
		final String sql = "INSERT INTO system.scheduler VALUES (DEFAULT,"
				+ "(SELECT c.n0_company_id FROM system.companies c join system.logos lo ON (c.n0_company_id = lo.n0_company_id) "
				+ "WHERE lo.n0_logo_id = " + "(SELECT n0_logo_id FROM system.store where n0_store_id = "
				+ "(SELECT n0_store_id from system.devices WHERE n0_device_id = " + Parms.deviceId
				+ "))),"

				+ "(SELECT l.n0_logo_id FROM " + "system.logos l join system.store s "
				+ "ON (l.n0_logo_id = s.n0_logo_id) " + "WHERE s.n0_store_id = "
				+ "(SELECT n0_store_id from system.devices WHERE n0_device_id = " + Parms.deviceId + ")),"
				+ "(SELECT n0_store_id FROM system.devices WHERE n0_device_id = " + Parms.deviceId + "),"
				+ "0," + "'HouseKeeping from SAM'" + "," + "'Sam.ClosePeriodAction'," + "'schedulerHousekeeping'"
				+ ",'0','" + correctDate + " " + Parms.houseKeepingTime + "',0,0,'1,0,0'," + "null,"
				+ "null," + "'SAM'," + "0," + "0)";

		logger.info("HouseKeeping Query: " + sql);
		String q_result = SendYB.execute(1002, sql, null);

		// A null result or one flagged by isQueryError is only logged; startup continues either
		// way.
		if (q_result != null && !BaseElvis.isQueryError(q_result)) {
			logger.info("HouseKeeping record for SAM inserted");
		} else {
			logger.warning("HouseKeeping record for SAM not Inserted ERROR");

		}

	}

	/**
	 * Fills the :<deviceId> placeholder of the shared query, then parses the reply: text
	 * containing = yields the part after the first =, so store_id=12 gives 12; otherwise the whole
	 * reply is parsed. A failed query or unparsable reply returns 0, which setzReadStore treats as
	 * not found.
	 */
	public int getStoreFromByDeviceId(int deviceId) {

		String response = "";

		String sqlstatement = DeviceId.queryGetStoreFromDeviceId.replaceAll(":<deviceId>", deviceId + "");

		int ret = 0;

		response = SendYB.execute(1002, sqlstatement, null);

		if (BaseElvis.isQueryResultOk(response)) {
			try {
				String[] splitted = response.split("=");
				if (splitted.length > 1) {
					ret = Integer.parseInt(splitted[1]);
				} else {
					ret = Integer.parseInt(response);
				}
			} catch (Exception e) {
				logger.logException(e);
			}
			return ret;
		} else {
			logger.warning("query GetStore From DeviceId store not found " + response);
		}
		return 0;
	}

	/**
	 * With a null virtualDeviceId properties load for device 0, otherwise for the parsed id, where
	 * a non-numeric id throws NumberFormatException to the caller. Parms is updated only when
	 * loading reports success. A non-empty ELVIS_DEVICE_ID then overrides both zreadDeviceId and
	 * deviceId; a non-numeric value is logged as severe and leaves them unchanged.
	 */
	public static void loadSamConfig(String path, String virtualDeviceId) {
		
		LoadPropFromDb loadPropFromDb = new LoadPropFromDb();

		if (null == virtualDeviceId) {
			boolean response = loadPropFromDb.LoadProperties(path, "SAM", null, 0, logger);
			if (response) {
				loadPropFromDb.applyProperties(Parms.class);
			}

		} else {
			int intDeviceId = Integer.parseInt(virtualDeviceId);
			boolean response = loadPropFromDb.LoadProperties(path, "SAM", null, intDeviceId, logger);
			if (response) {
				loadPropFromDb.applyProperties(Parms.class);
			}
		}

		try {
			if (System.getenv("ELVIS_DEVICE_ID") != null) {
				if (!System.getenv("ELVIS_DEVICE_ID").equalsIgnoreCase("")) {
					final String deviceId = System.getenv("ELVIS_DEVICE_ID");
					Parms.zreadDeviceId = Integer.parseInt(deviceId);
					Parms.deviceId = Parms.zreadDeviceId;
				}
			}
		} catch (Exception e) {
			logger.severe(e.getMessage());
		}
	}

	/**
	 * Runs only when ELVIS_DEVICE_ID is set and non-empty; a lookup result of 0 keeps the previous
	 * zreadStoreId, which is logged in both cases.
	 */
	private void setzReadStore(int deviceId) {
		if (System.getenv("ELVIS_DEVICE_ID") != null) {
			if (!System.getenv("ELVIS_DEVICE_ID").equalsIgnoreCase("")) {
				int tmpStoreId = getStoreFromByDeviceId(deviceId);
				if (tmpStoreId != 0) {
					Parms.zreadStoreId = getStoreFromByDeviceId(deviceId);
				}
				logger.warning("zreadStoreId " + Parms.zreadStoreId);
			}
		}

	}

	/**
	 * Every resource is checked for null because it may not have been created yet or is created
	 * only under some settings.
	 */
	public void terminate() {
		if (null != wsServer) {
			wsServer.stopAll();
		}
		if (null != monitorNotification) {
			logger.info("Stopping MonitorNotification...");
			monitorNotification._stop();
		}
		if (null != monitorClient) {
			logger.info("Stopping MonitorClient...");
			monitorClient._stop();
		}
		if (null != serverMonitorClient) {
			logger.info("Stopping ServerMonitorClient...");
			serverMonitorClient._stop();
		}
		if ((Parms.useBeacon) && (!"".equals(Parms.slaveAddress))) {
			logger.info("Stopping BeaconClient...");
			if (null != beaconClient) {
				beaconClient._stop();
			}
			logger.info("Stopping BeaconServer...");
			if (null != beaconServer) {
				beaconServer._stop();
			}
		}
		// Exceptions from stopping the HTTP server are dropped so they do not propagate out of
		// terminate.
		if (null != _quareTiaHTTPServer) {
			try {
				_quareTiaHTTPServer._stop();
			} catch (Exception e) {
				// ignore exceptions
			}
		}
	}

	/**
	 * Shutdown hook thread named Terminator2; main registers it so a JVM exit calls stop on the
	 * daemon, and any exception is printed rather than thrown.
	 */
	public class Shutdown extends Thread {

		Daemon d;

		public Shutdown(Daemon s) {
			setName("Terminator2");
			d = s;
		}

		public void run() {
			BaseElvis.logger.info("Terminating");
			try {
				d.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses its own SamMain rather than the samMain field, skips _init, and keeps the main thread
	 * alive with one-second sleeps; the process ends only through System.exit or a signal, which
	 * runs the Shutdown hook.
	 */
	public static void main(String args[]) {
		Versioning.show();
		SamMain sam = new SamMain();

		Runtime.getRuntime().addShutdownHook(sam.new Shutdown(sam));
		sam.initialize();
		BaseElvis.logger.info("Ready");
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {

			}
		}
	}

}
