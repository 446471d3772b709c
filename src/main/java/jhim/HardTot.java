package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;

import jpos.FiscalPrinterConst;

/**
 * Hard Totals manager
 * 
 * Internal data contains a list of categories. Each category has a list of "descr""amount" tuplas.
 * For example: category "Operatore" descr "Pippo" with 100 as amount means the hard totals
 * contain the amount 100 for the operator "Pippo".
 * If caller wants to add another 100 (i.e. total has to be 200) they have to specify the delta, that is
 * 100, and this logic will take care of adding the amount for Pippo!
 *
 * Data structure can be seen in htotals.json.
 * 
 * Methods:
 * --------
 * put - Adds a value to hard totals. Saves the value immediately.
 * reset - Resets hard totals and deletes the file.
 * load - loads data from file. If "load" is not called explicitly, data will not be loaded!
 * getCategories - returns the categories
 * getDescrVal - returns the "descr""amount" items of the given category
 */
public class HardTot implements FiscalPrinterConst {
	public final static String filePath = "htotals.json";
	/**
	 * These constants are not used by the code here; categories are found by their descr string.
	 */
	static final int NUM_CATEGORIES = 4;
	static final int CAT_OP = 0;		// Operatore
	static final int CAT_DEPT = 1;		// Reparto
	static final int CAT_VAT = 2;		// IVA
	static final int CAT_TND = 3;		// Pagamenti
								    // Se si aggiungono altre categorie definire nuove costanti!!

	private static HardTotals ht;		// Data retrieved decoded with gson
	/**
	 * Holds an instance only so the inner non-static Cat class can be created from static code.
	 */
	private static HardTot h = new HardTot();
	private class Cat {					// Definisce la struttura delle singole categorie
		String descr;
		ArrayList<HTItem> values;
	}

	private static ArrayList<Cat> categories = new ArrayList<Cat>();	// Struttura hard totals (categorie ordinate)
	private static String htDescr = "";

	public static String getHtDescr() {
		return htDescr;
	}

	/**
	 * Rewrites the whole file on every put; a write failure is logged and the data stays in memory
	 * only.
	 */
	private static void save() {
		ht = new HardTotals();
		if (categories.size()>0) {
			ht.htc=new HTCategory[categories.size()];
			int i = 0;
			for (Cat c: categories) {
				ht.htc[i] = new HTCategory();
				HTCategory ctggr = ht.htc[i];				
				ctggr.descr= c.descr;
				if (c.values.size()>0) {
					// An empty category is saved with a null val, and load then throws on it in
					// its for loop.
					ctggr.val = c.values.toArray(new HTItem[c.values.size()]);
				}
				i++;
			}			
		}
		String jsonHT = BaseElvis.gson.toJson(ht);
		try {
			Files.write(Paths.get(filePath), jsonHT.getBytes());
		} catch (IOException e) {
			BaseElvis.logger.logException(e);
		}
	}
	
	private static Cat findCat(String catName) {
		if (categories==null)
			return null;
		for (Cat c:categories) {
			// A category with a null descr throws here.
			if (c.descr.equals(catName)) 
				return c;
		}
		return null;
	}

	private static HTItem findAmt(Cat c, String descr) {
		if (c.values==null)
			return null;
		for (HTItem d:c.values) {
			if (d.descr.equals(descr)) 
				return d;
		}
		return null;
	}

	public static void reset() {
		categories.clear();
		try {
			// If the file is missing, the error is only printed and the in-memory categories are
			// already cleared; ht is not cleared, so getCategories still returns the old data.
			Files.delete(Paths.get(filePath));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void load() {
		String json;
		try {
			json = new String(Files.readAllBytes(Paths.get(filePath)));
		} catch (IOException e) {
			BaseElvis.logger.logException(e);
			return;
		}
		// A file holding only "null" leaves ht null, and getCategories then throws.
		ht = BaseElvis.gson.fromJson(json, HardTotals.class);
		// Items are copied out of the decoded arrays so later puts change only the working list.
		categories = new ArrayList<Cat>();
		for (HTCategory htc:getCategories()) {
				Cat cat = h.new Cat();
				categories.add(cat);
				cat.descr = htc.descr;
				cat.values = new ArrayList<HTItem>();
				for (HTItem d:htc.val) {
					HTItem da = new HTItem();
					da.descr = d.descr;
					da.amt = d.amt;
					cat.values.add(da);
				}
			}
	}
	
	// Usato SOLO LOCALMENTE
	private static void put(String category, String descr, int val) {
		// Localizza category. Se non esiste la crea.
		Cat cat = findCat(category);
		if (cat==null) {
			cat = h.new Cat();
			cat.descr = category;
			cat.values = new ArrayList<HTItem>();
			categories.add(cat);
		}
		// Localizza descr. Se non esiste la crea.
		HTItem da = findAmt(cat, descr);
		if (da==null) {
			da = new HTItem();
			da.descr = descr;
			da.amt = 0;
			cat.values.add(da);
		}
		// val is a delta, not an absolute value: two puts of 100 for "Pippo" give 200.
		da.amt += val;	// Incrementa il val
		// save() replaces ht, so getCategories reflects every put right away.
		save();
	}
	
	/**
	 * Aggiunge un valore agli hard totals (category "_HTINFO" imposta invece la descrizione)
	 * 
	 * @param n Nodo json con parametri
	 * @param tsc
	 */
	public static void put(JsonRootNode n, JhimRunner tsc) {
		JsonNode jsonParms = n.getNode("parms");
		String category = jsonParms.getStringValue("category");
		String descr = jsonParms.getStringValue("descr");
		int val = Integer.parseInt(jsonParms.getNumberValue("val"));
		// "_HTINFO" only sets the description kept in memory; it is not saved, and val is still
		// parsed and must be a valid int.
		if ("_HTINFO".equals(category))
			htDescr = descr;
		else
			put(category, descr, val);
	}
	
	public static HTCategory[] getCategories() {
		// Throws when neither load nor put has run, because ht is still null.
		return ht.htc;
	}
	
	public static HTItem[] getDescrVal(HTCategory category) {
		return category.val;
	}

	public static boolean isEmpty() {
		if (ht==null) return true;
		if (ht.htc==null) return true;
		if (ht.htc.length==0) return true;
		return false;
	}

	public static void main(String[] args) {
		BaseElvis.logger = new ElvisLogger("ht");
		if (args.length > 0) {
			if ("reset".equals(args[0])) {
				reset();
				return;
			}
		}

		System.out.println("-----------");
		System.out.println("HARD TOTALS");
		System.out.println("-----------");
		load();
		if (ht==null)
			ht = new HardTotals();
		HTCategory[] htcA = ht.htc;
		if (!isEmpty()) {
			for (HTCategory htc:htcA) {
				System.out.println(htc.descr);
				for (HTItem item:htc.val) {
					System.out.println("\t" + item.descr + ":" + item.amt);
				}
			}
		}
		else
			System.out.println("No data found");

		// These sample values are added, and saved, every time main runs without "reset".
		put("OPERATORE","Pippo", 100);
		put("REPARTO","Macelleria", 200);
		put("IVA","10%", 100);
		put("PAGAMENTO","Contanti", 250);
		put("REPARTO","Frutta/verdura", 100);
		put("OPERATORE","Pluto", 200);
		put("IVA","22%", 200);
		put("OPERATORE","Papero", 50);
		put("PAGAMENTO","EFT", 50);
	}	
}
