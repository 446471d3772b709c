package Sam;

import Obtevan.Rdb_log_invoice;

import zenvifen.Customer;
import zenvifen.SendYB;

import java.util.Calendar;

import invoice.InvoiceSelf;

import json.JsonUtil;

/**
 * Invoice, or credit note, of the transaction in ws.invoice_pos/invoice_xact/invoice_date for the
 * customer chosen by DetailXact.setInvoiceData. YB gives the store's next number (1013, or 1021
 * for a credit note); the document is logged in rdb_log_invoice with bl_toprint for the invoice
 * service, and the provisional PDF is shown (InvoiceSelf, where a negative number means a credit
 * note).
 */
public class Invoice_Creditnote {

	public Invoice_Creditnote(Sam_2 ws, boolean creditNote) {
		int number = getNumber(ws, creditNote);
		// Zero or less means the operator gave up in getNumber, so nothing is logged and no PDF is
		// made.
		if (number <= 0)
			return;
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// For example, credit note 42 gives nc000042-<year>.pdf. Numbers of more than six digits
		// are written in full.
		String fname = String.format("%s%06d-%d.pdf", creditNote ? "nc" : "fatt", number, year);
		Customer c = ws.currentCustomer;

		Rdb_log_invoice i = new Rdb_log_invoice();
		i.n0_company_id = ws.Company_id;
		i.n0_logo_id = ws.Logo_id;
		i.n0_store_id = ws.Store_id;
		// Text values go through sql() because the record carries SQL literals. Without a
		// customer, the tax code and VAT number stay null and the customer id is 0.
		i.dt_time_stamp = sql(ws.invoice_date);
		i.n0_operator_no = ws.operator_id;
		i.n0_terminal_no = ws.invoice_pos;
		i.n0_xact_no = ws.invoice_xact;
		i.n0_invoice = number;
		i.n0_year = year;
		i.bl_toprint = true;
		i.sz_filename = sql(fname);
		i.sz_cf = c == null ? null : sql(c.sz_tax_code);
		i.sz_piva = c == null ? null : sql(c.sz_vat_number);
		i.sz_cust_id = sql(ws.T_Manager.customerToInvoice);
		i.bl_scontrino_parlante = false;
		i.n0_customer_id = c == null ? 0 : c.n0_id;
		SamMain.logger.info("Logging " + (creditNote ? "credit note " : "invoice ") + number + " for xact " + ws.invoice_xact);
		SendYB.execute(20000, JsonUtil.obj2json(i), ws);

		try {
			// The PDF is built only after the log record is sent, so a failure here still leaves
			// the document logged with bl_toprint set.
			new InvoiceSelf(fname, creditNote ? -number : number, ws.invoice_cust, ws.invoice_pos, ws.Store_id, ws.invoice_xact, ws.invoice_date, ws);
		} catch (Exception e) {
			SamMain.logger.logException(e);
			ws.dialogMsg(ws.lh.getMsg(50297, 0), e.getMessage(), "warning.png");
		}
	}

	/**
	 * Asks YB until it gives a number or the operator gives up (-1).
	 */
	static int getNumber(Sam_2 ws, boolean creditNote) {
		// Each round asks YB again. A reply of zero, a negative number, or anything that is not a
		// number leads to the retry question.
		do {
			String r = SendYB.execute(creditNote ? 1021 : 1013, "" + ws.Store_id, ws);
			SamMain.logger.info((creditNote ? "Credit note" : "Invoice") + " number: " + r);
			try {
				// A null reply makes trim throw. That is caught like any non-number, and the
				// operator is asked whether to retry.
				int n = Integer.parseInt(r.trim());
				if (n > 0)
					return n;
			} catch (Exception e) {
				SamMain.logger.warning("No document number from YB: " + r);
			}
		} while (ws.AreYouSure(ws.lh.getMsg(50297, 0), ws.lh.getMsg(50317, 0)));
		return -1;
	}

	/**
	 * Log records carry SQL literals: 'text' with quotes doubled; null stays null.
	 */
	static String sql(String s) {
		// For example, it's becomes 'it''s'.
		return s == null ? null : "'" + s.replace("'", "''") + "'";
	}
}
