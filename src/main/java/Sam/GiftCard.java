/*
 * Looks up, creates, charges and loads prepaid gift accounts by sending SQL and JSON commands
 * through SendYB and showing results in GUI dialogs. isValid drives the check: existsAccount finds
 * the account by nick, creating an account and card when it is unknown, and stores g_code and
 * g_account_id; getBalanceFromDb then fills balance. payment repeats that check before sending a
 * pay command, while loadCard relies on the fields already set, so a check must come first for the
 * right account. Every backend command goes through sendYbRequest, and getGiftCardNumber
 * separately reads a card code from the GUI.
 */
package Sam;

import Iorb.Defines;

import argo.format.CompactJsonFormatter;
import argo.format.JsonFormatter;
import argo.jdom.JsonNodeBuilders;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.FormatCurrency;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import jwebsocket.ParmVal;

public class GiftCard implements Defines,MsgConstants {
	
	/**
	 * Last balance read by isValid; payment compares the requested amount against it.
	 */
	private int 		balance 		= 	0; 
	/**
	 * Set by existsAccount and, with g_account_id, sent as nick and account in the pay and load
	 * commands.
	 */
	String 				g_code;
	String				g_account_id;
	/**
	 * Filled by getGiftCardNumber; type 17 marks a recognised prepaid card and -1 means none.
	 */
	String 				_cardNumber = 	null;
	int    				_cardType 	= 	-1;

	/**
	 * Returns -1 when the backend reports OFFLINE, 0 when the account exists or was just created
	 * and a balance was read, and 1 otherwise. Unknown or failed accounts get a not-found dialog,
	 * and showSaldo adds a dialog with the balance.
	 */
	int isValid(boolean showSaldo,String code,Sam_2 ws) {
	    
		SamMain.logger.info("Check if " + code + " is a valid card ");
		
		String ns = SendYB.execute(1005,null,ws); 

		if ("OFFLINE".equalsIgnoreCase(ns))
		{
		  // no connection
		  ws.dialogMsg(ws.lh.getMsg(50053,0), ws.lh.getMsg(50054,0), "notfound.png");     
		  return -1;
		}

		if (existsAccount(code,ws)) {
			SamMain.logger.info("Exists!");
			this.balance = getBalanceFromDb(code,ws);
			// -1 is the failure value of getBalanceFromDb, so a failed balance read returns 1
			// without a dialog.
			if (this.balance != -1)
			{
				SamMain.logger.info("######Gift Balance is:" + balance);
				SamMain.logger.info("######Gift ACCOUNT for code " + code + " IS OK");
				if(showSaldo) {
					FormatCurrency fc=new FormatCurrency();
					ws.dialogMsg(ws.lh.getMsg(50055,0) + code , ws.lh.getMsg(50056,0) + fc.getFormatted(this.balance), "congrats.png");
				}
			
				return 0;
			}
			else
				return 1;
		} else {
		  ws.dialogMsg(ws.lh.getMsg(50055,0) + code , ws.lh.getMsg(50057,0), "notfound.png");     
		  	return 1;
		}


	}
	
	/**
	 * Calls isValid first to refresh balance, g_code and g_account_id. Returns "INVALID CARD" when
	 * that check fails or the amount exceeds the balance, otherwise the backend reply to command
	 * 305.
	 */
	public String payment(String code,int amt,Sam_2 ws) {
	  if (isValid(false,code,ws) != 0) {
		  	return "INVALID CARD";
	  	}
		if (amt>balance) {
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,ws);
			FormatCurrency fc=new FormatCurrency();
			String sz_amt=fc.getFormatted(balance);
 			ws.dialogMsg(ws.lh.getMsg(50055,0) + code , 
				ws.lh.getMsg(50058,0) + 
				ws.lh.getMsg(51368,0) +
				sz_amt,
				"notfound.png");     
			// The pause keeps the insufficient-balance dialog visible for three seconds before the
			// caller gets "INVALID CARD".
			try {
				Thread.sleep(3000);
			} catch (Exception e) {
			}
			return "INVALID CARD";
		}
		ws.T_Manager.bl_pre_pay_card=true;
		return sendYbRequest(
				amt,
				305,
				"CMD_PREP_PAY",
				g_code,
				g_account_id,
				ws);
	}
	
	// doubles single quotes so the value stays inside its SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Besides the boolean, sets g_code to code on every call and g_account_id when an id is found
	 * or created; an existing id is the text after "=" in the reply.
	 */
	private boolean existsAccount(String code,Sam_2 ws) {
		String account_id=null;
		/* Verify if account_id already exist */
		String  account_id_query = "select sz_account_id from prepagate.prep_accounts where sz_nick_Name = '"+escapeSql(code)+"'";
		g_code=code;
		SamMain.logger.warning("Executing:"+account_id_query);
			account_id = SendYB.execute(1000, account_id_query,ws);
			SamMain.logger.warning("Result:"+account_id);

		// A failed lookup says nothing of the nick, so nothing is created for it.
		if (account_id == null || BaseElvis.isQueryError(account_id))
			return false;
		// An unknown nick gets a new account and card. This means isValid can create cards as a
		// side effect.
		if (!BaseElvis.isQueryResultOk(account_id)) {
			SamMain.logger.warning("Gift Card not found then create it");
			// Gift Card Not Found then create it with a new auto increment id
			
			String tmp = "select last_value from prepagate.prep_accounts_id_seq";
			String max_account_id = SendYB.execute(1000,tmp,ws);	
			if(!BaseElvis.isQueryResultOk(max_account_id)) {
				SamMain.logger.severe("sql ERROR while getting last_value from prep_accounts_id_seq");
				return false;
			}
			
			SamMain.logger.info("I got "+max_account_id);
			
			// The new id is the sequence's last value plus one: a reply ending in "=41" gives
			// account id 42, which is both created and kept in g_account_id.
			String [] tmp1 = max_account_id.split("=");
			long tmp2 = Long.parseLong(tmp1[1].trim());
			tmp2++;
			g_account_id=account_id=""+tmp2;
			SamMain.logger.info("Account id is "+account_id);
			SamMain.logger.info("I should create Nick "+code+" with new account (auto increment)");			
			String rc=sendYbRequest(0,311,"CMD_PREP_CREATE_ACCOUNT",code,account_id,ws);
			SamMain.logger.info("Create account action sent rc ="+rc);
			// Account creation must answer DONE (any case) before the card is created for the same
			// id. The card step expects "'CREATE' Successful" and otherwise hands the reply to the
			// error manager.
			if (rc.equalsIgnoreCase("DONE") ==false) {
				SamMain.logger.info("Create Account error!!");
				return false;
			}
			SamMain.logger.info("Create the card "+ account_id);
			rc=sendYbRequest(0,301,"CMD_PREP_CREATE_CARD",code,account_id,ws);
			SamMain.logger.info("Create CARD action sent rc =" + rc +".");
			if (rc.equalsIgnoreCase("'CREATE' Successful") == false) {
				ws.errorManager.setMsg(rc);
				ws.errorManager.exec("SAM","0005",ws);
				return false;
			}
		}else {
			String[] tmp = account_id.split("=");
			g_account_id=account_id=tmp[1];
			/* Gift Card Exists with account id = account_id */ 
		}
		return true;
	}
	
	public int getBalanceFromDb(String code,Sam_2 ws) {
		// The balance is loaded minus spent from the JSON column jvalues, cast to integer in SQL;
		// e.g. loaded 5000 and spent 1250 give 3750. A failed query returns -1.
		String query=
				"SELECT "
				+"(((jvalues->>'loaded')::float - (jvalues->>'spent')::float))::integer "
				+" as saldo from services.giftcard WHERE sz_code = '"+escapeSql(code)+"'";
		String q_result=null;
		q_result = SendYB.execute(1000, query,ws);
		if(BaseElvis.isQueryResultOk(q_result)) {
			SamMain.logger.info("Query Result is: " + q_result);
			String [] tmp = q_result.split("=");
			return Integer.parseInt(tmp[1]);
		}		
		return -1;
	}
	
	public int getBalance() {
		return this.balance;
	}
	
	/**
	 * Prompts for a numeric code of 1 to 13 digits with the scanner enabled, and blocks until
	 * GENERIC_INPUT arrives.
	 */
	public String getGiftCardNumber(Sam_2 ws) {
		Scanner.enable(ws,true);

		JsonObjectNodeBuilder _parms = ws.jsonFactory.BuildParms(
			new ParmVal("Title",ws.lh.getMsg(51496,0)),
			new ParmVal("Image","giftcard.png"),
			new ParmVal("Label",ws.lh.getMsg(50163,0)),
			new ParmVal("Type","NUMERIC"),
			new ParmVal("Mask","0"),
			new ParmVal("Minlen","1"),
			new ParmVal("Maxlen","13"),
			new ParmVal("Default",""),
			new ParmVal("Callbackconfirm","CALLBACK"));
   		ws.jsonFactory.sendJson("GUI", "GET_INPUT", _parms, null, null, 0,ws);
   		
   		SamMain.logger.info("Receive gift code from GUI sending GET_INPUT: "+_parms);
		String _inputData = ws.waitSync.execute("GENERIC_INPUT", true);
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0,ws);

		// The scanner is turned off again only while a payment is in progress; otherwise it stays
		// enabled.
		if (ws.T_Manager.isPaymentInProgress())
		{
			SamMain.logger.info("Scanner disable cause payment is in progress!");
			Scanner.enable(ws,false);
		}

	    // An input of "-1" clears the card fields and is returned unchanged.
	    if (_inputData.equalsIgnoreCase("-1"))
        {
    		_inputData = null;
            _cardNumber = null;
            _cardType = -1;
            return "-1";
        }
	    
        //try to identify the card	        
        if (ws.eanManager.isPrepaidCard(_inputData, ws))
        {
          this._cardNumber = ws.eanManager.getItemSerialNo(_inputData,ws);
          this._cardType = 17;
        }
        return this._cardNumber;
	}

	
	/**
	 * Returns the amount loaded, or 0 when the prompt was cancelled or the last reply was a
	 * failure; an amtToLoad of 0 means the operator is asked for the amount.
	 */
	public int loadCard(int amtToLoad,Sam_2 ws) {
		int amount=-1;
		String tmp = null;
		int operation_id = 304;
		String str_cmd = new String("CMD_PREP_LOAD_CARD");
		SamMain.logger.info("Requested operation " + str_cmd + " int val "+ operation_id);		
		
		if (amtToLoad == 0) {
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title",ws.lh.getMsg(50164,0)),
					new ParmVal("Image","giftcard.png"),
					new ParmVal("Label",ws.lh.getMsg(50165,0)),
					new ParmVal("Type","NUMERICCURRENCY"),
					new ParmVal("Mask","0"),
					new ParmVal("Minlen","1"),
					new ParmVal("Maxlen","7"),
					new ParmVal("Default",""));
			ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0,ws);
			SamMain.logger.info("Receive price from GUI sending GET_INPUT : "+parm);
			tmp = ws.waitSync.execute("GENERIC_INPUT", true);
			// amount stays -1 when the input is null or CANCEL, which ends the method with 0
			// before anything is sent.
			if (tmp != null) {
				if (tmp.equalsIgnoreCase("CANCEL") != true)
					amount = Integer.parseInt(tmp);
			}
			ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0,ws);
		}
		else {
			amount=amtToLoad;
		}
		
		SamMain.logger.info("Amount is "+amount);
		if (amount == -1 ) {
			return 0;
		}
		
		// Retries while the reply is "INVALID SEQUENCE": the post-decrement test passes for i from
		// 10 down to 1, so the command is sent at most 11 times, two seconds apart.
		int i=10;
		do {
			SamMain.logger.info("Sending log request nbr "+i);
		     JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
		    		 	new ParmVal("Title", ws.lh.getMsg(50164,0)),
		    		 	new ParmVal("Info3",ws.lh.getMsg(50178,0)+str_cmd),
				  		new ParmVal("Button", "ABORT"),
				  		new ParmVal("Callback", "CALL_BACK_PREPAID_RESULT_M"));
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN",parm, null, null, 0,ws);
			// Uses g_code and g_account_id as left by the last isValid or existsAccount call.
			tmp = sendYbRequest(amount,operation_id,str_cmd,g_code,g_account_id,ws);
			parm = ws.jsonFactory.BuildParms(
		    		 	new ParmVal("Title", ws.lh.getMsg(50164,0)),
		    		 	new ParmVal("Info1",ws.lh.getMsg(50179,0)+tmp),
				  		new ParmVal("Button", "CONTINUE"),
				  		new ParmVal("Callback", "CALL_BACK_PREPAID_RESULT_M"));
			SamMain.logger.info("I got:"+tmp);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE",parm, null, null, 0,ws);
			if(tmp.equalsIgnoreCase("INVALID SEQUENCE")) SamMain.logger.info("Sleep");
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		} while (tmp.equalsIgnoreCase("INVALID SEQUENCE") && (i--) > 0 );
		// A last reply of "INVALID SEQUENCE", "KO", "OFFLINE" or "SQL ERROR" returns 0, as nothing
		// was loaded.
		if (tmp.equalsIgnoreCase("INVALID SEQUENCE") || tmp.equalsIgnoreCase("KO") || tmp.equalsIgnoreCase("OFFLINE") || tmp.equalsIgnoreCase("SQL ERROR")) {
			return 0;
		}
		SamMain.logger.info("Return amount :"+amount);
		return amount;
	}
	
	/**
	 * Wraps the parameters in a SAM-to-RDB_LOG_PREP_CARD envelope carrying the given command,
	 * sends it compactly formatted under request id id, and returns the raw reply. A null code is
	 * sent as the text "null".
	 */
	private String sendYbRequest(int amt,int id,
			String str_cmd,String code,String account,Sam_2 ws) {

		JsonFormatter	 JSON_FORMATTER = new CompactJsonFormatter();
		SamMain.logger.info("Sending YB request ");
		String tmp=null;
		String merchant="market";
		SamMain.logger.info("Sending Yb request at 1");

		if (code == null) {
			code = "null";
		}
		
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
			new ParmVal("user",ws.getOperatorName(ws.operator_id+"")),
			new ParmVal("pw",ws.operatorPw),
			new ParmVal("account_id",account),
			new ParmVal("source_id","POS"),
			new ParmVal("company_logo_id",ws.device_id.company),
			new ParmVal("logo_id",ws.device_id.logo),
			new ParmVal("operator_no",ws.operator_id+""),
			new ParmVal("terminal_no",ws.device_id.deviceid+""),
			new ParmVal("xact_no",ws.T_Manager.getTransactionNumber()+""),
			new ParmVal("unique_str_no",ws.Store_id+""),
			new ParmVal("reason","Create Card"),
			new ParmVal("accounttype","2"),
			new ParmVal("amount",amt+""),
			new ParmVal("nick",code),
			new ParmVal("merchant",merchant),			
			new ParmVal("sz_fidelity_card_id","3333333"),
			new ParmVal("sz_password","123"),
			new ParmVal("sz_email","operator@mail.example"),
			new ParmVal("sz_tel_number","9999998"));
		
		SamMain.logger.info("Sending Yb request at 5");
		JsonObjectNodeBuilder builder = JsonNodeBuilders.anObjectBuilder()
		.withField("Source", JsonNodeBuilders.aStringBuilder("SAM"))
		.withField("Destination", JsonNodeBuilders.aStringBuilder("RDB_LOG_PREP_CARD"))
		.withField("Command",JsonNodeBuilders.aStringBuilder(str_cmd))
		.withField("Object",JsonNodeBuilders.aStringBuilder(" "))
		.withField("Method",JsonNodeBuilders.aStringBuilder(" "))
		.withField("Sync",JsonNodeBuilders.aNumberBuilder(""+0))
		.withField("parms",parm);		
		JsonRootNode json=builder.build();
		String ss=JSON_FORMATTER.format(json);
		
		SamMain.logger.info("command "+id+" Json is  "+ ss);
		tmp = SendYB.execute(id,ss,ws);
		SamMain.logger.info("YB Response "+tmp);
		// "PW-KO" raises the LOGIN 0004 error and becomes "KO", which loadCard treats as a
		// failure.
		if(tmp.equalsIgnoreCase("PW-KO")) {
			ws.errorManager.exec("LOGIN","0004",ws);
			return "KO";
		}
		
		return tmp;

	}

}
