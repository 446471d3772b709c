/*
 * Prints one or two copies of a return or void form for a transaction. Each copy has a store
 * heading, the reason title, transaction details, an optional voucher-or-cash line and signature
 * lines for customer, cashier and supervisor. The constructor stores its inputs in fields and then
 * runs the print routine once per copy; every helper reads those fields and writes into the one
 * shared Receipt.
 */
package Sam;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;
import zenvifen.Store;

import java.util.Optional;

public class PrintReturnVoidModule implements MsgConstants {
    Sam_2 ws;
    String reasonTitle;
    /**
     * Reused across copies; each copy starts with cleanReceiptDetails, so lines from the previous
     * copy are not carried over.
     */
    Receipt receipt = new Receipt();
    TransactionList transInfo;
    String voidLine = " ";
    boolean voucherOrCash;

    PrintReturnVoidModule(Sam_2 sam, String reason, int copies, TransactionList tr, boolean voc) {
        // Only 1 or 2 copies pass this check. On 0, or on 3 and above, the constructor returns
        // with no fields set and nothing printed; a negative count passes but the loop below runs
        // zero times.
        if ((copies == 0) || (copies > 2)) {
            BaseElvis.logger.info("Modules are not required! Or parameter too high");
            return;
        } else {
            BaseElvis.logger.info(copies + " module/s required!");
        }
        ws = sam;
        this.reasonTitle = reason;
        this.transInfo = tr;
        this.voucherOrCash = voc;

        for (int copy = copies; copy > 0; copy--) {
            BaseElvis.logger.info("copy n\u00b0 " + copy);
            printReturnVoidModule();
        }
    }

    /**
     * The order of calls is the order of sections on the printed form, and the standard bottom
     * lines come before endNF closes the non-fiscal block.
     */
    private void printReturnVoidModule() {
        receipt.cleanReceiptDetails(ws);
        receipt.startNF(ws);

        printStoreInfos(receipt);
        receipt.printNFSpecial(reasonTitle, 1, 1, ws);
        printModuleHeader(receipt);
        printVoucherOrCashLine(receipt);
        printSignatureLines(receipt);
        receipt.printNF(" ", ws);
        ws.printStandardBottomLines(receipt, ws);

        receipt.endNF(ws);
        receipt.printReceipt(false, true, true, ws);
    }

    private void printSignatureLines(Receipt receipt) {
        String signLine = "_____________________________________________";
        String[] linesArray = {
                "MOTIVO:__________________________________",
                voidLine,
                signLine,
                "FIRMA CLIENTE",
                voidLine,
                signLine,
                "FIRMA CASSIERA: " + ws.operatorName,
                voidLine,
                signLine,
                "FIRMA RESPONSABILE",
                voidLine,
                signLine
        };

        for (String line : linesArray) {
            receipt.printNF(line, ws);
        }
    }

    private void printVoucherOrCashLine(Receipt receipt) {
        if (voucherOrCash) {
            receipt.printNF("RESO:         BUONO               CONTANTI", ws);
            receipt.printNF(voidLine, ws);
        }
    }

     private void printStoreInfos(Receipt receipt) {
        Store s = ws.store;
        // A null address, city or country becomes an empty string, and the first two are each
        // followed by a space; the description itself must be non-null.
        StringBuilder storeHead = new StringBuilder(s.szdescription)
                .append((Optional.ofNullable(s.szaddress).orElse("")) + " ")
                .append((Optional.ofNullable(s.szcity).orElse("")) + " ")
                .append(Optional.ofNullable(s.szcountry).orElse(""));

        receipt.printNF(storeHead.toString(), ws);
        receipt.printNF(voidLine, ws);
    }

    private void printModuleHeader(Receipt receipt) {

        String[] headerLines = {
                voidLine,
                "Data:" + transInfo.timestamp.replace("T", " ").replace("Z", "").replace(".000", ""),
                "Cassa: " + transInfo.pos,
                "Terminale: " + transInfo.deviceid,
                ws.lh.getMsg(51765, 0) + ": " + transInfo.xactnumber,
                "Tot: " + ws.formatCurrency.getFormatted(Integer.parseInt(transInfo.total)),
                "Numero Transazione Fiscale: " + transInfo.srtdocnumber,
                voidLine
        };

        for (String line : headerLines) {
            receipt.printNF(line, ws);
        }
    }

}
