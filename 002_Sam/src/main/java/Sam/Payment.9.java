package Sam;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.ditech.models.DitechDigitalCouponCheckAnswer;

import jwebsocket.ParmVal;
import peldeTra.TenderRecord;
import peldeTra.UtilityQtyValue;

public class Payment implements MsgConstants {

    /**
     * Asks for a digital coupon code, verifies it with the Ditech service, applies it through PIM,
     * and records it as a tender of type n0_id. It returns 0 when a tender is added and -1 on
     * every rejection, cancel or error. Parameters amt, operation_src, szCustData and szAccData
     * are not read here.
     */
    int handleDigitalCoupon(int n0_id, String coupon_cmd, int amt, int operation_src, String szCustData,
            String szAccData, Sam_2 ws) {
        UtilityQtyValue cpnAndValue = new UtilityQtyValue();
        String[] waitFor = new String[2];
        int retries = 200;
        Customer customer;
        JsonObjectNodeBuilder parm;
        String response;

        try {
            // A loyalty customer must already be in the transaction, because the first customer's
            // first loyalty code goes with every service call. With no customer the operator sees
            // an info dialog and the payment is refused.
            customer = ws.T_Manager.customerArray.get(0);
        } catch (IndexOutOfBoundsException e) {
            parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                    new ParmVal("Info1", ws.lh.getMsg(51508, 0)),
                    new ParmVal("Info2", ws.lh.getMsg(51509, 0)),
                    new ParmVal("Info3", ws.lh.getMsg(51510, 0)),
                    new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                    new ParmVal("CancelCallback", "CALLBACK_ABORT"));
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            MainElvis.logger.warning("Not possible to accept digital coupon as payment because fidelity card is not present");
            return -1;
       }

        // The scanner is on only while the code prompt is open, so the code can be typed (up to 13
        // digits) or scanned. It is turned off again once input returns.
        Scanner.enable(ws, true);
        parm = ws.jsonFactory.BuildParms(
                new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                new ParmVal("Image", "operator.png"),
                new ParmVal("Label", ws.lh.getMsg(51511, 0)),
                new ParmVal("Type", "NUMERIC"),
                new ParmVal("Mask", "0"),
                new ParmVal("Minlen", "0"),
                new ParmVal("Maxlen", "13"),
                new ParmVal("Default", ""));
        ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
        waitFor[0] = "GENERIC_INPUT";
        waitFor[1] = "LOOKUP";
        // Waits for either typed input or a scanner lookup. A result of "-1" means the operator
        // cancelled.
        String couponCode = ws.waitSyncCallBack.execute(waitFor, true);
        Scanner.enable(ws, false);
        ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

        if ("-1".equals(couponCode)) {
            MainElvis.logger.warning("User has changed idea on using Digital Coupon");
            return -1;
        }

        parm = ws.jsonFactory.BuildParms(
                new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                new ParmVal("Info1", ws.lh.getMsg(51512, 0)),
                new ParmVal("Info2", "coupon " + couponCode),
                new ParmVal("Info3", ""),
                new ParmVal("Button", ""),
                new ParmVal("Callback", "NONE"));
        // The "verifying" dialog opens with no button. Each branch below either updates it or
        // opens another dialog, then closes it.
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);

        MainElvis.logger.info("Going to verify digital coupon: " + couponCode);
        response = SamMain.ditechFidClient.onCheckFixValueDigitalCoupons(couponCode,
                customer.loyalty[0].sz_code,
                ws.Store_id,
                ws.T_Manager.getTransactionNumber(),
                ws.operator_id,
                ws.device_id.deviceid);
        // A null result is treated as no answer from the service.
        DitechDigitalCouponCheckAnswer dcanswer = SamMain.ditechFidClient.processResponse(response);

        if (dcanswer == null) {
            parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                    new ParmVal("Info1", ws.lh.getMsg(51513, 0)),
                    new ParmVal("Info2", " coupon " + couponCode),
                    new ParmVal("Info3", ws.lh.getMsg(51514, 0)),
                    new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                    new ParmVal("CancelCallback", "CALLBACK_ABORT"));
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, null, null, 0, ws);
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            MainElvis.logger.warning("No answer from DITECH Service, coupon cannot be accepted");
            return -1;
        }

        // ReturnCode must be numeric; a non-numeric value throws NumberFormatException out of this
        // method. The same holds for each later parse.
        if (Integer.parseInt(dcanswer.ReturnCode) == 1) {
            //Coupon in lock
            if (dcanswer.PosMessage.contains("impegnato")) {
                //unlock procedure
                response = SamMain.ditechFidClient.onUncheckFixValueDigitalCoupons(dcanswer.CouponCode,
                        customer.loyalty[0].sz_code,
                        ws.Store_id,
                        ws.T_Manager.getTransactionNumber(),
                        ws.operator_id,
                        ws.device_id.deviceid,
                        dcanswer.PromoCode);
                // The unlock does not retry the coupon. Even when it succeeds, the operator is
                // told and the payment is refused, so the coupon has to be entered again.
                dcanswer = SamMain.ditechFidClient.processResponse(response);
                if (Integer.parseInt(dcanswer.ReturnCode) == 1) {
                    MainElvis.logger.severe("Error on uncheck a blocked Coupon " + dcanswer.PromoCode + " " + dcanswer.PosMessage);
                    BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "DIGITALCOUPON", "Errore nella procedura di UNCHECK del coupon " + dcanswer.CouponCode, ws.operator_id, "SAM", ws);
                    return -1;
                } else {
                    parm = ws.jsonFactory.BuildParms(
                            new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                            new ParmVal("Info1", ws.lh.getMsg(51515, 0)),
                            new ParmVal("Info2", ws.lh.getMsg(51516, 0)),
                            new ParmVal("Info3", ws.lh.getMsg(51517, 0)),
                            new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                            new ParmVal("CancelCallback", "CALLBACK_ABORT"));
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
                    ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    MainElvis.logger.warning("Coupon was locked. Tried unlock procedure...");
                    return -1;
                }
            } else {
                //Generic error in coupon verification
                parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                        new ParmVal("Info1", ws.lh.getMsg(51518, 0)),
                        new ParmVal("Info2", ws.lh.getMsg(51519, 0) + couponCode),
                        new ParmVal("Info3", dcanswer.PosMessage),
                        new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                        new ParmVal("CancelCallback", "CALLBACK_ABORT"));

                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
                ws.waitSync.execute("GENERIC_INPUT", false);
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                MainElvis.logger.warning("Coupon verification error. Message is: " + dcanswer.PosMessage);
                return -1;
            }
        } else { //Verification went fine. Coupon in lock state, let's send to PIM
            MainElvis.logger.info("Sending digital coupon " + dcanswer.PromoCode + " to PIM...");
            // Clear the flag before sending the voucher, so the wait loop below only stops on a
            // reply to this request and not on one left over from an earlier coupon.
            ws.pim.hp.setApplyRwdReceived(false);
            ws.pim.hp.sendVoucherToPim(dcanswer.PromoCode, 0);
            do {
                try {
                    Thread.sleep(10);
                    ws.pim.processPimMsg();
                } catch (InterruptedException e) {
                    ;
                }
            } while (!ws.pim.hp.isApplyRwdReceived() && retries-- > 0);
            MainElvis.logger.info("======> applyRwdReceived is: " + ws.pim.hp.isApplyRwdReceived());

            /*QUI RESTITUISCE IL VALORE DEL COUPON*/
            cpnAndValue = ws.pim.hp.getNumAndRewardOfDigitalCouponRedeemable(dcanswer.PromoCode);
            // This is read before the checks so the same count drives both the limit test and the
            // increment below.
            int acceptedCoupons = ws.T_Manager.getAcceptedDigitalCoupon();
            // Null means PIM granted no reward for this promo code, which includes the case where
            // the wait above timed out.
            if (cpnAndValue == null) { //No coupons have been redeemed, let's uncheck it
                parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                        new ParmVal("Info1", ws.lh.getMsg(51520, 0)),
                        new ParmVal("Info2", ws.lh.getMsg(50235, 0) + " " + couponCode),
                        new ParmVal("Info3", ws.lh.getMsg(51521, 0)),
                        new ParmVal("CancelButton", ws.lh.getMsg(51331, 0)),
                        new ParmVal("CancelCallback", "CALLBACK_ABORT"));
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
                ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                MainElvis.logger.warning("=====> No rewards from PIM, digital coupon cannot be accepted!");
                response = SamMain.ditechFidClient.onUncheckFixValueDigitalCoupons(dcanswer.CouponCode,
                        customer.loyalty[0].sz_code,
                        ws.Store_id,
                        ws.T_Manager.getTransactionNumber(),
                        ws.operator_id,
                        ws.device_id.deviceid,
                        dcanswer.PromoCode);
                dcanswer = SamMain.ditechFidClient.processResponse(response);
                if (Integer.parseInt(dcanswer.ReturnCode) == 1) {
                    MainElvis.logger.severe("Error on uncheck a blocked Coupon " + dcanswer.PromoCode + " " + dcanswer.PosMessage);
                    BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "DIGITALCOUPON", "Errore nella procedura di UNCHECK del coupon " + dcanswer.CouponCode, ws.operator_id, "SAM", ws);
                } else {
                    parm = ws.jsonFactory.BuildParms(
                            new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                            new ParmVal("Info1", "coupon " + couponCode),
                            new ParmVal("Info2", dcanswer.PosMessage),
                            new ParmVal("Info3", ws.lh.getMsg(51522, 0)),
                            new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                            new ParmVal("CancelCallback", "CALLBACK_ABORT"));
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
                    ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    MainElvis.logger.warning("Error unchecking digital coupon Message is: " + dcanswer.PosMessage);
                }
                return -1;
            } else { //All went smooth, let's save the coupon to calculate final voucher amount

                // A coupon is refused when PIM grants zero redeemable units, or when accepting it
                // would go over the granted quantity. For example, with quantity 2 and two coupons
                // already accepted, a third gives 3 > 2 and is rejected.
                if ((cpnAndValue.quantity == 0) || (acceptedCoupons + 1 > cpnAndValue.quantity)) {
                    String info1 = ws.lh.getMsg(51523, 0);
                    String info2 = ws.lh.getMsg(51524, 0);
                    String info3 = ws.lh.getMsg(51525, 0);
                    // This is the special wording for the case where nothing has been accepted yet
                    // and PIM grants nothing. It shows the reward value as well.
                    if ((cpnAndValue.quantity == 0) && (acceptedCoupons == 0)) {
                        info1 = ws.lh.getMsg(51520, 0);
                        info2 = ws.lh.getMsg(51526, 0) + " " + ws.formatCurrency.getFormatted(cpnAndValue.value) + " Euro";
                    }
                    parm = ws.jsonFactory.BuildParms(
                            new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                            new ParmVal("Info1", info1),
                            new ParmVal("Info2", info2),
                            new ParmVal("Info3", info3),
                            new ParmVal("CancelButton", ws.lh.getMsg(51331, 0)),
                            new ParmVal("CancelCallback", "CALLBACK_ABORT"));
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
                    ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    // The coupon was locked by the successful check, so every rejection after that
                    // point releases it through an uncheck before returning. If the uncheck fails,
                    // an alert is raised and the operator sees no dialog.
                    response = SamMain.ditechFidClient.onUncheckFixValueDigitalCoupons(dcanswer.CouponCode,
                            customer.loyalty[0].sz_code,
                            ws.Store_id,
                            ws.T_Manager.getTransactionNumber(),
                            ws.operator_id,
                            ws.device_id.deviceid,
                            dcanswer.PromoCode);
                    dcanswer = SamMain.ditechFidClient.processResponse(response);
                    if (Integer.parseInt(dcanswer.ReturnCode) == 1) {
                        MainElvis.logger.severe("Error on uncheck a blocked Coupon " + dcanswer.PromoCode + " " + dcanswer.PosMessage);
                        BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "DIGITALCOUPON", "Errore nella procedura di UNCHECK del coupon " + dcanswer.CouponCode, ws.operator_id, "SAM", ws);
                    } else {
                        parm = ws.jsonFactory.BuildParms(
                                new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                                new ParmVal("Info1", "coupon " + couponCode),
                                new ParmVal("Info2", dcanswer.PosMessage),
                                new ParmVal("Info3", ws.lh.getMsg(51522, 0)),
                                new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                                new ParmVal("CancelCallback", "CALLBACK_ABORT"));
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
                        ws.waitSync.execute("GENERIC_INPUT", false);
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    }
                    return -1;
                }

                // The counter is raised before the tender is added, so the quantity check above
                // sees this coupon on the next call within the same transaction.
                ws.T_Manager.setAcceptedDigitalCoupon(acceptedCoupons + 1);
                TenderRecord tender = new TenderRecord();
                tender.n0_id = n0_id;
                tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(n0_id);
                // The tender amount is the reward value PIM reports, not the amt argument.
                tender.amount = cpnAndValue.value;
                tender.n0_tender_type = ws.T_Manager.getN0TenderType(n0_id);
                tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(n0_id);
                tender.tender_type = ws.T_Manager.getSzTenderType(n0_id);
                tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(n0_id);
                tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(n0_id);
                tender.szCouponCode = couponCode;
                ws.T_Manager.addTender(tender);
                // The scanned code is mapped to the promo code returned by the service. This keeps
                // the pair that was checked and sent to PIM for this tender.
                ws.T_Manager.usedDigitalCoupons.put(couponCode, dcanswer.PromoCode);
                return 0;
            }
        }

    }
}
