/*
 * Drives the paid-in and paid-out flow: execute loads the active accounts for the requested
 * transaction type into paidInOuts and fills the GUI grid with a header row and then one row per
 * account. sellItem records the picked index and then either hands return-voucher code 654321 to
 * the voucher flow, or asks for an amount and sends a one-off item built from the account
 * defaults. getMiscAccount, getMiscId and sellItem all read paidInOuts, so execute must have
 * loaded it first.
 */
package peldeTra;

import Sam.Parms;
import Sam.Payment;
import Sam.Plu;
import Sam.Sam_2;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.rmi.RemoteException;
import java.util.ArrayList;

import jwebsocket.ParmVal;

/**
 * Paid IN/OUT handler
 *
 * This class retrieves paid IN/OUT types from the DB and performs required actions/prompts.
 */
public class PaidInOut implements MsgConstants{

    /**
     * Session used by execute and the getters; sellItem takes its own ws argument, which shadows
     * this field inside that method.
     */
    private Sam_2 ws;
    /**
     * Buffer for the grid header row, cleared before each fill so that entries from an earlier
     * call are not sent again.
     */
    private ArrayList<ParmVal> parmArray = new ArrayList<ParmVal>();
    /**
     * Accounts from the last successful execute; null until then.
     */
    public PaidInOutRecord[] paidInOuts;
    /**
     * 12 for paid in, 13 for paid out, as set by execute; sellItem passes it to the transaction
     * manager.
     */
    private int xact_type = 0;
    /**
     * Row picked in the last sellItem call, read by the two getters; 0 until a row is picked.
     */
    private int paidInOutIndex = 0;



    public PaidInOut(Sam_2 ws){
        this.ws = ws;
        parmArray.clear();
    }

    /**
     * executes prompt for paid IN/OUT
     */
    public void execute(int x_type, String toSearch) {

        // Stored first, so sellItem later uses this type even when the query below fails.
        this.xact_type = x_type;

        JsonObjectNodeBuilder _parms;
        int _index;
        String __res;
        // The <:types> token is replaced below with a quoted list of descr.sz_type values; each
        // active account row comes back with its type name aliased as sz_record_type.
        String _query =
        " SELECT " +
        " descr.sz_type as sz_record_type, " +
        " acc.* " +
        " FROM system.paid_in_out_acc AS acc " +
        " JOIN system.paid_in_out_descr AS descr " +
        "ON acc.n0_record_type = descr.n0_id " +
        " WHERE " +
        " acc.bl_active = TRUE AND " +
        " descr.sz_type IN (<:types>) ";

        // 12 = paid IN, 13 = paid OUT
        switch (xact_type){
            case 12:
                // Paid in lists both IN and CREDIT_IN accounts.
                _query = _query.replace("<:types>", "'IN', 'CREDIT_IN'");
                break;
            case 13:
                _query = _query.replace("<:types>", "'OUT'");
                break;
            default:
                // Any other type filters on the literal 'NONE' instead of leaving the token in the
                // SQL.
                _query = _query.replace("<:types>", "'NONE'");
        }

        MainElvis.logger.info("EXECUTING: " + _query);

        // Sends the query through the session with request code 1003 and gets the rows back as a
        // string.
        __res = SendYB.execute(1003,_query,ws);

        MainElvis.logger.info("RESULT " + __res);

        // A result that fails isQueryResultOk ends the flow with a stop dialog, and paidInOuts
        // keeps whatever an earlier call loaded.
        if (!BaseElvis.isQueryResultOk(__res)) {
            MainElvis.logger.warning("No paid IN OUT Accounts defined!");
            ws.dialogMsg("Paid IN/OUT","Manca definizione conti","stop.png");
            return;
        }

        // Gson maps each row by column name, including the sz_record_type alias and all acc
        // columns.
        paidInOuts = BaseElvis.gson.fromJson(__res,PaidInOutRecord[].class);

        // Gson's fromJson returns null for empty input; this reports error 0009 instead of failing
        // in the grid loop below.
        if (paidInOuts  == null) {
            ws.errorManager.exec("SAM", "0009", ws);
            return;
        }

        // Opens the selection prompt before any grid rows are sent.
        ws.gS.prompt(
            2,
            0,
            "paidinout",
            "SELECT",
            ws.lh.getMsg(51612, 0),
            ws.lh.getMsg(51613,0),
            "ADD_RECORD_PAIDINOUT",
            "PAIDINOUTDETAIL",
            true,
            false,
            null,
            ws);


        // Grid row 0 carries the title and column captions.
        parmArray.clear();
        parmArray.add(new ParmVal("index", 0));
        parmArray.add(new ParmVal("Title", ws.lh.getMsg(51614, 0)));
        parmArray.add(new ParmVal("Label", "Id"));
        parmArray.add(new ParmVal("label1", "|"));
        parmArray.add(new ParmVal("data1", ws.lh.getMsg(51615, 0)));
        parmArray.add(new ParmVal("label2", "|"));
        parmArray.add(new ParmVal("data2", ws.lh.getMsg(50267, 0)));
        parmArray.add(new ParmVal("label3", "EMPTY|"));
        parmArray.add(new ParmVal("data3", "0"));
        parmArray.add(new ParmVal("label4", "EMPTY"));
        parmArray.add(new ParmVal("data4", "0"));
        parmArray.add(new ParmVal("label5", "EMPTY"));
        parmArray.add(new ParmVal("data5", "0"));

        _parms = ws.jsonFactory.BuildParms(parmArray.toArray(new ParmVal[parmArray.size()]));
        ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", _parms, null, null, 0, ws);
        // Account rows start at index 1 because row 0 is the header, so grid row i holds
        // paidInOuts[i - 1]; two accounts give rows 0, 1 and 2.
        for (_index = 0; _index < paidInOuts.length; _index++) {
            _parms = ws.jsonFactory.BuildParms(
                new ParmVal("index", _index + 1),
                new ParmVal("label1", "|"),
                new ParmVal("data1", paidInOuts[_index].sz_account ),
                new ParmVal("label2", "|"), new ParmVal("data2", paidInOuts[_index].sz_descr ),
                new ParmVal("label3", "EMPTY"), new ParmVal("data3", "0"),
                new ParmVal("label4", "EMPTY"), new ParmVal("data4", "0"),
                new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0"));
            ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", _parms, null, null, 0, ws);
        }
    }

    /**
     * Returns the account code of the row last picked in sellItem, or of the first row if none was
     * picked.
     */
    public String getMiscAccount(){
        return paidInOuts[paidInOutIndex].sz_account;
    }

    /**
     * Same row as getMiscAccount, but returns the account's id.
     */
    public int getMiscId(){
        return paidInOuts[paidInOutIndex].n0_id;
    }
    /**
     * sends item to GUI faking a handle Item
     *
     * @param index index corresponding to selected item in paid IN/OUT grid
     */
    public void sellItem(int index, Sam_2 ws){
        int voucher_value = -1;
        String Title = paidInOuts[index].sz_default_item_descr;
        // Stored before either branch, so the getters follow this row even if the amount prompt is
        // cancelled.
        paidInOutIndex = index;

        //return voucher item (code 654321) is handled by the payment voucher flow
        if("654321".equalsIgnoreCase(paidInOuts[index].sz_default_item_code)){
            // No item is sent to the GUI on this path; only the transaction type is set once the
            // voucher flow returns.
            Payment payment = new Payment();
            try{
                voucher_value = payment.handleReturnVoucher(0, " ", true, ws);
            }catch (RemoteException e){
                // On a RemoteException the transaction type is left unchanged.
                voucher_value = -1;
                return;
            }
            ws.T_Manager.set_xact_type(xact_type);
            MainElvis.logger.info("Setting xact_type:" + xact_type);

            return;
        }

        Payment pay = new Payment();
        // The amount the operator enters becomes the item price; -1 stops the sale before anything
        // is sent.
        int price = pay.promptForAmount(Title, ws.lh.getMsg(51616,0), ws);
        // Closes the input before the -1 check, so it also closes on cancel.
        ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);
        if(price == -1)
            return;

        // Set only after a valid amount, so a cancelled prompt leaves the transaction type as it
        // was.
        ws.T_Manager.set_xact_type(xact_type);
        Plu plu = new Plu();
        plu.code = paidInOuts[index].sz_default_item_code;
        plu.descr = paidInOuts[index].sz_default_item_descr;
        plu.price = price;
        plu.qty = 1;
        plu.discount = 0;
        // dept and vat are text fields; vat holds the percentage looked up from n0_vat_id, while
        // vatcode keeps the id itself.
        plu.dept = paidInOuts[index].n0_dept_id + "";
        plu.vat = ws.T_Manager.getVatPerc(paidInOuts[index].n0_vat_id) + "";
        // Marks the item as not discountable, not ticket payable and excluded from bolloni, with
        // notFound set to 1.
        plu.discountable = false;
        plu.origprice = "0";
        plu.vatcode = paidInOuts[index].n0_vat_id;
        plu.ticket_payable = false;
        plu.bl_celiac = false;
        plu.exclude_bolloni = true;
        plu.notFound = 1;
        plu.itemType = 0;

        ws.sellItem.sendItemToGui(plu, plu.qty, false, true, false, ws);
        // in fast paid IN mode go straight to tender
        if (Parms.fastPaidInMode && xact_type == 12){
            try {
                // Waits 50 ms before queuing TENDER; an interrupt only ends the wait early.
                Thread.sleep(50);
            } catch (InterruptedException e) { }
            // Queues a TENDER command as if it came from the GUI, with quickPaidInMode true, so
            // payment starts at once; paid out (13) never takes this step.
            ws.myQ.offer("{ \"Source\": \"GUI\", \"Destination\": \"SAM\", \"Command\": \"TENDER\", \"Object\": \"\", \"Method\": \"\", \"Sync\": 0, \"parms\": { \"quickPaidInMode\": true } }");
        }
    }

}
