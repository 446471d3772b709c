/*
 * Gives one client at a time exclusive use of JHIM, using a single-permit semaphore. ActiveClient
 * is the current holder and lastClient the most recent one granted. get replies with LockResp
 * green 1 or 0 and, when green, also sends the printer status. A Timeout of -1 makes the runner
 * the holder persistently, without taking the semaphore and without any reply. After that, every
 * release is ignored.
 */
package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import java.util.concurrent.Semaphore;

import jpos.JposConst;

import jwebsocket.ParmVal;

public class jLock implements JhimConstants, JposConst {
    private static boolean persistent=false;
    static Semaphore semaphore = new Semaphore(1);
    static JhimRunner ActiveClient;
    public static JhimRunner lastClient;
    static int timeout;

    public static void get(JsonRootNode request, JhimRunner runner) {
        String jsonString;
        JsonNode jsonParms=request.getNode("parms");
        // Integer.parseInt throws NumberFormatException on a non-numeric Timeout. Apart from -1,
        // the value is only converted and logged, never waited on.
        timeout = Integer.parseInt(jsonParms.getStringValue("Timeout"));
        if (timeout==-1) {
            ActiveClient=runner;
            lastClient=runner;
            persistent=true;
            return;
        }
        timeout*=1000; //convert from [s] to [ms]
        boolean inuse=semaphore.tryAcquire();
        Jhim.logger.info("Lock.get request. Timeout =  " + timeout + " (deprecated), green = " + inuse);
        if (inuse) {
            ActiveClient=runner; // inuse == true: nessuno ha il semaforo e lo prende per se
            lastClient=runner;
        } else { // if inuse == false
            // A repeat request from the current holder is answered green instead of being refused.
            if (runner==ActiveClient) {
                Jhim.logger.warning("Thread " + runner + " requested a lock it already owned");
                inuse=true;
            }
        }
        jsonString = runner.jsonFactory.Build("JHIM", "SAM", "GetLock", "Lock", "LockResp", 1,
                runner.jsonFactory.BuildParms(new ParmVal("green", inuse ? 1 : 0)));
        Jhim.logger.finest(jsonString);
        runner.sendData(jsonString);
        if (inuse) {
            //devo informare anche della stampante pronta
            jsonString = runner.jsonFactory.Build ("JHIM", "SAM", "NONE", "PrinterEvent", "statusUpdate", 1,
                    runner.jsonFactory.BuildParms(new ParmVal("PrinterStatus", Printer.getPrtStatus() )));
            Jhim.logger.info( jsonString );
            runner.sendData(jsonString);
        }
        return;
    }

    public static JhimRunner getActiveClient(){
          return ActiveClient;
    }

    public static void release(JsonRootNode request, JhimRunner runner) {
        Jhim.logger.info("Received request to release JHIM");
        if(persistent) {
            Jhim.logger.warning("Request to release JHIM ignored because it is a persistent connection");
            return;
        }
        if (ActiveClient == null) {
            Jhim.logger.warning("Thread " + runner + " requested to release a lock nobody owns");
            return;
        }
        // Any runner can release, not only the holder; releaseIfOwned is the path that checks
        // ownership first.
        ActiveClient=null;
        semaphore.release();
        Jhim.logger.finest("Lock released");
    }

//Forced release for a client
    public static void releaseIfOwned(JhimRunner runner) {
       // The request argument is passed as null because release never reads it.
       if(ActiveClient != null && ActiveClient == runner)
           release(null, runner);
       return;
    }

    public static boolean isLocked(JhimRunner runner) {
        // Also true for the holder of a persistent lock.
        if (runner == ActiveClient) return true;
        return false;
    }

    public static boolean isPersistent() {
        return persistent;
    }
}
