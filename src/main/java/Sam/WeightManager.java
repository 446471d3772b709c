/*
 * Records and checks item weights for a checkout scale. Confirmed weights are sent as log records
 * through SendYB, and an item's reference weights are read from or deleted from sco.weight_ref by
 * EAN and store. The validity checks compare the scale reading (Scale.currentWeight minus
 * Scale.expectedWeight) against a label weight or the stored references. They use either the
 * item's own plus/minus tolerances or a tolerance picked from device options by weight band.
 * confirmPLUWeight and resetPLUWeight both end by reloading references with update true and
 * showing them in a list dialog.
 */
package Sam;

import Obtevan.Rdb_log_weight;

import Sam.gui.dialogs.ListDialog;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.WeightRefDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import json.JsonUtil;

import peldeTra.InfoDialog;

public class WeightManager implements MsgConstants
{
  /**
   * Shared application object that supplies company, store and device ids, device options and the
   * GUI handlers.
   */
  Sam_2                     		ws;
  /**
   * Timestamps are formatted to whole seconds; the log writers wrap the result in single quotes
   * and append ".0".
   */
  SimpleDateFormat  		    pgDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  HashMap<String,WeightRefDetails[]> weightRefCache = new HashMap<String,WeightRefDetails[]>();
  /**
   * Copied into each record's n0_forcebyoperator by the three-argument writeWeightLog.
   */
  private int                   supervisorForceWeight = 0;
  
  public WeightManager(Sam_2 ws) {
    this.ws = ws;
  }
  
  void writeWeightLog(Plu plu,int weight)
  {
    writeWeightLog(plu,weight,0);
  }

  /**
   * Builds one log record for the given total weight, storing the per-unit weight, e.g. 600 g with
   * qty 3 stores 200. Each stored tolerance is the item's own when non-zero, otherwise the band
   * tolerance for the per-unit weight, decided separately for plus and minus.
   */
  void writeWeightLog(Plu plu,int weight,int offset)
  {
    Rdb_log_weight obteVanWeight = new Rdb_log_weight();
    Date localDate = new Date();
    
    // Shifts the timestamp by offset seconds so that several records written within the same
    // second get distinct times.
    localDate.setSeconds(localDate.getSeconds() + offset);
    String tmp = pgDateFormat.format(localDate);

    obteVanWeight.n0_company_id = "" + ws.Company_id;
    obteVanWeight.n0_logo_id = "" + ws.Logo_id;
    obteVanWeight.n0_store_id = "" + ws.Store_id;
    obteVanWeight.n0_device_id = "" + ws.device_id.deviceid;
    // The EAN and the timestamp are pre-quoted because these record fields carry SQL literal text.
    obteVanWeight.sz_ean = "'" + plu.code+"'";
    obteVanWeight.n0_weight = "" + (weight / plu.qty);
    obteVanWeight.dt_time_stamp = "'" + tmp + ".0'";
    obteVanWeight.n0_forcebyoperator = "" + supervisorForceWeight;
    
    int myTolerance = getMyTolerance(weight / plu.qty);
    obteVanWeight.n0_toleranceplus = "" + (plu.n0_tolerance_plus == 0 ? myTolerance : plu.n0_tolerance_plus);
    obteVanWeight.n0_toleranceminus = "" + (plu.n0_tolerance_minus == 0 ? myTolerance : plu.n0_tolerance_minus);
    
    SendYB.execute(20000,JsonUtil.obj2json(obteVanWeight),ws);        
  }
  
  /**
   * Sends the given record three times, restamping the caller's object in place with the current
   * time before each send. The 1.2 s pause between sends gives each copy a different second.
   */
  public void writeWeightLog(Rdb_log_weight lw)
  {
    Date localDate = new Date();
    String tmpDate = pgDateFormat.format(localDate);
    for (int i = 0; i < 3; i++)
    {
      localDate = new Date();
      tmpDate = pgDateFormat.format(localDate);
      
      lw.dt_time_stamp = "'" + tmpDate + ".0'";
      SendYB.execute(20000,JsonUtil.obj2json(lw),ws);        
                         
      try
      {
        // An interrupt only shortens the pause; the loop still runs all three sends.
        Thread.sleep(1200);
      }
      catch (InterruptedException e)
      {
        // do nothing
      }      
    } 
  }
  
  /**
   * Takes the weight added since the last confirmation as this item's weight, logs it, then
   * refreshes and shows the item's reference weights.
   */
  public void confirmPLUWeight(Plu plu, Sam_2 sam)
  {
    // Example: current 1500, expected 1000, temporary 200 gives 300 g for this item; temporary
    // then becomes 500, so the next confirmation counts only weight added afterwards.
    int pluWeight = Scale.currentWeight - Scale.expectedWeight - Scale.temporaryWeight;
    Scale.temporaryWeight += pluWeight;

    sam.guiHandler.loaderHandler.show();
    // Three records whose timestamps are 0, 1 and 2 seconds apart.
    writeWeightLog(plu,pluWeight);
    writeWeightLog(plu,pluWeight,1);
    writeWeightLog(plu,pluWeight,2);
    try
    {
      Thread.sleep(2000);
    }
    catch (InterruptedException e)
    {
      // do nothing
    }
    sam.guiHandler.loaderHandler.hide();

    ArrayList<WeightRefDetails> weightRefs = new ArrayList<WeightRefDetails>(); ;
    // update true forces a fresh query instead of the item's stored references; a null result
    // leaves the dialog list empty.
    WeightRefDetails[] weightReferences = ws.weightManager.getReferenceWeights(plu, true);
    if (weightReferences != null)
    {
      for (WeightRefDetails wrd :  weightReferences)
        weightRefs.add(wrd);
    }
    String title = "[" + plu.code + "] " + plu.descr;
    ws.guiHandler.listDialog.update(new ListDialog("weight-references",title,weightRefs));        
    Scale.sendWeightToGUI(ws);
  }


  /**
   * Deletes the item's reference weights for this store, but only when the status request answers
   * ONLINE; otherwise an info dialog is shown and no delete is sent.
   */
  public void resetPLUWeight(Plu plu, Sam_2 sam)
  {
    String query = "DELETE FROM sco.weight_ref WHERE sz_ean = '" + escapeSql(plu.code) + "'" 
                 + " AND n0_store_id = " + sam.Store_id; 
    // The status is compared case-insensitively with "ONLINE"; a null answer also counts as
    // offline.
    String ns = SendYB.execute(1005,null,sam);
    String queryResult = null;
    if (!"ONLINE".equalsIgnoreCase(ns))
    {
      new InfoDialog("SISTEMA OFFLINE", "wait.png", "Reset pesi non disponibile offline", "", "Riprovare più tardi", sam.lh.getMsg(28, 0), "INFO_DIALOG_CLOSE");
      return;
    }
    SamMain.logger.info("[WeightManager] Deleting Reference Weight for [" + plu.code + "]...");
         
    sam.guiHandler.loaderHandler.show();           
    // The same DELETE is sent with 1002 and then with 1009; a failed result from either is only
    // logged, and the second is sent regardless of the first.
    queryResult = SendYB.execute(1002,query,ws);
    if (!BaseElvis.isQueryResultOk(queryResult))
    {
      BaseElvis.logger.warning("WARNING no local reference weight found for [" + plu.code + "]");
    }  
    queryResult = SendYB.execute(1009,query,ws);
    if (!BaseElvis.isQueryResultOk(queryResult))
    {
      BaseElvis.logger.warning("WARNING no REMOTE reference weight found for [" + plu.code + "]");
    } 
    try{Thread.sleep(1000);}catch (InterruptedException e){};
    sam.guiHandler.loaderHandler.hide();
    
    ArrayList<WeightRefDetails> weightRefs = new ArrayList<WeightRefDetails>(); ;
    // Reloads so that the dialog shows what remains after the delete.
    WeightRefDetails[] weightReferences = sam.weightManager.getReferenceWeights(plu, true);    
    if (weightReferences != null)
    {
      for (WeightRefDetails wrd :  weightReferences)
        weightRefs.add(wrd);     
    }
    String title = "[" + plu.code + "] " + plu.descr;
    sam.guiHandler.listDialog.update(new ListDialog("weight-references",title,weightRefs));
    Scale.sendWeightToGUI(ws);
  }

  public WeightRefDetails[] getReferenceWeights(Plu p)
  {
    return getReferenceWeights(p,false);
  }
  
  /**
   * With update false, a non-null p.weightReferences is returned without any query. Otherwise the
   * query result is parsed as a JSON array of WeightRefDetails and returned, but it is not stored
   * on p. Returns null when the result is not OK.
   */
  public WeightRefDetails[] getReferenceWeights(Plu p, Boolean update)
  {
    String query = "SELECT j_weight_details FROM sco.weight_ref WHERE sz_ean = '" + escapeSql(p.code) + "'" 
            + " AND n0_store_id = " + ws.Store_id; 
    if ((p.weightReferences != null) && !update)
      return p.weightReferences;
    
    SamMain.logger.info("[WeightManager] Getting Reference Weight for [" + p.code + "]...");
    String result = SendYB.execute(1002,query,ws);
    if (BaseElvis.isQueryResultOk(result))
    {
      WeightRefDetails[] dbRefs = BaseElvis.gson.fromJson(result,WeightRefDetails[].class);
      SamMain.logger.info("    ...found!");
      return dbRefs;
    }
    SamMain.logger.info("    ...not found!");
    return null;          
  }

  // doubles single quotes so the value is safe inside an SQL string literal
  private static String escapeSql(String value)
  {
    return String.valueOf(value).replace("'", "''");
  }

  /**
   * Picks a tolerance by weight band: the light tolerance at or below the light threshold, the
   * heavy tolerance at or above the heavy threshold, and the default otherwise or for weights of
   * zero or less. E.g. with thresholds 50 and 1000, 30 g gets light, 500 g default and 1200 g
   * heavy.
   */
  public int getMyTolerance(int itemWeight)
  {
    int myTolerance = ws.deviceOptions.n0_scale_def_tolerance;
    if (itemWeight > 0)
    {
      if (itemWeight <= ws.deviceOptions.n0_scale_light_items_threshold)
        myTolerance = ws.deviceOptions.n0_scale_light_items_tolerance;
      else if (itemWeight >= ws.deviceOptions.n0_scale_heavy_items_threshold)
        myTolerance = ws.deviceOptions.n0_scale_heavy_items_tolerance;
    }
    return myTolerance;
  }
  
  /**
   * Integer mean of the positive reference weights, skipping nulls and zero or negative weights;
   * e.g. 100, 0, null, 110 gives 210/2 = 105. Returns 0 when none qualify.
   */
  public int getAverageWeight(WeightRefDetails[] weightRefs)
  {
    int referenceWeight = 0;
    int howMany = 0;
    
    if (weightRefs != null)
    {
      for (WeightRefDetails weightRef : weightRefs)
      {
        if (weightRef != null)
        {
          if (weightRef.weight > 0)
          {
            referenceWeight += weightRef.weight;
            howMany++;
          }
        }
      }
      if (howMany > 0)
      {
        referenceWeight = referenceWeight / howMany;
      } 
    }
    return referenceWeight;
  }

  /**
   * Smallest positive reference weight, or 0 when there is none; 100000 is the starting value, so
   * only weights below it can be chosen.
   */
  public int getMinWeight(WeightRefDetails[] weightRefs)
  {
    int minWeight = 100000;
    boolean weightRefFound = false;
    
    if (weightRefs != null)
    {
      for (WeightRefDetails weightRef : weightRefs)
      {
        if (weightRef != null)
        {
          if ((weightRef.weight > 0) && (weightRef.weight < minWeight))
          {
            minWeight = weightRef.weight;
            weightRefFound = true;
          }
        }
      }
    }
    
    if (weightRefFound)
      return minWeight;
    else
      return 0;
  }
  
  /**
   * Same banding as getMyTolerance(int), but when any positive reference exists the band is chosen
   * by their integer mean instead of the passed weight. For example, references 40 and 60 select
   * by 50 even if the scale shows 300.
   */
  public int getMyTolerance(int itemWeight, WeightRefDetails[] weightRefs)
  {
    int myTolerance = ws.deviceOptions.n0_scale_def_tolerance;
    int referenceWeight = 0;
    int howMany = 0;
    
    BaseElvis.logger.info("RECEIVED ItemWeight " + itemWeight + "g Compute avarage weight based on existing reference weights...");
    if (weightRefs != null)
    {
      for (WeightRefDetails weightRef : weightRefs)
      {
        if (weightRef != null)
        {
          if (weightRef.weight > 0)
          {
            BaseElvis.logger.info("WEIGHT_REFERENCE: " + weightRef.weight + "g");
            referenceWeight += weightRef.weight;
            howMany++;
          }
        }
      }
      if (howMany > 0)
      {
        referenceWeight = referenceWeight / howMany;
        itemWeight = referenceWeight;
      } 
    }
    if (itemWeight > 0)
    {
      if (itemWeight <= ws.deviceOptions.n0_scale_light_items_threshold)
        myTolerance = ws.deviceOptions.n0_scale_light_items_tolerance;
      else if (itemWeight >= ws.deviceOptions.n0_scale_heavy_items_threshold)
        myTolerance = ws.deviceOptions.n0_scale_heavy_items_tolerance;
    }
    BaseElvis.logger.info("====== RESULTING average ItemWeight = " + itemWeight + "g with Tolerance = " + myTolerance + "g");
    return myTolerance;
  }
  
  /**
   * Checks run in order: a bag item at or above the default tolerance passes, and a skipped item
   * passes unless its code starts with "21". Next, a label weight is checked against weight plus
   * tare; otherwise the reading must match at least one reference. With no label weight and null
   * references, the item is accepted.
   */
  public boolean isValidPLUWeight(Plu p,WeightRefDetails[] weightRefs)
  {
    boolean weightIsValid = true;
    // Unlike confirmPLUWeight, temporaryWeight is not subtracted here.
    int scaleWeight = Scale.currentWeight - Scale.expectedWeight; 
    int myTolerance = getMyTolerance(scaleWeight / p.qty,weightRefs);
    int cnt = 0, weightWithTare;
    boolean validRefW[] = new boolean[3];
    
    // bag items are accepted once they weigh at least the default tolerance
    if (p.bl_sacchettone_item  && (scaleWeight >= ws.deviceOptions.n0_scale_def_tolerance))
      return true;
        
    // if skip weight control and NOT overweight event just return true
    if (p.bl_skip_weight && !p.code.startsWith("21"))
       return weightIsValid;
    
    BaseElvis.logger.info("WWWWWWWWW EAN " + p.code + " scaleWeight = " + scaleWeight + "g myTolerance = " + myTolerance + "g itemWeight = " + p.weight + "g");
    // if we know the exact item weight from the label (overweight event)
    if (p.weight > 0)
    {
      // Example: weight 500, tare 20, both item tolerances 0 and computed tolerance 15 accept 505
      // to 535. Each side uses the item's tolerance when that side is non-zero.
      weightWithTare = p.weight + p.n0_tare;
      BaseElvis.logger.info("EAN " + p.code + " scaleWeight = " + scaleWeight + "g myTolerance = " + myTolerance + "g itemWeight = " + p.weight + "g");
      // weight can't be less than expected minus the minus tolerance or more than expected plus the plus tolerance
      if (p.n0_tolerance_minus != 0)
      {
        if (scaleWeight < (weightWithTare - p.n0_tolerance_minus))
          weightIsValid = false;
      }
      else
      {
        if (scaleWeight < (weightWithTare - myTolerance))
          weightIsValid = false;
      }
      if (p.n0_tolerance_plus != 0)
      {
        if (scaleWeight > (weightWithTare + p.n0_tolerance_plus))
          weightIsValid = false;
      }
      else
      {
        if (scaleWeight > (weightWithTare + myTolerance))
          weightIsValid = false;
      }          
    } 
    // if we don't know the exact item weight we'll take it from the reference weights
    else if (weightRefs != null)
    {   
      validRefW[2] = false;
      validRefW[1] = false;
      validRefW[0] = false;
      cnt = 0;
      int totalWeightRef = 0;

      for (WeightRefDetails weightRef : weightRefs)
      {
        BaseElvis.logger.info("WeightRef " + (weightRef == null ? "null" : weightRef.weight) + " tol- " + p.n0_tolerance_minus + " tol+ " + p.n0_tolerance_plus);
        if (weightRef != null)
        {
          if (weightRef.weight > 0)
          {
            // Each reference is a per-unit weight scaled by quantity; e.g. 200 g with qty 2
            // expects 400 g.
            totalWeightRef = weightRef.weight * p.qty;
            // If either item tolerance is non-zero, both are used as given, so minus 10 with plus
            // 0 accepts only 390 to 400 in the example above.
            if (p.n0_tolerance_minus != 0 || p.n0_tolerance_plus !=0)
            {
              if ((scaleWeight >= (totalWeightRef - p.n0_tolerance_minus)) &&
                  (scaleWeight <= (totalWeightRef + p.n0_tolerance_plus)))

                  validRefW[cnt] = true;
              else
                  validRefW[cnt] = false;
            }
            else
            {
              // item tolerances are both 0: use the computed tolerance
              if ((scaleWeight >= (totalWeightRef - myTolerance)) &&
                  (scaleWeight <= (totalWeightRef + myTolerance)))
                validRefW[cnt] = true;
              else
                validRefW[cnt] = false;
            }
            // Only positive references advance the slot, so the flags follow the order of the
            // positive references.
            cnt++;
          }
        }
      }
      // at least the weight should match with one of the items weightRefs weights
      if (!validRefW[0] && !validRefW[1] && !validRefW[2] )
      {
        BaseElvis.logger.info(" --------------------------------------------------------------------------- ");
        BaseElvis.logger.warning("Scale weight " + scaleWeight + "g Does not match with existing reference weight(s)");
        BaseElvis.logger.info(" --------------------------------------------------------------------------- ");
        // Also reached when no reference is positive, because all flags then stay false.
        weightIsValid = false;
      }
    }
    return weightIsValid;
  }
  
  // Scale checkout weight check
  public int getScaleCheckoutTolerance(int itemWeight)
  {
    // Only two bands: the light tolerance by default and for weights of zero or less, the heavy
    // tolerance from the heavy weight upward.
    int myTolerance = ws.deviceOptions.scaleCheckoutLightTolerance;
    if (itemWeight > 0)
    {
      if (itemWeight >= ws.deviceOptions.scaleCheckoutHeavyWeight)
        myTolerance = ws.deviceOptions.scaleCheckoutHeavyTolerance;
    }
    return myTolerance;
  }   
  
  // Scale checkout weight check
  public boolean isValidScaleCheckoutWeight(Plu p,int scaleWeight,int expectedWeight)
  {
    // The band is chosen from the measured scaleWeight, not from expectedWeight; e.g. expected
    // 1000, band tolerance 30 and item tolerances 0 accept 970 to 1030.
    boolean weightIsValid = true;
    int myTolerance = getScaleCheckoutTolerance(scaleWeight);
    
    // if skip weight control
    if (p.bl_skip_weight && !p.code.startsWith("21"))
       return weightIsValid;
    
    BaseElvis.logger.info("WWWWWWWWW EAN " + p.code + " scaleWeight = " + scaleWeight + "g mySystemTolerance = " + myTolerance + "g " + " weight from label = " + p.weight + "g");
    BaseElvis.logger.info("WWWWWWWWW EAN " + p.code + " specific Tolerance =  +" + p.n0_tolerance_plus + "g" + " / -" + p.n0_tolerance_minus + "g");
    // weight can't be less than expected minus the minus tolerance or more than expected plus the plus tolerance
    if (p.n0_tolerance_minus != 0)
    {
      if (scaleWeight < (expectedWeight - p.n0_tolerance_minus))
        weightIsValid = false;
    }
    else
    {
      if (scaleWeight < (expectedWeight - myTolerance))
        weightIsValid = false;
    }
    if (p.n0_tolerance_plus != 0)
    {
      if (scaleWeight > (expectedWeight + p.n0_tolerance_plus))
        weightIsValid = false;
    }
    else
    {
      if (scaleWeight > (expectedWeight + myTolerance))
        weightIsValid = false;
    }              
    return weightIsValid;
  }   
  
} /* class WeightManager */
