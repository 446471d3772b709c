// Stand-in: base of the JavaPOS device stand-ins (no hardware). As the proxy's handler it runs the device's own
// public method of the same signature; otherwise a one-argument setXxx stores property Xxx and a no-argument
// getXxx reads it back (zero/false/"" if never set); other methods do nothing. Like a device it refuses methods
// while not enabled, and fires events on its own thread. Input a person gives (barcodes, coins, drawer closing)
// comes as text lines on 127.0.0.1:<stubs.jpos.port, 4104>, e.g. echo "scan 8001234567895" >/dev/tcp/127.0.0.1/4104;
// readable output goes to files in <stubs.jpos.dir, /tmp>.
package stubs.jpos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

public class StubService implements InvocationHandler {
	static final Set<String> ANY_STATE = Set.of("open", "close", "claim", "release", "deleteInstance");
	static final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "jpos-stub-events");
		t.setDaemon(true);
		return t;
	});
	static ServerSocket input;
	final Map<String, Object> props = new ConcurrentHashMap<>();
	EventCallbacks cb;
	boolean claimed, enabled;

	public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
		if (m.getDeclaringClass() == Object.class)
			return m.invoke(this, a);
		String n = m.getName();
		int len = a == null ? 0 : a.length;
		boolean property = n.startsWith("get") && len == 0 || n.startsWith("set") && len == 1;
		// Getters and setters pass even while closed here; JavaPOS refuses them with JPOS_E_CLOSED
		// until open.
		if (!enabled && !property && !ANY_STATE.contains(n))
			throw new JposException(JposConst.JPOS_E_DISABLED, n + ": device not enabled");
		try {
			return getClass().getMethod(n, m.getParameterTypes()).invoke(this, a);
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		if (n.startsWith("set") && len == 1) {
			props.put(n.substring(3), a[0]);
			return null;
		}
		Object v = n.startsWith("get") && len == 0 ? props.get(n.substring(3)) : null;
		Class<?> r = m.getReturnType();
		if (v != null || !r.isPrimitive() && r != String.class)
			return v;
		return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == String.class ? "" : null;
	}

	public void open(String name, EventCallbacks cb) {
		this.cb = cb;
		listen();
	}

	public void close() {
		claimed = enabled = false;
		cb = null;
	}

	/**
	 * Always succeeds and ignores the timeout; JavaPOS throws JPOS_E_TIMEOUT when another
	 * application keeps the device claimed.
	 */
	public void claim(int timeout) {
		claimed = true;
	}

	public void release() {
		claimed = enabled = false;
	}

	public void setDeviceEnabled(boolean on) throws JposException {
		if (!claimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "device not claimed");
		boolean was = enabled;
		enabled = on;
		if (on && !was && Integer.valueOf(1).equals(props.get("PowerNotify")))
			status(JposConst.JPOS_SUE_POWER_ONLINE);
	}

	public boolean getDeviceEnabled() {
		return enabled;
	}

	public boolean getClaimed() {
		return claimed;
	}

	/**
	 * Never BUSY or ERROR here, unlike a JavaPOS service during asynchronous output or after a
	 * failure.
	 */
	public int getState() {
		return cb == null ? JposConst.JPOS_S_CLOSED : JposConst.JPOS_S_IDLE;
	}

	public int getDeviceServiceVersion() {
		return 1014000;
	}

	public void deleteInstance() {
	}

	void status(int s) {
		EventCallbacks c = cb;
		if (c != null)
			events.execute(() -> c.fireStatusUpdateEvent(new StatusUpdateEvent(c.getEventSource(), s)));
	}

	void data(int s) {
		EventCallbacks c = cb;
		if (c != null)
			events.execute(() -> c.fireDataEvent(new DataEvent(c.getEventSource(), s)));
	}

	/** One line of a person's input: the first word and the rest; each device takes the words it knows. */
	void input(String cmd, String arg) {
	}

	static void out(String file, String text, boolean append) {
		try {
			Files.writeString(Paths.get(System.getProperty("stubs.jpos.dir", "/tmp"), file), text, StandardOpenOption.CREATE,
					append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static synchronized void listen() {
		if (input != null)
			return;
		try {
			input = new ServerSocket(Integer.getInteger("stubs.jpos.port", 4104), 5, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		Thread t = new Thread(() -> {
			while (true)
				try {
					Socket s = input.accept();
					new Thread(() -> {
						try (BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
							for (String l; (l = r.readLine()) != null;) {
								String[] w = l.trim().split("\\s+", 2);
								for (StubService d : StubFactory.devices.values())
									d.input(w[0], w.length > 1 ? w[1] : "");
							}
						} catch (IOException e) {
						}
					}).start();
				} catch (IOException e) {
					return;
				}
		}, "jpos-stub-input");
		t.setDaemon(true);
		t.start();
	}
}
