package Sam;

import zenvifen.BaseElvis;

import java.util.ArrayList;

/**
 * Collects non-fiscal lines for an EFT slip and prints them as one document.
 */
public class EftBilling {

	ArrayList<BillingLine> billLines = new ArrayList<BillingLine>();

	public BillingLine add(String s, int bold, int dh, int dw, int barcode) {
		BillingLine bl = new BillingLine(s, bold, dh, dw, barcode);
		billLines.add(bl);
		return bl;
	}

	/**
	 * Esegue la stampa del biglietto elettronico
	 *
	 * @param printer Receipt
	 * @param ws Sam_2
	 */
	public boolean print(Receipt printer, Sam_2 ws) {
		return print(false, printer, ws);
	}

	/**
	 * Esegue la stampa del biglietto elettronico
	 *
	 * @param isNoSaleFunc Boolean
	 * @param printer Receipt
	 * @param ws Sam_2
	 */
	public boolean print(boolean isNoSaleFunc, Receipt printer, Sam_2 ws) {
		BaseElvis.logger.info("billLines size is " + billLines.size());
		// An empty list returns false before any non-fiscal document is started.
		if (billLines.size() == 0) {
			BaseElvis.logger.warning("No lines found for requested receipt, operation aborted!");
			return false;
		}

		// In single-receipt mode the lines go into the document already open, so no new non-fiscal
		// document is started unless this is a no-sale.
		if (!Parms.printSingleReceipt || isNoSaleFunc)
			printer.startNF(ws);

		for (BillingLine b : billLines) {
			// Any positive barcode value prints the text as a barcode.
			if (b.barcode > 0) {
				printer.printBarcode(2, b.s, ws);
			} else if ("----CUT".equalsIgnoreCase(b.s)) { // feeds and cuts the paper
				// The line feeds move the paper past the cutter before the ESC m cut command.
				printer.printNF("\n\n\n\n\033m", ws);
			} else
				printer.printNF(b.s, ws);
		}
		if (Parms.printSingleReceipt && !isNoSaleFunc)
			printer.printNF(" ", ws);
		else
			printer.endNF(ws);

		return true;
	}

	public String getSpecifiedLine(String tag) {
		for (BillingLine b : billLines) {
			if (b.s.startsWith(tag))
				return b.s;
		}
		return null;
	}

	public void checkNonFiscalLinesSize(Sam_2 ws) {
		BaseElvis.logger.info("Billing size: " + billLines.size() + "; Marketing info size: " + ws.T_Manager.receipt.getMktInfoLinesSize() + "; Max non fiscal lines: " + ws.T_Manager.getMaxNonFiscalLines());
		int nonFiscalLinesSize = billLines.size() + ws.T_Manager.receipt.getMktInfoLinesSize();
		if (nonFiscalLinesSize <= ws.T_Manager.getMaxNonFiscalLines()) {
			BaseElvis.logger.info("Total non fiscal size is " + nonFiscalLinesSize + " <= Max non fiscal lines");
			return;
		} else {
			BaseElvis.logger.info("Total non fiscal size is " + nonFiscalLinesSize + " >= Max non fiscal lines");
			// Too many lines for one receipt turns single-receipt mode off for every later print,
			// because Parms is shared and nothing here sets it back.
			Parms.printSingleReceipt = false;
		}
	}

}
