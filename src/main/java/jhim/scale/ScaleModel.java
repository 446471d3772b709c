/*
 * Base for scale drivers: it keeps the PLU shown on the scale, a shared init flag and a Properties
 * set, and pushes weight or offline notices as JSON to the most recent client held by jLock.
 * Subclasses override the empty zero, factory and calibration hooks.
 */
package jhim.scale;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;

import java.util.Properties;

import jhim.JhimRunner;
import jhim.Scale;
import jhim.jLock;

import jwebsocket.ParmVal;

abstract public class ScaleModel {

  public boolean offlineNoticeSent = false;
  /**
   * All three PLU fields null is the no-PLU state.
   */
  public String currentPLUUnitPrice = null;
  public String currentPLUDescription = null;
  public String currentPLUTare = null;
  public String callbackMethod = "onWeightUpdate";

  private Properties props;
  /**
   * Static, so one flag is shared by every scale instance.
   */
  private static boolean performInitScale = false;

  public static boolean isPerformInitScale() {
    return performInitScale;
  }

  public static void setPerformInitScale(boolean performInitScale) {
    ScaleModel.performInitScale = performInitScale;
  }

  /**
   * Clean PLU data to default state (ready to weigh without PLU being marked
   * "displayed")
   */
  public void cleanPLUData() {
    this.currentPLUUnitPrice  = null;
    this.currentPLUDescription  = null;
    this.currentPLUTare = null;
  }

  /**
   * Always targets Scale.onWeightUpdate, not the callbackMethod field.
   */
  public void sendWeight(int grams) { sendWeight(grams, "Scale", "onWeightUpdate"); }

  public void sendWeight(int grams, String className, String methodName) {
    // With no last client nothing is sent and Scale.sendWeightToSam keeps its value.
    JhimRunner jhimRunnerObj = jLock.lastClient;
    if (jhimRunnerObj != null) {
      String jsonMsg;

      JsonObjectNodeBuilder jsonParms = jhimRunnerObj.jsonFactory.BuildParms(
        new ParmVal("Weight", grams),
        new ParmVal("Online", Scale.online)
      );
      jsonMsg = jhimRunnerObj.jsonFactory.Build("JHIM", "SAM", "NONE", className, methodName, 1, jsonParms);

      BaseElvis.logger.info(
        "SENDING WEIGHT [SAM method: "+className+"."+methodName+"] >> " + jsonMsg
      );

      jhimRunnerObj.sendData(jsonMsg);
      // Cleared after sendData returns, marking the pending weight request as served.
      Scale.sendWeightToSam = false;
    } else {
      BaseElvis.logger.warning("LAST CLIENT NOT FOUND");
    }
  }

  /**
   * Reports Online false to Scale.setCurrentOnlineState without a weight; offlineNoticeSent is
   * left unchanged.
   */
  public void sendOfflineStatus() {
    JhimRunner jhimRunnerObj = jLock.lastClient;
    if (jhimRunnerObj != null) {
      String jsonMsg;

      JsonObjectNodeBuilder jsonParms = jhimRunnerObj.jsonFactory.BuildParms(
        new ParmVal("Online", false)
      );
      jsonMsg = jhimRunnerObj.jsonFactory.Build("JHIM", "SAM", "NONE", "Scale", "setCurrentOnlineState", 1, jsonParms);

      BaseElvis.logger.warning("Forcing Offline Status for FLINTEC");
      jhimRunnerObj.sendData(jsonMsg);
    } else {
      BaseElvis.logger.warning("LAST CLIENT NOT FOUND");
    }
  }


  public Properties getProperties() {
    return props;
  }

  /**
   * setProperties must run first; with props unset this throws NullPointerException.
   */
  public String getProperty(String property) {
    return props.getProperty(property);
  }

  public String getProperty(String property, String defaultValue) {
    return props.getProperty(property, defaultValue);
  }

  public void setProperties(Properties props) {
    this.props = props;
  }

  // Hook for subclasses; does nothing by default
  public void setZero(){

  }

  // Hook for subclasses; does nothing by default
  public void setFactorySettings(){

  }

  // Hook for subclasses; does nothing by default
  public void setCalibrationAndSettings(){

  }
}
