/*
 * Runs an embedded Jetty HTTP server on its own thread, listening on port 8091 and routing the
 * root path and /journal to two servlet classes.
 */
package quareTia;

import zenvifen.BaseElvis;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHandler;

public class QuareTiaHTTPServer extends Thread {

	private static final int PORT = 8091;
	private Server _httpServer;

	@Override
	public void run() {
		BaseElvis.logger.info("Starting QuareTia Server on port: " + PORT);
		InetSocketAddress address = new InetSocketAddress(PORT);
		_httpServer = new Server(address);
		ServletHandler handler = new ServletHandler();
		_httpServer.setHandler(handler);
		// add servlet with mapping
		handler.addServletWithMapping(QuareTiaBaseHandler.class, "/");
		handler.addServletWithMapping(QuareTiaJournalHandler.class, "/journal");

		try {
			_httpServer.start();
			BaseElvis.logger.info("QuareTia Server started on port " + PORT);
			// join blocks this thread until the server stops, so the thread lives as long as the
			// server runs.
			_httpServer.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stopping the server lets join in run return, ending that thread.
	 */
	public void _stop() {
		try {
			BaseElvis.logger.info("Stopping QuareTia Server...");
			_httpServer.stop();
		} catch (Exception e) {

		}
	}
}
