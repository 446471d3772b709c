/*
 * Loads one voucher by code into data, or default values when no row exists, and writes it back
 * with update. The OTP pair works as a lock. readForUpdate checks that the pair matches, then
 * stores a new random otp_read, so later checked reads fail with "Not available". update copies
 * otp_read into otp_write, which clears the lock. releaseVoucher clears it without checking.
 * process applies a logged voucher status to data in memory.
 */
package aldetec;

import Obtevan.Rdb_log_voucher;

import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.SendYB;

import gartenix.DbQuery;

public class Voucher implements Constants {

	/**
	 * The voucher being worked on; read sets it and every other method uses it.
	 */
	public VoucherData data;
	
	/**
	 * True only when read found a stored row; update uses it to pick the update or insert query.
	 */
	private boolean existing = false;

	/**
	 * Unlike the gift card read, a reply that is not OK throws before parsing. Passing checkOTP
	 * false skips the lock test, which lets releaseVoucher load a locked voucher.
	 */
	public VoucherData read(String code, boolean viaYB, boolean checkOTP) throws Exception {
		String q_result = null;

		if(code == null)
			throw new Exception("Null code is not valid");
		
		DbAccessByNick dbn = new DbAccessByNick();
		dbn.szNickName = "Cservices.voucherLookup";
		dbn.paramValuesMap.put("code", code);
		
		if(viaYB)
			q_result = SendYB.execute(10004, dbn, null);
		else
			q_result = DbQuery.freeQueryByNickJson(dbn);
		
		
		if(!BaseElvis.isQueryResultOk(q_result))
			throw new Exception("No record Found");
		
		VoucherData[] arr = BaseElvis.gson.fromJson(q_result, VoucherData[].class);
		
		if(arr.length < 1) {
			// no stored voucher yet: start from default values
			this.data = new VoucherData();
			this.data.sz_code = code;
			// Voucher clusters stay raw JSON text and have no parsed object form.
			this.data.jclusters_target = null;
			
			VoucherJvalues jv = new VoucherJvalues();
			jv.n_spent = 0;
			jv.n_loaded = 0;
			jv.spent = 0;
			jv.loaded = 0;
			
			this.data.sz_voucher_type = "0";
			this.data.dt_valid_from = "'2017-01-01 00:00:00'";
			this.data.dt_valid_to = "'2099-12-31 23:59:39'";
			this.data.jvalid_on_stores = null;
			this.data.o_jvalues = jv;
			this.data.n0_issuer_store_id = 0;
			this.data.n0_status = ACTIVE;

			this.data.otp_write = this.data.otp_read = 1;
			
		}
		else {
			this.data = arr[0];
			// Only jvalues is parsed into an object; jclusters_target is passed through as text.
			this.data.o_jvalues = BaseElvis.gson.fromJson(this.data.jvalues, VoucherJvalues.class);
			
			existing = true;
		}
		
		if(this.data == null)
			throw new Exception("Error mapping data to json");
		
		// differing OTPs mean the voucher is locked for update
		if((checkOTP) && (this.data.otp_read != this.data.otp_write))
			throw new Exception("Not available");
		
		return this.data;
	}
	
	/**
	 * Example: the stored pair is 1/1; a random otp_read such as 12345 is written through
	 * voucherSetOtp, and from then on read with checkOTP sees 12345 != 1 and throws until update
	 * or releaseVoucher runs.
	 */
	public VoucherData readForUpdate(String code) throws Exception {
		String q_result = null;
		
		read(code, true, true);
		
		data.otp_read = Util.getOtp();
		
		DbAccessByNick dbn = new DbAccessByNick();
		dbn.szNickName = "Cservices.voucherSetOtp";
		dbn.paramValuesMap.put("code", code);
		dbn.paramValuesMap.put("otp", data.otp_read);
		
		q_result = SendYB.execute(10004, dbn, null);
		
		if(!BaseElvis.isQueryResultOk(q_result))
			throw new Exception("SQL Error updating OTP");

		return this.data;
	}
	
	/**
	 * Resets otp_read to otp_write without checking the lock, so it also frees vouchers locked by other
	 * callers.
	 */
	public void releaseVoucher(String code) throws Exception {
		String q_result = null;
		
		read(code, true, false);
		
		// Making otp_read equal otp_write restores the matching pair that read accepts.
		data.otp_read = data.otp_write;
		
		DbAccessByNick dbn = new DbAccessByNick();
		dbn.szNickName = "Cservices.voucherSetOtp";
		dbn.paramValuesMap.put("code", code);
		dbn.paramValuesMap.put("otp", data.otp_read);
		
		q_result = SendYB.execute(10004, dbn, null);
		
		if(!BaseElvis.isQueryResultOk(q_result))
			throw new Exception("SQL Error updating OTP");
	}

	/**
	 * Returns the object held in data, not a computed remaining balance.
	 */
	public VoucherJvalues inquiryBalance() {
		return data.o_jvalues;
	}

	/**
	 * Depends on data from an earlier read; the history query receives the voucher's code
	 * parameter and always goes through SendYB.
	 */
	public Rdb_log_voucher[] inquiryXactHistory() throws Exception {
		DbAccessByNick dbn = new DbAccessByNick();
		dbn.szNickName = "Cservices.voucherHistory";
		dbn.paramValuesMap.put("code", data.sz_code);

		String q_result = SendYB.execute(10004, dbn, null);
		
		if(BaseElvis.isQueryResultOk(q_result) == false)
			throw new Exception("No record Found");
		
		Rdb_log_voucher[] hist = BaseElvis.gson.fromJson(q_result, Rdb_log_voucher[].class);
		
		return hist;
	}
	
	/**
	 * Changes status only in memory; update must follow for it to persist.
	 */
	void setStatus(int status) throws Exception {
		
		data.n0_status = status;
		
	}

	/**
	 * Copying otp_read into otp_write first makes the stored pair equal, which releases a lock
	 * taken by readForUpdate. Only the exact reply "SQL ERROR" throws here.
	 */
	public void update() throws Exception {
		
		this.data.otp_write = this.data.otp_read;
		
		DbAccessByNick dbn = new DbAccessByNick();
		String q_result = null;
		
		if(existing)
			dbn.szNickName = "Cservices.voucherUpdate";
		else
			dbn.szNickName = "Cservices.voucherInsert";
		
		dbn.paramValuesMap.put("code", this.data.sz_code);
		dbn.paramValuesMap.put("jclusters", this.data.jclusters_target);
			
		dbn.paramValuesMap.put("from", this.data.dt_valid_from);
		dbn.paramValuesMap.put("to", this.data.dt_valid_to);
		dbn.paramValuesMap.put("jvalues", BaseElvis.gson.toJson(this.data.o_jvalues));
		dbn.paramValuesMap.put("otpread", this.data.otp_read);
		dbn.paramValuesMap.put("otpwrite", this.data.otp_read);
		dbn.paramValuesMap.put("vouchertype", this.data.sz_voucher_type);
		dbn.paramValuesMap.put("status", this.data.n0_status);
		dbn.paramValuesMap.put("issuer", this.data.n0_issuer_store_id);
		dbn.paramValuesMap.put("jvalid", this.data.jvalid_on_stores);
		
		// The company and logo ids exist only on vouchers, and process copies them from the log
		// row.
		dbn.paramValuesMap.put("n0_company_id", this.data.n0_company_id);
		dbn.paramValuesMap.put("n0_logo_id", this.data.n0_logo_id);
			
		q_result = DbQuery.freeQueryByNick(dbn);		
		if("SQL ERROR".equals(q_result))
			throw new Exception("Error updating OTP");
	}

	/**
	 * The trimmed status of the log row picks the change. ACTIVE rebuilds the whole voucher from
	 * the row, and BURNED sets status 1 (BURN); any other status leaves data unchanged. No
	 * database lookup happens here, and data must already be set.
	 */
	public void process(Rdb_log_voucher o) {
		
		String action = o.sz_status.trim();
		
		BaseElvis.logger.info("Action is '"+action+"'");
		
		switch(action) {
		
		case "ACTIVE":
			VoucherJvalues jv = new VoucherJvalues();
			
			jv.n_spent = 0;
			jv.spent = 0;
			
			int amount = Integer.parseInt(o.n2_voucher_amount);
			// jv is fresh, so loaded equals the amount; for example, "250" gives loaded 250 and
			// n_loaded 1, and a non-numeric amount makes parseInt throw.
			jv.loaded += amount;
			jv.n_loaded += 1;
			
			this.data.sz_voucher_type = "0";
			// The dates are wrapped in single quotes to match the quoted default dates that read
			// sets.
			this.data.dt_valid_from = "'"+o.dt_valid_from+"'";
			this.data.dt_valid_to = "'"+o.dt_valid_to+"'";
			this.data.jclusters_target = "{}";
			this.data.jvalid_on_stores = null;
			this.data.o_jvalues = jv;
			this.data.n0_issuer_store_id = Integer.parseInt(o.n0_unique_str_no);
			this.data.n0_status = 0;

			this.data.otp_write = this.data.otp_read = 1;	
			
			// The code comes from the log row's voucher id, replacing whatever code read used.
			this.data.sz_code = o.sz_voucher_id;
			
			this.data.n0_company_id = o.n0_company_id;
			this.data.n0_logo_id = o.n0_logo_id;
			
			break;

		case "BURNED":
			this.data.n0_status = 1;
			
			break;
		}

	}
}
