/*
 * Builds a receipt as a PDF through the EmailRenderer callbacks and mails it as an attachment.
 * Header creates the document and must come first. The line callbacks append text rows to it, with
 * amounts formatted and aligned by HtmlReceipt helpers. Total adds the totals, the VAT share, the
 * payment and a fiscal footer. sendmail finishes the document, saves it, sends it and deletes the
 * file. The VAT figures come from ws.receiptDetails.htmlVatTable, and Subtotal also records a line
 * in ws.receiptDetails.
 */
package Sam;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import drarevio.ElvisPdf;
import drarevio.PdfException;

import bratevex.CyviRelDBException;

import cyvirel.CyviRelDBEntity;

import peldeTra.VatTable;

public class PdfRenderer implements EmailRenderer, MsgConstants {

    /**
     * Created anew by each Header call and written by every row method, so Header must run before
     * any of them.
     */
    private ElvisPdf pdf;
    private PrinterParms printerParms;
    /**
     * Set by the first Total call and never cleared here, so one renderer prints the totals block
     * once even when Total runs once per payment.
     */
    private boolean totalPrinted = false;

    /**
     * A PdfException while writing a row is only logged, so a failed row does not stop the rest of
     * the receipt.
     */
    private void rcptRow(String text) {
        try {
            pdf.println(text);
        } catch (PdfException e) {
            BaseElvis.logger.logException(e);
        }
    }

    /**
     * Joins a random UUID and the trimmed extension under directory, e.g. (".", " pdf") gives
     * ./<uuid>.pdf, so separate receipts get separate files.
     */
    private static String getUniqueFileName(String directory, String extension) {
        String fileName = MessageFormat.format("{0}.{1}", UUID.randomUUID(), extension.trim());
        return Paths.get(directory, fileName).toString();
    }

    @Override
    public void Header(String order, String time, String address, Sam_2 ws) {
        BaseElvis.logger.info("Header");

        try {
            pdf = new ElvisPdf();

            pdf.setHeader(2, "Pag. #PAGENUM");
            pdf.setFooter(1, HtmlReceipt.footer);
            pdf.setFooterSize(8.0F);

            pdf.start();

            pdf.printimage(HtmlReceipt.image, 50.0F, 50.0F);

            pdf.print("Grazie per il tuo ordine " + order, 0, 3, 24.0F, true, 0, 0, 128);
            pdf.println("");
            pdf.print("Dettaglio ordine", 0, 3, 16.0F, true, 0, 0, 128);
            pdf.println("");
            pdf.println(address);
            pdf.println(time);

            pdf.println("");
            pdf.print("DOCUMENTO COMMERCIALE", 0, 3, 16.0F, true, 0, 0, 128);
            pdf.print("di vendita o prestazione", 0, 3, 10.0F, true, 0, 0, 128);
            pdf.println("");

            pdf.setDefaultFont(0);
            rcptRow("DESCRIZIONE                            PREZZO IVA");
            rcptRow("------------------------------------------------");

        } catch (PdfException e) {
            BaseElvis.logger.logException(e);
        }
    }

    @Override
    public void Item(String descr, int qty, int price, String unit) {
        // Pads or cuts the description to exactly 35 characters before adjust places the amount
        // beside it.
        descr = String.format("%-35.35s", descr);
        BaseElvis.logger.info("Item: " + descr + " (" + qty + "," + price + ")");

        // Quantity arrives in thousandths; up to one unit prints as a single line (HtmlReceipt
        // passes the line total there).
        if (qty <= 1000) {
            rcptRow(HtmlReceipt.adjust(descr, HtmlReceipt.amountStr(price) + "   " + unit, 48));
        } else {
            // A larger quantity first gets its own row with quantity and unit price. The quantity,
            // in thousandths, is shown as a plain decimal: 2000 prints as 2 and 2500 as 2.5. The
            // total row multiplies in long, so qty times price cannot overflow int.
            rcptRow(HtmlReceipt.adjust("", String.format("%s x %s", new BigDecimal(qty).movePointLeft(3).stripTrailingZeros().toPlainString(), HtmlReceipt.amountStr(price)), 25));
            // Line total is the quantity times the unit price, rounded, e.g. 2.5 x 150 gives 375.
            rcptRow(HtmlReceipt.adjust(descr, HtmlReceipt.amountStr((int) Math.round(qty * (long) price / 1000.0)), 48));
        }
    }

    @Override
    public void Discount(String descr, int discount) {
        BaseElvis.logger.info("Discount: " + descr + " (" + discount + ")");

        // The amount gets a leading minus and four trailing spaces before adjust fits it into the
        // 48-wide row.
        rcptRow(HtmlReceipt.adjust(descr, "-" + HtmlReceipt.amountStr(discount) + "    ", 48));
    }

    @Override
    public void DiscTotal(String descr, int discount) {
        BaseElvis.logger.info("DiscTotal->Discount");
        BaseElvis.logger.info("DESCR " + descr + "DISCOUNT " + discount);
        // Total-level discounts print the same kind of row as item discounts.
        Discount(descr, discount);
    }

    @Override
    public void Subtotal(String descr, int tot, Sam_2 ws) {
        // Builds a new PrinterParms on each call and hands it to ws.receiptDetails as a Subtotal
        // line; the printed row uses message 162 as its label and a 40-wide layout.
        printerParms = new PrinterParms();
        BaseElvis.logger.info("Subtotal: " + descr + " (" + tot + ")");

        printerParms.Method = "Subtotal";
        printerParms.Descr = descr;
        printerParms.Price = tot;

        ws.receiptDetails.addReceiptLine(printerParms);

        rcptRow(HtmlReceipt.adjust(ws.lh.getMsg(162, 0), HtmlReceipt.amountStr(tot), 40));
    }

    @Override
    public void addNonFiscal(String descr) {
        BaseElvis.logger.info("NonFiscal:  (" + descr + ")");

        rcptRow(HtmlReceipt.adjust(descr, " ", 48));
    }

    @Override
    public void Total(int total, int payment, String descr, Sam_2 ws) {
        BaseElvis.logger.info("Total: " + total + "," + descr + "," + payment);
        BaseElvis.logger.info("Payment:  (" + descr + ") amount " + HtmlReceipt.amountStr(payment));

        rcptRow("------------------------------------------------");

        if (!totalPrinted) {
            try {
                pdf.setFont(1);
            } catch (PdfException e) {
                BaseElvis.logger.logException(e);
            }
            rcptRow(HtmlReceipt.adjust("TOTALE COMPLESSIVO", HtmlReceipt.amountStr(total), 48));
            // The VAT line depends on what receiptDetails has collected in htmlVatTable before
            // Total runs.
            rcptRow(HtmlReceipt.adjust("DI CUI IVA", HtmlReceipt.amountStr(getVatTotalAmount(ws)), 48));
            rcptRow("");
            totalPrinted = true;
        }

        rcptRow(HtmlReceipt.adjust(descr, HtmlReceipt.amountStr(payment), 48));

        // Change prints only when the payment exceeds the total. For example, a total of 1250 and
        // a payment of 2000 print 750 under message 2, while an exact payment prints nothing.
        if (payment - total > 0) {
            rcptRow(HtmlReceipt.adjust(ws.lh.getMsg(2, 0), HtmlReceipt.amountStr(payment - total), 48));
        }

        rcptRow("");
        // The fiscal footer follows every payment line, not just the first.
        rtFiscalFooter(ws);
    }

    /**
     * Adds one rounded value per htmlVatTable key. Each key is parsed as an integer rate r, and
     * its amount a contributes round(a * r / (100 + r/100) / 100). A key that is not an integer
     * makes parseInt throw out of Total. The sum is kept in a long and cast to int on return.
     */
    private int getVatTotalAmount(Sam_2 ws) {
        Set<String> s = ws.receiptDetails.htmlVatTable.keySet();
        long vatAmt = 0;

        Iterator<String> vIterator = s.iterator();
        while (vIterator.hasNext()) {
            String szVatRate = vIterator.next();
            int vatRate;
            vatRate = Integer.parseInt(szVatRate);
            VatTable v = ws.receiptDetails.htmlVatTable.get(szVatRate);

            SamMain.logger.info("Found VAT " + szVatRate);
            SamMain.logger.info("Amount sold for VAT " + szVatRate + " is:" + v.amount);
            double famt = (double) v.amount;
            double fvatRate = (double) vatRate;

            vatAmt += Math.round(famt * fvatRate / ((double) 100 + fvatRate / 100) / 100);

            SamMain.logger.info("Calculated vat amount for VAT " + szVatRate + " is: " + vatAmt);

        }
        return (int) vatAmt;

    }

    /**
     * Fetches the server_rt rows through SendYB request 1003 and throws CyviRelDBException when
     * BaseElvis rejects the result. It returns the first element of the parsed JSON array; a
     * result that is not valid JSON is logged and yields null.
     */
    private CyviRelDBEntity readDBState() throws CyviRelDBException {
        try {
            String query;
            String q_result = null;
            // Costruisco la query

            query = "select * from system.server_rt ";
            // Richiedo l'inoltro della query a yb
            q_result = SendYB.execute(1003, query, null);
            BaseElvis.logger.info("Result is: " + q_result);
            if (!BaseElvis.isQueryResultOk(q_result)) {
                throw new CyviRelDBException("Tabella server RT non trovata");
            }
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").serializeNulls().create();
            CyviRelDBEntity dbStatus;
            CyviRelDBEntity[] arrDbEntity = gson.fromJson(q_result, CyviRelDBEntity[].class);
            dbStatus = arrDbEntity[0];
            return dbStatus;

        } catch (JsonSyntaxException e) {
            MainElvis.logger.warning("Error parsing query result: " + e.getMessage());
        }
        return null;

    }

    private void rtFiscalFooter(Sam_2 ws) {
        CyviRelDBEntity rtDbResponse = null;
        Set<String> s = ws.receiptDetails.htmlVatTable.keySet();
        // Only home-delivery devices query the RT server row. A failed query is logged and leaves
        // rtDbResponse null, which drops the document block below.
        if (ws.isHomeDelivery(ws.device_id.devicetype)) {
            try {
                rtDbResponse = readDBState();
            } catch (CyviRelDBException e) {
                BaseElvis.logger.logException(e);
            }
        }

        // Prints one row per VAT entry, with its tax identifier and description, in the key order
        // of htmlVatTable.
        Iterator<String> vIterator = s.iterator();
        while (vIterator.hasNext()) {
            String szVatRate = vIterator.next();
            VatTable v = ws.receiptDetails.htmlVatTable.get(szVatRate);
            rcptRow(v.taxIdentifier + ": " + v.taxDescription);
        }
        rcptRow("");
        if (rtDbResponse != null) {
            // Joins the receipt date with n0_zread_nbr and n0_doc_number, separated by a colon.
            rcptRow(ws.receiptDetails.getDate() + " DOC. " + rtDbResponse.n0_zread_nbr + ":" + rtDbResponse.n0_doc_number);
            rcptRow(" ");
            rcptRow("                 " + rtDbResponse.sz_server_rt_id);
            rcptRow("            ECR: " + rtDbResponse.n0_store_id + ":" + rtDbResponse.n0_pos_id);
            rcptRow(" ");

        }

    }

    @Override
    public void Eot(HtmlReceipt rcpt, Sam_2 ws) {
        // Only logs; the document is completed and sent in sendmail.
        BaseElvis.logger.info("EOT");
    }

    @Override
    public void sendmail(HtmlReceipt rcpt, String email, Sam_2 ws) {
        // The file lives in the working directory under a random name and is deleted only after
        // every send, so each mail can attach it.
        String pdfname = getUniqueFileName(".", "pdf");
        for (String s : HtmlReceipt.receiptFooter) {
            rcptRow(s);
        }

        try {
            pdf.println("");
            pdf.print(HtmlReceipt.salutation, 0, 3, 24.0F, true, 0, 0, 128);
            pdf.save(pdfname, 0);

        } catch (PdfException e) {
            BaseElvis.logger.logException(e);
        }

        if (email != null) {
            String recipient;
            // With a known customer the recipient becomes "First Last <email>" from the trimmed
            // names; otherwise it is the bare address.
            if (rcpt.customer == null) {
                recipient = email;
            } else {
                recipient = rcpt.customer.sz_first_name.trim() + " " + rcpt.customer.sz_last_name.trim() + " <" + email + ">";
            }

            rcpt.mail.send(rcpt.sender, recipient, ws.lh.getMsg(100, 0),
                           "<HTML><BODY>Scontrino disponibile in allegato</BODY></HTML>", pdfname, "scontrino.pdf", "application/pdf");
        }

        // Each non-empty debug address gets its own copy of the same mail and attachment.
        if (!rcpt.emaildebug1.equals("")) {
            rcpt.mail.send(rcpt.sender, rcpt.emaildebug1, ws.lh.getMsg(100, 0),
                           "<HTML><BODY>Scontrino disponibile in allegato</BODY></HTML>", pdfname, "scontrino.pdf", "application/pdf");
        }

        if (!rcpt.emaildebug2.equals("")) {
            rcpt.mail.send(rcpt.sender, rcpt.emaildebug2, ws.lh.getMsg(100, 0),
                           "<HTML><BODY>Scontrino disponibile in allegato</BODY></HTML>", pdfname, "scontrino.pdf", "application/pdf");
        }

        (new File(pdfname)).delete();
    }
}
