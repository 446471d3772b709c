/*
 * Loads one gift card by code into data, either from a stored row or, when none exists, from
 * built-in defaults. The balance and history methods then read that loaded state, and process
 * applies one logged prepaid-card action to it in memory. update writes it back, choosing the
 * insert or update query by whether read found a row. read must run first, because every other
 * method dereferences data. read also refuses a record whose otp_read and otp_write differ.
 */
package aldetec;

import Obtevan.Rdb_log_prepcard;

import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.SendYB;

import gartenix.DbQuery;

public class Giftcard implements Constants{

	/**
	 * The card being worked on; read sets it and every other method reads or mutates it.
	 */
	public GiftcardData data;
	
	/**
	 * True only when read found a stored row; update then uses the update query instead of the
	 * insert query.
	 */
	boolean existing = false;

	/**
	 * The lookup goes through SendYB when viaYB is set and straight through DbQuery otherwise; in
	 * both cases the reply is parsed as a JSON array of rows.
	 */
	public GiftcardData read(String code, boolean viaYB) throws Exception {
		String q_result = null;

		if(code == null)
			throw new Exception("Null code is not valid");
		
		DbAccessByNick dbn = new DbAccessByNick();
		dbn.szNickName = "Cservices.giftcardLookup";
		dbn.paramValuesMap.put("code", code);
		
		if(viaYB)
			q_result = SendYB.execute(10004, dbn, null);
		else
			q_result = DbQuery.freeQueryByNickJson(dbn);
		
		// Only the first row is used; an empty array falls through to the default card below.
		GiftcardData[] arr = BaseElvis.gson.fromJson(q_result, GiftcardData[].class);
		
		if(arr.length < 1) {
			// no stored card yet: start from default values
			data = new GiftcardData();
			data.sz_code = code;
			
			GiftcardJvalues jv = new GiftcardJvalues();
			jv.n_spent = 0;
			jv.n_loaded = 0;
			jv.spent = 0;
			jv.loaded = 0;
			
			GiftcardJclusters jc = new GiftcardJclusters();
			
			jc.sex = "M";
			data.sz_giftcard_type = "0";
			// The date strings carry their own single quotes, the same form used in process
			// CREATE.
			data.dt_valid_from = "'2017-01-01 00:00:00'";
			data.dt_valid_to = "'2099-12-31 23:59:39'";
			data.o_jclusters_target = jc;
			data.jvalid_on_stores = null;
			data.o_jvalues = jv;
			data.n0_issuer_store_id = 0;
			data.n0_status = ACTIVE;

			// Setting both OTPs to 1 makes the lock check below pass for a new card.
			data.otp_write = data.otp_read = 1;
			
		}
		else {
			data = arr[0];
			// The stored columns hold JSON text; parsing them gives the objects that process
			// mutates and update serializes back.
			data.o_jclusters_target = BaseElvis.gson.fromJson(data.jclusters_target, GiftcardJclusters.class);
			data.o_jvalues = BaseElvis.gson.fromJson(data.jvalues, GiftcardJvalues.class);
			
			existing = true;
		}
		
		if(data == null)
			throw new Exception("Error mapping data to json");
		
		// differing OTPs mean the card is locked for update
		if(this.data.otp_read != this.data.otp_write)
			throw new Exception("Not available");
		
		return data;
	}

	/**
	 * Returns the very object held in data, with loaded and spent as separate totals; no remaining
	 * balance is computed.
	 */
	public GiftcardJvalues inquiryBalance() {
		return data.o_jvalues;
	}

	/**
	 * Keyed by the code of the last read card, and always sent through SendYB; a reply that is not
	 * OK throws.
	 */
	public Rdb_log_prepcard[] inquiryXactHistory() throws Exception {
		DbAccessByNick dbn = new DbAccessByNick();
		dbn.szNickName = "Cservices.giftcardHistory";
		dbn.paramValuesMap.put("sz_code", data.sz_code);

		String q_result = SendYB.execute(10004, dbn, null);
		
		if(BaseElvis.isQueryResultOk(q_result) == false)
			throw new Exception("No record Found");
		
		Rdb_log_prepcard[] hist = BaseElvis.gson.fromJson(q_result, Rdb_log_prepcard[].class);
		
		return hist;
	}
	
	/**
	 * Changes status only in memory; nothing is stored until update runs.
	 */
	void setStatus(int status) {
		data.n0_status = status;
	}

	/**
	 * Converts the parsed cluster and value objects back to JSON text and sends every field as a
	 * named-query parameter; the code is trimmed first.
	 */
	public void update() throws Exception {
		
		DbAccessByNick dbn = new DbAccessByNick();
		
		if(existing)
			dbn.szNickName = "Cservices.giftcardUpdate";
		else
			dbn.szNickName = "Cservices.giftcardInsert";
		
		dbn.paramValuesMap.put("code", data.sz_code.trim());
		dbn.paramValuesMap.put("jclusters", BaseElvis.gson.toJson(data.o_jclusters_target));
			
		dbn.paramValuesMap.put("from", data.dt_valid_from);
		dbn.paramValuesMap.put("to", data.dt_valid_to);
		dbn.paramValuesMap.put("jvalues", BaseElvis.gson.toJson(data.o_jvalues));
		dbn.paramValuesMap.put("otpread", data.otp_read);
		dbn.paramValuesMap.put("otpwrite", data.otp_read);
		dbn.paramValuesMap.put("gifttype", data.sz_giftcard_type);
		dbn.paramValuesMap.put("status", data.n0_status);
		dbn.paramValuesMap.put("issuer", data.n0_issuer_store_id);
		dbn.paramValuesMap.put("jvalid", data.jvalid_on_stores);

		BaseElvis.logger.severe("Updating Gift for store "+data.n0_issuer_store_id);
		
		String q_result = DbQuery.freeQueryByNick(dbn);
		
		BaseElvis.logger.info("q_result is "+q_result);
		
		// Any reply that isOKQueryResult rejects throws, so the caller knows the row was not
		// written.
		if(BaseElvis.isQueryResultOk(q_result) == false)
			throw new Exception("Error updating OTP");
	}

	/**
	 * Resolves the log row's account id to a nick name, which also serves as the card code for
	 * CREATE; an unknown account throws. The trimmed action picks the change, and any action not
	 * listed leaves data untouched.
	 */
	public void process(Rdb_log_prepcard o) throws Exception {
		
		// Doubling single quotes keeps the id inside the quoted SQL literal; a null id is
		// concatenated as the text null, giving sz_account_id='null'.
		String accountId = (o.sz_account_id == null) ? null : o.sz_account_id.replace("'", "''");
		String query = "SELECT sz_nick_name FROM prepagate.prep_accounts WHERE sz_account_id='"+accountId+"'";
		
		String code = DbQuery.freeQueryFast(query, 1);
		
		
		// The sentinel texts are compared exactly, including the leading space in " NO RECORD
		// FOUND".
		if((code != null) && (!" NO RECORD FOUND".equals(code)) && (!"SQL ERROR".equals(code))) {

			String action = o.sz_action.trim();
			
			BaseElvis.logger.info("Action is '"+action+"'");
			
			switch(action) {
			
				case "ACTIVATE":
					this.data.n0_status = 0;
					break;
					
				case "DELETE":
					break;
					
				case "BLOCK":
					this.data.n0_status = 2;
					break;
					
				case "LOAD":
					// A non-numeric amount makes parseInt throw; for example, loaded 500 with
					// amount "250" becomes 750 and n_loaded goes up by one.
					int amount = Integer.parseInt(o.n0_amount);
					
					this.data.o_jvalues.loaded += amount;
					this.data.o_jvalues.n_loaded += 1;
					break;

				case "PAY":
					amount = Integer.parseInt(o.n0_amount);
					
					// spent and loaded are kept as separate running totals; PAY only grows spent
					// and its count.
					this.data.o_jvalues.spent += amount;
					this.data.o_jvalues.n_spent += 1;
					break;

				case "REVERSE":
					break;
					
				// Resets the card to the same defaults as read's empty case, but takes the issuer
				// from n0_unique_str_no and the code from the account's nick name.
				case "CREATE":
					GiftcardJvalues jv = new GiftcardJvalues();
					GiftcardJclusters jc = new GiftcardJclusters();
					
					jv.n_spent = 0;
					jv.n_loaded = 0;
					jv.spent = 0;
					jv.loaded = 0;
					
					jc.sex = "M";
					data.sz_giftcard_type = "0";
					data.dt_valid_from = "'2017-01-01 00:00:00'";
					data.dt_valid_to = "'2099-12-31 23:59:39'";
					data.o_jclusters_target = jc;
					data.jvalid_on_stores = null;
					data.o_jvalues = jv;
					data.n0_issuer_store_id = Integer.parseInt(o.n0_unique_str_no);
					data.n0_status = 0;

					data.otp_write = data.otp_read = 1;	
					
					data.sz_code = code;

					break;				
			}
		}
		else {
			BaseElvis.logger.severe("Card account "+o.sz_account_id+" not found");
			throw new Exception("Card account not found");
		}
	}

}
