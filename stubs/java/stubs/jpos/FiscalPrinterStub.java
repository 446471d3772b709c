// Stand-in: JavaPOS fiscal printer (no hardware). Prints receipts, non-fiscal documents and reports as text lines
// appended to <stubs.jpos.dir, /tmp>/jhim-printer.txt and keeps what a fiscal printer keeps: receipt state and
// total, daily/refund/grand totals, receipt, non-fiscal and Z numbers, header/trailer lines, day opened, clock.
// Amounts are in cents (AmountDecimalPlaces 2). The name it reports comes from its jpos.xml entry.
// Payment lines sent once the receipt is paid (the RT layout's, or the cash rounding) are printed without changing what
// was paid. The rounding mode that JHIM sets by directIO 10101 (math, up, down) lets a payment short of the total by less
// than the rounding to 5 cents pay the receipt (math: up to 2 cents, down: up to 4), as SAM's cash rounding expects.
package stubs.jpos;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;

/**
 * Every document collects its lines in doc while state moves through the JavaPOS printer states
 * that need() checks. Payments decide when a receipt may end, and endFiscalReceipt adds the total
 * of a receipt that was not voided to the daily and grand totals.
 */
public class FiscalPrinterStub extends StubService implements FiscalPrinterConst {
	static final String FILE = "jhim-printer.txt";
	int state = FPTR_PS_MONITOR;
	long recTotal, paid, recRefund, dailyTotal, refundTotal, grandTotal, clockOffset;
	int receiptNo, nonFiscalNo, zNo;
	boolean voided;
	LocalDate dayOpened;
	String roundMode = "none";
	final String[] header = new String[10], trailer = new String[10];
	List<String> doc = new ArrayList<>(), lastReceipt = new ArrayList<>();

	public FiscalPrinterStub() {
		props.put("PhysicalDeviceName", "fiscal printer stand-in");
		props.put("AmountDecimalPlaces", 2);
		props.put("DescriptionLength", 38);
		props.put("CapPowerReporting", JposConst.JPOS_PR_STANDARD);
		props.put("CapPostPreLine", true);
		props.put("CapNonFiscalMode", true);
		props.put("CapDoubleWidth", true);
		props.put("ErrorLevel", FPTR_EL_NONE);
		props.put("PrinterId", "000001ST99");
	}

	void print(String line) {
		doc.add(line);
		out(FILE, line + "\n", true);
	}

	void line(String descr, long amount) {
		print(String.format("%-30.30s%10s", descr, String.format("%d.%02d", amount / 100, Math.abs(amount) % 100)));
	}

	void need(int... states) throws JposException {
		for (int s : states)
			if (s == state)
				return;
		throw new JposException(JposConst.JPOS_E_EXTENDED, JPOS_EFPTR_WRONG_STATE, "wrong printer state " + state);
	}

	void prePost(String key) {
		Object l = props.remove(key);
		if (l != null && !"".equals(l))
			print(l.toString());
	}

	public int getPrinterState() {
		return state;
	}

	public boolean getDayOpened() {
		return dayOpened != null;
	}

	/**
	 * doubleWidth is ignored, and an n outside 1..10 raises ArrayIndexOutOfBoundsException rather
	 * than the JposException that JavaPOS specifies for a bad line number.
	 */
	public void setHeaderLine(int n, String text, boolean doubleWidth) {
		header[n - 1] = text;
	}

	public void setTrailerLine(int n, String text, boolean doubleWidth) {
		trailer[n - 1] = text;
	}

	public void beginTraining() {
		props.put("TrainingModeActive", true);
	}

	public void endTraining() {
		props.put("TrainingModeActive", false);
	}

	public void beginFiscalReceipt(boolean printHeader) throws JposException {
		need(FPTR_PS_MONITOR);
		state = FPTR_PS_FISCAL_RECEIPT;
		recTotal = paid = recRefund = 0;
		voided = false;
		if (dayOpened == null)
			dayOpened = LocalDate.now();
		doc = new ArrayList<>();
		for (String h : printHeader ? header : new String[0])
			if (h != null && !h.isEmpty())
				print(h);
		prePost("AdditionalHeader");
	}

	public void printRecItem(String descr, long price, int qty, int vat, long unitPrice, String unit) throws JposException {
		need(FPTR_PS_FISCAL_RECEIPT);
		prePost("PreLine");
		if (qty > 0 && qty != 1000)
			print(String.format("  %d.%03d x %d.%02d %s", qty / 1000, qty % 1000, unitPrice / 100, unitPrice % 100, unit == null ? "" : unit.trim()));
		line(descr, price);
		recTotal += price;
		prePost("PostLine");
	}

	public void printRecRefund(String descr, long amount, int vat) throws JposException {
		need(FPTR_PS_FISCAL_RECEIPT);
		line(descr, -amount);
		recTotal -= amount;
		recRefund += amount;
	}

	public void printRecVoidItem(String descr, long amount, int qty, int adjType, long adj, int vat) throws JposException {
		need(FPTR_PS_FISCAL_RECEIPT);
		line("VOID " + descr, -amount);
		recTotal -= amount;
	}

	public void printRecItemAdjustment(int type, String descr, long amount, int vat) throws JposException {
		printRecSubtotalAdjustment(type, descr, amount);
	}

	public void printRecSubtotalAdjustment(int type, String descr, long amount) throws JposException {
		need(FPTR_PS_FISCAL_RECEIPT);
		// Every type but FPTR_AT_AMOUNT_SURCHARGE is taken as an amount off, so the percentage of
		// a percentage type is subtracted as an amount.
		long a = type == FPTR_AT_AMOUNT_SURCHARGE ? amount : -amount;
		line(descr, a);
		recTotal += a;
	}

	/**
	 * amount is ignored; the subtotal printed is recTotal.
	 */
	public void printRecSubtotal(long amount) throws JposException {
		need(FPTR_PS_FISCAL_RECEIPT);
		line("SUBTOTAL", recTotal);
		prePost("PostLine");
	}

	public void printRecMessage(String msg) throws JposException {
		need(FPTR_PS_FISCAL_RECEIPT, FPTR_PS_FISCAL_RECEIPT_TOTAL, FPTR_PS_FISCAL_RECEIPT_ENDING);
		print(msg);
	}

	public void printRecNotPaid(String descr, long amount) throws JposException {
		pay(descr, amount);
	}

	/**
	 * total is never compared with recTotal, so a mismatch that JavaPOS rejects when CheckTotal is
	 * set passes here.
	 */
	public void printRecTotal(long total, long payment, String descr) throws JposException {
		if (state == FPTR_PS_FISCAL_RECEIPT)
			line("TOTAL", recTotal);
		if (state == FPTR_PS_FISCAL_RECEIPT_ENDING)
			line(descr, payment);
		else
			pay(descr, payment);
	}

	void pay(String descr, long amount) throws JposException {
		need(FPTR_PS_FISCAL_RECEIPT, FPTR_PS_FISCAL_RECEIPT_TOTAL);
		line(descr, amount);
		paid += amount;
		long tolerance = "math".equalsIgnoreCase(roundMode) ? 2 : "down".equalsIgnoreCase(roundMode) ? 4 : 0;
		state = recTotal - paid > tolerance ? FPTR_PS_FISCAL_RECEIPT_TOTAL : FPTR_PS_FISCAL_RECEIPT_ENDING;
		if (paid > recTotal)
			line("CHANGE", paid - recTotal);
	}

	public void printRecVoid(String descr) throws JposException {
		need(FPTR_PS_FISCAL_RECEIPT, FPTR_PS_FISCAL_RECEIPT_TOTAL);
		print(descr + " *** RECEIPT VOIDED ***");
		voided = true;
		state = FPTR_PS_FISCAL_RECEIPT_ENDING;
	}

	/**
	 * printHeader is ignored; JavaPOS prints the next receipt's header here when it is true.
	 */
	public void endFiscalReceipt(boolean printHeader) throws JposException {
		need(FPTR_PS_FISCAL_RECEIPT_ENDING);
		if (!voided) {
			dailyTotal += recTotal;
			grandTotal += recTotal;
			refundTotal += recRefund;
		}
		for (String t : trailer)
			if (t != null && !t.isEmpty())
				print(t);
		print("RECEIPT " + ++receiptNo + "  " + now("dd/MM/yyyy HH:mm"));
		print("----------------------------------------");
		lastReceipt = doc;
		state = FPTR_PS_MONITOR;
	}

	public void beginNonFiscal() throws JposException {
		need(FPTR_PS_MONITOR);
		doc = new ArrayList<>();
		state = FPTR_PS_NONFISCAL;
	}

	public void printNormal(int station, String text) {
		print(text);
	}

	public void endNonFiscal() throws JposException {
		need(FPTR_PS_NONFISCAL);
		print("NON-FISCAL DOCUMENT " + ++nonFiscalNo);
		print("----------------------------------------");
		state = FPTR_PS_MONITOR;
	}

	public void printXReport() throws JposException {
		need(FPTR_PS_MONITOR);
		print("X REPORT  " + now("dd/MM/yyyy HH:mm"));
		totals();
	}

	void totals() {
		line("DAILY TOTAL", dailyTotal);
		line("REFUNDS", refundTotal);
		line("GRAND TOTAL", grandTotal);
		print("LAST RECEIPT " + receiptNo);
		print("----------------------------------------");
	}

	public void printZReport() throws JposException {
		need(FPTR_PS_MONITOR);
		print("Z REPORT " + ++zNo + "  " + now("dd/MM/yyyy HH:mm"));
		totals();
		dailyTotal = refundTotal = 0;
		dayOpened = null;
	}

	/**
	 * start and end are only echoed: the totals printed are the current ones.
	 */
	public void printReport(int type, String start, String end) throws JposException {
		need(FPTR_PS_MONITOR);
		print("REPORT " + (type == FPTR_RT_ORDINAL ? "Z " : "dates ") + start + " - " + end + ": last Z " + zNo);
		totals();
	}

	public void printDuplicateReceipt() throws JposException {
		need(FPTR_PS_MONITOR);
		List<String> copy = lastReceipt;
		doc = new ArrayList<>();
		print("*** DUPLICATE ***");
		copy.forEach(this::print);
	}

	public void resetPrinter() {
		if (state != FPTR_PS_MONITOR)
			print("*** DOCUMENT CANCELLED BY RESET ***");
		state = FPTR_PS_MONITOR;
	}

	public void getData(int item, int[] opt, String[] data) throws JposException {
		Object v;
		switch (item) {
		case FPTR_GD_CURRENT_TOTAL: v = recTotal; break;
		case FPTR_GD_DAILY_TOTAL: v = dailyTotal; break;
		case FPTR_GD_RECEIPT_NUMBER: v = receiptNo; break;
		case FPTR_GD_REFUND: v = refundTotal; break;
		case FPTR_GD_Z_REPORT: v = zNo; break;
		case FPTR_GD_GRAND_TOTAL: v = grandTotal; break;
		case FPTR_GD_PRINTER_ID: v = props.get("PrinterId"); break;
		case FPTR_GD_NONFISCAL_DOC: v = nonFiscalNo; break;
		case 99998: v = dayOpened != null && dayOpened.isBefore(LocalDate.now()) ? 1 : 0; break;
		default: throw new JposException(JposConst.JPOS_E_ILLEGAL, "data item " + item + " not supported");
		}
		data[0] = String.valueOf(v);
	}

	String now(String fmt) {
		return new SimpleDateFormat(fmt).format(new Date(System.currentTimeMillis() + clockOffset));
	}

	public void getDate(String[] date) {
		date[0] = now("ddMMyyyyHHmm");
	}

	public void setDate(String date) throws JposException {
		if (dayOpened != null)
			throw new JposException(JposConst.JPOS_E_EXTENDED, JPOS_EFPTR_DAY_END_REQUIRED, "day is open");
		try {
			clockOffset = new SimpleDateFormat("ddMMyyyyHHmm").parse(date).getTime() - System.currentTimeMillis();
		} catch (ParseException e) {
			throw new JposException(JposConst.JPOS_E_EXTENDED, JPOS_EFPTR_BAD_DATE, "bad date " + date);
		}
	}

	public void directIO(int cmd, int[] data, Object obj) {
		String s = String.valueOf(obj);
		switch (data == null || data.length == 0 ? 0 : data[0]) {
		case 1071: print("[barcode " + s.substring(Math.min(3, s.length())) + "]"); break;
		case 1064: print(s.substring(Math.min(2, s.length()))); break;
		case 10003: if (data.length > 4) header[data[4] - 1] = s; break;
		case 10101: roundMode = s; break;
		}
	}
}
