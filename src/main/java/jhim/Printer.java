/*
 * Drives a JavaPOS FiscalPrinter for a client that sends JSON commands. Each public static handler
 * reads the command's "parms" object, calls the device and, where a reply is expected, builds a
 * "PrinterEvent" message for "SAM" and sends it back. All handlers share one static FiscalPrinter
 * and static state (status mask, receipt total, line-error flag, amount scale, printer width), so
 * a Printer must be constructed first to create the device and register itself as listener. A
 * receipt normally runs Header, then Item, NegItem or Subtotal lines, then Total or Payment, then
 * EndTrans, which checks the daily total and reports the result. Many device failures are logged
 * and followed by resetPrinter, which reopens the device when a plain reset fails.
 */
package jhim;

import argo.format.JsonFormatter;
import argo.format.PrettyJsonFormatter;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import jpos.FiscalPrinter;
import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.OutputCompleteListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import jwebsocket.ParmVal;

import org.apache.commons.lang3.StringUtils;

/**
 * Fiscal printer device.
 * Implementing the listeners of jpos class.
 *
 */
public class Printer extends PosDevice implements JhimConstants, JposConst, ErrorListener,
        OutputCompleteListener, StatusUpdateListener, DirectIOListener, FiscalPrinterConst {

    /**
     * The one device used by every static handler; it is null until the constructor runs, and each
     * new Printer replaces it.
     */
    private static FiscalPrinter fp;
    /**
     * Physical device name and description are read in checkOpen once the device is enabled; name
     * is what ReadName reports, and both stay "unknown" until an open succeeds.
     */
    private static String name = "unknown";
    private static String description = "unknown";
    // Note: all printer device specific status must be mapped into the values
    // in JhimConstants interface using binary operations (OR)
    private static int prtStatus = 0;

    /**
     * Set in checkOpen. amountMultiplier is ten to the power (decimal places minus two), never
     * below 1. Line prices and payments are multiplied by it before they are sent, and totals read
     * back are divided by it.
     */
    private static int amountDecimalPlaces;
    private static int amountMultiplier;


    /**
     * Returns the mask built by currStatus, checkOpen and statusUpdateOccurred: 1 cover open, 2
     * receipt near end, 4 receipt empty, 8 journal near empty, 0x10 journal empty, 0x20 slip low,
     * 0x40 slip empty, 256 training, 0x40000000 fiscal day opened, 0x80000000 online. Only
     * statusUpdateOccurred clears bits.
     */
    public static int getPrtStatus() {
        return prtStatus;
    }

    /**
     * Power reporting capability cached by the first currStatus call; while it is 0, currStatus
     * and journalStatus release, reclaim and re-enable the device on every call.
     */
    private static int powerStateCap = 0;
    /**
     * Total from the last Total command; Payment and NotPaid pass it to printRecTotal, and
     * EndTrans checks that the daily total grew by exactly this amount.
     */
    private static long ReceiptTotal;
    /**
     * Lets currStatus read the power capability only on its first call.
     */
    private static boolean bFirstPrtCheckStatus = true;
    /**
     * Device double-width capability, used by SetHeader and SetTrailer to decide whether bold may
     * be requested; when false they force bold to 0.
     */
    private static boolean bCapBold = false;
    /**
     * Set when an item or negative item fails, and for comment lines only when the non-fiscal line
     * check is on; while set, Total and PrintBarcode do nothing. EndTrans clears it only when a
     * client is active.
     */
    private static boolean errorOnLinePrint = false;
    /**
     * Set only at the end of a successful checkOpen; nothing in this class sets it back to false.
     */
    private static boolean isOpen = false;
    /**
     * JavaPOS logical name passed to the constructor; used for every open, and SetHeader switches
     * on it to choose how header lines are sent.
     */
    private static String devName;
    /**
     * Maximum item description length that Item truncates to; 30 unless checkOpen reads it from a
     * device matched by isEpson or isRCHPrintf.
     */
    private static int descriptionLen = 30;
	private static int rtEntryId = 1;
	private static int lastRtItem;
	/**
	 * Columns per line used to center headings and header lines; 44 until the driver reports a
	 * width through DirectIO event 5.
	 */
	private static int printerWidth = 44;
    /**
     * @return the fp
     */
    public static FiscalPrinter getFp() {
        return fp;
    }

    /**
     * Exact match on the physical device name "intl. printer". A null device takes the
     * NullPointerException branch and reports true; a JposException is logged and reports false.
     */
    private static boolean isIntl() {
        try {
            return fp.getPhysicalDeviceName().equals("intl. printer");
        } catch (JposException e) {
            BaseElvis.logger.logException(e);
        } catch (NullPointerException e) {
            return true;
        }
        return false;
    }

    /**
     * Prefix match on the physical device name, which is read twice per call and logged; both
     * kinds of failure report false. EndTrans and DailyClos call it several times per command.
     */
    private static boolean isEpson() {
        try {
            BaseElvis.logger.info("Printer Device name is " + fp.getPhysicalDeviceName());
            return (fp.getPhysicalDeviceName().startsWith("Epson"));

        } catch (JposException e) {
            BaseElvis.logger.logException(e);
        } catch (NullPointerException e) {
        //NOPE
        }
        return false;
    }

    /**
     * Same prefix check as isEpson with its own prefix; it drives the skipped beginFiscalReceipt
     * in Header, the raw serial in orderTheSerialNumber and, with isEpson, the total checks in
     * EndTrans.
     */
    private static boolean isCustom() {
        try {
            BaseElvis.logger.info("Printer Device name is " + fp.getPhysicalDeviceName());
            return (fp.getPhysicalDeviceName().startsWith("Custom"));

        } catch (JposException e) {
            BaseElvis.logger.logException(e);
        } catch (NullPointerException e) {
        //NOPE
        }
        return false;
    }

    /**
     * Substring match, not prefix match. A true result forces the payment description, flattens
     * item descriptions to ASCII, changes how DailyClos rewrites headers and makes PrintCRSpecial
     * return at once.
     */
    public static boolean isRCHPrintf() {
        try {
            return fp.getPhysicalDeviceName().contains("Print!F");
        } catch (JposException e) {
            BaseElvis.logger.logException(e);
        } catch (NullPointerException e) {
        //NOPE
        }
        return false;
    }
    /**
     * Open, claim and enable the printer if it is not already open.
     *
     * @return true if the printer is open
     */
    private static boolean checkOpen() {
        // The open sequence is open, claim, power notification, enable, then reads of decimals,
        // names and capabilities. Any JposException or a null device returns false before isOpen
        // is set, so the next command starts again from fp.open. After the first success this
        // check short-circuits every later call.
        if (isOpen) {
            return true;
        }

        Jhim.logger.info("Printer open : " + devName);

        try {
            fp.open(devName);

            Jhim.logger.info("Printer claim");
            fp.claim(JhimConfig.claimTimeout);

            Jhim.logger.info("Printer setPowerNotify");

            // Notification is enabled (1, JPOS_PN_ENABLED) only when the device reports some power
            // reporting capability; this is what makes the 2001-2004 power events reach
            // statusUpdateOccurred.
            if (fp.getCapPowerReporting() != 0) {
                fp.setPowerNotify(1);
            }

            Jhim.logger.info("Printer setDeviceEnabled");
            fp.setDeviceEnabled(true);

            // Marks the device online in the shared mask; only the power events in
            // statusUpdateOccurred remove this bit.
            prtStatus |= 0x80000000;

            Jhim.logger.info("Printer getPhysicalDeviceName");
            amountDecimalPlaces = fp.getAmountDecimalPlaces();

            // Worked values: 2 decimal places give 1, 3 give 10, 4 give 100; 0 or 1 also leave 1
            // because the loop never runs.
            amountMultiplier = 1;
            for (int i = 2; i < amountDecimalPlaces; i++) {
                amountMultiplier *= 10;
            }

            name = fp.getPhysicalDeviceName();
            description = fp.getPhysicalDeviceDescription();
            // double width mode, report as capability "bold"
            bCapBold = fp.getCapDoubleWidth();

            // Only these devices report their own description length; the others keep the default
            // of 30.
            if (Printer.isEpson() == true || Printer.isRCHPrintf() == true) {
                descriptionLen = fp.getDescriptionLength();
            }

          
            Jhim.logger.info("Description max length: " + descriptionLen);

            // Set the daily totalizer if supported
            if (fp.getCapTotalizerType() == true) {
                fp.setTotalizerType(2);
            }
            Jhim.logger.info("Printer name: " + name
                    + " Description: " + description);

            // The predefined payment lines are only logged; nothing else in this class uses them.
            if (fp.getCapPredefinedPaymentLines() == true) {
                String ppl = fp.getPredefinedPaymentLines();
                Jhim.logger.info("Predefined payment lines:" + ppl);
            } else {
                Jhim.logger.info("Predefined payment lines: NO");
            }
        } catch (JposException | NullPointerException e) {
            BaseElvis.logger.logException(e);
            return false;
        }

        // Check if RT layout needs to be configured
        if (Jhim.jhimCfg.isRTConfigured() == true) {
            // use DirectIO to setup the RT layout
            int[] x = {9999};

            // If the driver rejects this layout command, checkOpen returns false and isOpen stays
            // false.
            try {
                Jhim.logger.config("Sending DirectIO to configure RT layout...");
                fp.directIO(0, x, "");
            } catch (JposException e) {
                BaseElvis.logger.logException(e);
                return false;
            }
        }

        // Set only after the RT layout step, so a layout failure makes the next command repeat the
        // whole open sequence.
        isOpen = true;

        // Clear any pending state from previous sessions
        try {
            // A failed reset is logged but does not undo isOpen, so the method still returns true.
            fp.resetPrinter();
        } catch (JposException | NullPointerException e) {
            Jhim.logger.severe("Error resetting printer");
            BaseElvis.logger.logException(e);
        }

        return true;
    }

    /**
     * Loads the hard totals, stores the logical name in the static devName, replaces the static
     * device and registers this instance for all four event types before opening. The result of
     * checkOpen is ignored; a failed open is retried by the first handler that calls checkOpen.
     */
    public Printer(String szJposName) {

        HardTot.load();

        devName = szJposName;
        fp = new FiscalPrinter();
       

        // The four listeners are attached to the new device before checkOpen, so this instance
        // receives the events raised once the device is enabled.
        fp.addDirectIOListener(this);
        fp.addErrorListener(this);
        fp.addOutputCompleteListener(this);
        fp.addStatusUpdateListener(this);

       

        checkOpen();

    }

    /*
     * Command messages begin here
     */
    /**
     * Send the start marker (DirectIO 10000) on international printers.
     *
     * @param n
     * @param tsc
     */
    public static void Start2ST(JsonRootNode n, JhimRunner tsc) {
        final int[] comando = {10000};

        // Any device whose name is not "intl. printer" makes the command return before any device
        // call.
        if (isIntl() == false) {
            return;
        }

        // Of the three marker commands, only this one calls checkOpen; Back2ST and End2ST rely on
        // an earlier open.
        if (checkOpen() == false) {
            return;
        }

        try {
            Jhim.logger.info("*** Start2ST");
            fp.directIO(0, comando, null);
        } catch (JposException e) {
            Jhim.logJposException(e);
            // Passing a null runner tells resetPrinter to send a "reset" event to the active
            // client if it has to reopen the device; the handlers use this form after their own
            // errors.
            Printer.resetPrinter(null, null);
        }
    }

    /**
     * Send the back marker (DirectIO 10001) on international printers.
     *
     * @param n
     * @param tsc
     */
    public static void Back2ST(JsonRootNode n, JhimRunner tsc) {
        final int[] comando = {10001};

        // Runs without checkOpen: the command goes out only when the name check succeeds on a
        // device that is already open.
        if (isIntl() == false) {
            return;
        }

        try {
            Jhim.logger.info("*** Back2ST");
            fp.directIO(0, comando, null);
        } catch (JposException e) {
            Jhim.logJposException(e);
            Printer.resetPrinter(null, null);
        }
    }

    /**
     * Send the end marker (DirectIO 10002) on international printers.
     *
     * @param n
     * @param tsc
     */
    public static void End2ST(JsonRootNode n, JhimRunner tsc) {
        final int[] comando = {10002};

        if (isIntl() == false) {
            return;
        }

        try {
            Jhim.logger.info("*** End2ST");
            fp.directIO(0, comando, null);
        } catch (JposException e) {
            Jhim.logJposException(e);
            Printer.resetPrinter(null, null);
        }
    }

    /**
     * Sends the "CodiceFiscale" parameter unchanged as the DirectIO 10201 data. A missing key
     * makes getStringValue throw before any device call, and that exception is not caught here
     * because only JposException is.
     */
    public static void SetPersonalTaxCode(JsonRootNode n, JhimRunner tsc) {
        final int[] comando = {10201};

        JsonNode jsonParms = n.getNode("parms");
        final String custCodFisc = jsonParms.getStringValue("CodiceFiscale");

        try {
            Jhim.logger.info("===> RT-SetPersonalTaxCode - " + custCodFisc + " invoking DirectIO 10201...");
            fp.directIO(0, comando, new StringBuffer(custCodFisc));
        } catch (JposException e) {
            Jhim.logJposException(e);
            Printer.resetPrinter(null, null);
        }
    }

    /**
     * When a retail header row is configured (anything but -1), its number is sent as text with
     * DirectIO 10204 before the lottery code goes out with 10202. Both share one try block, so a
     * failure of the first skips the second.
     */
    public static void SetLotteryCode(JsonRootNode n, JhimRunner tsc) {
        final int[] comando = {10202};

        JsonNode jsonParms = n.getNode("parms");
        final String lotteryCode = jsonParms.getStringValue("LotteryCode");

        try {
            // set the retail header row first, if configured
        	if (JhimConfig.retailHeaderRow != -1) {
        		final int[] cmd2 = {10204};
        		final String tmp = "" + JhimConfig.retailHeaderRow;
        	
        		Jhim.logger.info("===> RT-SetLotteryCode - Setting Retail Header row " + tmp + " invoking DirectIO 10204...");
        		fp.directIO(0, cmd2, new StringBuffer(tmp));
        	}
        	
		    Jhim.logger.info("===> RT-SetLotteryCode - " + lotteryCode + " invoking DirectIO 10202...");
            fp.directIO(0, comando, new StringBuffer(lotteryCode));
        } catch (JposException e) {
            Jhim.logJposException(e);
            Printer.resetPrinter(null, null);
        }
    }

    /**
     * Same pattern as SetPersonalTaxCode with DirectIO 10203; it reads the "CodiceFiscale" key as
     * well.
     */
    public static void SetBusinessTaxCode(JsonRootNode n, JhimRunner tsc) {
        final int[] comando = {10203};

        JsonNode jsonParms = n.getNode("parms");
        final String custPIVA = jsonParms.getStringValue("CodiceFiscale");

        try {
            Jhim.logger.info("===> RT-SetBusinessTaxCode - " + custPIVA + " invoking DirectIO 10203...");
            fp.directIO(0, comando, new StringBuffer(custPIVA));
        } catch (JposException e) {
            Jhim.logJposException(e);
            Printer.resetPrinter(null, null);
        }
    }

    /**
     * Check the printer status and give events to the client if any.
     *
     * The status is returned in clear text together with the integer bit
     * mask.
     * <br>
     * This method should not implement complex logic, but just setting the
     * bits in the status field according to the printer messages. Any state
     * logic must be implemented in the SAM.
     *
     *
     * @param n
     * @param tsc
     */
    public static void currStatus(JsonRootNode n, JhimRunner tsc) {
        boolean offline = false;
        boolean coverOpen = false;
        boolean dayOpened = false;
        boolean recEmpty = false;
        boolean recNearEnd = false;
        boolean trainMode = false;
        int errLev = 0;
        int errId = 0;
        int errState = 0;
        int prtState = 0;
        String errStr = "OK";

        // The request's sync value is echoed in the reply so the client can match answer to
        // request.
        final int sync = tsc.getSync(n);

        // The power capability is read only on the first call; a failure leaves it at 0, which
        // puts every later call on the release and reclaim path below.
        if (bFirstPrtCheckStatus == true) {
            try {
                // read the power reporting capability only once
                if (powerStateCap == 0) {
                    powerStateCap = fp.getCapPowerReporting();
                    offline = (powerStateCap != 2001);
                }
            } catch (JposException e) {
                Jhim.logJposException(e);

                powerStateCap = 0;
            }
            bFirstPrtCheckStatus = false;
        }

        // no power reporting: re-claim and enable the device
        if (powerStateCap == 0) {
            // Release then claim re-acquires the device on each poll; if any step fails, this
            // reply reports the printer offline.
            try {
                fp.release();
                fp.claim(JhimConfig.claimTimeout);
                fp.setDeviceEnabled(true);

                prtStatus |= 0x80000000;
            } catch (JposException e) {
                Jhim.logJposException(e);
                offline = true;
            }
        }

        // Training mode is read on its own so that a failure only clears the training flag instead
        // of stopping the other reads.
        try {
            trainMode = fp.getTrainingModeActive();
        } catch (JposException e) {
            Jhim.logger.warning("Printer exception. Not possible to get training mode, assume false!");
            trainMode = false;
        }

        try {
            dayOpened = fp.getDayOpened();

            coverOpen = fp.getCoverOpen();
            recEmpty = fp.getRecEmpty();
            recNearEnd = fp.getRecNearEnd();

            errLev = fp.getErrorLevel();
            errId = fp.getErrorOutID();
            errState = fp.getErrorState();
            prtState = fp.getPrinterState();

            // Error level 1 is FPTR_EL_NONE, so the error string is fetched only when the device
            // reports some error level.
            if (errLev != 1) {
                errStr = fp.getErrorString();
            } else {
                errStr = "OK";
            }
        } catch (JposException e) {
            Jhim.logJposException(e);
            // 105 is JPOS_E_DISABLED. The device is disabled and handed to resetPrinter; offline
            // is reported only when that recovery fails or disabling throws.
            if (e.getErrorCode() == 105) {
                try {
                    fp.setDeviceEnabled(false);

                    prtStatus |= 0x80000000;
                    if (resetPrinter(n, tsc) == false) {
                        offline = true;
                    }
                } catch (JposException e2) {
                    offline = true;
                    Jhim.logJposException(e2);
                }
            }
        }

        // Conditions are only ORed into the shared mask here; clearing them is left to
        // statusUpdateOccurred.
        prtStatus |= coverOpen ? 1 : 0;
        prtStatus |= recEmpty ? 4 : 0;
        prtStatus |= recNearEnd ? 2 : 0;
        prtStatus |= trainMode ? 256 : 0;
        prtStatus |= dayOpened ? 0x40000000 : 0;
        prtStatus |= offline ? 0 : 0x80000000;

        Jhim.logger.info(String.format("printerStatus 0x%x offline is %b", prtStatus, offline));
        Jhim.logger.info(String.format("coverOpen %b,recEmpty %b,REcNearEnd %b, trainMode %b, dayOpenend %b,offline %b", coverOpen, recEmpty, recNearEnd, trainMode, dayOpened, offline));

        // The reply goes to the active client, not necessarily the runner that asked, and is
        // dropped when no client is active.
        final JhimRunner t = jLock.getActiveClient();
        if (t != null) {
            final String jsonString = t.jsonFactory.Build("JHIM",
                    "SAM",
                    "NONE",
                    "PrinterEvent",
                    "currStatus",
                    sync,
                    t.jsonFactory.BuildParms(new ParmVal[]{
                        new ParmVal("PrinterStatus", prtStatus),
                        new ParmVal("ErrLev", errLev),
                        new ParmVal("ErrId", errId),
                        new ParmVal("ErrState", errState),
                        new ParmVal("PrtState", prtState),
                        new ParmVal("ErrString", errStr)
                    }
                    )
            );

            Jhim.logger.info("<<<=== To SAM: " + jsonString);

            t.sendData(jsonString);
        }
    }

    /**
     * Check the journal status and give events to the client if any.
     *
     *
     *
     * @param n
     * @param tsc
     */
    public static void journalStatus(JsonRootNode n, JhimRunner tsc) {
        // Uses the same reclaim step as currStatus, driven by the capability cached there.
        boolean offline = false;

        final int sync = tsc.getSync(n);

        if (powerStateCap == 0) {
            try {
                fp.release();
                fp.claim(JhimConfig.claimTimeout);
                fp.setDeviceEnabled(true);

                prtStatus |= 0x80000000;
            } catch (JposException e) {
                Jhim.logJposException(e);
                offline = true;
            }
        }

        boolean trainMode = false;
        try {
            trainMode = fp.getTrainingModeActive();
        } catch (JposException e) {
            Jhim.logger.warning("Printer exception. Not possible to get training mode, assume false!");
            trainMode = false;
        }
        try {
            // The status string is fixed width. Index 5 is read as the operator, 6 as the status,
            // 7-8 as the percentage, 9-10 as the card sequence and 11 as the size, each parsed as
            // a decimal number.
            String fullstatus = getJournalFullStatus();

            int jrnStat = Integer.parseInt(fullstatus.substring(6, 7));
            int jrnPerc = Integer.parseInt(fullstatus.substring(7, 9));
            int jrnCardSeq = Integer.parseInt(fullstatus.substring(9, 11));
            int jrnSize = Integer.parseInt(fullstatus.substring(11, 12));

            int jrnOperator = Integer.parseInt(fullstatus.substring(5, 6));

            final JhimRunner t = jLock.getActiveClient();
            if (t != null) {
                final String jsonString = t.jsonFactory.Build("JHIM",
                        "SAM",
                        "NONE",
                        "PrinterEvent",
                        "journalStatus",
                        sync,
                        t.jsonFactory.BuildParms(new ParmVal[]{
                            new ParmVal("JrnOp", jrnOperator),
                            new ParmVal("JrnStat", jrnStat),
                            new ParmVal("JrnPercentage", jrnPerc),
                            new ParmVal("JrnCardSeq", jrnCardSeq),
                            new ParmVal("JrnSize", jrnSize)
                        }
                        )
                );

                Jhim.logger.info("<<<=== To SAM: " + jsonString);

                t.sendData(jsonString);
            }

        } catch (Exception ex) {
            final JhimRunner t = jLock.getActiveClient();
            final String jsonString = t.jsonFactory.Build("JHIM",
                    "SAM",
                    "NONE",
                    "PrinterEvent",
                    "journalStatus",
                    sync,
                    t.jsonFactory.BuildParms(
                            new ParmVal[]{
                                new ParmVal("JrnOp", -1),
                                new ParmVal("JrnStat", -1),
                                new ParmVal("JrnPercentage", -1),
                                new ParmVal("JrnCardSeq", -1),
                                new ParmVal("JrnSize", -1),
                                new ParmVal("JrnError", ex.getMessage())}
                    )
            );

            Jhim.logger.info("<<<=== To SAM: " + jsonString);

            t.sendData(jsonString);

            Jhim.logger.info("Error in journalStatus " + ex.getMessage());
        }

    }

    /**
     * Reads driver-specific data item 99999 into the first array slot; the other nine slots are
     * not read. Any exception, not only JposException, yields null, which journalStatus turns into
     * its error reply.
     */
    private static String getJournalFullStatus() {
        String s[] = new String[10];
        int[] opts = new int[1];

        try {
            fp.getData(99999, opts, s);

            Jhim.logger.info("getdata" + s[0]);

            return s[0];
        } catch (Exception ex) {
            Jhim.logger.info("Exception in getJournalFullStatus " + ex.getMessage());
        }

        return null;
    }

    /**
     * Returns true when the plain reset works. Otherwise it disables, closes, reopens, reclaims
     * and re-enables the device. A failed close is ignored, and a failed open sets the result
     * false but still tries claim and enable. A failure in disable, claim or enable skips the
     * client notification. isOpen is not touched.
     */
    public static boolean resetPrinter(JsonRootNode n, JhimRunner tsc) {
        boolean result = true;

        try {
            fp.resetPrinter();
        } catch (Exception e) {
            try {
                fp.setDeviceEnabled(false);
                try {
                    fp.close();
                } catch (JposException e2) {
                    Jhim.logJposException(e2);
                }
                try {
                    fp.open(devName);
                } catch (JposException e3) {
                    result = false;
                    Jhim.logJposException(e3);
                }

                fp.claim(JhimConfig.claimTimeout);
                fp.setDeviceEnabled(true);

                final JhimRunner t = jLock.getActiveClient();
                if (tsc == null && t != null) {
                    final String jsonString = t.jsonFactory.Build("JHIM",
                            "SAM",
                            "NONE",
                            "PrinterEvent",
                            "reset",
                            1,
                    		(JsonObjectNodeBuilder)null);
                    t.sendData(jsonString);
                }
            } catch (JposException e1) {
                result = false;
                Jhim.logJposException(e1);
            }
        }

        return result;
    }

    /*
     * this procedure should download the logo and the template on the printer
     */
    public static void TestLogo(JsonRootNode n, JhimRunner tsc) {

        // The file is read only to count its bytes; the count goes into the length header sent
        // before the data.
        FileInputStream inputStream;
        String operatore = "01";
        String nomeFile = "test.bin";
        int maxGrandezzaFile = 100000;
        byte[] buffer;
        buffer = new byte[maxGrandezzaFile];
        int grandezzaFile = 0;
        int leggeFile = 0;

        JsonNode jsonParms = n.getNode("parms");
        // FileName replaces the "test.bin" default; a missing key throws before any file is
        // opened.
        nomeFile = jsonParms.getStringValue("FileName");

        try {
            // The name is resolved against the working directory and both paths are made
            // canonical. A name that leaves that directory through ".." or a symbolic link is
            // rejected as not found, and the printer is reset.
            final File baseDir = new File("").getCanonicalFile();
            final File logoFile = new File(baseDir, nomeFile).getCanonicalFile();
            if (!logoFile.toPath().startsWith(baseDir.toPath())) {
                throw new FileNotFoundException(nomeFile);
            }
            inputStream = new FileInputStream(logoFile);
        } catch (IOException e1) {
            Jhim.logException(e1);
            resetPrinter(null, null);
            return;
        }

        try {
            fp.beginNonFiscal();
            // Adds up the bytes of each read in grandezzaFile; nothing is sent until the read loop
            // reaches end of file.
            while ((leggeFile = inputStream.read(buffer)) != -1) {
                grandezzaFile += leggeFile;
            }

            Jhim.logger.info("File dimension = " + grandezzaFile);

            int[] comando = {1099};
            // The length is zero-padded to six digits after operator "01", then "00000" follows; a
            // 2345-byte file gives "0100234500000".
            String lunghezza = String.format("%06d", grandezzaFile);
            StringBuffer data = new StringBuffer(operatore + lunghezza + "00000");

            fp.directIO(0, comando, data);


            try {
                // The second DirectIO passes the byte count as its numeric argument and the buffer
                // as data; a failure is only logged, so endNonFiscal still runs.
                fp.directIO(grandezzaFile, comando, buffer);
            } catch (Exception e) {
                Jhim.logger.severe(("Data error Exception: " + e.getMessage()));
            }

            Jhim.logger.info("Closing file");
            inputStream.close();

            fp.endNonFiscal();

        } catch (Exception e) {
            // Any other failure, including one from beginNonFiscal, is only logged; the printer is
            // not reset on this path.
            Jhim.logger.severe(("Exception " + e + " in Fiscal Receipt"));
        }


    }

    /**
     * On RCH and Epson printers, reset the printer unless it is in state 1 or 9.
     */
    private static void resetIfNeeded() {
        if(isRCHPrintf() || isEpson()) {
            try {
                int ps = fp.getPrinterState();
                BaseElvis.logger.info("Printer state is "+ps);
                // States 1 and 9 are FPTR_PS_MONITOR and FPTR_PS_NONFISCAL. A printer left in any
                // receipt or report state is reset before a new header, additional header or
                // non-fiscal section.
                if(ps!=9 && ps != 1) {
                    fp.resetPrinter();
                }
            } catch (JposException e) {
                BaseElvis.logger.logException(e);
            }

        }
    }

    /**
     * Send a standard receipt header from JHIM.
     *
     * @param n
     * @param tsc
     */
    public static void Header(JsonRootNode n, JhimRunner tsc) {
        String tmp, text;
        int rtType = 1;
        String roundMode = "math";

        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));


        if (checkOpen() == false) {
            return;
        }
        resetIfNeeded();

        JsonNode jsonParms = n.getNode("parms");

        // Type picks the document: 1 (default) a sale, 2 and 3 go out as DirectIO 10102 and 10103,
        // and 4 sets the no-sales flag. A missing key throws IllegalArgumentException, and
        // parseInt's NumberFormatException extends it, so both fall back to 1.
        try {
            rtType = Integer.parseInt(jsonParms.getNumberValue("Type"));
        } catch (IllegalArgumentException e) {
            rtType = 1;
        }
        
        try{
        	roundMode = jsonParms.getStringValue("RcptType");
        } catch (IllegalArgumentException e) {
        	Jhim.logger.severe("Error while parsing RcptType parm, assuming math as default!");
        	roundMode = "math";
        }
        // The RcptType string (default "math") is sent with DirectIO 10101 before every receipt; a
        // rejection is only logged and the header continues.
        try {
               	final int[] array = new int[1];
            	array[0] = 10101;
            	
            	Jhim.logger.info("fpdirectIO for Round mode = [" + roundMode + "]");
    			fp.directIO(0, array, roundMode);
    	 
        } catch (JposException e) {
             Jhim.logJposException(e);
		}
        
		// Type 4 turns the no-sales flag on. Every other type turns it off and enables the check
		// that lets failed comment lines block the total; EndTrans turns that check off again.
		if (rtType == 4) {
			Jhim.jhimCfg.setNosales(true);
		} else {
			Jhim.jhimCfg.setNosales(false); 
			Jhim.jhimCfg.setCheckNonFiscLinesErr(true);
		}
    
        // adjustDate is attempted only while the fiscal day is still closed.
        try {
            boolean dayOpened = fp.getDayOpened();

            if (dayOpened == false) {
                adjustDate();
            }
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }

        // Types 2 and 3 return early: the printer gets the document type through DirectIO and the
        // heading below is never printed.
        if (rtType == 2 || rtType == 3) {
        	String tmp1 = (rtType == 3) ? "refund" : "void prev";
            text = "";
            Jhim.logger.info("Start " + tmp1 + " transaction");

            try {
                text = jsonParms.getStringValue("Text");
            } catch (IllegalArgumentException e) {
                Jhim.logger.info("Error when jsonParms.getStringValue(\"Text\")");
                Jhim.logException(e);
                text = null;
            }

            try {
                final int[] array = new int[1];
                array[0] = 10100 + rtType;
                Jhim.logger.info("fpdirectIO with text= [" + text + "]");
                // The placeholder "zzz" in Text is replaced by the reordered serial number, and
                // the fixed prefix "0140001" is put in front of the result.
                text = text.replace("zzz", ReadSerialNumberForJhim());
                fp.directIO(0, array, "0140001" + text);

                // The fiscal receipt is opened here without a printed header (printHeader false)
                // for every printer except the one matched by isCustom; that printer gets only the
                // DirectIO.
                if (!isCustom()) {
                    fp.beginFiscalReceipt(false);
                }
            } catch (JposException e) {
                Jhim.logJposException(e);
            }
            return;
        }

        try {
            String docType;
            String docType2;

            // A normal sale opens the receipt with the header printed (printHeader true).
            fp.beginFiscalReceipt(true);
            // RT configured on a non-RT printer: print the document heading
            if (Jhim.jhimCfg.isRTConfigured() && !Jhim.jhimCfg.isRTPrinter()) {
                // Headings are centered by left padding with (printerWidth - length) / 2 spaces.
                // At width 44, the 21-character "DOCUMENTO COMMERCIALE" gets 11 spaces and the
                // 24-character "di vendita o prestazione" gets 10.
                docType = "DOCUMENTO COMMERCIALE";
                docType2 = "di vendita o prestazione";
                switch (rtType) {
                    case 1:
                        docType2 = "di vendita o prestazione";
                        break;
                    case 2:
                        docType2 = "emesso per ANNULLAMENTO";
                        break;
                    case 3:
                        docType2 = "emesso per RESO";
                        break;
                    // Type 4, or any type not listed, leaves the receipt open but prints no
                    // heading.
                    default:
                        return;
                }

                // DOCUMENTO COMMERCIALE -
                tmp = "";
                // An empty line goes to station 2, the receipt station, before the title.
                fp.printNormal(2, tmp);
                for (int i = 0; i < (printerWidth - docType.length()) / 2; i++) {
                    tmp += " ";
                }
                tmp += docType;
                fp.printNormal(2, tmp);

                // prima riga: "emesso ..." oppure "di vendita o prestazione"
                tmp = "";
                for (int i = 0; i < (printerWidth - docType2.length()) / 2; i++) {
                    tmp += " ";
                }
                tmp += docType2;
                fp.printNormal(2, tmp);

                // una riga di spaziatura
                fp.printNormal(2, "");

                // The two column headings go to opposite edges: 11 plus 11 characters leave 22
                // spaces between them at width 44.
                final String heading1 = "DESCRIZIONE";
                final String heading2 = "PREZZO  IVA";

                tmp = heading1;
                for (int i = 0; i < printerWidth - (heading1.length() + heading2.length()); i++) {
                    tmp += " ";
                }
                tmp += heading2;

                fp.printNormal(2, tmp);
            }
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);

        }
    }

    /**
     * Send an additional header, actually set a line in the additional header
     * marker.
     *
     * @param n
     * @param tsc
     */
    public static void AdditionalHeader(JsonRootNode n, JhimRunner tsc) {
        // The whole command is logged pretty-printed before anything else runs.
        JsonFormatter JSON_FORMATTER = new PrettyJsonFormatter();
        Jhim.logger.info("JsonNode=" + JSON_FORMATTER.format(n));

        int rtType = 1;

        if (checkOpen() == false) {
            return;
        }
        resetIfNeeded();

        JsonNode jsonParms = n.getNode("parms");
        Jhim.logger.info("JsonNode=" + jsonParms);

        try {
            final String text = jsonParms.getStringValue("Text");
            // Doubleheight and Bold are required here; a missing one throws before the device is
            // touched, because only JposException is caught.
            final int doubleHeight = Integer.parseInt(jsonParms.getNumberValue("Doubleheight"));
            final int bold = Integer.parseInt(jsonParms.getNumberValue("Bold"));
            // Any style other than plain (mode 1) is sent with DirectIO 10200 before the header
            // text is set.
            final int printMode = getPrintModeForRT(doubleHeight, bold);
            if (printMode != 1) {
        		final int[] array = new int[1];
        		array[0] = 10200;
        		fp.directIO(0, array, "" + printMode);
        	}
            fp.setAdditionalHeader(text);
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
    }

    /**
     * Decomposes accented letters with NFD and keeps only characters up to U+007F. "è" becomes
     * "e", and characters with no ASCII base, such as "€", are dropped.
     */
    private static String flattenToAscii(String string) {
        StringBuilder sb = new StringBuilder(string.length());
        string = Normalizer.normalize(string, Normalizer.Form.NFD);
        for (char c : string.toCharArray()) {
            if (c <= '\u007F') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Last printed line reported by the driver through DirectIO event 2; the instance setter
     * writes it and the static getter reads it.
     */
    static String lastPrintedLine;

    /**
     * @return the lastPrintedLine
     */
    public static String getLastPrintedLine() {
        return lastPrintedLine;
    }

    /**
     * @param lastPrintedLine the lastPrintedLine to set
     */
    public void setLastPrintedLine(String lastPrintedLine) {
        Printer.lastPrintedLine = lastPrintedLine;
    }

    /**
     * Issue an article with quantity and price. The quantity is expressed in
     * thousandths (1000 = one unit).
     *
     * @param n
     * @param tsc
     */
    public static void Item(JsonRootNode n, JhimRunner tsc) {
        int qty, price, vatPerc = 0;
        String descr, vec = "";
        String salesUnit = "";
        JsonNode jsonParms;

        jsonParms = n.getNode("parms");

        descr = jsonParms.getStringValue("Descr");
        // Qty and Price are required and parsed as int; Qty is in thousandths, so 1500 means one
        // and a half units.
        qty = Integer.parseInt(jsonParms.getNumberValue("Qty"));
        price = Integer.parseInt(jsonParms.getNumberValue("Price"));

        //VAT & VEC management
        try {
            // A missing or unparsable Vat falls back to 0, and only then is a Vec code read, with
            // "N1" as its default.
            vatPerc = Integer.parseInt(jsonParms.getNumberValue("Vat"));

            Jhim.logger.info("vatPerc=" + vatPerc);
        } catch (IllegalArgumentException e) {
            vatPerc = 0;
        }

        //VEC management
        if (vatPerc == 0) {
            try {
                vec = jsonParms.getStringValue("Vec");
            } catch (IllegalArgumentException e) {
                vec = "N1";
            }
        }

       
        int unitPrice = 0;
        
        // The unit price is computed in long arithmetic as price * 1000 / qty, so price 300 for
        // qty 1500 gives 200. Zero or negative values, including the -1 and -2 markers, leave it
        // at 0.
        if(price>0 && qty>0){
        	unitPrice = (int) (price * 1000L / qty);
        }

        try {
            salesUnit = jsonParms.getStringValue("Unit");
        } catch (IllegalArgumentException e) {
            salesUnit = " ";
        }

        // RCH printers get a plain ASCII description
        if (isRCHPrintf()) {
            descr = flattenToAscii(descr);
        }

        // truncate the description to the printer's maximum length
        if (descr.length() > descriptionLen) {
            descr = descr.substring(0, descriptionLen);
        }

        Jhim.logger.info(qty + " " + descr + " " + price + " " + "Unit " + salesUnit);
        // The pre- and postline markers are dropped silently on printers without that capability.
        try {
            // qty and price -1: set a preline
            if (qty == -1 && price == -1) {
                // check postline capability
                if (fp.getCapPostPreLine()) {
                    fp.setPreLine(descr);
                }
            } // qty and price -2: set a postline
            else if (qty == -2 && price == -2) {
                if (fp.getCapPostPreLine()) {
                    fp.setPostLine(descr);
                }
            } else if (Jhim.jhimCfg.isRTConfigured() == true) {
            	// The price is scaled to the printer's decimals, while qty in thousandths and the
            	// computed unitPrice are passed as they are.
            	fp.printRecItem(descr, price * amountMultiplier,
                                qty, vatPerc, unitPrice,
                                salesUnit);
            }else {
                fp.printRecItem(descr, price * amountMultiplier,
                        qty, vatPerc, unitPrice,
                        salesUnit);
            }
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
            // A failed line makes Total and PrintBarcode do nothing until EndTrans clears the
            // flag.
            errorOnLinePrint = true;
        }
    }

    /**
     * Print total line to close the receipt. In multi-payment, post lines can
     * now be used.
     *
     * @param n
     * @param tsc
     */
    public static void Total(JsonRootNode n, JhimRunner tsc) {
        long payment;
        int val = 100;
        JsonNode jsonParms = n.getNode("parms");
        Jhim.logger.info("$% " + tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));

        // Once a line has failed, printRecTotal is never sent for this receipt.
        if (errorOnLinePrint == true) {
            Jhim.logger.warning("Total command skipped because of error on line printing!");
            return;
        }

        try {
            JsonFormatter JSON_FORMATTER = new PrettyJsonFormatter();

            Jhim.logger.info("Total JsonNode=" + JSON_FORMATTER.format((JsonRootNode) jsonParms));

            long vatAmt = -1;

            // ReceiptTotal is stored before any device call, so Payment, NotPaid and EndTrans use
            // it even if printRecTotal fails.
            long total = Long.parseLong(jsonParms.getNumberValue("Total"));
            ReceiptTotal = total;
            payment = Long.parseLong(jsonParms.getNumberValue("Payment"));
            String descr = jsonParms.getStringValue("Descr");
            try {
                // Val may come as a JSON string or number. A JSON null keeps the default 100, and
                // any failure reading or parsing it sets 0.
                if (!jsonParms.isNullNode("Val")) {
                    if (jsonParms.isStringValue("Val")) {
                        val = Integer.parseInt(jsonParms.getStringValue("Val"));
                    } else {
                        val = Integer.parseInt(jsonParms.getNumberValue("Val"));
                    }
                }
            } catch (Exception ex) {
                Jhim.logger.info("#### Error RETREIVING 'Val', set to default CASH = 100");
                val = 0;
            }

            // if we have a RT printer configured
            if (Jhim.jhimCfg.isRTConfigured() == true) {
                // The VAT amount is read only when RT is configured; -1 marks it as absent and
                // suppresses the DirectIO 2200 below.
                try {
                    vatAmt = Long.parseLong(jsonParms.getNumberValue("Vat"));
                } catch (IllegalArgumentException e) {
                    Jhim.logger.warning("Vat field not found inside JSON");
                    vatAmt = -1;
                }
            }

            // RCH Printf: fixed payment description
            if (Printer.isRCHPrintf()) {
                descr = "CONTANTI";
            }

            // The VAT amount travels as the DirectIO numeric argument, narrowed to int.
            if (vatAmt != -1) {
                final int j[] = new int[1];
                j[0] = 2200; // Direct IO command 2200
                // use direct io to send the VAT total
                fp.directIO((int) vatAmt, j, "");
            }

            // RT printers get the payment type packed into the amount: (payment *
            // amountMultiplier) * 1000 + val, so payment 500, multiplier 1 and val 100 give
            // 500100. Total itself is passed unscaled in both branches.
            if (Jhim.jhimCfg.isRTPrinter() == true) {
                fp.printRecTotal(total, (payment * amountMultiplier) * 1000 + val, descr);
            } else {
                fp.printRecTotal(total, payment * amountMultiplier, descr);
            }

        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
    }

    /**
     * Linear search; a miss is logged and reported as false.
     */
    private static boolean arrayContains(int[] array, int key) {
        for (int i : array) {
            if (i == key) {
                return true;
            }
        }
        Jhim.logger.info("#### Value \'" + key + "\' NOT VALID, set to default CASH = 100");
        return false;
    }

    /**
     * Properly close the receipt marker.
     *
     * @param n
     * @param tsc
     */
    public static void EndTrans(JsonRootNode n, JhimRunner tsc) {
        String errStr = "OK";
        int fiscErr = 0;
        int extErr = 0;
        int totBefore = 0, totAfter = 0, fiscRcptNum = 0;
        int retry;

        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n)
                + "." + tsc.getMethod(n));

        // For printers matched by isEpson or isCustom, the daily total is read before closing.
        // There are up to three tries (retry counts 2, 1, 0), 500 ms apart, with resetPrinter
        // between them. If all fail, fiscErr -1 skips endFiscalReceipt.
        if (isEpson() || isCustom()) {
            retry = 2;
            do {
                // read fiscal total
                totBefore = fiscalTotal();
                if (totBefore != -1) {
                    Jhim.logger.info("daily total before EndTrans=" + totBefore);
                    fiscErr = 0;
                    errStr = "OK";
                    break;
                }
                fiscErr = -1;
                errStr = "Lettura totale fiscale fallita.";
                resetPrinter(null, null);

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            } while (retry-- > 0);
        }

        // endFiscalReceipt throws an exception if payments are below the total
        if (fiscErr == 0) {
            try {
                fp.endFiscalReceipt(false);
            } catch (JposException e) {
                // paper near end is only logged
                if ("ERR0102".equals(e.getMessage())) {
                    Jhim.logger.warning("Receipt paper near end!");
                } else {
                    Jhim.logJposException(e);
                    // Any other failure reports the JavaPOS error code, extended code and text to
                    // the client and resets the printer.
                    fiscErr = e.getErrorCode();
                    extErr = e.getErrorCodeExtended();
                    errStr = e.toString();
                    Jhim.logger.info("The printer is fiscal= " + Jhim.jhimCfg.isFiscalPrinterConfigured() + " fiscErr: " + fiscErr + " extErr: " + extErr + " errStr: " + errStr);
                    resetPrinter(null, null);
                }
            }
            
            // read the daily total after closing the receipt
            if (isEpson() || isCustom()) {
                retry = 2;
                do {
                    // read fiscal total
                    totAfter = fiscalTotal();
                    if (totAfter != -1) {
                        Jhim.logger.info("daily total after EndTrans=" + totAfter);
                        fiscErr = 0;
                        errStr = "OK";
                        break;
                    }
                    fiscErr = -1;
                    errStr = "Lettura totale fiscale fallita.";
                    resetPrinter(null, null);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                } while (retry-- > 0);

                //read last receipt number
                fiscRcptNum = fiscalReceiptNumber();

                Jhim.logger.info("Fiscal receipt num =" + fiscRcptNum);
            }

            // The daily total must grow by exactly ReceiptTotal: before 10000, receipt 2500 and
            // after 12500 passes, while after 10000 or 12000 reports -1. A receipt with a total of
            // zero or less is never flagged.
            if (isEpson() || isCustom()) {
                if (totAfter == totBefore || (totAfter - ReceiptTotal) != totBefore) {
                    if (ReceiptTotal > 0) {
                        fiscErr = -1;
                        errStr = "Totale fiscale non incrementato correttamente.";
                    }
                }
            }
        }

        Jhim.logger.info("EndTrans result=" + fiscErr + "-" + errStr);

        // The result goes to the active client with sync 1; the line-error flag and the non-fiscal
        // line check are reset only when a client is active.
        final JhimRunner t = jLock.getActiveClient();
        if (t != null) {
            final String jsonString = t.jsonFactory.Build("JHIM",
                    "SAM",
                    "NONE",
                    "PrinterEvent",
                    "endTransResult",
                    1,
                    t.jsonFactory.BuildParms(new ParmVal[]{
                        new ParmVal("FiscErr", fiscErr),
                        new ParmVal("ExtendedErr", extErr),
                        new ParmVal("ErrDescr", errStr),
                        new ParmVal("FiscTot", totAfter),
                        new ParmVal("ReceiptNum", fiscRcptNum)
                    }
                    )
            );

            Jhim.logger.info("<<<=== To SAM: " + jsonString);

            t.sendData(jsonString);

            // reset errorOnLinePrint
            errorOnLinePrint = false;
            Jhim.jhimCfg.setCheckNonFiscLinesErr(false);
        }
    }

    /**
     * Print a comment line AFTER payment has been done. It should then be
     * possible to use non fiscal lines.
     *
     * @param n
     * @param tsc
     */
    public static void PrintCR(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms;

        jsonParms = n.getNode("parms");

        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        try {
        	final JsonFormatter JSON_FORMATTER = new PrettyJsonFormatter();
        	Jhim.logger.info("## JsonNode=" + JSON_FORMATTER.format(n));
        	int bold,doubleHeight;
			doubleHeight = Integer.parseInt(jsonParms
					.getNumberValue("Doubleheight"));
			bold = Integer.parseInt(jsonParms.getNumberValue("Bold"));
			Jhim.logger.info("## bold>" + bold + "," + doubleHeight);
			// Any style other than plain goes out with DirectIO 10200 before the text is printed
			// on the receipt station.
			final int printMode = getPrintModeForRT(doubleHeight,
					bold);
				
			if (printMode != 1)
			{
				final int[] array = new int[1];
				array[0] = 10200;
				fp.directIO(0, array, "" + printMode);
			}

        	fp.printNormal(2, jsonParms.getStringValue("Text"));
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
            // A failed comment line blocks the total only while Header has the non-fiscal line
            // check enabled.
            if (Jhim.jhimCfg.isCheckNonFiscLinesErr()) {
                errorOnLinePrint = true;
            }
        }
    }

	/**
	 * Maps the flags to a style code: plain 1, bold only 2, double height only 3, both 4. Only the
	 * exact values 0 and 1 are recognised, so double height 1 with bold 2 gives 1.
	 */
	private static int getPrintModeForRT(int doubleHeight, int bold) {
		int printMode = 1;
		if (doubleHeight == 1 && bold == 0) {
			printMode = 3;
		} else if (doubleHeight == 1 && bold == 1) {
			printMode = 4;
		} else if (doubleHeight == 0 && bold == 1) {
			printMode = 2;
		}
		return printMode;
	}

    public static void SetHeader(JsonRootNode n, JhimRunner tsc) {
        boolean dayOpened = false;

        //controllo se la fiscal day è stato aperto prima di inserire le testata.

    	try {
            dayOpened = fp.getDayOpened();
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }

        // Header lines change only while the fiscal day is closed; if reading the day state fails,
        // dayOpened stays false and the update is still attempted.
        if (dayOpened) {
            Jhim.logger.info("Fiscal Day already opened. Set SKIPPED!");
            return;
        }
        
        JsonNode jsonParms = n.getNode("parms");

        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        try {
            final int line = Integer.parseInt(jsonParms.getNumberValue("Line"));
            String txt = jsonParms.getStringValue("Text");
            int bold = Integer.parseInt(jsonParms.getNumberValue("Bold"));
            final int dw = Integer.parseInt(jsonParms.getNumberValue("Doublewidth"));
            final int dh = Integer.parseInt(jsonParms.getNumberValue("Doubleheight"));
            // Bold is dropped when the device lacks the double-width capability read in checkOpen.
            if (bCapBold == false) {
                bold = 0;
            }

            // Center the text on the printer width
            if (txt.length() > 1) {
                if (dw==1){
                    txt = StringUtils.center(txt, printerWidth / 2);
                }else{
                    txt = StringUtils.center(txt, printerWidth);                
                }
            }
            // The two logical names listed use the standard setHeaderLine; every other name gets
            // the line through DirectIO with its style flags.
            switch(devName){
            case "epsonFiscalPrinter":
            case "customrtFiscalPrinter":
            	fp.setHeaderLine(line, txt, (bold == 1) ? true : false);
            	break;
            default:
            	Jhim.logger.info("!!NEW WAY!!");
                setIternationalPrinterHeader(txt,bold,dw,dh,line);
            }
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
		
    }

    public static void SetTrailer(JsonRootNode n, JhimRunner tsc) {
        boolean dayOpened = false;
        //la stampa della testata/piede viene eseguita solo quando la fday non è stata aperta
        try {
            dayOpened = fp.getDayOpened();
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }

        if (dayOpened) {
            Jhim.logger.info("Fiscal Day already opened. SetTrailer SKIPPED!");
            return;
        }

        
        JsonNode jsonParms;
        int line, bold;
        String txt;
        jsonParms = n.getNode("parms");

        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        try {
            line = Integer.parseInt(jsonParms.getNumberValue("Line"));
            txt = jsonParms.getStringValue("Text");
            bold = Integer.parseInt(jsonParms.getNumberValue("Bold"));

            if (bCapBold == false) {
                bold = 0;
            }

            // Center the text on the printer width
            if (txt.length() > 1) {
                // Unlike SetHeader, the half-width centering here depends on bold, since trailers
                // have no double-width parameter.
                if (bold == 1) {
                    txt = StringUtils.center(txt, printerWidth / 2);
                } else {
                    txt = StringUtils.center(txt, printerWidth);
                }
            }

            fp.setTrailerLine(line, txt, (bold == 1) ? true : false);
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
    }

    public static void SetTraining(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms;
        int mode;

        jsonParms = n.getNode("parms");

        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        try {
            mode = Integer.parseInt(jsonParms.getNumberValue("Mode"));

            // Any non-zero Mode starts training; 0 ends it.
            if (mode != 0) {
                fp.beginTraining();
            } else {
                fp.endTraining();
            }
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
    }

    /**
     * Print a refund item (type 0), a voided item (type 1) or an item
     * adjustment (type 2). For type 2 a negative price prints a correction
     * line instead of the adjustment.
     *
     * @param n
     * @param tsc
     */
    public static void NegItem(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms;
        int price, type, vatPerc;
        String descr;
        jsonParms = n.getNode("parms");

        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        // Price, Descr and Type are required; only Vat has a default, 0.
        price = Integer.parseInt(jsonParms.getNumberValue("Price"));
        descr = jsonParms.getStringValue("Descr");
        type = Integer.parseInt(jsonParms.getNumberValue("Type"));
        //VAT & VEC management
        try {
            vatPerc = Integer.parseInt(jsonParms.getNumberValue("Vat"));
            Jhim.logger.info("Neg vatPerc=" + vatPerc);
        } catch (IllegalArgumentException e) {
            vatPerc = 0;
        }

        try {
            // Types other than 0, 1 and 2 print nothing and report no error.
            switch (type) {
                case 0: // refund
                    fp.printRecRefund(descr, price * amountMultiplier, vatPerc);
                    break;
                case 1: // void item
                    // A voided item goes out with quantity 1000 (one unit in thousandths),
                    // adjustment type 1 and adjustment 0.
                    fp.printRecVoidItem(descr, price * amountMultiplier, 1000,
                            1, 0, vatPerc);
                    break;
                case 2: // discount or manual correction on main receipt
                    // A negative price becomes an item with the positive amount, quantity 0 and
                    // "Rettif." before the description. A positive price becomes a discount
                    // (adjustment type 1, FPTR_AT_AMOUNT_DISCOUNT).
                    if (price < 0) {
                        fp.printRecItem("Rettif." + descr, (-price) * amountMultiplier, 0,
                                vatPerc, 0, "");
                        
                    } else {
                        fp.printRecItemAdjustment(1, descr,
                                price * amountMultiplier, vatPerc);
                    }
                    break;
            }
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
            errorOnLinePrint = true;
        }
    }

    /**
     * Interrupt the receipt in case of transaction being cancelled from the
     * user (CANCEL) button in the payment window.
     *
     * @param n
     * @param tsc
     */
    public static void Cancel(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms;
        String jsonString, descr;
        int sync, error = 0;

        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        try {
            jsonParms = n.getNode("parms");

            descr = jsonParms.getStringValue("Descr");
            if (descr == null) {
                descr = "";
            }
            // printRecVoid cancels the open receipt and endFiscalReceipt closes it; if the void
            // fails, the close is skipped and the JavaPOS error code is reported.
            fp.printRecVoid(descr);
            fp.endFiscalReceipt(false);
        } catch (JposException e) {
            Jhim.logJposException(e);
            error = e.getErrorCode();
            resetPrinter(null, null);
        }
        sync = tsc.getSync(n);
        // The reply goes to the runner that sent the command, and only when the request has a
        // non-zero sync.
        if (sync != 0) {
            jsonString = tsc.jsonFactory.Build("JHIM",
                    "SAM",
                    "NONE",
                    "PrinterEvent",
                    "cancelResult",
                    sync,
                    tsc.jsonFactory.BuildParms(new ParmVal[]{
                        new ParmVal("error", error)
                    }
                    )
            );

            Jhim.logger.info("<<<=== To SAM: " + jsonString);
            tsc.sendData(jsonString);
        }
    }

    /**
     * Print a subtotal with an alphanumeric comment. To be used only with
     * printers supporting POST/PRELINES capability.
     *
     * @param n
     * @param tsc
     */
    public static void Subtotal(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms;
        int price;
        String descr;

        jsonParms = n.getNode("parms");

        price = Integer.parseInt(jsonParms.getNumberValue("Price"));
        descr = jsonParms.getStringValue("Descr");

        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        try {
            // The description is attached as a postline only where the capability exists; the
            // subtotal amount is scaled to the printer's decimals.
            if (fp.getCapPostPreLine()) {
                fp.setPostLine(descr);
            }
            fp.printRecSubtotal(price * amountMultiplier);
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
    }

    /**
     * Print a discount to the grand total. To be used only with printers
     * supporting PRINTRECADJUSTMENT.
     *
     * @param n
     * @param tsc
     */
    public static void DiscTotal(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms;
        int price;
        String descr;
        jsonParms = n.getNode("parms");
        price = Integer.parseInt(jsonParms.getNumberValue("Price"));
        descr = jsonParms.getStringValue("Descr");

        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "." + tsc.getMethod(n));
        try {
            // Adjustment type 1 is FPTR_AT_AMOUNT_DISCOUNT, applied to the subtotal with the
            // scaled price.
            fp.printRecSubtotalAdjustment(1, descr,
                    price * amountMultiplier);
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
    }

    /**
     * Print a charge to the grand total. To be used only with printers
     * supporting PRINTRECADJUSTMENT.
     *
     * @param n
     * @param tsc
     */
    public static void IncrTotal(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms;
        int price;
        String descr;
        jsonParms = n.getNode("parms");
        price = Integer.parseInt(jsonParms.getNumberValue("Price"));
        descr = jsonParms.getStringValue("Descr");

        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "." + tsc.getMethod(n));
        try {
            // Adjustment type 2 is FPTR_AT_AMOUNT_SURCHARGE, the counterpart of DiscTotal.
            fp.printRecSubtotalAdjustment(2, descr,
                    price * amountMultiplier);
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
    }

    /**
     * The specified payment will be made for the transaction.
     *
     * @param n
     * @param tsc
     */
    public static void Payment(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms;
        int price, val = 100;
        String descr;
        jsonParms = n.getNode("parms");
        price = Integer.parseInt(jsonParms.getNumberValue("Price"));
        descr = jsonParms.getStringValue("Descr");
        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "." + tsc.getMethod(n));
        // RCH Printf: fixed payment description
        if (Printer.isRCHPrintf()) {
            descr = "CONTANTI";
        }
        try {
            try {
                if (!jsonParms.isNullNode("Val")) {
                    if (jsonParms.isStringValue("Val")) {
                        val = Integer.parseInt(jsonParms.getStringValue("Val"));
                    } else {
                        val = Integer.parseInt(jsonParms.getNumberValue("Val"));
                    }
                }
            } catch (Exception ex) {
                Jhim.logger.info("#### Error RETREIVING 'Val', set to default CASH = 100");
                val = 0;
            }
            // Price -1 turns the command into a receipt message that carries Descr. A description
            // starting with "RESTO" in any case is skipped entirely. Anything else is a payment
            // against ReceiptTotal.
            if (price == -1) {
                fp.printRecMessage(descr);
            } else if (!descr.regionMatches(true, 0, "RESTO", 0, 5)) {
                // change lines ("RESTO") are not sent to the printer
                if (Jhim.jhimCfg.isRTPrinter() == true) {
                    // Same RT packing as Total: price 1000, multiplier 1 and val 5 give 1000005.
                    fp.printRecTotal(ReceiptTotal, price * amountMultiplier * 1000 + val, descr);
                } else {
                    fp.printRecTotal(ReceiptTotal, price * amountMultiplier, descr);
                }
            }
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
    }

    /**
     * Use for not paid for credit vouchers and the master vouchers.
     *
     * @param n
     * @param tsc
     */
    public static void NotPaid(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms;
        int price, val = 100;
        String descr;
        jsonParms = n.getNode("parms");
        price = Integer.parseInt(jsonParms.getNumberValue("Price"));
        descr = jsonParms.getStringValue("Descr");
        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "." + tsc.getMethod(n));
        try {
            try {
                if (!jsonParms.isNullNode("Val")) {
                    if (jsonParms.isStringValue("Val")) {
                        val = Integer.parseInt(jsonParms.getStringValue("Val"));
                    } else {
                        val = Integer.parseInt(jsonParms.getNumberValue("Val"));
                    }
                }
            } catch (Exception ex) {
                Jhim.logger.info("#### Error RETREIVING 'Val', set to default CASH = 100");
                val = 0;
            }
            // State 2 is FPTR_PS_FISCAL_RECEIPT. While items are still being entered, a zero
            // payment against ReceiptTotal is sent first, with val as its description.
            if (fp.getPrinterState() == 2) {
                fp.printRecTotal(ReceiptTotal, 0, val + "");
            }
            // The not-paid amount is printed only for a positive price.
            if (price > 0) {
                fp.printRecNotPaid(descr, price * amountMultiplier);
            }
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
    }

    /**
     * Fallback that DailyClos runs on error 999. It prints the saved hard totals as a non-fiscal
     * document, one category at a time, with a total line for each category.
     */
    private static void SimulateDailyClose() {
        int total;
        int vatRate, vatAmt;
        String vat;
        try {
            fp.beginNonFiscal();
            fp.printNormal(2, "Chiusura giornaliera "
                    + (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
            fp.printNormal(2, HardTot.getHtDescr());
            if (!HardTot.isEmpty()) {
                final HTCategory[] htcA = HardTot.getCategories();
                for (HTCategory htc : htcA) {
                    total = 0;
                    fp.printNormal(2, htc.descr);
                    for (HTItem i : htc.val) {
                        if ("IVA".equals(htc.descr)) {
                            vatRate = Integer.parseInt(i.descr);
                            // VAT is taken out of a VAT-inclusive amount in whole percent. Rate
                            // 2200 means 22, so amt 12200 gives 12200 * 22 / 122 = 2200. Integer
                            // division drops the rate's fraction, so 550 counts as 5.
                            vatAmt = (i.amt * (vatRate / 100) / ((100 + vatRate / 100)));
                            // Rate and base are shown with two decimals from hundredths, for
                            // example " 22,00% su 122,00".
                            vat = String.format(" %d,%02d%% su %d,%02d", vatRate / 100, vatRate % 100, i.amt / 100, i.amt % 100);
                            total += vatAmt;
                            fp.printRecItem(vat, vatAmt * amountMultiplier, 1, 0, 0, "");
                        } else {
                            total += i.amt;
                            fp.printRecItem(" " + i.descr, i.amt * amountMultiplier, 1, 0, 0, "");
                        }
                    }
                    fp.printRecItem(" Totale", total * amountMultiplier, 1, 0, 0, "");
                }
            } else {
                fp.printNormal(2, "* Nessun dato disponibile *");
            }
            fp.endNonFiscal();
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
        // Runs after the catch, so the totals are cleared even when printing failed.
        HardTot.reset();
    }

    /**
     * Check if the date is ok and in that case try to set it in the printer.
     *
     */
    private static void adjustDate() {
        // Both dates use the pattern ddMMyyyyHHmm, so the comparison below works to the minute.
        final String printerDate[] = new String[1];
        final DateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmm");
        final Date date = new Date();
        final String sDate = dateFormat.format(date);

        try {
            fp.getDate(printerDate);
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
            return;
        }

        // A driver that leaves the slot null means nothing is changed.
        if (printerDate[0] == null) {
            return;
        }

        final Date prnDate;

        try {
            prnDate = dateFormat.parse(printerDate[0]);
        } catch (ParseException e) {
            Jhim.logException(e);
            return;
        }

        Jhim.logger.info("System date=" + sDate
                + ", Printer date=" + printerDate[0]);

        final long diff = Math.abs(date.getTime() - prnDate.getTime());

        // The clock is set only when the gap is at least one minute and at most one day: 3 minutes
        // apart is set, while 30 seconds or 2 days is left alone.
        if (diff > 24 * 3600 * 1000L) {
            Jhim.logger.warning("Not set, more than 1 day apart");
            return;
        }

        if (diff < 60 * 1000L) {
            Jhim.logger.warning("Not set, less than 1 minute apart");
            return;
        }
        Jhim.logger.info("Setting printer date to " + sDate);

        try {
            fp.setDate(sDate);
        } catch (JposException e) {
            // most likely the date could not be set because the day is already
            // open.
            Jhim.logger.warning("Date not set. May be day is already open");
            resetPrinter(null, null);
        }
    }

    /**
     * Print a daily closure and get back to the SAM if required.
     *
     * @param n
     * @param tsc
     */
    public static void DailyClos(JsonRootNode n, JhimRunner tsc) {
        String jsonString;
        String result = "OK";
        int sync;
        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n)
                + "." + tsc.getMethod(n));
        try {
            // The Z report prints first. Every later step runs only if the earlier ones succeeded,
            // because they share one try block.
            fp.printZReport();
        	// For a device matched by isRCHPrintf, the six configured header lines are rewritten
        	// through DirectIO command strings; a missing line is sent as empty text.
        	if(isRCHPrintf()){ int[] j = new int[1];
        	// Riga separatrice intestazioni
        	fp.directIO(0, j, "=C4");
        	// Personalizza
        	fp.directIO(0, j, ">>/?H/$"+1+"/("+(JhimConfig.h1==null? "":JhimConfig.h1) +")/*1");
        	fp.directIO(0, j, ">>/?H/$"+2+"/("+(JhimConfig.h2==null? "":JhimConfig.h2) +")/*1");
        	fp.directIO(0, j, ">>/?H/$"+3+"/("+(JhimConfig.h3==null? "":JhimConfig.h3) +")/*1");
        	fp.directIO(0, j, ">>/?H/$"+4+"/("+(JhimConfig.h4==null? "":JhimConfig.h4) +")/*1");
        	fp.directIO(0, j, ">>/?H/$"+5+"/("+(JhimConfig.h5==null? "":JhimConfig.h5) +")/*1");
        	fp.directIO(0, j, ">>/?H/$"+6+"/("+(JhimConfig.h6==null? "":JhimConfig.h6) +")/*1");
        	fp.directIO(0, j, "=C1"); 
 
            } else if (JhimConfig.blSetHeaderWhenDailyClosure == true) {
        			if (JhimConfig.h1 != null) {
        				// replaceFirst takes a regular expression, so "." replaces whatever the
        				// first character is with a space: "XSHOP" becomes " SHOP".
        				String hdr=JhimConfig.h1.replaceFirst(".", " ");
        				fp.setHeaderLine(1, hdr , false);
        				Jhim.logger.config("header Line1 = "+hdr);
        			}
        			if (JhimConfig.h2 != null) {
        				String hdr=JhimConfig.h2.replaceFirst(".", " ");
        				fp.setHeaderLine(2, hdr , false);
        				Jhim.logger.config("header Line2 = "+hdr);
        			}
        			if (JhimConfig.h3 != null) {
        				String hdr=JhimConfig.h3.replaceFirst(".", " ");
        				fp.setHeaderLine(3, hdr , false);
        				Jhim.logger.config("header Line3 = "+hdr);
        			}
        			if (JhimConfig.h4 != null) {
        				String hdr=JhimConfig.h4.replaceFirst(".", " ");
        				fp.setHeaderLine(4, hdr , false);
        				Jhim.logger.config("header Line4 = "+hdr);
        			}
        			if (JhimConfig.h5 != null) {
        				String hdr=JhimConfig.h5.replaceFirst(".", " ");
        				fp.setHeaderLine(5, hdr , false);
        				Jhim.logger.config("header Line5 = "+hdr);
        			}
        			if (JhimConfig.h6 != null) {
        				String hdr=JhimConfig.h6.replaceFirst(".", " ");
        				fp.setHeaderLine(6, hdr , false);
        				Jhim.logger.config("header Line6 = "+hdr);
        			}
                    if ( isEpson() ) {
                    	// set also line 7
                    	fp.setHeaderLine(7, " " , false);
                    }
        	} else {
        		Jhim.logger.info("SKIPPED set header BECAUSE blSetHeaderWhenDailyClosure IS FALSE!");
        	}
            
            // Logos come from the working directory: "logo.bmp" always goes with DirectIO 10003,
            // and "logobottom.bmp" with 10004 only when the file exists.
            if ( isEpson() && JhimConfig.blSetHeaderWhenDailyClosure == true) {
                // upload logo if there's any
                final int[] cmd = {10003};
                fp.directIO(0,cmd,"logo.bmp");

                if(new File("logobottom.bmp").exists()) {
                    final int[] cmd2 = {10004};
                    fp.directIO(0,cmd2,"logobottom.bmp");
                }

            }else{
            	Jhim.logger.info("SKIPPED print logo BECAUSE blSetHeaderWhenDailyClosure IS FALSE OR isEpson() retuned FALSE!");
            }


            //clear POSID
            if ((isEpson()) || (isCustom())) {
                final int cmd[] = {2000};
               fp.directIO(0, cmd, null);
            }

            fp.setPOSID(null, null);
            
           
            //gestione regolazione data e ora durante la chiusura giornaliera
            adjustDate();

        } catch (JposException e) {
            // Error 999 from any step triggers SimulateDailyClose; in every failure case the
            // reported result is "KO".
            if (e.getErrorCode() == 999) {
                SimulateDailyClose();
            } else {
                Jhim.logJposException(e);
                resetPrinter(null, null);
            }
            result = "KO";
        }

        sync = tsc.getSync(n);
        if (sync != 0) {
            jsonString = tsc.jsonFactory.Build("JHIM",
                    "SAM",
                    "NONE",
                    "PrinterEvent",
                    "dailyClos",
                    sync,
                    tsc.jsonFactory.BuildParms(new ParmVal[]{
                        new ParmVal("result", result)
                    }
                    )
            );

            Jhim.logger.info("<<<=== To SAM: " + jsonString);

            tsc.sendData(jsonString);
        }
    }

    /**
     * Send a complete X report with all tax information, using PrintXReport.
     *
     * @param n
     * @param tsc
     */
    public static void DumpAll(JsonRootNode n, JhimRunner tsc) {
        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        try {
            fp.printXReport();
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
    }

    /**
     * Sends a date-limited X-report (without detail)
     *
     * @param n
     * @param tsc
     */
    public static void DumpDates(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms;
        String begin, end;
        jsonParms = n.getNode("parms");
        Jhim.logger.info(tsc.getId(n) + ">"
                + tsc.getObj(n) + "." + tsc.getMethod(n));
        begin = jsonParms.getStringValue("begin");
        end = jsonParms.getStringValue("end");
        // Begin gets "0000" and end gets "2359" appended, so each bound covers its whole day;
        // report type 2 is FPTR_RT_DATE.
        begin += "0000";
        end += "2359";
        try {
            fp.printReport(2, begin, end);
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
    }

    /**
     * Sends a closure-limited X-report (without detail)
     *
     * @param n
     * @param tsc
     */
    public static void DumpClosures(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms;
        int begin, end;
        jsonParms = n.getNode("parms");
        begin = Integer.parseInt(jsonParms.getNumberValue("Begin"));
        end = Integer.parseInt(jsonParms.getNumberValue("End"));
        Jhim.logger.info(tsc.getId(n) + ">"
                + tsc.getObj(n) + "." + tsc.getMethod(n));
        try {
            // Report type 1 is FPTR_RT_ORDINAL: the bounds are closure numbers, parsed and turned
            // back into decimal text.
            fp.printReport(1, Integer.toString(begin), Integer.toString(end));
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
    }

    /**
     * Try to set the date and in case refuse and skip if already open.
     *
     * @param n
     * @param tsc
     */
    public static void SetDate(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms;
        String date;
        jsonParms = n.getNode("parms");
        Jhim.logger.info(tsc.getId(n) + ">"
                + tsc.getObj(n) + "." + tsc.getMethod(n));
        date = jsonParms.getStringValue("Date");
        try {
            // If the day is already open, the request does nothing and sends no reply.
            if (!fp.getDayOpened()) {
                fp.setDate(date);
            }
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
    }

    /**
     * Start a non fiscal section depending on the capacities of the device.
     *
     * @param n
     * @param tsc
     */
    public static void StartNonFiscal(JsonRootNode n, JhimRunner tsc) {
        if (checkOpen() == false) {
            return;
        }
        resetIfNeeded();
        Jhim.logger.info(tsc.getId(n) + ">"
                + tsc.getObj(n) + "." + tsc.getMethod(n));
        try {
            // Without non-fiscal mode the call is skipped silently.
            if (fp.getCapNonFiscalMode()) {
                fp.beginNonFiscal();
            }
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
    }

    /**
     * Reprint the last receipt if supported
     *
     * @param n
     * @param tsc
     */
    public static void reprintLastReceipt(JsonRootNode n, JhimRunner tsc) {
        if (checkOpen() == false) {
            return;
        }
        Jhim.logger.info(tsc.getId(n) + ">"
                + tsc.getObj(n) + "." + tsc.getMethod(n));
        try {
            fp.printDuplicateReceipt();
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
    }

    /**
     * Read the daily fiscal total from the machine using data elements.
     *
     * @return the daily total, -1 on error
     */
    private static int fiscalTotal() {
        // Reads data item 2 as text and divides it by amountMultiplier, so "123400" with
        // multiplier 100 gives 1234. Only a JposException turns into -1.
        BaseElvis.logger.finer("################## fiscalTotal");
        int dayTot = -1;
        String tot[] = new String[1];
        int opts[] = new int[2];
        try {
            fp.getData(2, opts, tot);
            dayTot = Integer.parseInt(tot[0].trim())
                    / amountMultiplier;
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
        return dayTot;
    }

    /**
     * Read the last receipt number from the machine using data elements.
     *
     * @return the receipt number, 0 on error
     */
    private static int fiscalReceiptNumber() {
        // 0, not -1, is the failure value here, so EndTrans reports receipt number 0 after a
        // failed read.
        int fReceiptNum = 0;
        String tot[] = new String[1];
        int opts[] = new int[2];
        try {
            fp.getData(3, opts, tot);
            fReceiptNum = Integer.parseInt(tot[0].trim());
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
            fReceiptNum = 0;
        }
        return fReceiptNum;
    }

    /**
     * Read the fiscal grand total from the machine. It should answer directly
     * to the SAM without storing any value.
     *
     * @param n
     * @param tsc
     */
    public static void ReadFiscalGrandTotal(
            JsonRootNode n,JhimRunner tsc) {
        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        String jsonString;
        int sync, dayTot = 0;
        String tot[] = new String[1];
        int opts[] = new int[2];
        sync = tsc.getSync(n);
        try {
            fp.getData(8, opts, tot);

            Jhim.logger.info("Grand total read from printer: "+tot[0]);

            dayTot = Integer.parseInt(tot[0].trim())/ amountMultiplier;
        } catch (JposException e) {
            Jhim.logJposException(e);
            // 106 is JPOS_E_ILLEGAL and is treated as unsupported: the reply carries 0 and the
            // printer is not reset. Other errors reset it and also reply 0.
            if (e.getErrorCode() == 106) {
                Jhim.logger.info("getTotalizer() not supported for the moment. err. 106");
                tot[0] = "0";
            } else {
                resetPrinter(null, null);
            }
        }

        if (sync != 0) {
            jsonString = tsc.jsonFactory.Build("JHIM",
                    "SAM",
                    "NONE",
                    "PrinterEvent",
                    "fiscalGrandTotal",
                    sync,
                    tsc.jsonFactory.BuildParms(new ParmVal[]{
                        new ParmVal("FiscGrandTot", dayTot)
                    }
                    )
            );
            Jhim.logger.info("<<<=== To SAM: " + jsonString);
            tsc.sendData(jsonString);
        }
    }

    /**
     * Read the fiscal total from the machine. It should answer directly to
     * the SAM without storing any value.
     *
     * @param n
     * @param tsc
     */
    public static void ReadFiscalTotal(JsonRootNode n,JhimRunner tsc) {
        BaseElvis.logger.finer("################## ReadFiscalTotal");
        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        int sync, dayTot = 0, refundTot = 0;
        String tot[] = new String[1];
        int opts[] = new int[2];
        sync = tsc.getSync(n);
        try {
            // Item 2 is read as the daily total and item 4 as the refund total. If the second read
            // fails, the daily total already parsed is still reported, with refund 0.
            fp.getData(2, opts, tot);

            dayTot = Integer.parseInt(tot[0].trim())/ amountMultiplier;
            fp.getData(4, opts, tot);

            refundTot = Integer.parseInt(tot[0].trim())/ amountMultiplier;
        } catch (JposException e) {
            Jhim.logJposException(e);
            if (e.getErrorCode() == 106) {
                Jhim.logger.info("getTotalizer() not supported for the moment. err. 106");
                tot[0] = "0";
            } else {
                resetPrinter(null, null);
            }
        }

        if (sync != 0) {
            final String jsonString = tsc.jsonFactory.Build("JHIM",
                    "SAM","NONE",
                    "PrinterEvent",
                    "fiscalTotal",
                    sync,tsc.jsonFactory.BuildParms(new ParmVal[]{
                        new ParmVal("FiscTot", dayTot),
                        new ParmVal("RefundTot", refundTot)
                    }));

            Jhim.logger.info("<<<=== To SAM: " + jsonString);
            tsc.sendData(jsonString);
        }
    }

    /**
     * Read the number of closures from the printer.
     *
     * @param n
     * @param tsc
     */
    public static void ReadNumClosures(JsonRootNode n, JhimRunner tsc) {
        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        int numClosures = -1;
        int sync;
   
        String tot[] = new String[1];
        int opts[] = new int[2];
        sync = tsc.getSync(n);

        try {
        	// The error string is logged before the read; if that property fails, the catch
        	// reports -1 as well.
        	Jhim.logger.info("BEFORE ALL Printer status: " + fp.getErrorString());
            
            fp.getData(7, opts, tot);
            numClosures = Integer.parseInt(tot[0].trim());
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
            numClosures = -1;
        }

        if (sync != 0) {
            final String jsonString = tsc.jsonFactory.Build("JHIM",
                    "SAM",
                    "NONE",
                    "PrinterEvent",
                    "numClosures",
                    sync,
                    tsc.jsonFactory.BuildParms(new ParmVal[]{
                        new ParmVal("numClosures", numClosures)
                    }
                    )
            );

            Jhim.logger.info("<<<=== To SAM: " + jsonString);

            tsc.sendData(jsonString);

        }
    }

    /**
     * Read the serial number from the printer and send it to the SAM.
     *
     * @param n
     * @param tsc
     */
    public static void ReadSerialNumber(JsonRootNode n,JhimRunner tsc) {
        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
   
        String tot[] = new String[1];
        int opts[] = new int[2];
        String serialNumber = "";
        final int sync = tsc.getSync(n);

        try {
            fp.getData(9, opts, tot);
            serialNumber = tot[0];
            final String tmpSerialNumber = orderTheSerialNumber(serialNumber);

            // The reply carries the reordered serial, the raw string when reordering is not
            // possible, or "-" after a device error.
            serialNumber = (tmpSerialNumber == null) ? tot[0] : tmpSerialNumber;
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
            serialNumber = "-";
        }

        if (sync != 0) {
            final String jsonString = tsc.jsonFactory.Build("JHIM",
                    "SAM",
                    "NONE",
                    "PrinterEvent",
                    "serialNumber",
                    sync,
                    tsc.jsonFactory.BuildParms(new ParmVal[]{
                        new ParmVal("serialNumber", serialNumber)
                    }
                    )
            );

            Jhim.logger.info("<<<=== To SAM: " + jsonString);

            tsc.sendData(jsonString);
        }
    }


    /**
     * Same read as ReadSerialNumber, but returned to Header, which puts it in place of "zzz".
     */
    public static String ReadSerialNumberForJhim() {
        String tot[] = new String[1];
        int opts[] = new int[2];
        String serialNumber = "";

        try {

            fp.getData(9, opts, tot);
            serialNumber = tot[0];
            // riordina il serial number
            final String tmpSerialNumber = orderTheSerialNumber(serialNumber);

            serialNumber = (tmpSerialNumber == null) ? tot[0] : tmpSerialNumber;

        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
            serialNumber = "-";
        }

        return serialNumber;
    }

    /**
     * Rearranges a raw identifier of at least 10 characters as characters 8-9, the letter M,
     * characters 6-7, then characters 0-5: "ABCDEFGHIJ" becomes "IJMGHABCDEF". Returns null for
     * the isCustom device, for null input or for a string that is too short, and callers then use
     * the raw value.
     */
    private static String orderTheSerialNumber(String serialNumber) {
        if (isCustom()) {
            return null;
        }
        if ((serialNumber != null) && (serialNumber != "")) {
            try {
                Jhim.logger.info("AV" + serialNumber);

                String serial = serialNumber.substring(0, 6);
                String model = serialNumber.substring(6, 8);
                String vendor = serialNumber.substring(8, 10);

                Jhim.logger.info("AV " + vendor + "M" + model + serial);

                return vendor + "M" + model + serial;
            } catch (Exception ex) {
                return null;
            }
        }

        return null;
    }


    /**
     * Check if a Zread is required or not.
     *
     * @param n
     * @param tsc
     */
    public static void CheckZreadRequired(JsonRootNode n,
            JhimRunner tsc) {
        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        String tot[] = new String[1];
        int opts[] = new int[2];
        int zReadRequired = 0;
        int sync;
        sync = tsc.getSync(n);
        try {
            // Driver-specific item 99998 is parsed without trimming; a device error reports 0.
            fp.getData(99998, opts, tot);

            zReadRequired = Integer.parseInt(tot[0]);
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
            zReadRequired = 0;
        }
        if (sync != 0) {
            final String jsonString = tsc.jsonFactory.Build("JHIM",
                    "SAM","NONE",
                    "PrinterEvent",
                    "zReadRequiredResp",
                    sync,tsc.jsonFactory.BuildParms(new ParmVal[]{
                        new ParmVal("zReadReq", zReadRequired)
                    }));
            Jhim.logger.info("<<<=== To SAM: " + jsonString);
            tsc.sendData(jsonString);
        }
    }

    /**
     * Read the fiscal receipt number from the machine.
     *
     * @param n
     * @param tsc
     */
    public static void ReadFiscalReceiptNumber(
            JsonRootNode n,JhimRunner tsc) {
        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        String tot[] = new String[1];
        int opts[] = new int[2];
        int sync, fReceiptNum = 0;
        sync = tsc.getSync(n);
        try {
            fp.getData(3, opts, tot);
            fReceiptNum = Integer.parseInt(tot[0].trim());
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
            fReceiptNum = 0;
        }
        if (sync != 0) {
            final String jsonString = tsc.jsonFactory.Build("JHIM",
                    "SAM","NONE",
                    "PrinterEvent",
                    "fiscReceiptNum",
                    sync,tsc.jsonFactory.BuildParms(new ParmVal[]{
                        new ParmVal("receiptNum", fReceiptNum)
                    }));
            Jhim.logger.info("<<<=== To SAM: " + jsonString);
            tsc.sendData(jsonString);
        }
    }

    /**
     * Read the non fiscal receipt number from the machine.
     *
     * @param n
     * @param tsc
     */
    public static void ReadNonFiscalReceiptNumber(
            JsonRootNode n,JhimRunner tsc) {
        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        String tot[] = new String[1];
        int opts[] = new int[2];
        int sync, nfReceiptNum = 0;
        sync = tsc.getSync(n);
        try {
            // Item 22 is read as the non-fiscal receipt count; a device error reports 0.
            fp.getData(22, opts, tot);
            nfReceiptNum = Integer.parseInt(tot[0].trim());
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
            nfReceiptNum = 0;
        }
        if (sync != 0) {
            final String jsonString = tsc.jsonFactory.Build("JHIM",
                    "SAM","NONE",
                    "PrinterEvent",
                    "nonFiscReceiptNum",
                    sync,tsc.jsonFactory.BuildParms(new ParmVal[]{
                        new ParmVal("nfReceiptNum", nfReceiptNum)
                    }));
            Jhim.logger.info("<<<=== To SAM: " + jsonString);
            tsc.sendData(jsonString);
        }
    }

    /**
     * Issue the name of the printer to the client.
     *
     * @param n
     * @param tsc
     */
    public static void ReadName(JsonRootNode n, JhimRunner tsc) {
        int sync;
        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        sync = tsc.getSync(n);
        // Reports the name cached at open, not a new device read; it is "unknown" until an open
        // has succeeded.
        if (sync != 0) {
            final String jsonString = tsc.jsonFactory.Build("JHIM",
                    "SAM",
                    "NONE",
                    "PrinterEvent",
                    "printerName",
                    sync,tsc.jsonFactory.BuildParms(new ParmVal[]{
                        new ParmVal("printerName", name)
                    }
                    )
            );
            Jhim.logger.info("<<<=== To SAM: " + jsonString);
            tsc.sendData(jsonString);
        }
    }

    /**
     * Check if the printer used is Epson, RCH or Custom and report it,
     * together with the RT configuration, to the client.
     *
     * @param n
     * @param tsc
     */
    public static void IsFiscal(JsonRootNode n, JhimRunner tsc) {
        int sync;
        boolean isFiscalPrt;
        // A null runner is rejected because the reply needs its sync value and its JSON factory.
        if (tsc == null) {
            Jhim.logger.info("tsc IS NULL, operation NOT possible!");
            return;
        }
        
        sync = tsc.getSync(n);
        // Fiscal means one of the three device-name checks matches; "rt" reports the configuration
        // flag, not a property of the device.
        isFiscalPrt = (Printer.isEpson() || isRCHPrintf() || isCustom());
        Jhim.logger.info("Received fiscal printer configuration request...");
        if (sync != 0) {
            Jhim.logger.info("Is fiscal printer? " + isFiscalPrt);
            final String jsonString = tsc.jsonFactory.Build("JHIM",
                    "SAM",
                    "NONE",
                    "PrinterEvent",
                    "isFiscal",
                    sync,tsc.jsonFactory.BuildParms(new ParmVal[]{
                        new ParmVal("fiscal", isFiscalPrt),
                        new ParmVal("rt", Jhim.jhimCfg.isRTConfigured())
                    }
                    )
            );
            Jhim.logger.info("<<<=== To SAM: " + jsonString);
            tsc.sendData(jsonString);
        }
    }

    /**
     * Close the current non-fiscal section.
     *
     * @param n
     * @param tsc
     */
    public static void EndNonFiscal(JsonRootNode n, JhimRunner tsc) {
        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        try {
            if (fp.getCapNonFiscalMode()) {
                fp.endNonFiscal();
            }
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
        }
    }

    /**
     * Print a barcode through DirectIO 1071.
     * @param n
     * @param tsc
     */
    public static void PrintBarcode(JsonRootNode n, JhimRunner tsc) {
        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        
        int[] cmd = { 1071 };
        int type;

        // Like Total, this does nothing once a receipt line has failed.
        if (errorOnLinePrint == true) {
            Jhim.logger.warning("PrintBarcode command skipped because of error on line printing!");
            return;
        }

        JsonNode jsonParms = n.getNode("parms");

        // A QR configuration forces type 9 whatever the Type parameter says.
        if (Jhim.jhimCfg.getPrintQRcode() == true) {
            type = 9;
        } else {
            type = Integer.parseInt(jsonParms.getNumberValue("Type"));
        }

        final String txt = jsonParms.getStringValue("Text");
        // The data is "01", the type and the text, so type 9 with "ABC" gives "019ABC". A failure
        // is logged without resetting the printer.
        final String data = String.format("01%d%s", type, txt);

        Jhim.logger.info("Barcode sending DIRECTIO for barcode: " + data);

        try {
            fp.directIO(0, cmd, new StringBuffer(data));
        } catch (JposException e) {
            Jhim.logJposException(e);
        }
    }

    /**
     * Print a styled line through DirectIO 1064 (not on RCH printers).
     * @param n
     * @param tsc
     */
    public static void PrintCRSpecial(JsonRootNode n, JhimRunner tsc) {
    	
    	if(isRCHPrintf()){
    		return;
    	}

        Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "."
                + tsc.getMethod(n));
        JsonNode jsonParms;
        int bold, doubleheight, compressed, doublewidth;

        jsonParms = n.getNode("parms");
        bold = Integer.parseInt(jsonParms.getNumberValue("Bold"));
        doubleheight = Integer.parseInt(jsonParms.getNumberValue("Doubleheight"));
        compressed = Integer.parseInt(jsonParms.getNumberValue("Compressed"));
        doublewidth = Integer.parseInt(jsonParms.getNumberValue("Doublewidth"));

        // These two flags only produce a warning; the style code depends on bold and double height
        // alone.
        if (compressed != 0 || doublewidth != 0) {
            Jhim.logger.warning("Compressed or doublewidth printing requested but not supported");
        }

        int mode;
        if (bold == 1 && doubleheight == 1) {
            mode = 4;
        } else if (doubleheight == 1) {
            mode = 3;
        } else if (bold == 1) {
            mode = 2;
        } else {
            mode = 1;
        }

        int[] cmd = {1064};
        final String txt = jsonParms.getStringValue("Text");
        // Bold only gives mode 2, so "Hello" goes out with DirectIO 1064 as "12Hello".
        final String data = String.format("1%d%s", mode, txt);

        try {
            fp.directIO(0, cmd, new StringBuffer(data));			
        } catch (JposException e) {
            Jhim.logJposException(e);
            resetPrinter(null, null);
            if (Jhim.jhimCfg.isCheckNonFiscLinesErr() == true) {
                errorOnLinePrint = true;
            }
        }
    }

    /*
     * Below are the special procedures called directly by the JPOS library
     *
     */
    @Override
    public void directIOOccurred(DirectIOEvent e) {
        // Driver notifications by event number: 1 carries an exception to log, 2 the last printed
        // line, and 5 the printer width in its data field, used later for centering. 3 and 4 are
        // accepted and ignored; any other number is logged as unknown.
        switch (e.getEventNumber()) {
            case 1: // exception from the driver
                Exception x = (Exception) e.getObject();
                BaseElvis.logger.severe("Exception from printer driver");
                BaseElvis.logger.logException(x);
                break;
            case 2: // last printed line
                setLastPrintedLine((String) e.getObject());
                BaseElvis.logger.info("setLastPrintedLine:" + getLastPrintedLine());
                break;
            case 3:
                break;
            case 4:
                String text = (String) e.getObject();
                break;
            case 5: // printer width
                printerWidth=e.getData();
                BaseElvis.logger.info("printerWidth:" + printerWidth);
                break;
            default:
                BaseElvis.logger.severe("Unknown DirectIOEvent "+e.getEventNumber());
        }
    }

    /**
     * Keeps the shared mask in step with device events, then forwards it. 23 clears both journal
     * bits (0x18), 25 clears the receipt bits (6) and sets near end (2), and 26 clears both. Power
     * events 2002-2004 disable the device and clear the online bit; 2001 enables it and sets the
     * bit.
     */
    @Override
    public void statusUpdateOccurred(StatusUpdateEvent e) {
        String statusDescr = "n/a";
        final int status = e.getStatus();
        final JhimRunner t;
        String jsonString;

        BaseElvis.logger.info("|STAT -|Printer Status before the switch: " + status);
        switch (status) {
            case 11:
                prtStatus |= 1;
                statusDescr = "(Cover Open)";
                break;
            case 12:
                prtStatus &= ~1;
                statusDescr = "(Cover ok)";
                break;
            case 21:
                prtStatus |= 0x10;
                statusDescr = "(Journal Empty)";
                break;
            case 22:
                prtStatus |= 8;
                statusDescr = "(Journal near empty)";
                break;
            case 23:
                prtStatus &= ~0x18;
                statusDescr = "(paper OK)";
                break;
            case 24:
                prtStatus |= 4;
                statusDescr = "(Receipt paper end)";
                break;
            case 25:
                prtStatus &= ~6;
                prtStatus |= 2;
                statusDescr = "(Receipt paper low)";
                break;
            case 26:
                prtStatus &= ~6;
                statusDescr = "(Receipt paper OK)";
                break;
            case 27:
                prtStatus |= 0x40;
                statusDescr = "(Slip paper empty)";
                break;
            case 28:
                prtStatus |= 0x20;
                statusDescr = "(Slip paper low)";
                break;
            case 29:
                prtStatus &= ~0x60;
                statusDescr = "(Slip paper OK)";
                break;

                // power
            case 2002:
            case 2003:
            case 2004:
                try {
                    fp.setDeviceEnabled(false);
                } catch (Exception e1) {
                    Jhim.logger.info("Printer off or offline. Error disabling: " + e1.toString());
                }
                prtStatus &= 0x7fffffff;
                statusDescr = "(Offline)";
                break;
            case 2001:
                try {
                    fp.setDeviceEnabled(true);
                } catch (Exception e1) {
                    Jhim.logger.info("Printer online. Error enabling: " + e1.toString());
                }
                prtStatus |= 0x80000000;
                statusDescr = "(Online)";
                break;
        }

        Jhim.logger.info("Printer status=" + status + " " + statusDescr);

        // Uses jLock.lastClient rather than getActiveClient. With no client,
        // resetStatistics("Reset") is called instead of sending an update.
        t = jLock.lastClient;
        if (t != null) {
            jsonString = t.jsonFactory.Build("JHIM",
                    "SAM",
                    "NONE",
                    "PrinterEvent",
                    "statusUpdate",
                    1,
                    t.jsonFactory.BuildParms(new ParmVal[]{
                        new ParmVal("PrinterStatus", prtStatus)
                    }
                    )
            );

            Jhim.logger.info("<<<=== To SAM: " + jsonString);

            t.sendData(jsonString);
        } else {
            Jhim.logger.info("no active client");
            try {
                Jhim.logger.info("Reset Printer Statuses");
                fp.resetStatistics("Reset");
            } catch (final Exception ex) {
                BaseElvis.logger.logException(ex);
            }
        }
    }

    /**
     * Forwards the completed output ID and event text to the active client with sync 1; the event
     * is dropped when no client is active.
     */
    @Override
    public void outputCompleteOccurred(OutputCompleteEvent e) {
        final JhimRunner t;
        String jsonString;
        Jhim.logger.info(e.toString());

        t = jLock.getActiveClient();
        if (t != null) {
            jsonString = t.jsonFactory.Build("JHIM",
                    "SAM","NONE",
                    "PrinterEvent",
                    "outPutComplete",1,t.jsonFactory.BuildParms(new ParmVal[]{new ParmVal("OutputID", e.getOutputID()),new ParmVal("OutputMsg", e.toString())}));
            Jhim.logger.info("<<<=== To SAM: " + jsonString);
            t.sendData(jsonString);
        }
    }

    /**
     * Forwards the error code, extended code and text to the active client with sync 1; the
     * driver's error is not otherwise handled here.
     */
    @Override
    public void errorOccurred(ErrorEvent e) {
        final JhimRunner t;
        String jsonString;

        Jhim.logger.info(e.toString());

        t = jLock.getActiveClient();
        if (t != null) {
            jsonString = t.jsonFactory.Build("JHIM",
                    "SAM","NONE",
                    "PrinterEvent",
                    "errorOccurred",1,t.jsonFactory.BuildParms(new ParmVal[]{new ParmVal("ErrID", e.getErrorCode()),new ParmVal("ExtErrID", e.getErrorCodeExtended()),new ParmVal("ErrMsg", e.toString())}));
            Jhim.logger.info(jsonString);
            Jhim.logger.warning("<<<=== To SAM: " + jsonString);
            t.sendData(jsonString);
        }
    }

    /**
     * Closes the shared device; isOpen is not changed here.
     */
    public void close() {
        try {
            fp.close();
        } catch (JposException e) {
            Jhim.logger.logException(e);
        }
    }

    /**
     * Procedure to print the hard totals and then rename the totals file.
     *
     * @param n
     * @param tsc
     */
    public static void printHardTotals(JsonRootNode n, JhimRunner tsc) {

        // HardTot.load runs again so the print uses the stored totals rather than the set loaded
        // by the constructor.
        BaseElvis.logger.info("I SHOULD PRINT HARD TOTALS");
        HardTot.load();

        final HTCategory[] htc = HardTot.getCategories();

        try {
            fp.beginNonFiscal();
            for (int i = 0; i < htc.length; i++) {
                fp.printNormal(2, htc[i].descr);
                for (int y = 0; y < htc[i].val.length; y++) {
                    long amtValue = htc[i].val[y].amt;
                    // Each value line is three spaces, the description padded or cut to 27
                    // characters, a space, then the formatted amount right-aligned and cut to 10
                    // characters.
                    fp.printNormal(2,
                            String.format("   %-27.27s %10.10s",
                            htc[i].val[y].descr, formatAmount(amtValue)));
                }
            }
            fp.endNonFiscal();
        } catch (JposException e) {
            Jhim.logger.severe("Error printing HardTotals: " + e.getMessage());
            // On failure the method returns before renameFile, so the totals file keeps its name.
            return;
        }

        // all ok:
        renameFile("htotals.json");
    }

    /**
     * Splits an amount with hTotCurDivisor into whole and decimal parts. With divisor 100, two
     * decimal places, two printed and "," as the point, -1205 gives "-12,05" and 7 gives "0,07".
     * With no decimal places configured, the amount is just divided and the remainder dropped.
     */
    private static String formatAmount(long amount) {

        if (JhimConfig.hTotDecPos > 0) {
            // only if we have a decimal position pass the module

            boolean isNeg = false;

            if (amount < 0) {
                amount = -amount;
                isNeg = true;
            }

            String strDec = Long.toString(amount % JhimConfig.hTotCurDivisor);

            while (strDec.length() < JhimConfig.hTotDecPos) {
                // left-pad the decimal part with zeros
                strDec = "0" + strDec;
            }

            // if requested, only print N digits

            if (strDec.length() > JhimConfig.hTotDecPosPrinted) {
                // truncate first N digits
                strDec = strDec.substring(0, JhimConfig.hTotDecPosPrinted);
            }

            // return integer value with the negative sign if needed
            return String.format("%s%d%s%s", (isNeg ? "-" : ""),
                    amount / JhimConfig.hTotCurDivisor, JhimConfig.hTotStrDecpoint,
                    strDec);

        } else {
            return Long.toString(amount / JhimConfig.hTotCurDivisor);
        }

    }

    /**
     * Renames the file to its name plus the day of the month and deletes any earlier file of that
     * name. htotals.json on day 7 becomes htotals.json.7, so each suffix is reused the next month.
     */
    public static void renameFile(String file_path) {

        // The date is formatted and parsed back only to get the day of the month.
        final String timeStamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        final LocalDate currentDate = LocalDate.parse(timeStamp);
        final int day = currentDate.getDayOfMonth();

        final File file = new File(file_path);

        String pathname = null;

        final File file2 = new File(file_path + "." + day);
        if (file2.exists()) {
            try {
                pathname = file2.getCanonicalPath();
            } catch (IOException e) {
                pathname = "";
            }

            Jhim.logger.warning("File " + pathname + " esiste già, verrà cancellato ");

            file2.delete();
        }

        // Rename file (or directory)
        boolean success = file.renameTo(file2);

        // A failed rename is only logged; the original file stays where it was.
        if (!success) {
            Jhim.logger.warning("Errore Renaming file ");
        }

    }



    /**
     * The command array carries 10003 followed by the bold, double-width and double-height flags
     * and the line number, with the text as data. DailyClos sends the same command number with a
     * file name instead. A failure is logged without resetting the printer.
     */
    public static void setIternationalPrinterHeader(String text, int bold, int dw, int dh, int line){

        int[] cmd = {10003,bold,dw,dh,line};
        
        try {
            fp.directIO(0,cmd, new StringBuffer(text));
        } catch (JposException e) {
            Jhim.logJposException(e);
        }

    }
}
