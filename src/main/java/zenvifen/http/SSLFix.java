package zenvifen.http;

/**
 * Run before each request: makes HttpsURLConnection offer TLS 1.2 (older JREs default to TLS 1.0,
 * which the services refuse) unless the protocols were set on the command line.
 */
public class SSLFix {

	public static void execute() {
		// Any value already set is kept, so this call never overrides it.
		if (System.getProperty("https.protocols") == null) {
			System.setProperty("https.protocols", "TLSv1.2,TLSv1.3");
		}
	}
}
