// Stand-in: JavaPOS cash changer (no hardware) in euro cents. It keeps its contents (coins;bills as
// "value:count,...", from <stubs.jpos.changerCounts> or 50 of each coin and 10 of each bill), dispenses from them
// (largest first for change) and takes deposits: while a deposit is open, each input line "coins <value:count,...>"
// (see StubService) is money inserted, reported by a DataEvent. Every movement is logged to
// <stubs.jpos.dir, /tmp>/jhim-changer.txt.
package stubs.jpos;

import java.util.Map;
import java.util.TreeMap;

import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;

/**
 * Contents and the open deposit are two sorted maps from denomination to count, so change is paid
 * from the largest value down. Every public method is synchronized on the device. Inserted coins
 * enter both maps at once, so a repay takes them back out of the contents.
 */
public class CashChangerStub extends StubService implements CashChangerConst {
	static final String CASH = "1,2,5,10,20,50,100,200;500,1000,2000,5000,10000";
	final TreeMap<Integer, Integer> counts = parse(System.getProperty("stubs.jpos.changerCounts",
			"1:50,2:50,5:50,10:50,20:50,50:50,100:50,200:50;500:10,1000:10,2000:10,5000:10,10000:10"));
	final TreeMap<Integer, Integer> deposit = new TreeMap<>();
	boolean depositing;

	public CashChangerStub() {
		props.put("PhysicalDeviceName", "cash changer stand-in");
		props.put("CapPowerReporting", JposConst.JPOS_PR_STANDARD);
		props.put("CapRealTimeData", true);
		props.put("CapDeposit", true);
		props.put("CurrencyCode", "EUR");
		props.put("CurrencyCodeList", "EUR");
		props.put("CurrencyCashList", CASH);
		props.put("DepositCashList", CASH);
		props.put("DeviceExits", 1);
		props.put("CurrentExit", 1);
	}

	static TreeMap<Integer, Integer> parse(String s) {
		TreeMap<Integer, Integer> m = new TreeMap<>();
		for (String p : s.split("[,;]"))
			if (p.contains(":"))
				m.merge(Integer.valueOf(p.split(":")[0].trim()), Integer.valueOf(p.split(":")[1].trim()), Integer::sum);
		return m;
	}

	static String format(Map<Integer, Integer> m) {
		StringBuilder coins = new StringBuilder(), bills = new StringBuilder();
		m.forEach((v, n) -> (v < 500 ? coins : bills).append(v).append(':').append(n).append(','));
		return coins.toString().replaceAll(",$", "") + ";" + bills.toString().replaceAll(",$", "");
	}

	static int amount(Map<Integer, Integer> m) {
		return m.entrySet().stream().mapToInt(e -> e.getKey() * e.getValue()).sum();
	}

	void log(String what) {
		out("jhim-changer.txt", what + " | contents " + format(counts) + "\n", true);
	}

	public synchronized void readCashCounts(String[] cashCounts, boolean[] discrepancy) {
		// discrepancy is always false here, whereas JavaPOS lets a device report true when its
		// counts may be inaccurate.
		cashCounts[0] = format(counts);
		discrepancy[0] = false;
	}

	public synchronized void adjustCashCounts(String s) {
		counts.putAll(parse(s));
		log("adjusted " + s);
	}

	public synchronized void dispenseCash(String s) throws JposException {
		take(parse(s));
		log("dispensed " + s);
	}

	public synchronized void dispenseChange(int amount) throws JposException {
		TreeMap<Integer, Integer> out = new TreeMap<>();
		int rest = amount;
		for (Map.Entry<Integer, Integer> e : counts.descendingMap().entrySet()) {
			int n = Math.min(e.getValue(), rest / e.getKey());
			if (n > 0)
				out.put(e.getKey(), n);
			rest -= n * e.getKey();
		}
		if (rest != 0)
			throw new JposException(JposConst.JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, "cannot pay " + amount);
		take(out);
		log("change " + amount + " = " + format(out));
	}

	void take(Map<Integer, Integer> m) throws JposException {
		for (Map.Entry<Integer, Integer> e : m.entrySet())
			if (counts.getOrDefault(e.getKey(), 0) < e.getValue())
				throw new JposException(JposConst.JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, "not enough " + e.getKey());
		m.forEach((v, n) -> counts.merge(v, -n, Integer::sum));
	}

	public synchronized void beginDeposit() {
		deposit.clear();
		depositing = true;
		props.put("DepositAmount", 0);
		props.put("DepositCounts", "");
		props.put("DepositStatus", CHAN_STATUS_DEPOSIT_START);
		log("deposit started");
	}

	@Override
	synchronized void input(String cmd, String arg) {
		if (!cmd.equals("coins") || !depositing)
			return;
		parse(arg).forEach((v, n) -> {
			deposit.merge(v, n, Integer::sum);
			counts.merge(v, n, Integer::sum);
		});
		props.put("DepositAmount", amount(deposit));
		props.put("DepositCounts", format(deposit));
		props.put("DepositStatus", CHAN_STATUS_DEPOSIT_COUNT);
		log("inserted " + arg);
		if (Boolean.TRUE.equals(props.get("RealTimeDataEnabled")))
			data(0);
	}

	public synchronized void endDeposit(int success) throws JposException {
		if (success == CHAN_DEPOSIT_REPAY)
			take(deposit);
		depositing = false;
		props.put("DepositStatus", CHAN_STATUS_DEPOSIT_END);
		log((success == CHAN_DEPOSIT_REPAY ? "deposit repaid " : "deposit kept ") + amount(deposit));
	}
}
