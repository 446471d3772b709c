package Sam;

import Obtevan.Rdb_log;
import Obtevan.Rdb_log_email;
import Obtevan.Rdb_log_eot;
import Obtevan.Rdb_log_invoice;
import Obtevan.Rdb_log_resumed;
import Obtevan.Rdb_log_vat;
import zenvifen.BaseElvis;
import zenvifen.DeviceId;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.XactNumber;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import json.JsonUtil;

import bratevex.CyviRelDBException;
import bratevex.CyviRelNotInitializedException;

import zalsara.CyviRelResponseSignature;
import peldeTra.ComandaList;
import peldeTra.VatTable;

public class TransactionManager implements Cloneable, MsgConstants
{
	
	Date date = new Date();
	SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private TransactionList t_resumed = null;
	private Sam_2 g_ws;
	private CyviRelResponseSignature srtResponse = null;
	private String szStartOfTransaction;  // riporta e distingue da Date dtStartOfTransaction
	public Date dtStartOfTransaction;    // riporta e distingue da String szStartOfTransaction
	private int itemCount = 0; // n. di articoli della transazione
	private int xact_type = 0;
	boolean xactVoided = false;
	private int itemVoided = 0;
	private int originalXact = 0;
	private int originalAmount = -1;
	private int fiscalReceiptNumber = -1;
	
	public boolean bl_pre_pay_card = false;
	public boolean bl_voucher = false;
	public boolean bl_loyalty = false;
	
	private boolean invoice = false;
	
	public HashMap<String, VatTable> vatTable = new HashMap<String, VatTable>();
	
	public ComandaList c_resumed = null;
	
	public String customerToInvoice = null;
	
	/**
	 * Builds the transaction header record. With doNotLog it is stored in receiptDetails to be
	 * sent later; otherwise it is sent at once. The xact_type parameter shadows the field, so it
	 * is the local copy that is rewritten below.
	 */
	void logHeader(int xact_type, boolean suspended, String orderNumber, boolean doNotLog, Sam_2 ws)
	{
		Rdb_log obteVan = new Rdb_log();
		String susp;
		String rcptNum = null;
		if (suspended)
		{
			susp = "1";
		}
		else
		{
			susp = "0";
		}
		// Only type 0 on device type 17 with centralized numbering gets a receipt number. It is
		// written back so the next transaction gets the following one.
		if (xact_type == 0 && ws.getDeviceType() == 17)
		{
			if (ws.deviceOptions.bl_xact_number_centralized)
			{
				XactNumber fiscRcpt = new XactNumber();
				rcptNum = fiscRcpt.getFiscalReceiptNum(ws);
				obteVan.N0_FISCAL_XACT_NO = (rcptNum == null ? "-1" : rcptNum);
				fiscRcpt.setFiscalReceiptNum(rcptNum, ws);
			}
		}
		// è una parcheggio
		if (xact_type == 999)
		{
			obteVan.N0_TABLE = orderNumber;
			obteVan.N0_ORIGINAL_XACT = originalXact + "";
			// A parked transaction (999) is recorded with transaction type 0 from here on,
			// including N0_TRANS_TYPE below.
			xact_type = 0;
		}
		else if (xact_type == 25)
		{
			BaseElvis.logger.info("Logging HEADER for VOID PREV " + originalXact);
			obteVan.N0_ORIGINAL_XACT = originalXact + "";
			obteVan.BL_VOID_PREV = "1";
		}
		else
		{
			obteVan.SZ_CPN_ORD_NO = (orderNumber == null ? "''"
			        : "'" + orderNumber + "'");
		}
		date = new Date();
		// The end stamp is never earlier than the start. If the clock is behind the start time,
		// the end becomes start + 1 s, so the end stays strictly after the start.
		if (dtStartOfTransaction != null && date.before(dtStartOfTransaction))
		{
			SamMain.logger.warning("HEADER END Date " + simpleDateformat.format(date) + " is before START of transaction " + szStartOfTransaction
			        + " assume same time stamp + 1 sec");
			date = new Date(dtStartOfTransaction.getTime() + 1000L);
		}
		String tmp = simpleDateformat.format(date);
		// Without a start time the header uses the end time as its start too.
		if (szStartOfTransaction != null)
		  obteVan.DT_TIME_STAMP_ST = "'" + szStartOfTransaction + ".0'";
		else
		  obteVan.DT_TIME_STAMP_ST = "'" + tmp + ".0'"; 
		obteVan.DT_TIME_STAMP_END = "'" + tmp + ".0'";
		obteVan.N0_OPERATOR_NO = ws.operator_id + "";
		obteVan.N0_TERMINAL_NO = ws.device_id.deviceid + "";
		obteVan.N0_XACT_NO = getTransactionNumber() + "";
		obteVan.N0_UNIQUE_STR_NO = ws.Store_id + "";
		obteVan.N0_TRANS_TYPE = xact_type + "";
		obteVan.DT_PERIOD_NO = null;
		obteVan.N0_LKUP_DATA_SET = ws.operatorLogIn.getLogo() + "";
		obteVan.N0_LOGON_OPER_NO = ws.operator_id + "";
		
		// Type 25 logs the negated original amount, and type 13 the negated net total. All other
		// types log the net total as it is.
		if (xact_type == 25)
			obteVan.N2_AMOUNT_PRICE = (originalAmount * -1) + "";
		else
			if (xact_type == 13)
				obteVan.N2_AMOUNT_PRICE = (getNetTotal() * -1) + "";
			else
				obteVan.N2_AMOUNT_PRICE = getNetTotal() + "";
		
		if (ws.operatorLogIn.training.equalsIgnoreCase("test"))
			obteVan.BL_TRAINING = "1";
		
		obteVan.N2_TOT_DISC_AMT = (getTotalDiscount() + getRoundTotal()) + "";
		// Voided items are excluded from the sold-item count.
		obteVan.N0_TOT_SOLD_ITEM = (itemCount - itemVoided) + "";
		obteVan.BL_SUSPENDED = susp;
		if (t_resumed != null)
		{
			obteVan.BL_RESUMED = "1";
		}
		// A negative net total marks a refund. When no original transaction details are available,
		// both original fields are set to "-1". The refund details are reset after they have been
		// read.
		if (getNetTotal() < 0)
		{
			// refund: valorizza transazione e terminale originali
			TransactionList rxct = ws.returnXact.getRetXactDetails();
			obteVan.BL_REFUND = "1";
			if (rxct != null)
			{
				obteVan.N0_ORIGINAL_XACT = rxct.master_sequence + "";
				obteVan.N0_ORIGINAL_TID = rxct.pos;
			}
			else
			{
				obteVan.N0_ORIGINAL_XACT = "-1";
				obteVan.N0_ORIGINAL_TID = "-1";
			}
			g_ws.returnXact.resetRefundDetails();
		}
		if (ws.isFiscalPrinter())
		{
			String serNum = ws.getSzFiscalSerialNumber();
			int fiscClos = ws.getFiscalClosureNumber();
			// A negative closure number means it is not known yet and is fetched first. Device
			// type 22 passes false to the fetch, while other devices pass true. The same split
			// applies to the serial number below.
			if (fiscClos < 0)
			{
				if (ws.getDeviceType() == 22)
				{
					ws.T_Manager.getFiscalClosureNumber(false, ws);
				}
				else
				{
					ws.T_Manager.getFiscalClosureNumber(true, ws);
				}
			}
			// The serial number is refreshed only for sales (type 0) whose stored serial is the
			// placeholder "nn" or "-".
			if (("nn".equalsIgnoreCase(serNum) || "-".equals(serNum)) && xact_type == 0)
			{
				// serial number
				if (ws.getDeviceType() == 22)
				{
					ws.T_Manager.getFiscalSerialNumber(false, ws);
				}
				else
				{
					ws.T_Manager.getFiscalSerialNumber(true, ws);
				}
			}
			obteVan.N0_FISCAL_CLOSE_NO = ws.getFiscalClosureNumber() + "";
			obteVan.N0_FISCAL_XACT_NO = fiscalReceiptNumber + "";
			SamMain.logger.info("fiscal serial number logged is: " + ws.getSzFiscalSerialNumber());
			obteVan.SZ_FISC_SERIAL_NO = "'" + ws.getSzFiscalSerialNumber()
			        + "'";
		}
		else
			if (srtResponse != null)
			{
				obteVan.N0_FISCAL_CLOSE_NO = srtResponse
				        .getzNumber()
				        + "";
				obteVan.N0_FISCAL_XACT_NO = srtResponse
				        .getDocNumber()
				        + "";
				obteVan.N0_ORIGINAL_TID = srtResponse
				        .getPosId()
				        + "";
				obteVan.N0_SALES_CENTRE = srtResponse
				        .getStoreId()
				        + "";
				obteVan.SZ_FISC_SERIAL_NO = "'"
				        + srtResponse.getSrtSerialID()
				        + "'";
				
				try
				{
					obteVan.N2_TOT_PPAID_AMT = SamMain.srt.getDailyAmount() + "";
				}
				catch (CyviRelNotInitializedException | CyviRelDBException e)
				{
					obteVan.N2_TOT_PPAID_AMT = "-1";
				}
			}
		
		if (bl_pre_pay_card)
		{
			obteVan.BL_PREPAID_CARD = "true";
		}
		if (bl_voucher)
		{
			obteVan.BL_VOUCHER = "true";
		}
		if (bl_loyalty)
		{
			obteVan.BL_LOYALTY = "true";
		}
		
		// Viene valorizzato prima il campo N0_INVOICE_STATUS per identificare
		// una transazione da fatturare, e successivamente col numero della
		// ricevuta fiscale
		if (invoice)
			obteVan.N0_INVOICE_STATUS = "-1";
		if (customerToInvoice != null)
		{
			// Senza numero di ricevuta fiscale si usa il numero di transazione
			obteVan.N0_INVOICE_STATUS = rcptNum == null ? obteVan.N0_XACT_NO : rcptNum;
		}
		
		// Falls back to Store_id when there is no store or its log store number is "0".
		obteVan.N0_LOG_STORE_NUMBER = "0";
		if (ws.store != null)
			obteVan.N0_LOG_STORE_NUMBER = ws.store.n0logstorenumber + "";
		if (obteVan.N0_LOG_STORE_NUMBER == null
		        || obteVan.N0_LOG_STORE_NUMBER.equals("0"))
			obteVan.N0_LOG_STORE_NUMBER = ws.Store_id + "";
		
		if (xact_type == 12
		        || xact_type == 13)
		{
			obteVan.SZ_MISC_ACCOUNT = "'"
			        + ws.paidInOut.getMiscAccount() + "'";
			obteVan.N0_LONG_REASON_COD = ws.paidInOut.getMiscId() + "";
		}
		
		if ((ws.vex != null) && (ws.vex.getVatExemptRate() != -1))
			obteVan.N0_RED_TAX_CODE = ws.vex.getVatExemptRate() + "";
        
		if (Parms.isPLDRecoveryActive(g_ws) && ws.script.isPldTransaction())
			obteVan.BL_FROM_PLD = "1";
		
		// The supervisor-forced flag is consumed here, so it marks only one header.
		if (Glory.isForcedBySupervisor())
		{
			obteVan.SZ_EMPLOYEE_NO = "SCO_SUP_FORCE";
			obteVan.N0_REASON_CODE = "999";
			Glory.setForcedBySupervisor(false);
		}
		
		if (doNotLog)
		{
			ws.receiptDetails.saveLogHeader(obteVan);
		}
		else
		{
			SendYB.execute(20000, JsonUtil.obj2json(obteVan), ws);
		}
		
	}
	
	/**
	 * Sends the invoice request for the current transaction. The year and file name come from the
	 * current date, and the start timestamp from szStartOfTransaction.
	 */
	void logInvoice(String cf, Sam_2 ws)
	{
		// Invio del record alla tabella RDB_LOG_INVOICE
		Rdb_log_invoice i = new Rdb_log_invoice();
		Date d = new Date();
		
		i.n0_company_id = ws.Company_id;
		i.n0_logo_id = ws.Logo_id;
		i.n0_store_id = ws.Store_id;
		i.dt_time_stamp = "'" + szStartOfTransaction + ".0'";
		i.n0_operator_no = ws.operator_id;
		i.n0_terminal_no = ws.device_id.deviceid;
		i.n0_xact_no = getTransactionNumber();
		i.n0_invoice = 0;
		i.n0_year = Integer.parseInt(new SimpleDateFormat("yyyy").format(d));
		i.bl_toprint = false;
		i.sz_filename = "'fatt00-" + i.n0_year + ".pdf'";
		i.sz_cf = "'" + cf + "'";
		i.sz_piva = null;
		i.sz_cust_id = null;
		i.bl_scontrino_parlante = true;
		SendYB.execute(20000, JsonUtil.obj2json(i), ws);
		
	}
	
	/**
	 * Logs the e-mail against the previous transaction number (current minus one). Use the
	 * overload with transnumber when the number is known.
	 */
	void logEmail(String email, Sam_2 ws)
	{
		Rdb_log_email rdbLogemail = new Rdb_log_email();
		date = new Date();
		SamMain.logger.info("Date is " + simpleDateformat.format(date));
		String tmp = simpleDateformat.format(date);
		rdbLogemail.n0_company_id = (ws.Company_id);
		rdbLogemail.n0_logo_id = (ws.Logo_id);
		rdbLogemail.n0_store_id = (ws.Store_id);
		rdbLogemail.dt_time_stamp = ("'" + tmp + ".0'");
		rdbLogemail.n0_operator_no = (ws.operator_id);
		rdbLogemail.n0_terminal_no = (ws.device_id.deviceid);
		rdbLogemail.n0_xact_no = (getTransactionNumber() - 1);
		rdbLogemail.sz_email_to_send = ("'" + email + "'");
		rdbLogemail.bl_send = (false);
		rdbLogemail.dt_time_sent = ("'" + tmp + ".0'");
		
		SendYB.execute(20000, JsonUtil.obj2json(rdbLogemail), ws);
	}
	
	void logEmail(String email, int transnumber, Sam_2 ws)
	{
		Rdb_log_email rdbLogemail = new Rdb_log_email();
		date = new Date();
		SamMain.logger.info("Date is " + simpleDateformat.format(date));
		String tmp = simpleDateformat.format(date);
		rdbLogemail.n0_company_id = (ws.Company_id);
		rdbLogemail.n0_logo_id = (ws.Logo_id);
		rdbLogemail.n0_store_id = (ws.Store_id);
		rdbLogemail.dt_time_stamp = ("'" + tmp + ".0'");
		rdbLogemail.n0_operator_no = (ws.operator_id);
		rdbLogemail.n0_terminal_no = (ws.device_id.deviceid);
		rdbLogemail.n0_xact_no = transnumber;
		rdbLogemail.sz_email_to_send = ("'" + email + "'");
		rdbLogemail.bl_send = (false);
		rdbLogemail.dt_time_sent = ("'" + tmp + ".0'");
		
		SendYB.execute(20000, JsonUtil.obj2json(rdbLogemail), ws);
	}
	
	/**
	 * Sends the end-of-transaction record and then, for a deposit (type 32) that was not voided
	 * with a positive net total, finalizes the customer account deposit and logs its credit
	 * balance counter.
	 */
	void logEot(int sequence, Sam_2 ws)
	{
		// the EOT time stamp is never earlier than the start of the transaction
		date = new Date();
		if (dtStartOfTransaction != null && date.before(dtStartOfTransaction))
		{
			SamMain.logger.warning("EOT Date " + simpleDateformat.format(date) + " is before start of transaction " + szStartOfTransaction
			        + " assume same time stamp + 1 sec");
			date = new Date(dtStartOfTransaction.getTime() + 1000L);
		}
		String _dtTimeStamp = simpleDateformat.format(date);
		
		SamMain.logger.info("EOT Date is " + _dtTimeStamp);
		Rdb_log_eot _obteVanEOT = new Rdb_log_eot();
		_obteVanEOT.DT_TIME_STAMP = "'" + _dtTimeStamp + ".0'";
		_obteVanEOT.N0_OPERATOR_NO = Integer.toString(ws.operator_id);
		String deviceIdString = "";
		// se il device_id non e' ancora impostato si usa quello delle opzioni caricate
		if (ws.device_id == null && ws.load_device_options != null && ws.load_device_options.deviceId != null)
		{
			ws.device_id = new DeviceId();
			deviceIdString = ws.load_device_options.deviceId;
		}
		else deviceIdString = Integer.toString(ws.device_id.deviceid);
        _obteVanEOT.N0_TERMINAL_NO = deviceIdString;
        
		_obteVanEOT.N0_XACT_NO = Integer.toString(getTransactionNumber());
		_obteVanEOT.N0_UNIQUE_STR_NO = Integer.toString(ws.Store_id);
		_obteVanEOT.N0_LKUP_DATA_SET = Integer.toString(ws.operatorLogIn
		        .getLogo());

		_obteVanEOT.N0_SEQUENCE_NO = Integer.toString(sequence);
		SendYB.execute(20000, JsonUtil.obj2json(_obteVanEOT), ws);

		// update Customer Account if available and commit User Account
		// transaction
        if (32 == xact_type && !xactVoided)
		{
			CustAccount _ca = ws.getCurrentCustAccount();
			int _total = getNetTotal();
			if (_ca != null && _total > 0)
			{
				// make UA transaction and update total balance
				sequence++;
				_ca.finalizeDeposit(_obteVanEOT.N0_UNIQUE_STR_NO, _obteVanEOT.N0_TERMINAL_NO,
				                    _obteVanEOT.N0_OPERATOR_NO, _obteVanEOT.N0_XACT_NO, _dtTimeStamp, _total);
				// update counters as total of credit balance
				logCustAccount(null, "PLUS", "COUNTERS", "credit_balance", _total, "", sequence, _ca.accountNo, ws);
				sequence++;
			}
		}
		
	}
	
	/**
	 * Records a resumed transaction. The original data comes from t_resumed if set, otherwise from
	 * c_resumed. When neither is set, only the current transaction fields are sent.
	 */
	void logResumed(Sam_2 ws)
	{
		Rdb_log_resumed rdb_log_resumed = new Rdb_log_resumed();
		date = new Date();
		String tmp = simpleDateformat.format(date);
		rdb_log_resumed.DT_TIME_STAMP = "'" + tmp + ".0'";
		rdb_log_resumed.N0_OPERATOR_NO = ws.operator_id + "";
		rdb_log_resumed.N0_TERMINAL_NO = ws.device_id.deviceid + "";
		rdb_log_resumed.N0_XACT_NO = getTransactionNumber() + "";
		rdb_log_resumed.N0_UNIQUE_STR_NO = ws.Store_id + "";
		if (t_resumed != null)
		{
			rdb_log_resumed.N2_AMOUNT_PRICE = t_resumed.total;
			rdb_log_resumed.ORI_DT_TIME_STAMP = "'"
			        + t_resumed.timestamp + ".0'";
			rdb_log_resumed.ORI_N0_OPERATOR_NO = t_resumed.operator + "";
			rdb_log_resumed.ORI_N0_TERMINAL_NO = t_resumed.deviceid;
			rdb_log_resumed.ORI_N0_XACT_NO = t_resumed.xactnumber;
			rdb_log_resumed.ORI_N0_UNIQUE_STR_NO = t_resumed.store;
		}
		else
			if (c_resumed != null)
			{
				rdb_log_resumed.N2_AMOUNT_PRICE = c_resumed.total;
				rdb_log_resumed.ORI_DT_TIME_STAMP = "'"
				        + c_resumed.timestamp + ".0'";
				rdb_log_resumed.ORI_N0_OPERATOR_NO = c_resumed.operator + "";
				rdb_log_resumed.ORI_N0_TERMINAL_NO = c_resumed.pos;
				rdb_log_resumed.ORI_N0_XACT_NO = c_resumed.xactnumber;
				rdb_log_resumed.ORI_N0_UNIQUE_STR_NO = c_resumed.store;
			}
		SendYB.execute(20000, JsonUtil.obj2json(rdb_log_resumed), ws);
		
	}
	
	/**
	 * Writes one VAT row per entry of vatTable, numbering them from sequence upward. It returns
	 * the next free sequence number so the caller can carry on numbering. An empty table writes
	 * nothing and returns sequence unchanged.
	 */
	int logVat(int sequence, Sam_2 ws)
	{
        // Deposit transactions (type 32) log no VAT. The sequence is returned untouched so the
        // numbering stays continuous.
        if (32 == xact_type)
		{
           BaseElvis.logger.warning("Skip logging VAT for CA_DEPOSIT!");
           return sequence;
        }
		int mySeq = sequence;
		Rdb_log_vat obteVanVat = new Rdb_log_vat();
		Set<String> s = vatTable.keySet();
		SamMain.logger.info("Start logging RDB_LOG_VAT");
		String szVatRate;
		int vatRate;
		VatTable v;
        for (Iterator<String> vIterator = s.iterator(); vIterator.hasNext();)
		{
			szVatRate = vIterator.next();
			// Keys must be integer strings. A key that is not one throws NumberFormatException
			// here, before its row is sent.
			vatRate = Integer.parseInt(szVatRate);
			v = vatTable.get(szVatRate);
			SamMain.logger.info("Found VAT " + szVatRate);
			obteVanVat.DT_TIME_STAMP = "'" + szStartOfTransaction + ".0'";
			obteVanVat.N0_OPERATOR_NO = ws.operator_id + "";
			obteVanVat.N0_TERMINAL_NO = ws.device_id.deviceid + "";
			obteVanVat.N0_XACT_NO = getTransactionNumber() + "";
			// Post-increment: this row gets mySeq and the next row gets mySeq + 1.
			obteVanVat.N0_SEQUENCE_NO = mySeq++ + "";
			obteVanVat.N0_UNIQUE_STR_NO = ws.Store_id + "";
			obteVanVat.DT_PERIOD_NO = null;
			obteVanVat.N0_COMPANY_LOGO_ID = ws.operatorLogIn.getLogo() + "";
			obteVanVat.N0_TAX_CODE = v.taxCode + "";
			obteVanVat.N2_SOLD_AMOUNT = v.amount + "";
			SamMain.logger.info("Amount sold for VAT " + szVatRate + " is:" + v.amount);
			double famt = v.amount;
			double fvatRate = vatRate;
			// VAT included in the amount; the rate is expressed in hundredths of percent
			long vatAmt = Math.round(famt * fvatRate / (100.0d + fvatRate / 100.0d) / 100.0d);
			SamMain.logger.info("Calculated vat amount for VAT " + szVatRate + " is: " + vatAmt);
			obteVanVat.N2_VAT_AMOUNT = vatAmt + "";
			obteVanVat.N3_VAT_PERCENTAGE = szVatRate;
			SendYB.execute(20000, JsonUtil.obj2json(obteVanVat), ws);
		}
		return mySeq;
	}

}
