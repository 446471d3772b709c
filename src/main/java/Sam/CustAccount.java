/*
 * Holds a customer's credit-card account at the till and runs its credit flows against the
 * fidelity service named by Parms.creditInterfaceName; only "AMACRAI" is handled for loading and
 * posting. askAccountNumber sets the account number from the current customer's loyalty code or
 * from a numeric GUI prompt. loadAccount then fetches the limit, spent credit and name and
 * registers this object as the current account on the shared Sam_2. Deposits run deposit, then
 * sellDepositItem, then finalizeDeposit; payments run payment, then handlePayment, with
 * finalizeCreditSpent posting the spent amount. Dialogs go out over the GUI JSON channel and block
 * on waitSync until the operator answers.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.FormatCurrency;
import zenvifen.MsgConstants;
import zenvifen.amacraiFidelity.models.AmacraiCard;

import java.io.Serializable;

import jwebsocket.ParmVal;

     public class CustAccount implements Serializable, MsgConstants
     {
		 /**
		  * Shared till context supplying GUI messaging, input waiting, formatting, the transaction
		  * manager and the current-account slot.
		  */
		 private Sam_2 _sam;
		 
        /**
         * Null means no account has been chosen; every public flow checks this first and stops.
         */
        public String accountNo = null;
        public String customerName = null;
        public boolean creditEnabled = false;
        /**
         * Credit already used, copied from the card by loadAccount; sellDepositItem also treats it
         * as the most that can be deposited.
         */
        public int creditSpent = 0;
        public int creditLimit = 0;

		 /**
		  * Can be negative when spent exceeds the limit, e.g. limit 1000 and spent 1200 gives
		  * -200.
		  */
		 public int getAvailableCredit()
        {
           return creditLimit - creditSpent;
        }

        public CustAccount(Sam_2 sam){
            this._sam = sam;
        }

        public CustAccount(Sam_2 sam, String _accountNo)
        {
            this._sam = sam;
            this.accountNo = _accountNo;
        }

        public void askAccountNumber()
        {
            // Same lookup without the error dialog; the success flag is discarded.
            askAccountNumber(false);
        }
		
        /**
         * Returns true when an account number was obtained; on false accountNo is null.
         */
        public boolean askAccountNumber(boolean _displayErrDialog)
        {
        	// The scanner is enabled so a card can be scanned while the prompt is open.
        	Scanner.enable(_sam, true);

        	try {
        		 // Uses the first loyalty code of the first customer; if the array is missing,
        		 // empty or the code is null, the exception is swallowed and the code falls
        		 // through to the prompt.
        		 accountNo = _sam.custArray[0].loyalty[0].sz_code;
        		 if(_sam.custArray[0].loyalty[0].sz_code == null)  throw new Exception("Account number is null");
        		 return true;
        		 
        	}catch(Exception e){}

            
            // Numeric input of 1 to 20 characters with an empty default.
            JsonObjectNodeBuilder _parms = _sam.jsonFactory.BuildParms(
            		new ParmVal("Title", "Carta Cliente"), 
            		new ParmVal("Image", "giftcard.png"), 
            		new ParmVal("Label", "Inserire il numero della carta cliente"), 
            		new ParmVal("Type", "NUMERIC"), 
            		new ParmVal("Mask", "0"), 
            		new ParmVal("Minlen", "1"), 
            		new ParmVal("Maxlen", "20"), 
            		new ParmVal("Default", ""));
            
            //Ask for the card number
            _sam.jsonFactory.sendJson("GUI", "GET_INPUT", _parms, null, null, 0, _sam);
            //Wait for the input
            String _inputData = _sam.waitSync.execute("GENERIC_INPUT", true);
            //Close Dialog
            _sam.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, _sam);

            accountNo = "-1".equalsIgnoreCase(_inputData)?null:_inputData; //Customer clicked the NUMPAD ESC button
            // The scanner is turned off only on the prompt path; the loyalty-code path returns
            // before this.
            Scanner.enable(_sam, false);
            if (accountNo == null){
            	if (_displayErrDialog) displayDialog("Warning!","Account Number is required!");
        		return false;
            }
            return true;
        }

        public void displayBalance()
        {

            // Without an account number nothing is loaded or shown.
            if (accountNo == null)
                return;

            JsonObjectNodeBuilder _dialogParms = null;

            if (!loadAccount()){
            	BaseElvis.logger.info(new StringBuilder("Balance for Account #").append(accountNo)
                        .append(" - Failed to load account information!").toString());
            	return;
            };

            // For AMACRAI the method returns after loading; any other interface name is logged as
            // unknown.
            switch (Parms.creditInterfaceName) {
                case "AMACRAI":
                {
                    return;
                }

            }



            BaseElvis.logger.warning(new StringBuilder("Unknown Credit Interface: ").append(Parms.creditInterfaceName).toString());

            return;
        }

        public void deposit()
        {

            // The account must be loaded first so creditSpent and customerName are current when
            // sellDepositItem builds its prompts.
            if (accountNo == null)
                return;
            
            if (!loadAccount()){
            	BaseElvis.logger.info(new StringBuilder("Balance for Account #").append(accountNo)
                        .append(" - Failed to load account information!").toString());
            	return;
            };
            
            sellDepositItem();

            return;
           
        }

        /**
         * This method posts a Payment/Deposit transaction on the Customer Fidelity systems.
         */
        public void finalizeDeposit(String _storeId, String _deviceId, String _operatorId, String _xactNo, String _xactDate, int _xactTotal){
        	// Nothing is posted without an account number; the same check guards
        	// finalizeCreditSpent.
        	if (accountNo == null){
        		BaseElvis.logger.info("Error posting deposit transaction: accountNo is NULL!");
        		return;
        	}
        	
        	 switch (Parms.creditInterfaceName) {
             	case "AMACRAI":
		             { 
		            	 // Posts with transaction type 32, the same type sellDepositItem sets on
		            	 // the transaction manager, passing the deposit total as both the
		            	 // transaction total and the account amount.
		            	 String _result = SamMain.amacraiFidClient.onPostTransaction(_storeId,_deviceId,_operatorId, 32,
		            			 _xactNo, _xactDate, _xactTotal, accountNo, _xactTotal);
		            	 // Runs after the post so that addDepositBilling's reload shows balances
		            	 // that already include this deposit.
		            	 addDepositBilling(_xactTotal);
		            	 BaseElvis.logger.info(new StringBuilder("Finalize Deposit Transaction on AMACrai Fidelity System result: ").append(_result).toString());
		            	 return;
		             }
                }

			
			BaseElvis.logger.warning(new StringBuilder("Unknown Credit Interface: ").append(Parms.creditInterfaceName).toString());
        }
        
      
       
        public void finalizeCreditSpent(String _storeId, String _deviceId, String _operatorId, String _xactNo, String _xactDate, int _xactTotal, int _creditSpent){
        	if (accountNo == null){
        		BaseElvis.logger.info("Error posting deposit transaction: accountNo is NULL!");
        		return;
        	}
        	
        	 switch (Parms.creditInterfaceName) {
             	case "AMACRAI":
		             { 
		            	 // Posts with type 0 and, unlike finalizeDeposit, passes the spent credit
		            	 // separately from the transaction total and adds no billing lines.
		            	 String _result = SamMain.amacraiFidClient.onPostTransaction(_storeId,_deviceId,_operatorId, 0,
		            			 _xactNo, _xactDate, _xactTotal, accountNo, _creditSpent);
		            	 BaseElvis.logger.info(new StringBuilder("Finalize CreditSpent on AMACrai Fidelity System result: ").append(_result).toString());
		            	 return;
		             }
             }
			
			BaseElvis.logger.warning(new StringBuilder("Unknown Credit Interface: ").append(Parms.creditInterfaceName).toString());
        }

        /**
         * Returns the handlePayment result ("done" once confirmed), or null when there is no
         * account, loading fails, credit is short, the interface is not AMACRAI or the operator
         * cancels.
         */
        public String payment(int _amount){

            if (accountNo == null)
                return null;

            if (!loadAccount()){
            	BaseElvis.logger.info(new StringBuilder("Balance for Account #").append(accountNo)
                        .append(" - Failed to load account information!").toString());
            	return null;
            };
            
            BaseElvis.logger.info("Starting Payment with Customer Account...");
            BaseElvis.logger.info(new StringBuilder("  Credit Limit : ").append(creditLimit).toString());
            BaseElvis.logger.info(new StringBuilder("  Amount to Pay: ").append(_amount).toString());
            
            // Example: limit 10000 and spent 9000 leave 1000 available, so a 2000 payment is
            // refused with a dialog showing the available credit.
            if (getAvailableCredit() < _amount) {
            	FormatCurrency _fc = new FormatCurrency();
	            String _errMsg = new StringBuilder("Fondi Insufficienti!<br><br><b>Credito Disponibile: &euro;")
	            										.append(_fc.getFormatted(getAvailableCredit()))
	            										.append("</b>").toString();
	            BaseElvis.logger.warning(_errMsg);
	            displayDialog("Warning!",_errMsg);
                return null;
            }

            switch (Parms.creditInterfaceName) {
            	case "AMACRAI":
            		return handlePayment(_amount);
            }
            return null;
        }


        /**
         * Loads data of current account.
         */
        public boolean loadAccount()
		{
		    // Fails early rather than querying the service without a card number.
		    if (accountNo == null) {
		        BaseElvis.logger.info("Account number is null. Call askAccountNumber() first.");
		        return false;
		    }
		
		    boolean _success = false;
		    AmacraiCard _card = null;
		
		    switch (Parms.creditInterfaceName) {
		        case "AMACRAI":
		        {
		            _card = SamMain.amacraiFidClient.onGetCard(accountNo, _sam.Store_id);
		
		            // A card that is found but has credit_status false also counts as a failure;
		            // on failure the fields keep whatever values they held before.
		            if (_card != null && _card.credit_status) {
		                _success = true;
		                creditEnabled = true;
		                creditSpent = _card.credit_spent;
		                creditLimit = _card.credit_limit;
		                customerName = _card.fullName;
		            } else {
		                BaseElvis.logger.info(new StringBuilder("Error fetching AmacraiCard data or credit is not enabled: ").append(
		                        BaseElvis.gson.toJson(_card)).toString()); 
		            }
		
		            break;
		        }
		        default:
		        {
		            BaseElvis.logger.warning(new StringBuilder("Unknown Credit Interface: ").append(Parms.creditInterfaceName).toString());
		
		            break;
		        }
		    }
		
		    if (_success) {
		        // Only a loaded account becomes the till's current account.
		        _sam.setCurrentCustAccount(this);
		    }
		
		    return _success;
		}

        /**
         * Prints the current customer balance
         * @return true if balance has been printed successfully
         */
        public boolean printBalanceReceipt()
		{
		    SamMain.logger.info("printBalanceReceipt() START");
		    boolean _printed = false;
		
		    // Only TRADELINK leads to a print; AMACRAI and unknown names return false with no
		    // dialog.
		    switch (Parms.creditInterfaceName) {
		        case "AMACRAI":
		        {
		            break;
		        }
		        case "TRADELINK":
		        {
		            printTLBalanceReceipt();
		            _printed = true;
		
		            break;
		        }
		    }
		
		    SamMain.logger.info("printBalanceReceipt() END");
		
		    // The current account is cleared whether or not anything was printed.
		    _sam.clearCurrentCustAccount();
		
		    if (_printed) displayDialog("Result","Balance printed successfully!");
		
		    return _printed;
		};
        /**
         * Create an item line to be sold with the product
         * id = 7777777
         */
		public void sellDepositItem(){
	        Payment pay = new Payment();
	        
	        // The prompt shows creditSpent as the depositable amount.
	        String _creditLimit = "EUR " + _sam.formatCurrency.getFormatted(creditSpent);
	        int _depositAmount = pay.promptForAmount("Ricarica Credito", _sam.lh.getMsg(51616,0) + " - Depositabile: " + _creditLimit,_sam);
	
	        // Closes the amount prompt's dialog once the amount has been entered.
	        _sam.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, _sam);
	
	        // Zero or a negative amount (for example an aborted prompt) drops the account and
	        // sells nothing.
	        if (_depositAmount <= 0) {
	            resetData();
	            return;
	        }
	
	        // Amount to deposit greater than Deposit amount available
	        if (_depositAmount > (creditSpent)) {
	            String _htmlMsg = new StringBuilder("L'ammontare della richiesta di deposito supera l'ammontare depositabile. Continuare?<br/><br/><b>Cliente:</b> ").append(
	                    customerName).append("<br/>").append("<b>Carta: </b> ").append(accountNo).append("<br/><br/>")
					.append("<b>Deposito Richiesto: </b> &euro;").append(_sam.formatCurrency.getFormatted(_depositAmount)).append("<br/>")
	                .append("<b>Depositabile:</b> &euro;").append(_sam.formatCurrency.getFormatted(creditSpent)).toString();
	
	            if (!_sam.AreYouSure("Attenzione!", _htmlMsg)) {
	                resetData();
	                return;
	            }
	        }
	
	        // Marks the open transaction as a deposit, type 32, matching the type finalizeDeposit
	        // posts.
	        _sam.T_Manager.set_xact_type(32);
	        
	        Plu plu = new Plu();
	        
	        plu.code = "7777777";
	        plu.descr = "Ricarica Credito";
	        plu.price = _depositAmount;
	        plu.origprice = ""+_depositAmount;
	        plu.qty = 1;
	        plu.discount = 0;
	        // The VAT percentage shown in the item is taken from the transaction manager for this
	        // VAT code.
	        plu.vatcode = 90;
	        plu.dept = "218";
	        plu.vat = Integer.toString(_sam.T_Manager.getVatPerc(plu.vatcode));
	        plu.discountable = false;
	        plu.ticket_payable = false; 
	        plu.bl_celiac = false;
	        plu.exclude_bolloni = true; //NON generare Item perche' soggetto ad Imposta di Bollo
	        plu.notFound = 1; //Set a valid value for SamPlu.entryItem()
	        plu.itemType = 0;
	
	        _sam.sellItem.sendItemToGui(plu, plu.qty, false, true, false, _sam);
	
	        // Registers the account so the later finalization step can find it.
	        _sam.setCurrentCustAccount(this);
	        
	        return;
	
		};
		
        private void displayDialog(String _title, String _msg)
        {
            JsonObjectNodeBuilder _parms = _sam.jsonFactory.BuildParms(new ParmVal("Title", _title),
                    new ParmVal("Info1", _msg), new ParmVal("Info2", ""), new ParmVal("Info3", ""),
                    new ParmVal("Button", _sam.lh.getMsg(30, 0)), new ParmVal("Callback",
                    "INFO_DIALOG_CLOSE"));

            _sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", _parms, null, null, 0, _sam);
            // Blocks until the GUI reports the dialog was closed.
            _sam.waitSync.execute("GENERIC_INPUT", false);
            _sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, _sam);
        }

		private void resetData()
		{
		    // Leaves the object in the no-account state that every public method checks for.
		    accountNo = null;
		    creditEnabled = false;
		    creditSpent = 0;
		    creditLimit = 0;
		}
		
		private void addBillingLine(String _line)
		{
		    BaseElvis.logger.info(new StringBuilder("Adding CustAccount Billing Line: ").append(_line).toString());
		
		    // The shared billing buffer is created on first use and then appended to by later
		    // calls.
		    if (_sam.T_Manager.UPBbilling == null) {
		        _sam.T_Manager.UPBbilling = new EftBilling();
		    }
		
		    _sam.T_Manager.UPBbilling.add(_line, 0, 0, 0, 0);
		}
		
		/**
		 * Asks for confirmation with customer, card, amount, available credit and limit, then
		 * writes billing lines. Nothing is posted to the fidelity service here.
		 */
		public String handlePayment(int _amount)
		{
		    try {
		        String _htmlMsg = new StringBuilder("<b>Cliente:</b> ").append(customerName).append("<br/>")
						.append("<b>Carta:</b> ").append(accountNo).append("<br/><br/>")
						.append("<b>Ammontare:</b> &euro;").append(_sam.formatCurrency.getFormatted(_amount)).append("<br/><br/>")
						.append("<b>Credito Disponibile:</b>  &euro;").append(_sam.formatCurrency.getFormatted(getAvailableCredit())).append("<br/>")
		                .append("<b>Limite Credito:</b>  &euro;").append(_sam.formatCurrency.getFormatted(creditLimit)).append("<br/>")
		                .toString();
		
		        if (!_sam.AreYouSure("Conferma Pagamento", _htmlMsg)) {
		            return null;
		        }
		
		        addPaymentBilling(_amount);
		
		        return "done";
		
		    } catch (Exception e) {
		        // Any failure while building the message or billing lines is logged, and the
		        // method returns null.
		        BaseElvis.logger.logException(e);
		    }
		
		    return null;
		}
		
		private void printTLBalanceReceipt()
		{
		};
		
		private void addPaymentBilling(int _paymentAmount)
		{
			// The balances are worked out as if the payment were already applied, since the loaded
			// figures predate it: limit 50000, spent 10000 and payment 2500 give spent 12500 and
			// available 37500.
			String _creditPayed = "EUR " + _sam.formatCurrency.getFormatted(_paymentAmount);
		    String _creditLimit = "EUR " + _sam.formatCurrency.getFormatted(creditLimit);
		    String _creditSpent = "EUR " + _sam.formatCurrency.getFormatted(creditSpent + _paymentAmount);
		    String _creditAvailable = "EUR " + _sam.formatCurrency.getFormatted(getAvailableCredit() - _paymentAmount);
		
		    addBillingLine(" ");
		    addBillingLine("Pagamento con Credito");
		    addBillingLine(" ");
		    addBillingLine(new StringBuilder("Cliente: ").append(customerName).toString());
		    addBillingLine(new StringBuilder("Carta: ").append(accountNo).toString());
		    addBillingLine(" ");
		    addBillingLine(new StringBuilder("Utilizzato: ").append(_creditPayed).toString());
		    addBillingLine(" ");
		    addBillingLine(" ");
		    addBillingLine("FIRMA ____________________________");
		    addBillingLine(" ");
		    addBillingLine(new StringBuilder("Credit Disponibile: ").append(_creditAvailable).toString());
		    addBillingLine(new StringBuilder("Credito Utilizzato: ").append(_creditSpent).toString());
		    addBillingLine(new StringBuilder("Limite Credito: ").append(_creditLimit).toString());
		    addBillingLine("");
		}
		
		private void addDepositBilling(int _depositAmount)
		{
		    String _creditLimit;
		    String _creditSpent;
		    String _creditAvailable;
		
		    // Reloads from the service; the load result is not checked, so on failure the
		    // previously held figures are printed.
		    loadAccount();
		
		    _creditLimit = "EUR " + _sam.formatCurrency.getFormatted(creditLimit);
		    _creditSpent = "EUR " + _sam.formatCurrency.getFormatted(creditSpent);
		    // The reloaded balance already includes the deposit posted to the server.
		    _creditAvailable = "EUR " + _sam.formatCurrency.getFormatted(getAvailableCredit());
		
		    addBillingLine(" ");
		    addBillingLine("Ricarica Credito");
		    addBillingLine(" ");
		    addBillingLine(new StringBuilder("Cliente: ").append(customerName).toString());
		    addBillingLine(new StringBuilder("Carta: ").append(accountNo).toString());
		    addBillingLine(" ");
		    addBillingLine(" ");
		    addBillingLine("FIRMA ____________________________");
		    addBillingLine(" ");
		    addBillingLine(new StringBuilder("Credit Disponibile: ").append(_creditAvailable).toString());
		    addBillingLine(new StringBuilder("Credito Utilizzato: ").append(_creditSpent).toString());
		    addBillingLine(new StringBuilder("Limite Credito: ").append(_creditLimit).toString());
		    addBillingLine("");
		}
     };
