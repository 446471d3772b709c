/*
 * Wraps a weighing scale. The constructor picks a ScaleModel implementation from the "model"
 * property and stores it in a static field, which the static request handlers then use.
 * getCurrentWeight copies the PLU price, description, tare and weighing mode from the JSON
 * request's parms onto that model. The other handlers forward init, zero, factory-reset and
 * calibration commands. online, lastWeight and sendWeightToSam are static and so shared by every
 * Scale instance. stop marks the scale offline, then interrupts and joins the listen and ask
 * threads. Every handler except sendInitScale dereferences model, so a Scale must be constructed
 * before they are called.
 */
package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Properties;

import jhim.scale.ScaleModel;
import jhim.scale.models.BIZIS20;
import jhim.scale.models.CCLSCALE30;
import jhim.scale.models.FLINTEC;
import jhim.scale.models.GENERIC;
import jhim.scale.models.MAGELLAN9400;
import jhim.scale.models.METTLERD06;
import jhim.scale.models.SHEKELSC500;

public class Scale extends PosDevice {


	public Properties props;
        public static ScaleModel model;
        public Thread connectionThread;
        public Thread listenThread;
        public Thread askThread;
        public static boolean online = false;
        /**
         * Per-instance reading, -1 until setCurrentWeight is first called.
         */
        public int weight = -1;
        /**
         * -1 is the sentinel that getCurrentWeight treats as no weight measured yet.
         */
        public static int lastWeight = -1;
        public static boolean sendWeightToSam = true;

        public void stop() {
                // The int cast keeps only the low 32 bits of the negated millisecond clock, so the
                // stored value changes with time rather than being a fixed marker.
                lastWeight = (int) ((System.currentTimeMillis()) * -1);
                setOnlineState(false);

				// Each worker is interrupted and then joined, so stop waits for it to exit before
				// dropping the reference. If the caller is itself interrupted during join, the
				// exception is logged and the reference is still cleared.
				if (listenThread != null){
					listenThread.interrupt();
                	try {
                        	listenThread.join();
	                } catch (InterruptedException e) {
        	        	BaseElvis.logger.logException(e);
                	}
					listenThread = null;
				}

				if (askThread != null){
					askThread.interrupt();
                	try {
                        	askThread.join();
	                } catch (InterruptedException e) {
        	        	BaseElvis.logger.logException(e);
                	}
					askThread = null;
				}
        }


         public void stopConnectionThread() {
        	 BaseElvis.logger.severe("-------- STOP Connection Thread has been called ---------");
        	 if(this.connectionThread != null)
        		 this.connectionThread.interrupt();
             // The reference is cleared without a join, so the old connection thread may still be
             // running when this returns.
             this.connectionThread = null;
        }
       

	public Scale(Properties props) throws UnknownHostException, IOException {
            this.props = props;
            setModel(props.getProperty("model"));
        }

          /* Mapped models.
          * If needed add mapping for new scales models 
          */
         private void setModel(String modelName) throws UnknownHostException, IOException{
            // A switch on a null String would throw, so null is mapped to "". Null, empty and
            // unknown names all fall through to GENERIC.
            switch (modelName == null ? "" : modelName) {
                case "MAGELLAN9400": 
                    model = new MAGELLAN9400(props, this);
                    break;
                case "METTLERD06":
                    model = new METTLERD06(props, this);
                    break;
                case "FLINTEC":
                    model = new FLINTEC(props, this);
                    break;
                case "BIZIS20":
                    model = new BIZIS20(props, this);
                    break;
                case "CCLSCALE30":
                    model = new CCLSCALE30(props, this);
                    break;
                case "SHEKELSC500":
                    model = new SHEKELSC500(props, this);
                    break;
                default:
                    model = new GENERIC(props, this);
                    break;
            
            }
        }

	public void setCurrentWeight(int w) {
        	this.weight = w;
    	}

    public static void getCurrentWeight(JsonRootNode request, JhimRunner runner) {

        String scaleMode = "CheckLabelPrice";
        JsonNode jsonParms;

        BaseElvis.logger.info("==== >>>> Received weight update request from SAM...");
        
        // Set on every request, whatever the parms contain.
        sendWeightToSam = true;
        
        // Check if parms are present inside JSON request
        try {
                // If getNode throws, parms is treated as absent and only the sentinel check at the
                // end runs.
                jsonParms = request.getNode("parms");
        } catch (Exception e) {
                jsonParms = null;				
        }
        
        // If PLU is present inside JSON request update it
        if (jsonParms != null) {
                try {
                        String pluUnitPrice = jsonParms.getStringValue("price");
                        String pluDescription = jsonParms.getStringValue("description");
                        // Price and description are applied only as a pair. If either lookup
                        // throws, neither is changed and the error is logged.
                        if (pluUnitPrice != null && pluDescription != null) {
                            BaseElvis.logger.info(" ==== >>>> SHOULD SET DISPLAY");

                            model.currentPLUUnitPrice = pluUnitPrice;
                            model.currentPLUDescription = pluDescription;

                        }
                } catch (Exception e) {
                        BaseElvis.logger.severe("Error parsing JSON: " + e.getMessage());
                }
                // Check if tare is present inside JSON request
                try {
                        // Tare is looked up independently, so it can be updated even when price or
                        // description are missing.
                        String pluTare = jsonParms.getStringValue("tare");
                        model.currentPLUTare = pluTare;
                } catch (Exception e) {
                        BaseElvis.logger.info("Parms tare not present inside JSON");
                }
                // Set scaleMode by JSON request
                // SellByWeight, CheckLabelPrice
                try {
                        scaleMode = jsonParms.getStringValue("mode");
						
						// For example, "SellByWeight" selects onScaleWeightUpdate. Any other value
						// leaves the model's existing callbackMethod unchanged.
						switch(scaleMode){
							case "SellByWeight":
								model.callbackMethod = "onScaleWeightUpdate";
								break;
							case "CheckLabelPrice":
								model.callbackMethod = "onScannerWeightUpdate";
								break;
						}						
                } catch (Exception e) {
                        BaseElvis.logger.info("Parms mode not present inside JSON");
                }
        }
        
        // No weight measured yet: notify -1
        if (lastWeight == -1) {
                // Only the sentinel case replies here, sending -1 through whichever callback is
                // currently set. Otherwise nothing is sent from this handler.
                model.sendWeight(-1, "Scale", model.callbackMethod);
        }
    }

	public static void sendInitScale(JsonRootNode request, JhimRunner runner)  {
		// Sets a static flag on ScaleModel instead of calling the model instance.
		ScaleModel.setPerformInitScale(true);
    }

    public static void sendZeroScale(JsonRootNode request, JhimRunner runner)  {
		model.setZero();
    }

    public static void sendFactorySettings(JsonRootNode request, JhimRunner runner)  {
		model.setFactorySettings();
    }

    public static void sendCalibrationAndSettings(JsonRootNode request, JhimRunner runner)  {
		model.setCalibrationAndSettings();
    }
    
    public Boolean isOnline(){
    	return Scale.online;
    }

    public void setOnlineState(Boolean b){
    	BaseElvis.logger.warning("Setting Scale state to " + b);
    	// Static, so marking one instance offline changes isOnline for all instances.
    	Scale.online = b;
    }

}
