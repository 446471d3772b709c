// Stand-in for the RT fiscal module (JSRT) and the RT server behind it, as the EPSON and NCR adapters
// use it: one XML command line per TCP connection on 127.0.0.1, one <response> back, then close.
// Per till it keeps the Z number, the next document number, the daily total (cents) and the hash
// chain of the registered documents; with a state file they survive restarts.
package servicestubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RtServerStub implements Runnable {

	static final String SERIAL = "99SRT000001";
	final ServerSocket server;
	final Properties state = new Properties();
	final Path stateFile;

	public RtServerStub(int port, Path stateFile) throws Exception {
		this.stateFile = stateFile;
		if (stateFile != null && Files.exists(stateFile))
			try (Reader r = Files.newBufferedReader(stateFile)) { state.load(r); }
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "rt-stub");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				String cmd = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
				new PrintWriter(s.getOutputStream(), true).println(handle(cmd));
			} catch (Exception e) {
				if (!server.isClosed()) e.printStackTrace();
			}
		}
	}

	public synchronized String handle(String cmd) throws Exception {
		Element root;
		try {
			root = DocumentHelper.parseText(cmd).getRootElement();
		} catch (Exception e) {
			return answer(false, "-98", "Malformed command", "");
		}
		if (root.getName().equals("setupJSRT")) {
			String url = root.element("info").attributeValue("URL", "");
			if (url.isEmpty()) return answer(false, "-95", "Wrong setup", "");
			return save("url", url, "");
		}
		if (root.getName().equals("infoJSRT")) {
			if (state.getProperty("url") == null) return answer(false, "-96", "JSRT setup missing", "");
			return answer(true, "0", "OK", "<SRTOnline>true</SRTOnline><tokenPresent>" + (state.getProperty("token") != null)
					+ "</tokenPresent><bufferedReceipts>0</bufferedReceipts>");
		}
		Element till = root.element("till");
		if (till == null) till = root.element("fiscalInformation");
		if (till == null || till.attributeValue("tillId") == null) return answer(false, "-98", "Malformed command", "");
		String id = "till." + till.attributeValue("tillId") + ".";
		if (root.getName().equals("createToken")) {
			if (state.getProperty(id + "z") == null) {
				state.setProperty(id + "z", "1");
				state.setProperty(id + "doc", "1");
				state.setProperty(id + "daily", "0");
			}
			String token = SERIAL + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "0000"
					+ String.format("%04d%04d%d", num(id + "z"), num(id + "doc"), num(id + "daily"));
			return save("token", token, "<token>" + token + "</token>");
		}
		if (state.getProperty(id + "z") == null) return answer(false, "-97", "Till not registered, token missing", "");
		switch (root.getName()) {
		case "createReport":
			return answer(true, "0", "OK", String.format("<zRepNumber>%04d</zRepNumber><recNumber>%04d</recNumber><dailyAmount>%s</dailyAmount>",
					num(id + "z"), num(id + "doc"), amount(num(id + "daily"))));
		case "createDailyClosure":
			int z = num(id + "z");
			state.setProperty(id + "z", String.valueOf(z + 1));
			state.setProperty(id + "doc", "1");
			return save(id + "daily", "0", String.format("<zRepNumber>%04d</zRepNumber>", z));
		case "printerFiscalReceipt":
			if (Integer.parseInt(till.attributeValue("zRepNumber")) != num(id + "z") || Integer.parseInt(till.attributeValue("recNumber")) != num(id + "doc"))
				return answer(false, "-22", "Document number out of sequence", "");
			int daily = num(id + "daily");
			if (root.element("beginFiscalReceipt").attributeValue("docType") == null)
				daily += cents(till.attributeValue("recAmount"));
			if (cents(till.attributeValue("dailyAmount")) != daily)
				return answer(false, "-23", "Daily amount mismatch", "");
			byte[] d = MessageDigest.getInstance("SHA-256").digest((state.getProperty(id + "hash", "") + cmd).getBytes(StandardCharsets.UTF_8));
			StringBuilder hash = new StringBuilder();
			for (byte b : d) hash.append(String.format("%02x", b));
			state.setProperty(id + "doc", String.valueOf(num(id + "doc") + 1));
			state.setProperty(id + "daily", String.valueOf(daily));
			return save(id + "hash", hash.toString(), "<hash>" + hash + "</hash>");
		default:
			return answer(false, "-98", "Unknown command " + root.getName(), "");
		}
	}

	private String save(String key, String value, String addInfo) throws Exception {
		state.setProperty(key, value);
		if (stateFile != null)
			try (Writer w = Files.newBufferedWriter(stateFile)) { state.store(w, "RT stand-in state"); }
		return answer(true, "0", "OK", addInfo);
	}

	private int num(String key) {
		return Integer.parseInt(state.getProperty(key));
	}

	static int cents(String amount) {
		return Integer.parseInt(amount.replace(".", "").replace(",", "").trim());
	}

	static String amount(int cents) {
		return String.format("%d,%02d", cents / 100, cents % 100);
	}

	static String answer(boolean ok, String code, String status, String addInfo) {
		return "<response success=\"" + ok + "\" code=\"" + code + "\" status=\"" + status + "\"><addInfo>" + addInfo + "</addInfo></response>";
	}
}
