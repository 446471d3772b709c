/*
 * Negotiates exclusive use of the JHIM resource through static state that every caller shares: a
 * locked flag, the POS id that holds the lock, a persistent flag and a retry counter. GetLock
 * sends a Lock request, blocks on the session's waitSync until a reply arrives and reads its
 * "green" field, while LockResp updates the flag from replies handled outside that wait. release
 * and forceRelease send UnLock and clear the state. jhimConnected runs when JHIM connects: it may
 * take a persistent lock, runs a lock/release cycle, waits up to 5 seconds for the IsFiscal answer
 * and starts scale handling for device 20.
 */
package Sam;

import Sam.relay.Relay;
import Sam.relay.RelayState;

import argo.jdom.JdomParser;
import argo.jdom.JsonNode;
import argo.jdom.JsonNodeDoesNotMatchJsonNodeSelectorException;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;
import argo.saj.InvalidSyntaxException;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;

import java.util.Calendar;

import json.JsonMessage;

import jwebsocket.ParmVal;

/**
 * In questa classe si fanno funzioni per la gestione della risorsa JHIM 
 * GetLock, ecc
 */
public class Lock implements MsgConstants{
    
    /**
     * When true, GetLock returns true without contacting JHIM and release returns without sending
     * anything; it is set by jhimConnected (timeout -1 or device 20) and by setPersistent.
     */
    private static boolean persistent = false;
    private static JsonRootNode myJson;
    private static JdomParser myParser;
    private static boolean locked = false;
    private static boolean bShowDialog = true;
    /**
     * -1 means no POS is recorded as holder; release treats locked false with whoLocked -1 as
     * nothing to release.
     */
    private static int whoLocked = -1;
    /**
     * Incremented on every GetLock(ws, timeout) call and reset on each path that returns true and
     * after a forced release. The busy popup shows only while the count is 1 to 4, and the
     * force-release path runs from 6 on.
     */
    private static int lockRetries = 0;
    
    public static void NotLocked(JsonRootNode n, Sam_2 tsc) {
    }    
    
    /**
     * @return the locked
     */
    public static boolean isLocked() {
        return locked;
    }
    /**
     * @return the persistent
     */
    public static boolean isPersistent() {
        return persistent;
    }
    /**
     * @param persistent the persistent to set
     */
    public static void setPersistent(boolean persistent) {
        Lock.persistent = persistent;
    }    
    
    public static void jhimConnected(JsonRootNode n, Sam_2 tsc) {
        JsonNode jsonParms = n.getNode("parms");     
        String jhimAddress = jsonParms.getStringValue("IPAddr");
        boolean forcePaymentInProgress = false;
        
        BaseElvis.logger.config("JHIM IP Address is: "+ jhimAddress);
        tsc.setNoJhim(false);
        tsc.setAskContinueWithNoJhim(false);
        
        if (Sam_2.samPaymentInProgress) {
            // se c'è una quietanza in corso non assegnare il lock
            BaseElvis.logger.warning("Payment in progress on other Station SKIP jhim lock...");
        } else {
            // lock persistente se il timeout configurato è -1 oppure per il device 20
            if((Parms.lockTimeout == - 1 ) || (tsc.getDeviceType() == 20)) {
                SamMain.logger.config("Persistent lock sent by POS " + tsc.Pos_id);
                whoLocked = tsc.Pos_id;
                persistent = true;
                // Timeout "-1" asks for a lock with no expiry; whoLocked and persistent are set
                // before any reply, so later GetLock calls succeed at once.
                tsc.jsonFactory.sendJson("JHIM", "Lock",tsc.jsonFactory.BuildParms(new ParmVal("Timeout", "-1")),"Lock", "get", 0, tsc);
            }
            
            BaseElvis.logger.config("Performing lock and release just to activate scanner if present!");
            // il device 22 ottiene il lock solo con un pagamento in corso: lo simula per questa richiesta
             if(tsc.getDeviceType()==22 && !Sam_2.samPaymentInProgress){
                 forcePaymentInProgress = true;
                 Sam_2.samPaymentInProgress = true;
             }
            
            // Only one retry after a release; the result of the second GetLock is not checked.
            if (!Lock.GetLock(tsc)) {
                BaseElvis.logger.config("JHIM is busy, try release...");
                Lock.release("jhimconnected", tsc);
                BaseElvis.logger.config("retry JHIM lock after release...");
                Lock.GetLock(tsc);
            }
            // Clears the flag only when this method set it, so the flag's state from before the
            // call is restored.
            if(forcePaymentInProgress)
                Sam_2.samPaymentInProgress=false;
            
            BaseElvis.logger.config("Checking printer configuration... call Jhim.Printer.IsFiscal");
            new JsonMessage("JHIM", " ", null, null, "Printer", "IsFiscal", 1, null, tsc);
            BaseElvis.logger.info("#### Sync on IsFiscal START");
            // Polls the message spooler until the fiscal serial number is no longer "nn" or the
            // session stops. With no reply, the loop breaks with a warning once the current time
            // passes the 5000 ms deadline.
            long timeout = Calendar.getInstance().getTimeInMillis() + 5000;
            while ("nn".equalsIgnoreCase(tsc.getSzFiscalSerialNumber()) && !tsc.isStopped()) {
                tsc.messageSpooler.execute();
                
                if (timeout < Calendar.getInstance().getTimeInMillis()) {
                    BaseElvis.logger.warning("Timeout waiting answer for IsFiscal request ("+tsc.isFiscalPrinter()+")");
                    break;
                }
                
            }
            
            JsonObjectNodeBuilder parm = tsc.jsonFactory.BuildParms(new ParmVal ("Row",0),new ParmVal ("Col",0),new ParmVal ("Text", tsc.lh.getMsg(50188, 0))); 
        tsc.jsonFactory.sendJson("JHIM", " ", parm, "Display", "DisplayAt", 0, tsc);
            BaseElvis.logger.info("#### Sync on IsFiscal END");
            // Only a device 20 session whose user is not a store manager turns the relay off and
            // either asks JHIM for a weight or marks the scale online and idle.
            if ((tsc.getDeviceType() == 20) && !tsc.operatorLogIn.theUser.storeMan) {
                BaseElvis.logger.info("#### DEVICE IS SCO");
                BaseElvis.logger.info("#### STARTING SCO OPERATIONS FOR SCALE");
                Relay.setState(RelayState.OFF, tsc, true);

                if (Parms.bSCOWithScale) {
                    Scale.askWeightToJhim(tsc);
                } else {
                    Scale.online = true;
                    Scale.setState("idle", tsc);
                }
            }
            // il device 20 mantiene il lock
            if (tsc.getDeviceType() != 20) {
                Lock.release("Lock.jhimConnected", tsc);
            }
        }
    }

    /**
     * The payment dialog is closed first; release may still send nothing if the lock is persistent
     * or a Glory or EFT operation is running.
     */
    public static void ExpiredLock(JsonRootNode n, Sam_2 tsc) {
        tsc.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE",null,null,null, 0, tsc);
        Lock.release("Lock.ExpiredLock", tsc);
    }

    /**
     * Updates only the locked flag and leaves whoLocked as it is. The "green" value arrives as
     * text and must be a plain integer, or parseInt throws.
     */
    public static void LockResp(JsonRootNode n, Sam_2 tsc) {
        
        JsonNode jsonParms = n.getNode("parms");        
        int green = Integer.parseInt(jsonParms.getNumberValue("green"));
        
        if(green==1){
            SamMain.logger.info("JHIM present and locked....");
            locked=true;
            
        }else{
            SamMain.logger.info("JHIM NOT locked....");
            locked=false;
        }
    }

    /**
     * Sends the request with mode 0 and returns without waiting, so locked is not changed here.
     */
    public static void asyncGetLock(Sam_2 ws) {
        ws.jsonFactory.sendJson("JHIM", "Lock", ws.jsonFactory.BuildParms(new ParmVal ("Timeout", Parms.lockTimeout+"")), "Lock", "get",0, ws);        
    }
    
    /**
     * The dialog choice applies to this one call only; bShowDialog is put back to true afterwards.
     */
    public static boolean GetLock(boolean showDialog, Sam_2 ws) {
        boolean ret;
        bShowDialog = showDialog;
        ret = GetLock(ws,Parms.lockTimeout);
        bShowDialog = true;
        return ret;
    }
    public static boolean GetLock(Sam_2 ws) {
        return GetLock(ws,Parms.lockTimeout);
    }
    public static boolean GetLock(Sam_2 ws,int timeout) {
        int green=0;
        lockRetries++;
        
        SamMain.logger.info("___JHIM lock requested by POS "+ws.Pos_id+" whoLocked="+whoLocked+" timeout="+timeout+ " lockRetries "+lockRetries);       
        // device 22 senza pagamento in corso: il lock non serve
        if(!Sam_2.samPaymentInProgress &&ws.getDeviceType()==22){
            lockRetries=0;
            return true;
        }
        if(persistent) {
            SamMain.logger.info("___JHIM is locked in persistent way by POS "+whoLocked);
            if(!locked) {
                SamMain.logger.warning("___JHIM STRANGE SITUATION. Lock is persistent and locked property is "+locked+" force it to true!");
                locked = true;
            }
            lockRetries=0;
            return true;
        }
        // With no JHIM configured the lock counts as granted, so callers go on without it.
        boolean noJhim = ws.getNoJhim();
        
        if (noJhim) {
            lockRetries=0;
            return true;
        }        
        
        SamMain.logger.info("Sending Lock to JHIM");
        // Mode 1 with the waitSync call blocks until a "GetLock" reply or the wait gives up. A
        // null reply returns false without resetting lockRetries, so timeouts also count toward
        // the force-release threshold.
        ws.jsonFactory.sendJson("JHIM", "Lock", ws.jsonFactory.BuildParms(new ParmVal ("Timeout", timeout+"")), "Lock", "get",1, ws);
        ws.waitSync.execute("GetLock", false);
        if (ws.waitSync.getCmdReceived()==null)
            return false;
        green = 0;
        myParser = new JdomParser();
        try {
            myJson = myParser.parse(ws.waitSync.getCmdReceived());
            // Clearing the stored reply after a successful parse keeps a later wait from reading
            // this same answer.
            ws.waitSync.setCmdReceived(null);
            
        } catch (InvalidSyntaxException e1) {
            SamMain.logger.logException(e1);
        }
        JsonNode jsonParms = myJson.getNode("parms");
        try {
            // If "green" is missing, green stays 0 and the resource is treated as busy.
            green = Integer.parseInt(jsonParms.getNumberValue("green"));
        } catch (JsonNodeDoesNotMatchJsonNodeSelectorException e) {
            SamMain.logger.logException(e);
        }
        
        if(green==1){
            SamMain.logger.info("___JHIM present and locked by Pos: "+ws.Pos_id+" user: "+ws.userId);
            locked=true;
            // Recording the holder lets release send UnLock even if locked is later cleared by
            // LockResp.
            whoLocked=ws.Pos_id;
            lockRetries=0;
            return true;
        }
        SamMain.logger.info("JHIM present but it is busy....");
        // nessun popup per il device 17
        if (ws.getDeviceType() != 17 && bShowDialog && (lockRetries<5)) {
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", ws.jsonFactory.BuildParms (new ParmVal("Title", ws.lh.getMsg(101,0)), new ParmVal("Info2",ws.lh.getMsg(102,0)),new ParmVal("Button",ws.lh.getMsg(28,0)),new ParmVal("Callback","INFO_DIALOG_CLOSE")),"Lock","LockFail",0,ws);
        }
        
        // From the sixth consecutive failure, devices other than 22 ask the operator (only when
        // dialogs are allowed), and device 22 forces a release without asking. A refused
        // confirmation leaves the counter growing, so the question returns on each next failure.
        // The method still returns false, so the caller must try again.
        if(lockRetries>5) {
            if (ws.getDeviceType() != 22 && bShowDialog) {
                if (ws.AreYouSure(ws.lh.getMsg(51502,0), ws.lh.getMsg(51503,0))) {
                    Lock.forceRelease(ws);
                    lockRetries=0;
                }
            } else if (ws.getDeviceType() == 22) {
                SamMain.logger.warning("Going to force release on BAR SELF device...");
                Lock.forceRelease(ws);
                lockRetries=0;
            }
        }
        return false;
        
    }
    
    /**
     * The two warnings only log; the check just below is what blocks the release. Any one of
     * persistent, a Glory async status listen or an EFT transaction makes the call do nothing.
     */
    public static void release(String caller, Sam_2 ws) {
        
        if(Glory.isListeningAsyncStatus()) {
            SamMain.logger.warning("Listening Glory Async Status msg. DO NOT RELEASE! Caller is:" + caller);
        }
        if(EftResp.isInsideEFTxact()) {
            SamMain.logger.warning("Performing an EFT transaction. DO NOT RELEASE! Caller is: " + caller);
        }
        if(persistent || Glory.isListeningAsyncStatus() || EftResp.isInsideEFTxact() ) {
            return;
        }
        if (!(locked || (whoLocked!=-1))) { //se la risorsa jhim è disponibile (locked=false) 
            //  e nessuno l'ha bloccata (whoLocked equals -1) 
            //  non fare nulla
            SamMain.logger.warning("___JHIM already released message not sent! Pos:"+ws.Pos_id+" user: "+ws.userId+" caller: "+caller);
            return;
        }
        SamMain.logger.info("___JHIM released by Pos: "+ws.Pos_id+" user: "+ws.userId+" called by: "+caller);
        // Mode 0 here, while forceRelease sends the same UnLock with -1.
        ws.jsonFactory.sendJson("JHIM", "UnLock", null, "Lock", "release",0, ws);
        locked=false;
        whoLocked=-1;
    }
    
    /**
     * Skips every guard that release applies, including the persistent one, but does not clear
     * persistent, so GetLock still returns true afterwards.
     */
    public static void forceRelease(Sam_2 ws) {
        SamMain.logger.info("___JHIM fORCED released by Pos: "+ws.Pos_id+" user: "+ws.userId);
        ws.jsonFactory.sendJson("JHIM", "UnLock", null, "Lock", "release", -1, ws);
        locked=false;
        whoLocked=-1;
    }    
}
