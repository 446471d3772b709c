package zenvifen;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

import jwebsocket.JettyWebSocket;
import jwebsocket.JsonFactory;

/**
 * <p>
 * Title: MainElvis
 * </p>
 * <p>
 * Description: Extends the thread class, 1 thread for each Client connection.
 * <p>
 * </p>
 */

public class MainElvis extends Thread {
	private boolean stopped = false;
	private int mgrID = 0;
	public String myName;
	/**
	 * Static and shared: each constructor call overwrites it for every instance.
	 */
	public static ElvisLogger logger;
	public static EmailAlert emailAlert = new EmailAlert();
	public JettyWebSocket socket;
	public boolean theLogger = false;
	Map.Entry<JettyWebSocket, MainElvis> toKill;

	// for shared Data
	public LinkedBlockingDeque<String> myQ = new LinkedBlockingDeque<String>();

	public JsonFactory jsonFactory = new JsonFactory();
	public ScannerCallBack scannerCallBack = new ScannerCallBack();

	public boolean bBarSelfActive = true;
	public boolean bPaymentInProgress = false;

	public boolean storeManager = false;
	public boolean superUser = false;

	public int deviceType = 1;
	
	public int operatorRequester = 0;
	public int storeNumber = 0;
	public int operator_id = -1;
	public int m_vatExemptRate = -1;
	public String m_vatExemptDescr = null;

	public void setStoreManagerID(int id) {
		mgrID = id;
	}

	public int getStoreManagerID() {
		return mgrID;
	}

	/**
	 * MainThread constructor
	 * 
	 * @param String
	 *            logName - The logical name for the ws object
	 * @param ElvisLogger
	 *            l - the logger
	 * 
	 */
	public MainElvis(String logName, ElvisLogger l) {
		// Name is used as given, with none of the PIM/SAM handling.
		this.setName(logName);
		logger = l;
		myName = logName;
	}

	/**
	 * MainThread constructor
	 * 
	 * @param String
	 *            logName - The logical name for the ws object
	 * @param ElvisLogger
	 *            l - the logger
	 * 
	 * @param JettyWebSocket
	 *            s - the calling Jetty Web Socket
	 * 
	 */
	public MainElvis(String logName, ElvisLogger l, JettyWebSocket s) {
		// PIM prefixes the default thread name, SAM keeps the default one,
		// any other name is used as is.
		if ("PIM".equals(logName)) {
			// The default name keeps its counter, so "Thread-3" becomes "PIMThread-3".
			this.setName("PIM" + this.getName());
		} else if ("SAM".equals(logName)) {
			// in SAM !
		} else {
			this.setName(logName);
		}
		logger = l;
		myName = logName;
		socket = s;
	}

	/**
	 * Read stopped status
	 * 
	 * @return boolean
	 */

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * You can call it to terminate the current thread
	 */
	public void _stop() {
		// Set before interrupting, so the woken thread already sees the stop request.
		stopped = true;
		MainElvis.logger.warning("--------- thread stopped and no more alive ----------");
		// The flag alone would not wake a thread blocked in a wait such as myQ.take(); interrupt()
		// does.
		this.interrupt();
	}

	/**
	 * Called When a ForceOFF has been issued at store level.
	 * 
	 * @param ws
	 */
	public void ForceOff(MainElvis ws) {
		MainElvis.logger.info("FORCE OFF Going to invoke _stop");
		// Stops the given thread, which need not be this one.
		ws._stop();
	}

	public void sendMessageJs(String s) throws IOException {
		// The first constructor leaves socket null; the message is then logged and dropped without
		// an exception.
		if (socket == null) {
			MainElvis.logger.severe("sendMessageJs: socket is null");
			return;
		}
		socket.send(s);
	}

}
