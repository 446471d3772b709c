/*
 * Runs the device host as a commons-daemon service, or standalone when BaseElvis reports Docker,
 * and exposes the configured point-of-sale devices to clients over a WebSocket port and an
 * optional TCP bridge. The daemon calls init, which runs _init to load JhimConfig and open each
 * configured device; start then calls initialize to open the servers; stop calls terminate to
 * close everything. In Docker nothing calls init, so initialize runs _init itself. The static
 * logger, jhimCfg and instance are shared process-wide. The log helpers also send each error as
 * JSON to whichever client Lock reports as active.
 */
package jhim;

import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;
import zenvifen.LoadPropFromDb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;

import jpos.JposException;

import jwebsocket.JsonFactory;
import jwebsocket.ParmVal;
import jwebsocket.WsClient;
import jwebsocket.WsServer;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;

public class Jhim implements Daemon {
	/**
	 * Set by terminate; the readInputFile loop exits once it is true.
	 */
	public boolean stopped=false;
    private Changer ch = null;
    protected Printer fp = null;
    protected Display cu = null;
    private Drawer cd = null;
    private Barcode bc = null;
    private ArrayList<Scale>scales=new ArrayList<Scale>();
    public static ElvisLogger logger=new ElvisLogger("JHIM");
    /**
     * Assigned only in _init, so initialize and terminate depend on _init having run first.
     */
    public static JhimConfig jhimCfg;
    static JsonFactory jsonFactory=new JsonFactory();
    /**
     * Holds the TCP bridge reference used by initialize and terminate, whichever Jhim object calls
     * them.
     */
    public static Jhim instance=new Jhim();
    public WsServer wsServer =null;
    public TCPSocketBridge tcpServer =null;
    public Relay relay;
        
    /**
     * Sends a JhimError/ShowErrorSevere message with the text as err to the active client, if any,
     * then always logs locally.
     */
    public static void logSevere(String msg) {
    	JhimRunner t=Lock.getActiveClient();
		if(t!=null) {
			String jsonString=jsonFactory.Build("JHIM","SAM","NONE","JhimError", "ShowErrorSevere", 1, jsonFactory.BuildParms(new ParmVal("err", msg)));
			t.sendData(jsonString);
		}
		logger.severe(msg);
    }
    
    /**
     * Same path as logSevere, with action ShowException and err set to e.toString().
     */
    public static void logException(Exception e) {
    	JhimRunner t=Lock.getActiveClient();
		if(t!=null) {
			String jsonString=jsonFactory.Build("JHIM","SAM","NONE","JhimError", "ShowException", 1, jsonFactory.BuildParms(new ParmVal("err", e.toString())));
			t.sendData(jsonString);
		}
		logger.logException(e);
    }
    
    /**
     * Sends the message ("n/a" when it is null), error code and extended error code, then logs the
     * exception and any wrapped original exception.
     */
    public static void logJposException(JposException e) {
    	JhimRunner t=Lock.getActiveClient();
		if(t!=null) {
			String jsonString=jsonFactory.Build("JHIM","SAM","NONE","JhimError", "ShowJposException", 1, jsonFactory.BuildParms(
					new ParmVal("msg", (e.getMessage()!=null?e.getMessage() : "n/a")),
					new ParmVal("err", e.getErrorCode()),
					new ParmVal("exterr", e.getErrorCodeExtended())
					));
			t.sendData(jsonString);
		}
		logger.logException(e);
        if(e.getOrigException()!=null) {
        	logger.severe("****** original exception: ******");
        	logger.logException(e.getOrigException());
        }
    }
         
    @Override
    public void init(DaemonContext context) throws DaemonInitException, Exception {
    	_init();
    }
 
    @Override
    public void start() {
    	initialize();
    }
 
    @Override
    public void stop() {
    	terminate();
    }
 
    /**
     * Nothing to release here; devices and servers are closed in stop.
     */
    @Override
    public void destroy() {
    }
    
	private void initialize() {
		logger.info("JHIM WebSocket starting...");
		logger.info("jhimCfg.getPort() ");
		
		// Daemon init never ran in Docker, so devices are opened here; I/O failures are logged and
		// server startup still goes ahead.
		if(BaseElvis.isDocker()) {
			try {
				_init();
			} catch (UnknownHostException e) {
				logger.logException(e);
			} catch (IOException e) {
				logger.logException(e);
			}
		}
		try {
			// A failure here is logged, and initialize goes on to the bridge step.
			wsServer = new WsServer(logger, jhimCfg.getPort(), "jhim.JhimRunner"); 
			wsServer.start();			
			logger.info("JHIM WebSocket started!");
		} catch (Exception ex) {
		   logger.info("Error initialization " + ex.getMessage());
		   logger.logException(ex);
		}
		if(JhimConfig.tcpBridge) {
			logger.info("JHIM TCP Socket Bridge starting...");
			// Listens on all interfaces at the WebSocket port plus 1000, e.g. the default 2004
			// gives 3004.
			instance.tcpServer =new TCPSocketBridge("0.0.0.0", jhimCfg.getPort()+1000);
			instance.tcpServer.start();				
			logger.info("JHIM TCP Socket Bridge started!");
		}
	}
	 
	public void terminate() {
		stopped=true;
		if( wsServer != null ) {
			wsServer.stopAll();
		}
		logger.info("JHIM is stopping...");	
		// tcpServer is only created in initialize when the flag was true at startup, so it may
		// still be null here.
		if(JhimConfig.tcpBridge && instance.tcpServer != null) {
			instance.tcpServer._stop();
			instance.tcpServer.interrupt();
		}
		// Each device field is set only when its flag was true in _init, so the null checks skip
		// unconfigured devices.
		if(ch != null) ch.close();
		if(fp != null) fp.close();
		if(cu != null) cu.close();
		if(cd != null) cd.close();
		if(bc != null) bc.close();
		// Only initScales fills the list; each scale is stopped before its connection thread.
		if(jhimCfg.isScaleConfigured()) {
			for (Scale scale : scales) {
				scale.stop();
				scale.stopConnectionThread();
			}
		}
		if(jhimCfg.isRelayConfigured()) {
			Relay.terminate();
		}
		logger.info("JHIM stopped!");
	}
	
    /**
     * Creates JhimConfig, then opens each configured device in fixed order. Eft and Glory objects
     * are built without keeping a reference.
     */
    private void _init() throws UnknownHostException, IOException {
    	BaseElvis.logger.info("JHIM init start...");
    	
    	jhimCfg = new JhimConfig(); 
    	// terminate runs here before any device is opened, then the process exits with status 7.
    	if(JhimConfig._shouldTerminate) {
    		BaseElvis.logger.info("Terminating because _shouldTerminate is TRUE in swdist.application_config. Goodbye!");
    		terminate();
			System.exit(7);  
    	}
    	if(jhimCfg.isCashChangerConfigured()) {
    		BaseElvis.logger.info("JHIM init CashChanger...");
    		ch=new Changer(jhimCfg.getSzCashChangerJposName());
    	}
    	if(jhimCfg.isFiscalPrinterConfigured()) {
    		BaseElvis.logger.info("JHIM init FiscalPrinter...");
    		fp=new Printer(jhimCfg.getSzFiscalPrinterJposName());
    	}
		if(jhimCfg.isCuLineDisplayConfigured()) {
			BaseElvis.logger.info("JHIM init LineDisplay...");
			cu=new Display(jhimCfg.getSzCuDisplayJposName());
		}
    	if(jhimCfg.isDrawerConfigured()) {
    		BaseElvis.logger.info("JHIM init CashDrawer...");
    		cd=new Drawer(jhimCfg.getSzDrawerJposName());
    	}
    	if(jhimCfg. isScannerConfigured()) {
    		BaseElvis.logger.info("JHIM init Scanner...");
    		bc=new Barcode(jhimCfg.getSzScannerJposName());
    	}
    	if(jhimCfg.isEFTConfigured()) {
    		BaseElvis.logger.info("JHIM init EFT...");
    		new Eft();
    	}
    	if(jhimCfg.isScaleConfigured()) {
    		BaseElvis.logger.info("JHIM init Scale...");
    		initScales();
    	}
    	if(jhimCfg.isRelayConfigured()) {
    		BaseElvis.logger.info("JHIM init Relay...");
    		Relay.initialize();
    	}
    	if(jhimCfg.isGloryConfigured()) {
    		BaseElvis.logger.info("JHIM init Glory...");
    		initGlory();
    	}
    	BaseElvis.logger.info("JHIM init complete!");
    }
    
    public void initGlory() {
    	try {
            String gloryServer = jhimCfg.getGloryServer();
            String gloryClient = jhimCfg.getGloryClient();
            // If either address is empty, a severe log is written and no Glory is created. Any
            // exception from the getters or the constructor is caught and logged.
            if( (gloryServer.length() == 0) || (gloryClient.length() == 0) ) {
            	BaseElvis.logger.severe("Glory addresses not configured!");
            } else {
            	new Glory(gloryServer, gloryClient);
            }
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
		}
    }
    
    /**
     * Returns without doing anything when no scale name is set. Otherwise it loads
     * "<name>.properties" from the database under JHIM. Only keys with a non-null value are
     * copied, and model is set to the name, e.g. name "X" reads X.properties and sets model=X. It
     * adds at most one Scale, and nothing when loading fails.
     */
    public void initScales() throws UnknownHostException, IOException {
    	if(JhimConfig.szScaleName == null || JhimConfig.szScaleName.isEmpty()) 
    		return;
    	LoadPropFromDb loadPropFromDb = new LoadPropFromDb();
    	String scaleConfigFileName = JhimConfig.szScaleName + ".properties";
    	boolean loadSuccess = loadPropFromDb.LoadProproperties(scaleConfigFileName,"JHIM",null,BaseElvis.logger);
    	if(loadSuccess) {
    		BaseElvis.logger.info("Found Scale Config File: "+JhimConfig.szScaleName);
    		try {
    			Properties scaleProps=new Properties();
    			for (int i = 0; i < loadPropFromDb.properties.length; i++) {
    				if(loadPropFromDb.properties[i].sz_property_key!=null && loadPropFromDb.properties[i].sz_value!=null) {
    					scaleProps.setProperty(loadPropFromDb.properties[i].sz_property_key, loadPropFromDb.properties[i].sz_value);
    				}
    			}
    			scaleProps.setProperty("model",JhimConfig.szScaleName);
    			scales.add(new Scale(scaleProps));
    		}catch (Exception e) {
    			BaseElvis.logger.logException(e);
    		}
    	}
    }
    
	/**
	 * Connects a WebSocket client to this process on loopback. Every five seconds it reads the
	 * file at readFromFile, sends each line as one message and deletes the file, until stopped. A
	 * missing file is logged and the loop carries on.
	 */
	private void readInputFile() {
		WsClient wsc = null;
		try {
			wsc = new WsClient(new URI("ws://127.0.0.1:"+jhimCfg.getPort()));
			wsc.connect();
		} catch (Exception e2) {
			BaseElvis.logger.logException(e2);
		}
		while(!stopped) {
		    try { 
		    	try (BufferedReader br = new BufferedReader(new FileReader(JhimConfig.readFromFile))) {
		           String line;
		           try {
		               while ((line = br.readLine()) != null) {
		            	   // If connecting failed, wsc is null and lines are read but not sent.
		            	   if(wsc != null) wsc.send(line);
		               }
		           } catch (IOException e1) {
		        	   BaseElvis.logger.logException(e1);
		           }
		    	}
		    } catch (Exception e1) {
		    	BaseElvis.logger.logException(e1);
		    }
		    File f=new File(JhimConfig.readFromFile);
		    // Deleting after each pass keeps the same lines from being sent again on the next
		    // pass.
		    f.delete();
		    try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				BaseElvis.logger.logException(e);
			}
		}
		BaseElvis.logger.info("jhim readfile loop out ");
		wsc.close();
	}
    
	/**
	 * Outside Docker this starts nothing; in every case it sleeps forever to keep the JVM alive.
	 */
	public static void main(String[] args) {
		if(BaseElvis.isDocker()) {
			Jhim jhim=new Jhim();
			jhim.initialize();
		}
		while(true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}
	}
}
