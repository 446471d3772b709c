/*
 * Wraps a java.util.logging Logger configured from elvispos/log.properties. The named constructor
 * reads the settings through getProperties, adds file and console handlers, applies one
 * MyTxtFormatter to every handler and registers itself as MainElvis.logger. finest through info
 * compare the configured level value with the standard level values before logging; warning and
 * severe skip that check. A separate GUI level on a 0–7 scale is kept alongside.
 */
package zenvifen;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ElvisLogger {

	/**
	 * GUI scale: 1 is SEVERE and 7 is FINEST, while 0 stands for an unrecognised level name.
	 */
	public static final int GUI_LOG_LEVEL_DEFAULT = 0;
	public static final int GUI_LOG_LEVEL_SEVERE = 1;
	public static final int GUI_LOG_LEVEL_WARNING = 2;
	public static final int GUI_LOG_LEVEL_INFO = 3;
	public static final int GUI_LOG_LEVEL_CONFIG = 4;
	public static final int GUI_LOG_LEVEL_FINE = 5;
	public static final int GUI_LOG_LEVEL_FINER = 6;
	public static final int GUI_LOG_LEVEL_FINEST = 7;

	/**
	 * Standard numeric values, where a smaller number means more verbose output, so each gate
	 * below logs when logLevelInt is less than or equal to the message's value.
	 */
	public static final int LOG_LEVEL_INFO = Level.INFO.intValue();
	public static final int LOG_LEVEL_CONFIG = Level.CONFIG.intValue();
	public static final int LOG_LEVEL_FINE = Level.FINE.intValue();
	public static final int LOG_LEVEL_FINER = Level.FINER.intValue();
	public static final int LOG_LEVEL_FINEST = Level.FINEST.intValue();
	public static final int LOG_LEVEL_SEVERE = Level.SEVERE.intValue();
	public static final int LOG_LEVEL_WARNING = Level.WARNING.intValue();
	
	private Logger logger;
	private boolean logToFile;
	private boolean logToConsole;
	private int logNum;
	private int logSize;
	private Level logLevel;
	private int logLevelInt;
	private String logName;
	private MyTxtFormatter tf;
	private String guiLogLevel;
	private int guiLogLevelInt;

	
	/**
	 * Sets nothing up: logger and tf stay null, so the logging methods need an instance made with
	 * the named constructor.
	 */
	public ElvisLogger(){
	
	}
	
	public ElvisLogger(String name) {
		
		logger = Logger.getLogger(name);
		//we don't want to use root's handlers
		logger.setUseParentHandlers(false);
		
		// This must run first, because the handler choice, file size, count and level all come
		// from the fields it fills.
		getProperties();
		
		if(logToFile) {
			try {
				// Rotating file handler: logSize bytes per file across logNum files, with %g
				// replaced by the generation number and appending enabled. The log directory must
				// already exist; an IOException only prints a trace and leaves file logging off.
				FileHandler fh = new FileHandler("log/" + logName + "-" + name + "%g.log", logSize, logNum, true);
				logger.addHandler(fh);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(logToConsole) {
			ConsoleHandler s = new ConsoleHandler();
			logger.addHandler(s);
		}
		
		logger.setLevel(logLevel);
		// Set after both handlers are added, so every handler, console included, shares the same
		// formatter.
		tf = new MyTxtFormatter();
		Handler[] h = logger.getHandlers();
		for(Handler ha : h) {
			ha.setFormatter(tf);
		}
		logger.warning("******** RESTARTED ******** " + Versioning.memphis_version);
		logger.warning("Log level is " + logLevel);
		// A static slot, so the most recently constructed named instance becomes the shared
		// logger.
		MainElvis.logger = this;
	}
	
	public void LoadParmsFromDb(String path, String Name, ElvisLogger elvisLogger){
		LoadPropFromDb loadPropFromDb = null;
		boolean response = false;

		try {
			
			loadPropFromDb = new LoadPropFromDb();
			// If the constructor or the load throws, response stays false, so the null
			// loadPropFromDb below is never used.
			response = loadPropFromDb.LoadProproperties(path, Name, null, null);
			
		} catch (Exception e) {
			System.out.println(e.getMessage());;
		}
		
		if(response) loadPropFromDb.applyProperties(ElvisLogger.class);
	}
	
	public Level getLogLevel() {
		return logLevel;
	}

	public int getLogLevelInt() {
		return logLevelInt;
	}

	public int getGuiLogLevel() {
		// guiLogLevel is null on an instance made without a name or after an early return in
		// getProperties, and switching on null throws NullPointerException.
		switch (guiLogLevel) {
		case "SEVERE": return GUI_LOG_LEVEL_SEVERE;
		case "WARNING": return GUI_LOG_LEVEL_WARNING;
		case "INFO": return GUI_LOG_LEVEL_INFO;
		case "CONFIG": return GUI_LOG_LEVEL_CONFIG;
		case "FINE": return GUI_LOG_LEVEL_FINE;
		case "FINER": return GUI_LOG_LEVEL_FINER;
		case "FINEST": return GUI_LOG_LEVEL_FINEST;
		default: return GUI_LOG_LEVEL_DEFAULT;
		}
	}

	public int getGuiLogLevelInt() {
		return guiLogLevelInt;
	}

	private void getProperties() {
		
		Properties p = new Properties();
		InputStream in;
		
		// A missing file gives defaults with file logging on, while a file lacking logtofile turns
		// file logging off.
		try {
			in = new FileInputStream("elvispos/log.properties");
		} catch (FileNotFoundException e) {
			//set defaults
			logToConsole = true;
			logToFile = true;
			logNum = 3;
			logSize = 10000000;
			logName = "elvis";
			logLevel = Level.FINE;
			logLevelInt = logLevel.intValue();
			guiLogLevel = "FINE";
			guiLogLevelInt = 5;
			System.out.println("Logger config not found, using defaults");
			return;
		}
		
		// These early returns leave the fields at their Java defaults, so no handlers are added
		// and a logLevelInt of 0 passes every level gate.
		Reader reader; 
		try {
			reader = new InputStreamReader(in, "UTF-8");
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException e1) {
				System.out.println(e1.toString());
			}
			System.out.println(e.toString());
			return;
		}
		
		try {
			p.load(reader);
		} catch (IOException e) {
			try {
				in.close();
				reader.close();
			} catch (IOException e1) {
				System.out.println(e1.toString());
			}
			System.out.println(e.toString());
			return;
		}

		try {
			in.close();
			reader.close();
		} catch (IOException e) {
			System.out.println(e.toString());
		}
		
		logToConsole = Boolean.parseBoolean(p.getProperty("logtoconsole", "true"));
		logToFile = Boolean.parseBoolean(p.getProperty("logtofile", "false"));
		// A non-numeric value throws NumberFormatException out of the constructor.
		logNum = Integer.parseInt(p.getProperty("lognum", "3"));
		logSize = Integer.parseInt(p.getProperty("logsize", "10000000"));
		logName = p.getProperty("logname", "elvis");
		
		String sLogLevel = p.getProperty("loglevel", "FINEST");
		
		switch (sLogLevel) {
		case "SEVERE": logLevel = Level.SEVERE; break;
		case "WARNING": logLevel = Level.WARNING; break;
		case "INFO": logLevel = Level.INFO; break;
		case "CONFIG": logLevel = Level.CONFIG; break;
		case "FINE": logLevel = Level.FINE; break;
		case "FINER": logLevel = Level.FINER; break;
		case "FINEST": logLevel = Level.FINEST; break;
		// Unknown names fall back to the most verbose level.
		default: logLevel = Level.FINEST;
		}
		
		logLevelInt = logLevel.intValue();
		
		// Defaults to the raw loglevel text, so loglevel "DEBUG" gives logLevel FINEST but
		// guiLogLevelInt 0.
		guiLogLevel = p.getProperty("guiloglevel", sLogLevel);
		
		switch (guiLogLevel) {
		case "SEVERE": guiLogLevelInt = 1; break;
		case "WARNING": guiLogLevelInt = 2; break;
		case "INFO": guiLogLevelInt = 3; break;
		case "CONFIG": guiLogLevelInt = 4; break;
		case "FINE": guiLogLevelInt = 5; break;
		case "FINER": guiLogLevelInt = 6; break;
		case "FINEST": guiLogLevelInt = 7; break;
		default: guiLogLevelInt = 0;
		}
	}
	
	public void SetLeadingString(String s) {
		// tf exists only after the named constructor.
		tf.SetLeadingString(s);
	}
	
	public void logThrowable(Throwable t) {
		// Each stack frame becomes its own SEVERE record, followed by the cause chain, which is
		// logged recursively after a "Caused by:" line.
		logger.severe(t.toString());
	    StackTraceElement[] ste = t.getStackTrace();
	    for(int i=0; i< ste.length; i++){
	       logger.severe(ste[i].toString());
	    }
	    Throwable cause = t.getCause();
	    if ( cause != null ){
	         logger.severe("Caused by:");
	         logThrowable(cause);
	    }
	}
	
	public void logException(Exception e) {
		logThrowable(e);
	}
	
	public void finest(String msg) {
		// The gate skips the call cheaply, and the Logger still filters against its own level.
		if(logLevelInt <= LOG_LEVEL_FINEST) logger.finest(msg);
	}
	
	public void finer(String msg) {
		if(logLevelInt <= LOG_LEVEL_FINER) logger.finer(msg);
	}

	public void fine(String msg) {
		if(logLevelInt <= LOG_LEVEL_FINE) logger.fine(msg);
	}

	public void config(String msg) {
		if(logLevelInt <= LOG_LEVEL_CONFIG) logger.config(msg);
	}

	public void info(String msg) {
		if(logLevelInt <= LOG_LEVEL_INFO) logger.info(msg);
	}

	public void logQuery(String msg, String query) {
		if(logLevelInt <= LOG_LEVEL_INFO) {
			// Flattens the query onto one line: "SELECT *\n\tFROM t" becomes "SELECT * FROM t"
			// once the runs of spaces collapse.
			query = query.replaceAll("\n", " ").replaceAll("\r", "").replaceAll("\t", " ").replaceAll(" +", " ");
			logger.info(msg + query);
		}
	}
	
	public void infoFlush(String msg) {
		if(logLevelInt <= LOG_LEVEL_INFO) {
			logger.info(msg);
			Handler[] h = logger.getHandlers();
			for(Handler ha : h) {
				// Only file handlers are flushed, so the record reaches the disk at once.
				if (ha instanceof FileHandler) ha.flush();
			}
		}
	}
	
	public void warning(String msg) {
		// This has no logLevelInt gate, unlike the finer levels.
		logger.warning(msg);
	}
	
	public void severe(String msg) {
		logger.severe(msg);
	}
}
