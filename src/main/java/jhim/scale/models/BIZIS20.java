/*
 * Drives a networked scale over TCP. The constructor starts a connection thread that pings the
 * scale's address once a second and, while the scale is not online, calls init to open a socket
 * and start two threads. The ask thread writes a weight request every 100 ms. The listen thread
 * parses each reply line and passes stable weights to sendWeight. Every failure path marks the
 * scale offline, sends -1 and stops the scale, and the connection thread later reconnects once a
 * ping succeeds.
 */
package jhim.scale.models;

import zenvifen.BaseElvis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Properties;

import jhim.Jhim;
import jhim.JhimConfig;
import jhim.Scale;
import jhim.helpers.NetUtility;
import jhim.scale.ScaleModel;

public class BIZIS20 extends ScaleModel {
	
	Scale scale;
	Socket socket;
	PrintWriter socketWriter;
	BufferedReader socketReader;
	
	/**
	 * Holds the previous reading for the manual override check; -1 means no pending reading.
	 */
	int tempWeight = -1;
	
	/**
	 * Read from the ignoreWeightsLimit property, with 10 as the default.
	 */
	private int ignoreWeightsLimit = 10;
	String ip;
	int port;
	
	/**
	 * Missing or non-numeric port or ignoreWeightsLimit properties make parseInt throw before any
	 * thread starts; the socket itself is opened later by the connection thread.
	 */
	public BIZIS20(Properties props, Scale scale) throws UnknownHostException, IOException{
		
		this.setProperties(props);
		this.scale = scale;
		
		ip = getProperty("ip");
		port = Integer.parseInt(getProperty("port"));
		ignoreWeightsLimit = Integer.parseInt(getProperty("ignoreWeightsLimit", "10"));
		
		startConnectionThread();
	}

	@Override
	public void setZero() {
	}

	/**
	 * Clears the reader, writer and socket so that init always starts from a fresh socket; errors
	 * on close are ignored.
	 */
	private void resetSocket() {
		socketReader = null;
		socketWriter = null;

		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ex) {
			}
		}
		socket = null;
	}

	private void init() {
		try {
			// initialize connection
			BaseElvis.logger
					.finest("[SCALE][" + ip + "][" + getProperty("model") + "] >>> INIT");
			resetSocket();
			socket = new Socket();
			// The connect attempt gives up after 750 ms, and reads then time out after 5 s, so a
			// silent scale raises an IOException in the listen thread.
			socket.connect(new InetSocketAddress(ip, port), 750);
			socket.setSoTimeout(5000);
			scale.setOnlineState(true);
			socketReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			socketWriter = new PrintWriter(socket.getOutputStream(), true);

			// Both threads use socketReader and socketWriter, so they start only after those
			// fields are assigned.
			startListenThread();
			startAskThread();

		} catch (IOException ex) {
			BaseElvis.logger
					.finest("[SCALE][" + ip + "][" + getProperty("model") + "] >>> OFFLINE");
			scale.setOnlineState(false);

			sendWeight(-1);
			scale.stop();

		}
	}

	private void startConnectionThread() {
		scale.connectionThread = new Thread() {
			@Override
			public void run(){
				while (!isInterrupted() && !Jhim.instance.stopped) {
					if (NetUtility.isReachable(ip, 750)){
						BaseElvis.logger.fine("[SCALE][" + ip + "][" + getProperty("model")
								+ "] >>> PING SUCCESS");
						// Skipping init while online keeps a second socket and thread pair from
						// being opened on every successful ping.
						if (! scale.isOnline()){
							init();
						}
					} else {
						
						BaseElvis.logger.warning("[SCALE][" + ip + "][" + getProperty("model")
								+ "] >>> PING FAIL");
						
						scale.setOnlineState(false);
						sendWeight(-1);
						scale.stop();

					}
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				BaseElvis.logger.severe("Connection Thread has been killed!!!!!!!!!!!!!!!!!");
			}
		};
		scale.connectionThread.start();
	}

	private void startAskThread() {
		scale.askThread = new Thread() {
			@Override
			public void run(){
				// When the perform-init flag is set, the init command is sent once and the flag
				// cleared, followed by a 500 ms pause before the next request.
				while (!scale.askThread.isInterrupted() && !Jhim.instance.stopped) {
					try {

						byte[] ASK_CMD = { 0x71, 0x25, 0x0D, 0x0A };
						if (isPerformInitScale()) {
							initScale();
					        setPerformInitScale(false);  // disable recall initScale()
							Thread.sleep(500);
						}
						socketWriter.println(new String(ASK_CMD));
						BaseElvis.logger.finest("[SCALE][" + ip + "][" + getProperty("model")
								+ "] >>> ASKING WEIGHT");
						Thread.sleep(100);
					} catch (Exception e) {
						// Any failure here, including a write to a writer that resetSocket has
						// nulled, takes the scale offline, but the loop keeps running.
						try {

							BaseElvis.logger.severe("[SCALE][" + ip + "]["
									+ getProperty("model") + "] >>> OFFLINE");
							scale.setOnlineState(false);

							sendWeight(-1);
							scale.stop();
						} catch (Exception e1) {

						}
					}
				}
			}
		};
		scale.askThread.start();
	}

	private void startListenThread() {
		scale.listenThread = new Thread() {
			@Override
			public void run() {
				int weight = -1;
				while (!scale.listenThread.isInterrupted() && !Jhim.instance.stopped) {
					try {
						// At end of stream readLine returns null, and getBytes on it throws, which
						// sends control to the outer offline branch.
						byte[] line = socketReader.readLine().getBytes();
						
						BaseElvis.logger.finest("[SCALE][" + ip + "][" + getProperty("model")
								+ "] >>> RECEIVED DATA: " + new String(line));
						
						// Lines shorter than 10 bytes are ignored rather than treated as errors.
						if (line.length < 10) {
							Thread.sleep(10);
							continue;
						}

						// error frames: the scale is treated as offline
						if ((line[0] == 43) && (line[1] == 42)
							|| (line[0] == 43) && (line[1] == 34)
							|| (line[0] == 43) && (line[1] == 35)) {
							try {
								BaseElvis.logger.finest("[SCALE][" + ip + "]["
										+ getProperty("model") + "] >>> OFFLINE");
								scale.setOnlineState(false);
								sendWeight(-1);
								scale.stop();
								return;
							} catch (Exception e1) {
								BaseElvis.logger.logException(e1);
							}
						}
						// A frame with these bytes at positions 0 and 2 also ends the listen
						// thread after the scale is marked offline.
						if ((line[0] == 43) && (line[2] == 45)) {
							try {
								BaseElvis.logger.finest("[SCALE][" + ip + "]["
										+ getProperty("model") + "] >>> OFFLINE");
								scale.setOnlineState(false);
								sendWeight(-1);
								scale.stop();
								return;
							} catch (Exception e1) {
								BaseElvis.logger.logException(e1);
							}
						}

						try {
							// esaminiamo solo i 9 bytes che contengono il
							// valore del peso
							String rawValue = new String(Arrays.copyOfRange(line, 2, 11));
							// Bytes 2 to 10 hold the weight text, which is trimmed, stripped of
							// commas and multiplied by 10; for example "    1,250" becomes 1250
							// and then 12500.
							weight = 10 * Integer.parseInt(rawValue.trim().replace(",", ""));
						} catch (Exception e) {
							BaseElvis.logger.logException(e);
							Thread.sleep(10);
							continue;
						}
						// A parsed value of -1 is never forwarded.
						if (weight == -1) {
							BaseElvis.logger.finest("ESCO PERCHE WEIGHT = -1");
							Thread.sleep(10);
							continue;
						}

						// With override enabled, an unstable frame whose weight matches the
						// previous unstable frame is promoted to stable.
						if (!JhimConfig.disableScaleOverride) {
							if ((line[0] == 43) && (line[1] == 32 || line[1] == 40)) {
								BaseElvis.logger.finest("MANUAL SCALE OVVERRIDE ? tempWeight = "
										+ tempWeight + " - weight : " + weight);
								if (tempWeight != weight) {
									tempWeight = weight;
									BaseElvis.logger.finest(" SCALE WEIGHT CHANGED ");
								} else {
									// Setting line[1] to 41 lets the stable check below accept the
									// frame. Resetting tempWeight means a third identical reading
									// must match once more before it is promoted again. For
									// example, two readings of 500 promote the second one.
									line[1] = 41;
									tempWeight = -1;
									BaseElvis.logger.finest("MANUAL SCALE OVVERRIDE DONE!");
								}
							}
						} else {
							BaseElvis.logger.finest("SCALE (OVERRIDE OFF) ? tempWeight = "
									+ tempWeight + " - weight : " + weight);
							if (tempWeight != weight) {
								tempWeight = weight;
								BaseElvis.logger.finest(" SCALE WEIGHT CHANGED (OVERRIDE OFF) ");
							}
						}

						// A stable weight is forwarded only when it differs from the shared
						// Scale.lastWeight, or when Scale.sendWeightToSam forces a resend.
						if ((line[0] == 43) && (line[1] == 33)
								|| (line[0] == 43) && (line[1] == 41)) {
							if (weight != Scale.lastWeight || Scale.sendWeightToSam) {
								BaseElvis.logger.finest(" SCALE STABILE ");
								Scale.lastWeight = weight;
								scale.setCurrentWeight(Scale.lastWeight);
								BaseElvis.logger
										.info("  >>>>>>>>>>>>>>> SENDING TO SAM "
												+ Scale.lastWeight + "g - "
												+ "sendWeightToSam = "
												+ Scale.sendWeightToSam);
								sendWeight(weight);
							}
						}
						
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}

					} catch (Exception e) {
						try {

							BaseElvis.logger.finest("[SCALE][" + ip + "]["
									+ getProperty("model") + "] >>> OFFLINE");
							scale.setOnlineState(false);

							sendWeight(-1);
							scale.stop();
							
						} catch (Exception e1) {

							BaseElvis.logger.logException(e1);
						}
					}
				}			
			}
		};
		scale.listenThread.start();
	}

	/**
	 * Returns true only when the gap exceeds the limit; with a limit of 10, 500 against 510 gives
	 * false and 500 against 511 gives true.
	 */
	private boolean weightIsReallyChanged(int currweight, int lastWeight) {
		if (Math.abs(currweight - lastWeight) > ignoreWeightsLimit) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A failed write is logged and does not change the online state.
	 */
	private void initScale() {
		byte[] INIT_CMD = {113, 33, 13, 10};
		try {
			BaseElvis.logger.config("[SCALE] Sending INIT Command to scale");
			socketWriter.println(new String(INIT_CMD));
			BaseElvis.logger.config("[SCALE] INIT SUCCESSFULL!!!");
		} catch (Exception e) {
			BaseElvis.logger.severe("[SCALE] ERROR Sending INIT Command");
		}
	}
}
