/*
 * Checks a prepaid gift card balance through the JHIM Eft service and prints the collected bill
 * lines as a non-fiscal receipt. execute refuses to start while bill lines are pending, takes the
 * lock, reads the card number and sends Init, EnableBilling and PrepaidCardBalance; the answer
 * comes back later through Response. Response closes the Eft session, shows the balance or error
 * text, calls printReceipt and then releases the lock that execute took. printReceipt takes and
 * releases the lock itself and replaces the billing data once lines are printed.
 */
package Sam;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;

import jwebsocket.ParmVal;

public class GiftCardBalance implements MsgConstants
{
    /**
     * Static, so it is shared by every caller; execute only reads it and Response sets it back to
     * false.
     */
    private static boolean _isRunning = false;

    public static void execute(Sam_2 _sam)
    {
        if (_isRunning)
        {
            BaseElvis.logger.warning("GiftCardBalance.execute() called while already running");
            return;
        }

        // Check for incomplete transaction
        try
        {
            // Pending bill lines mean another transaction is open, so the operator is told to
            // finish it and the method returns before the lock is taken. Any exception raised
            // here, such as one from a null billing object, is swallowed and execution goes on to
            // the lock.
            if (_sam.T_Manager.billing.billLines.size() > 0)
            {

                BaseElvis.logger.warning("GiftCardBalance.execute() called with null serialNo");
                JsonObjectNodeBuilder _dialogParms = _sam.jsonFactory.BuildParms(
                        new ParmVal("Title", "Saldo Gift Card"),
                        new ParmVal("Info1", "Non puoi effettuare questa operazione in questo momento, termina l'operazione e riprova!"),
                        new ParmVal("Button", _sam.lh.getMsg(30, 0)),
                        new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
                _sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", _dialogParms, null, null, 0, _sam);
                // Blocks until a GENERIC_INPUT event arrives, so the dialog stays open until the
                // operator presses its button.
                _sam.waitSync.execute("GENERIC_INPUT", false);

                _sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, _sam);
                return;
            }

        }
        catch (Exception e) {}

        // Acquire the lock
        if ( ! Lock.GetLock(_sam) )
        {
            BaseElvis.logger.warning("Failed to Lock JHIM for GiftCardBalance.execute()");
            return;
        }

        // Busy dialog
        JsonObjectNodeBuilder _dialogParms = _sam.jsonFactory.BuildParms(
                new ParmVal("Title", "Saldo Gift Card"),
                new ParmVal("Info1", "Caricamento..."));

        GiftCard _giftCard = new GiftCard();
        // Three outcomes are handled below: "-1", null, or a card number that is sent to JHIM.
        String _serialNo = _giftCard.getGiftCardNumber(_sam);

        // "-1" ends the call with no dialog, and the lock taken above is released.
        if ("-1".equals(_serialNo))
        {
            Lock.release("GiftCardBalance", _sam);
            return;
        }

        // Invalid gift card number
        if (_serialNo == null)
        {
            BaseElvis.logger.warning("GiftCardBalance.execute() called with null serialNo");
            _dialogParms = _sam.jsonFactory.BuildParms(
                    new ParmVal("Title", "Saldo Gift Card"),
                    new ParmVal("Info1", "Codice GiftCard non valido!"),
                    new ParmVal("Button", _sam.lh.getMsg(30, 0)),
                    new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
            _sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", _dialogParms, null, null, 0, _sam);
            _sam.waitSync.execute("GENERIC_INPUT", false);
            _sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, _sam);
            Lock.release("GiftCardBalance", _sam);
            return;
        }
        // The busy dialog built earlier is shown only once a usable number exists.
        _sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", _dialogParms, null, null, 0, _sam);

        JsonObjectNodeBuilder _jhimParms;
        _jhimParms = _sam.jsonFactory.BuildParms(
                new ParmVal("serialNo", _serialNo));
        // Init and EnableBilling go out before the balance request. The lock stays held after this
        // method returns and is released only in Response.
        _sam.jsonFactory.sendJson("JHIM", " ", _sam.jsonFactory.BuildParms(), "Eft", "Init", 0, _sam);

        _sam.jsonFactory.sendJson("JHIM", " ", null, "Eft", "EnableBilling", 0, _sam);
        _sam.jsonFactory.sendJson("JHIM", "", _jhimParms, "Eft", "PrepaidCardBalance", 1, _sam);
    }



    public static void Response(JsonRootNode _json, Sam_2 _sam)
    {
        _isRunning = false;

        // Terminate
        _sam.jsonFactory.sendJson("JHIM", "", null, "Eft", "Close", 1, _sam);

        JsonNode _parms = _json.getNode("parms");
        // ReturnCode arrives as a number string and is parsed as an int. With ReturnCode 0 and
        // Result "25.00", Info1 becomes "Saldo: 25.00"; any other code shows Result unchanged.
        int _respCode = Integer.parseInt(_parms.getNumberValue("ReturnCode"));
        String _result = _parms.getStringValue("Result");

        JsonObjectNodeBuilder _dialogParms = _sam.jsonFactory.BuildParms(
                new ParmVal("Title", "Saldo Gift Card"),
                new ParmVal("Info1", (_respCode == 0) ? "Saldo: " + _result : _result),
                new ParmVal("Info2", ""),                                 // Clear the old dialog text
                new ParmVal("Info3", ""),                                 // Clear the old dialog text
                new ParmVal("Button", _sam.lh.getMsg(30, 0)),
                new ParmVal("Callback", "INFO_DIALOG_CLOSE"));            // Close the dialog
        // Logs the bill lines as JSON before printReceipt prints them and replaces the billing
        // object.
        BaseElvis.logger.info("CIAONE: " + BaseElvis.gson.toJson(_sam.T_Manager.billing.billLines));
        printReceipt(_sam);
        // The dialog update is sent only after printReceipt returns, whatever it returned.
        _sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", _dialogParms, null, null, 0, _sam);

        Lock.release("GiftCardBalance", _sam);
    }


    /**
     * Returns true after printing and resetting the billing data. Returns false when the lock
     * cannot be taken or there are no lines.
     */
    private static boolean printReceipt(Sam_2 _sam)
    {
        // Acquire the lock
        if ( ! Lock.GetLock(_sam) )
        {
            BaseElvis.logger.warning("Failed to Lock JHIM for GiftCardBalance.printReceipt()");
            return false;
        }

        // Let the receipt object to start
        Receipt _receipt = new Receipt();
        _receipt.cleanReceiptDetails(_sam);

        _receipt.startNF(_sam);
        BaseElvis.logger.info("billLines size is " + _sam.T_Manager.billing.billLines.size());

        if (_sam.T_Manager.billing.billLines.size() == 0)
        {
            BaseElvis.logger.warning("No lines found for requested receipt, operation aborted!");
            // Closes the non-fiscal section and releases the lock before returning.
            _receipt.endNF(_sam);
            Lock.release("GiftCardBalance", _sam);
            return false;
        }

        // Process all the lines collected for this transaction
        for (BillingLine b:_sam.T_Manager.billing.billLines)
        {
            // A positive barcode flag prints the line text as a type 2 barcode instead of plain
            // text.
            if (b.barcode > 0)
            {
                _receipt.printBarcode(2, b.s, _sam);
                continue;
            }

            // Cut token
            if ("----CUT".equalsIgnoreCase(b.s))
            {
                // The cut token is replaced by four line feeds followed by a printer control
                // sequence.
                _receipt.printNF("\n\n\n\n\u001bm", _sam);
                continue;
            }

            // Normal operations will fall in here
            BaseElvis.logger.info("Printing line: " + b.s);
            _receipt.printNF(b.s, _sam);

        }
        _receipt.endNF(_sam);
        _receipt.printReceipt(false, true, true, _sam);

        // Clean data for new transaction
        _sam.T_Manager.billing = new EftBilling();
        _sam.jsonFactory.sendJson("GUI", "CLEAN_XACT_INFO", null, null, null, 0, _sam);

        // Release the lock
        Lock.release("GiftCardBalance", _sam);

        return true;
    }


}
