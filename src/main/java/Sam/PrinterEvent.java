/*
 * Handles printer events that arrive as JSON messages; each static handler reads its values from
 * the "parms" node and hands them to the Sam_2 instance, its T_Manager or the GUI. The handlers
 * share static printer state: the last status word, whether an error is pending and whether one is
 * displayed. statusUpdate and currStatus set that state from a new status word and then call
 * showPrnErrStatus, which reports the highest-priority fault in an XACTINFO message;
 * cleanErrorStatus clears what was shown. isFiscal stores the fiscal and RT configuration and, for
 * a fiscal printer, queries closure number, serial number and current status.
 */
package Sam;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.ServerRT;

import java.util.ArrayList;

import jhim.JhimConstants;

import json.JsonMessage;

import jwebsocket.ParmVal;

import bratevex.CyviRelException;
import bratevex.CyviRelTypeUnknownException;

import peldeTra.BoolStatus;

public class PrinterEvent implements JhimConstants, MsgConstants {
    /**
     * True while the last evaluated status word has the online bit clear or any paper-empty or
     * cover-open bit set.
     */
    public static boolean prnErr = false;
    /**
     * True while a printer error is displayed on the GUI; it decides whether cleanErrorStatus and
     * the recovery path in statusUpdate send a clearing message.
     */
    private static boolean errorShown = false;
    /**
     * Integer.MIN_VALUE is 0x80000000, the online bit alone, so the initial value reads as online
     * with no fault.
     */
    public static int prnStatus = Integer.MIN_VALUE;
    /**
     * Previous status word, used by statusUpdate when parsing fails and by currStatus to spot an
     * unchanged status.
     */
    private static int lastPrnStatus = -1;
    public static String szErrDescr = null;
    public static boolean bUpdatePrtErr = false;

    /**
     * Returns the shared state to its initial values; szErrDescr is left as it is.
     */
    public static void resetAllProperties() {
        prnErr = false;
        prnStatus = Integer.MIN_VALUE;
        errorShown = false;
        lastPrnStatus = -1;
        bUpdatePrtErr = false;

    }

    public static void isFiscal(JsonRootNode n, Sam_2 tsc) {
        boolean isFiscal;
        boolean isServerRT;

        JsonNode jsonParms = n.getNode("parms");
        try {
            // A missing "fiscal" field makes the argo getter throw IllegalArgumentException,
            // caught here so that the printer counts as non-fiscal.
            isFiscal = jsonParms.getBooleanValue("fiscal");
        } catch (IllegalArgumentException e) {
            MainElvis.logger.warning("Missing 'fiscal' field inside JSON!");
            isFiscal = false;
        }
        tsc.setIsFiscalPrinter(isFiscal);
        MainElvis.logger.config("Fiscal Printer configuration is " + isFiscal);

        try {
            isServerRT = jsonParms.getBooleanValue("rt");
        } catch (IllegalArgumentException e) {
            MainElvis.logger.warning("Missing 'rt' field inside JSON!");
            isServerRT = false;
        }

        // With Parms.scontrinoInChiaro set, RT is marked configured whatever "rt" says; the value
        // read is still what drives rounding and ServerRT below.
        if (Parms.scontrinoInChiaro == true) {
            tsc.setRTConfigured(true);
        } else {
            tsc.setRTConfigured(isServerRT);
        }
        MainElvis.logger.config("RT configuration is " + isServerRT);
        // When RT and fiscal are both true, any rounding mode other than "none" is replaced by
        // "math" with value 5; "none" is kept.
        if (isServerRT && isFiscal && !Parms.paymentRoundMode.equalsIgnoreCase("none")) {
            MainElvis.logger.config("Since RT configuration is true and Rounding is " + Parms.paymentRoundMode + " FORCE rounding to " + "math");
            Parms.paymentRoundMode = "math";
            Parms.paymentRoundVal = 5;
        }

        // ServerRT is created at most once, because SamMain.srt is assigned only while null. An
        // unknown type clears isFiscal, so the serial number becomes "9999" below; any other
        // CyviRelException is only logged.
        if (isServerRT && (SamMain.srt == null)) {
            try {
                SamMain.srt = new ServerRT(tsc.getCyviRelType());
            } catch (CyviRelTypeUnknownException e) {
                MainElvis.logger.warning(e.getMessage());
                isFiscal = false;
            } catch (CyviRelException e) {
                BaseElvis.logger.logException(e);
            }
        }

        if (isFiscal) {
            MainElvis.logger.config("Get fiscal closure number ...");
            // The fiscal queries run in this order: closure number, serial number, a
            // current-status request under the lock, then the Z-read check.
            tsc.T_Manager.getFiscalClosureNumber(true, tsc);
            MainElvis.logger.config("Get fiscal serial number ...");
            tsc.T_Manager.getFiscalSerialNumber(true, tsc);

            // Without the lock the method returns here, so checkZReadRequired is skipped for this
            // event.
            if (!Lock.GetLock(tsc)) return;
            new JsonMessage("JHIM", " ",
                    null, null, "Printer", "currStatus", 1,
                    null, tsc);
            Lock.release("PrinterEvent.isFiscal()", tsc);

            tsc.T_Manager.checkZReadRequired(true);
        } else {
            tsc.setFiscalSerialNumber("9999");
        }
    }

    public static void cancelResult(JsonRootNode n, Sam_2 tsc) {
        int error;
        JsonNode jsonParms = n.getNode("parms");

        // getNumberValue returns the number as text, so it is parsed to an int; a missing field or
        // a non-integer value throws.
        error = Integer.parseInt(jsonParms.getNumberValue("error"));
        tsc.T_Manager.setFiscalCancelResult(error);
    }


    /*
      Manage TX end result
     */
    public static void endTransResult(JsonRootNode n, Sam_2 tsc) {
        String szErr;
        int fErr;
        int extErr;
        int fiscTot=0, rcptNum=0;

        // Parse JSON parameters
        JsonNode jsonParms = n.getNode("parms");

        // ErrDescr, FiscErr and ExtendedErr are read without a guard, while FiscTot and ReceiptNum
        // fall back to 0 when absent.
        szErr = jsonParms.getStringValue("ErrDescr");
        fErr = Integer.parseInt(jsonParms.getNumberValue("FiscErr"));
        extErr = Integer.parseInt(jsonParms.getNumberValue("ExtendedErr"));

        try {
            fiscTot = Integer.parseInt(jsonParms.getNumberValue("FiscTot"));
        } catch(IllegalArgumentException iae){
            MainElvis.logger.warning("Missing FiscTot field, set it to 0");
            fiscTot = 0;
        }
        try {
            rcptNum = Integer.parseInt(jsonParms.getNumberValue("ReceiptNum"));
         } catch(IllegalArgumentException iae){
            MainElvis.logger.warning("Missing ReceiptNum field, set it to 0");
            rcptNum = 0;
        }

        MainElvis.logger.info ("FiscErr=" + fErr + ", ExtErr="+ extErr + ", szErr=" + szErr + ", Fisc. Tot=" + fiscTot + " Rcpt.Num.=" + rcptNum);
        // Stored for every result, so a later reader sees 0 after a clean end and the printer's
        // error code otherwise.
        tsc.endTransResult = fErr;
        // On an error, any open info dialog is closed and, after a 350 ms pause, an error dialog
        // opens with the printer's description. The printer total and receipt number are not
        // updated.
        if (fErr != 0) {
            BaseElvis.logger.warning("PrinterEvent.endTransResult() - Fiscal Error Detected: " + szErr);
            ArrayList<ParmVal> pArray = new ArrayList<>();
            tsc.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE",
                    null,
                    null,
                    null, 0,
                    tsc);
            try {
                // An interruption of the pause is ignored and the dialog is still opened.
                Thread.sleep(350);
            } catch (Exception e) {
            }
            pArray.add(new ParmVal("Title", tsc.lh.getMsg(50191, 0)));
            pArray.add(new ParmVal("Info1", tsc.lh.getMsg(50192, 0)));
            pArray.add(new ParmVal("Info2", szErr));
            pArray.add(new ParmVal("Info3", tsc.lh.getMsg(50193, 0)));
            // A non-fiscal printer gets a button that closes the dialog; on a fiscal printer the
            // dialog has an empty button and the callback "NONE".
            if (!tsc.isFiscalPrinter()) {
                pArray.add(new ParmVal("Button", tsc.lh.getMsg(50194, 0)));
                pArray.add(new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
            } else {
                pArray.add(new ParmVal("Button", ""));
                pArray.add(new ParmVal("Callback", "NONE"));
            }

            JsonObjectNodeBuilder parm = tsc.jsonFactory.BuildParms(pArray.toArray(new ParmVal[pArray.size()]));
            tsc.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN",
                    parm,
                    null,
                    null,
                    0, tsc);
            return;
        } else {
            tsc.T_Manager.setFiscalPrinterTotal(fiscTot);
            tsc.T_Manager.setFiscalReceiptNumber(rcptNum);
        }

    }

    public static void zReadRequiredResp(JsonRootNode n, Sam_2 tsc) {
        int zReadReq = 0;

        // Parse JSON parameters
        JsonNode jsonParms = n.getNode("parms");

        // Same setter as zReadRequired below, but this message carries the value under "zReadReq"
        // instead of "zReadRequired".
        zReadReq = Integer.parseInt(jsonParms.getNumberValue("zReadReq"));

        // Save it
        tsc.T_Manager.setzReadRequired(zReadReq);
    }


    public static void fiscalGrandTotal(JsonRootNode n, Sam_2 tsc) {
        int gTot;
        JsonNode jsonParms = n.getNode("parms");
        gTot = Integer.parseInt(jsonParms.getNumberValue("FiscGrandTot"));
        tsc.T_Manager.setFiscalPrinterGrandTotal(gTot);
    }

    public static void fiscalTotal(JsonRootNode n, Sam_2 tsc) {
        int fTot;
        JsonNode jsonParms = n.getNode("parms");
        fTot = Integer.parseInt(jsonParms.getNumberValue("FiscTot"));
        tsc.T_Manager.setFiscalPrinterTotal(fTot);
    }


    /*
      Get received data ...
     */
    public static void numClosures(JsonRootNode n, Sam_2 tsc) {
        int nClos;

        // Parse JSON parameters
        JsonNode jsonParms = n.getNode("parms");
        nClos = Integer.parseInt(jsonParms.getNumberValue("numClosures"));

        // Display current number ...
        MainElvis.logger.info("Current Closure Number: " + nClos);
        tsc.setFiscalClosureNumber(nClos);
    }

    public static void dailyClos(JsonRootNode n, Sam_2 tsc) {
        String szResult;

        // Parse JSON parameters
        JsonNode jsonParms = n.getNode("parms");
        szResult = jsonParms.getStringValue("result");

        // Display result ...
        MainElvis.logger.info("Daily Closure result: " + szResult);
        tsc.T_Manager.setSzDailyClosResult(szResult);
    }

    public static void serialNumber(JsonRootNode n, Sam_2 tsc) {
        String sernum;

        // Parse JSON parameters
        JsonNode jsonParms = n.getNode("parms");
        sernum = jsonParms.getStringValue("serialNumber");

        // Display
        MainElvis.logger.info("Printer Serial Number: " + sernum);
        tsc.setFiscalSerialNumber(sernum);
    }


    public static void fiscReceiptNum(JsonRootNode n, Sam_2 tsc) {
        int rcptNum;

        // Parse JSON parameters
        JsonNode jsonParms = n.getNode("parms");
        rcptNum = Integer.parseInt(jsonParms.getNumberValue("receiptNum"));

        // Save it
        tsc.T_Manager.setFiscalReceiptNumber(rcptNum);
    }

    public static void nonFiscReceiptNum(JsonRootNode n, Sam_2 tsc) {
        int nfrcptNum;

        // Parse JSON parameters
        JsonNode jsonParms = n.getNode("parms");
        nfrcptNum = Integer.parseInt(jsonParms.getNumberValue("nfReceiptNum"));

        // Save it
        tsc.T_Manager.setNonFiscalReceiptNumber(nfrcptNum);
    }

    public static void zReadRequired(JsonRootNode n, Sam_2 tsc) {
        int zreadReq = 0;

        // Parse JSON parameters
        JsonNode jsonParms = n.getNode("parms");

        zreadReq = Integer.parseInt(jsonParms.getNumberValue("zReadRequired"));

        // Save it
        tsc.T_Manager.setzReadRequired(zreadReq);
    }

    /**
     * Receives the event and takes no action; directIOOccurred, outPutComplete and errorOccurred
     * are empty as well.
     */
    public static void printerName(JsonRootNode n, Sam_2 tsc) {
    }

    public static void directIOOccurred(JsonRootNode n, Sam_2 tsc) {
    }

    /**
     * Shows the current printer error (if any) on the GUI.
     *
     * @param ws Sam to work on
     * @return true if a printer error is pending
     */
    public static boolean showPrnErrStatus(Sam_2 ws) {
        // With no pending error, any displayed error is cleared and false is returned.
        if (!prnErr) {
            cleanErrorStatus(ws);
            return prnErr;
        }

        // Clears first, which sends "Checking printer status..." if an earlier error is displayed,
        // then marks the new one as shown.
        cleanErrorStatus(ws);
        errorShown = true;
        // online bit
        if ((prnStatus & 0x80000000) == 0) {
            MainElvis.logger.severe("Status: Printer offline");
            ws.jsonFactory.sendJson("GUI", "XACTINFO",
                    ws.jsonFactory.BuildParms(new ParmVal("Title", "Errore stampante"),
                            new ParmVal("Val", "Printer offline"),
                            new ParmVal("Type", "_prtStatus")),
                    null,
                    null,
                    0,
                    ws);
            return prnErr;
        }
        // receipt paper empty
        if ((prnStatus & 4) != 0) {
            MainElvis.logger.severe("Status: End of receipt paper " + prnStatus + "," + 4 + "," + (prnStatus
                    & 4));
            ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Title",
                    "Errore stampante"),
                    new ParmVal("Val", "Carta finita o coperchio aperto"),
                    new ParmVal("Type", "_prtStatus")),
                    null,
                    null,
                    0,
                    ws);
            return prnErr;
        }
        // journal paper empty
        if ((prnStatus & 0x10) != 0) {
            MainElvis.logger.severe("Status: End of journal paper");
            return prnErr;
        }
        // slip paper empty
        if ((prnStatus & 0x40) != 0) {
            MainElvis.logger.severe("Status: End of slip paper");
            return prnErr;
        }
        // cover open
        if ((prnStatus & 1) != 0) {
            MainElvis.logger.severe("Status: Printer cover open");
            ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Title",
                    "Errore stampante"),
                    new ParmVal("Val", "Coperchio aperto"),
                    new ParmVal("Type", "_prtStatus")),
                    null,
                    null,
                    0,
                    ws);
            return prnErr;
        }
        // Reached when prnErr is true but none of the checked bits match; false is returned
        // although errorShown is already true.
        return false;
    }

    public static void statusUpdate(JsonRootNode n, Sam_2 tsc) {
        JsonNode jsonParms = n.getNode("parms");

        try {
            prnStatus = Integer.parseInt(jsonParms.getNumberValue("PrinterStatus"));
            MainElvis.logger.fine(String.format("prnStatus = x%X (%d) - lastPrnStatus = x%X (%d)", prnStatus, prnStatus,
                    lastPrnStatus, lastPrnStatus));
        } catch (Exception e) {
            SamMain.logger.logException(e);
            // Falls back to the previous word. Before any successful parse that is -1, which has
            // every fault bit set and so leads to the error branch.
            prnStatus = lastPrnStatus;
        }

        // Recorded as previous before evaluation, so a later failed parse repeats this word.
        lastPrnStatus = prnStatus;

        // online, with no paper-empty or cover-open bits set
        if (((prnStatus & 0x80000000) != 0)
                && ((prnStatus & 4) == 0)
                && ((prnStatus & 0x10) == 0)
                && ((prnStatus & 0x40) == 0)
                && ((prnStatus & 1) == 0)
        ) {
            // The GUI gets "Printer ok" and a cleared warning flag only after an error was
            // displayed.
            if (prnErr && errorShown) {
                BoolStatus s = new BoolStatus();
                s.status = false;

                tsc.jsonFactory.sendJson("GUI", "XACTINFO",
                        tsc.jsonFactory.BuildParms(new ParmVal("Val", "Printer ok"),
                                new ParmVal("Type", "_prtStatus")),
                        null,
                        null,
                        0, tsc);

                new JsonMessage("GUI", "SET_JHIM_WARNING", null, null, null, null,
                        0, s, tsc);
                errorShown = false;
            }

            MainElvis.logger.info("Status: New status from printer: " + prnStatus + " - (x" + String.format("%x", prnStatus) + ")");
            // Cleared after the recovery check above, which needs the old value to tell a recovery
            // from an ongoing healthy state.
            prnErr = false;
            if (tsc.isFiscalPrinter()) {
                BoolStatus s = new BoolStatus();
                s.status = false;
                // receipt paper low
                if ((prnStatus & 2) != 0) {
                    s.status = true;
                    MainElvis.logger.warning("Sending paper low alert to GUI");
                } else {
                    MainElvis.logger.warning("Sending paper OK");
                }
                new JsonMessage("GUI", "SET_JHIM_PAPERLOW", null, null, null, null, 0, s, tsc);
                // With prnErr now false, this only clears any displayed error.
                showPrnErrStatus(tsc);
            }
        } else {
            BoolStatus s = new BoolStatus();
            MainElvis.logger.severe("Status: Error from printer: " + prnStatus + " - (x" + String.format("%x", prnStatus) + ")");
            prnErr = true;
            s.status = prnErr;
            MainElvis.logger.info("isFiscalPrinter: " + tsc.isFiscalPrinter());
            // Reports the fault through showPrnErrStatus, then sets the GUI warning flag to true.
            showPrnErrStatus(tsc);
            new JsonMessage("GUI", "SET_JHIM_WARNING", null, null, null, null, 0, s, tsc);
        }
    }

    /**
     * Clears the printer error shown on the GUI and the stored error description.
     *
     * @param ws Sam to work on
     */
    public static void cleanErrorStatus(Sam_2 ws) {
        // The GUI message is sent only while errorShown is true, while szErrDescr is nulled on
        // every call.
        if (errorShown) {
            ws.jsonFactory.sendJson("GUI", "XACTINFO",
                    ws.jsonFactory.BuildParms(new ParmVal("Val", "Checking printer status..."),
                            new ParmVal("Type", "_prtStatus")),
                    null,
                    null,
                    0,
                    ws);
            errorShown = false;
        }
        szErrDescr = null;
    }

    /**
     * Only logs and informs the GUI; none of the shared printer state is changed.
     */
    public static void reset(JsonRootNode n, Sam_2 tsc) {
        MainElvis.logger.warning("Received printer reset from JHIM!!!");
        tsc.jsonFactory.sendJson("GUI", "XACTINFO",
                tsc.jsonFactory.BuildParms(new ParmVal("Val", "Reset printer..."),
                        new ParmVal("Type", "_prtStatus")),
                null,
                null,
                0,
                tsc);
    }

    public static void outPutComplete(JsonRootNode n, Sam_2 tsc) {
    }

    public static void errorOccurred(JsonRootNode n, Sam_2 tsc) {
    }

    public static void currStatus(JsonRootNode n, Sam_2 tsc) {
        int errLev;
        JsonNode jsonParms = n.getNode("parms");

        prnStatus = Integer.parseInt(jsonParms.getNumberValue("PrinterStatus"));
        errLev = Integer.parseInt(jsonParms.getNumberValue("ErrLev"));
        // If an error is detected, let's show the current error instead ...
        if (errLev != 1)
            szErrDescr = jsonParms.getStringValue("ErrString");

        // Returns early when the status is unchanged and its error is already displayed, so the
        // same message is not sent again.
        if (prnStatus == lastPrnStatus && errorShown) return;
        lastPrnStatus = prnStatus;
        // The mask 4 | 0x10 | 0x40 | 1 is 0x55, the same fault bits statusUpdate tests one by one.
        // For 0x80000001 prnErr becomes true and the cover-open message is shown.
        prnErr = ((prnStatus & 0x80000000) == 0) || ((prnStatus & (4 | 0x10 | 0x40 | 1)) != 0);
        showPrnErrStatus(tsc);
    }
}
