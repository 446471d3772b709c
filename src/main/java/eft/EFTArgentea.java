/*
 * Runs payment, meal-voucher, top-up, gift-card, prepaid-card and totals operations through the
 * Argentea native libraries for a POS terminal. Each public operation sends one native request and
 * then blocks in waitOPResult. That method polls the matching status call, sleeping one second
 * between tries, and turns status codes into callback messages, billing and final responses. The
 * requests and polls share the _szTicket buffer, the cassa code and _posId. The constructor loads
 * configuration, and open must then set the callback and load the libraries, because every result
 * is delivered through that callback.
 */
package eft;

import eft.utils.ArgenteaEMV;
import eft.utils.ArgenteaGiftCard;
import eft.utils.ArgenteaMobileCredit;
import eft.utils.ArgenteaOPType;
import eft.utils.ArgenteaParser;
import eft.utils.ArgenteaPayment;
import eft.utils.ArgenteaPrepaidCard;
import eft.utils.ArgenteaStatus;
import eft.utils.ArgenteaTotals;
import eft.utils.GetDatiOperBP;
import eft.utils.OperationResult;

import zenvifen.BaseElvis;
import zenvifen.LoadPropFromDb;

import it.lorralia.argentea.nativeInterface.LibArgentea;
import it.lorralia.argentea.nativeInterface.LibArgenteaGiftCard;
import it.lorralia.argentea.nativeInterface.LibArgenteaRicariche;

import java.io.File;
import java.io.IOException;

public class EFTArgentea implements EftTermIF {

	/**
	 * Fixed four-character code passed to RichiestaPIN and to every status and error call that is
	 * keyed by cassa rather than by ticket (top-ups, gift cards, prepaid cards).
	 */
	private char[] 				_codCassa_DEPR = "0001".toCharArray();

	/**
	 * Set only by open; every result path dereferences it, so calling an operation before open
	 * throws NullPointerException.
	 */
	private EftCallbackIF 		_callback;
	/**
	 * Per-instance guard, so each instance loads the native libraries at most once through
	 * initialize.
	 */
	private boolean 			_libLoaded = false;

	/**
	 * Static, so it is shared by all instances: initialize resets it through close before loading,
	 * and close clears it.
	 */
	static boolean 				_connected = false;

	/**
	 * Static, so a value set through EnableBilling on one instance is seen by every instance.
	 */
	static boolean 				_billingEnabled = true;
	/**
	 * Ticket buffer handed to each native request and then to the status, error-number and billing
	 * calls, which tie those calls to the same operation. The meal-voucher methods replace it with
	 * a fresh array before their requests, and later operations then use that new array.
	 */
	private char[] 				_szTicket = new char[11];

	/**
	 * Holds -1 until a payment method stores its tid here. Totals reads it, and Coverflex status
	 * polling turns it into text.
	 */
	private int 				_posId = -1;
	
	
	
	/**
	 * Echoed unchanged into the success responses built in this class, together with the three
	 * fields below.
	 */
	private String _PAN;
	private String _STAN;
    private int cardType;
    private String acquirerId;
	
	
	
	/**
	 * Loads configuration from the database at construction, so EFTArgenteaConfig values are ready
	 * before open is called.
	 */
	public EFTArgentea() {
		loadConfig();
	}

	/**
	 * The address, port, terminal and register arguments are not used; only the callback is kept
	 * before the native libraries are loaded.
	 */
	public void open(EftCallbackIF Callback, String IP_Addr,
			 int IPPort, int termid, int regid) throws IOException {

		BaseElvis.logger.info("EFT Argentea Open : " + Callback);
		
		_callback = Callback;
		initialize();
	}

	public void ResendResult() throws IOException {
		
	}

	/**
	 * Requests EFT totals and then BPE totals, and answers through the callback with one combined
	 * result. The third flag starts true and is not changed here, so the outcome depends on the
	 * two native steps only.
	 */
	public void Totals() throws IOException {
		
		boolean _eftTotalsResult = false;
		boolean _emvTotalsResult = false;
		boolean _pmvTotalsResult = true;
		
		BaseElvis.logger.info("ArgenteaTotals START");


		// Effettuo la richiesta totali EFT
		BaseElvis.logger.info("ArgenteaTotals WAIT for result of RichiestaTotali...");
		// Sends the current _posId, which is still -1 if no payment method has run on this
		// instance.
		LibArgentea.RichiestaTotali(_posId, "".toCharArray(), false);
		// EFT_TOTALS is polled with LibArgentea.GetStato; status 109 prints the EFT totals billing
		// and ends the wait with true.
		_eftTotalsResult = waitOPResult(ArgenteaOPType.EFT_TOTALS, -1, -1, null, null, -1);

		// procedendo solo se il precedente invio è avvenuto correttamente
		if(_eftTotalsResult){
			
			// Short pause between the two totals requests; the BPE request is sent only after the
			// EFT totals succeeded.
			try { Thread.sleep(300); } catch (Exception e) {}
			
			BaseElvis.logger.info("ArgenteaTotals SUCCESS for RichiestaTotali!");
			
			BaseElvis.logger.info("ArgenteaTotals WAIT for result of TotaliBPE...");
			LibArgentea.TotaliBPE(_szTicket);
			// EFT_EMV_TOTALS uses the same GetStato poll, and status 109 prints the BPE totals
			// billing.
			_emvTotalsResult = waitOPResult(ArgenteaOPType.EFT_EMV_TOTALS, -1, -1, null, null, -1);
			
			if(_emvTotalsResult){
				BaseElvis.logger.info("ArgenteaTotals SUCCESS for TotaliBPE!");
				
			}

		}


		// Check finale
		if(_eftTotalsResult == true && _emvTotalsResult == true && _pmvTotalsResult == true){
			// Reports success with totalAmount -1, because totals carry no transaction amount.
			_callback.response(0, 
    		"Transazione eseguita!",  // messaggio finale
    		_PAN,             // pan
    		"1",              // expiryDate
    		null,             // panSequence
    		"TEST TEST",      // brand
    		cardType,         // cardType
    		acquirerId,       // acquirerId
    		_STAN,            // rrn OPERATION ID
    		0,            // thid
    		-1                // totalAmount
    		);

		} else {

			// When a step failed, waitOPResult has already sent its own error response before this
			// one is sent.
			_callback.response(1, 
	    		"Operazione fallita!",  // messaggio finale
	    		_PAN,             // pan
	    		"1",              // expiryDate
	    		null,             // panSequence
	    		"TEST TEST",      // brand
	    		cardType,         // cardType
	    		acquirerId,       // acquirerId
	    		_STAN,            // rrn OPERATION ID
	    		0,            // thid
	    		-1                // totalAmount
	    		);
		}


		BaseElvis.logger.info("PaymentArgentea END!");
	}

	public void PosStatus() throws IOException {
		
	}

	public void EnableBilling(boolean enable) throws IOException {
		// Only stores the static flag.
		_billingEnabled = enable;
	}

	/**
	 * Only clears the connection flag; the native libraries stay loaded and _libLoaded stays true.
	 */
	public void close() {
		BaseElvis.logger.info("##Argentea CLosing comm. ");
		_connected = false;
	}

	public void Select(int option) throws IOException {
		
	}

	public void PanChecked(PanResult panres) throws IOException {
		
	}

	public void Refund(int amount) throws IOException {
		
	}

	public void Void() throws IOException {
	}

	public void PPinit() throws IOException {
		
	}

	/**
	 * Sends no cancel request to the native library: it clears the connection flag and tells the
	 * operator to cancel on the pinpad.
	 */
	public void Abort() throws IOException {		
		BaseElvis.logger.warning("ABORT INVOKED!!! try close and send message back to SAM to abort from pinpad");
		close();
		_callback.message("Utilizzare tasto annulla da pinpad");
	}

	
	/**
	 * Sends a card payment and waits for its result. The boolean return of the wait is dropped, so
	 * the outcome reaches the caller only through the callback responses that waitOPResult sends.
	 */
	@Override
	public void PaymentArgentea(int amount, int xact, int tid, boolean isBpe) throws IOException {
		// Stored before the request so that later Totals calls use this terminal id.
		_posId = tid;
		
		BaseElvis.logger.info("PaymentArgentea START:");
		BaseElvis.logger.info("  PaymentArgentea Amount: " + amount);
		BaseElvis.logger.info("  PaymentArgentea XACT: " + xact);
		BaseElvis.logger.info("  PaymentArgentea POS ID: " + _posId);
		
		
		// Invio richiesta pagamento
		LibArgentea.Pagamento(xact, 0, amount, 150, _szTicket);

		BaseElvis.logger.info("PaymentArgentea WAIT for result...");
		// PAYMENT ends on status 105 or 107, each of which sends billing and a response carrying
		// the requested amount.
		waitOPResult(ArgenteaOPType.PAYMENT, amount, xact, null, null, -1);
		BaseElvis.logger.info("PaymentArgentea END!");
	}   

	/**
	 * Sends a Satispay QR-code payment through PagamentoADV and polls it as PAYMENT, so it gets
	 * the same GetStato polling and the same 105/107 handling as a card payment.
	 */
	@Override
	public void PaymentSatispay(int amount, int maxAmountEMV, int xact, int tid, boolean isBpe) throws IOException {

		_posId = tid;
		
		BaseElvis.logger.info("PaymentSatispay START:");
		BaseElvis.logger.info("  PaymentSatispay Amount: " + amount);
		BaseElvis.logger.info("  PaymentSatispay MaxAmountEMV`: " + maxAmountEMV);
		BaseElvis.logger.info("  PaymentSatispay XACT: " + xact);
		BaseElvis.logger.info("  PaymentSatispay POS ID: " + _posId);
		
		boolean _enableEMV = (maxAmountEMV > 0) ? true : false;
		
		// Invio richiesta pagamento
		LibArgentea.PagamentoADV(
				ArgenteaPayment.TYPE_SATISPAY_QRCODE, 
				new Long(amount), 
				"".toCharArray(), 
				"".toCharArray(), 
				"".toCharArray(), 
				_szTicket
				);

		BaseElvis.logger.info("PaymentSatispay WAIT for result...");
		waitOPResult(ArgenteaOPType.PAYMENT, amount, xact, null, null, -1);
		BaseElvis.logger.info("PaymentSatispay END!");
	}

	/**
	 * Sends a hybrid BPE payment with the full amount and maxAmountEMV, and polls it as
	 * PAYMENT_COVERFLEX. Status 107 sends coverflexResponse with the coupon and card split read
	 * from ArgenteaPayment, while 104/110 send a failed coverflexResponse.
	 */
	@Override
	public void PaymentCoverflex(int amount, int maxAmountEMV, int xact, int tid, boolean isBpe) throws IOException {

		char[] _empty = "".toCharArray();
		
		// Must be set before waiting, because GetStatoChiBPE is keyed by this id as text; for
		// example, tid 7 is sent as "7".
		_posId = tid;
		
		BaseElvis.logger.info("PaymentCoverflex START:");
		BaseElvis.logger.info("  PaymentCoverflex Amount: " + amount);
		BaseElvis.logger.info("  PaymentCoverflex MaxAmountEMV`: " + maxAmountEMV);
		BaseElvis.logger.info("  PaymentCoverflex XACT: " + xact);
		BaseElvis.logger.info("  PaymentCoverflex POS ID: " + _posId);
		
		
		// Invio richiesta pagamento
		LibArgentea.PaymentHybridBPE(
				Integer.toString(_posId).toCharArray(), 
				new Long(amount), 
				new Long(maxAmountEMV), 
				1, 
				_empty, 
				_empty, 
				_empty, 
				_szTicket
				);

		
		BaseElvis.logger.info("PaymentCoverflex WAIT for result...");
		waitOPResult(ArgenteaOPType.PAYMENT_COVERFLEX, amount, xact, null, null, -1);
		BaseElvis.logger.info("PaymentCoverflex END!");
	}   

	/**
	 * Meal-voucher flow: it makes sure a progressive exists, opens a ticket with OpenTicketBC,
	 * sends DematerializzazioneBP, and lets waitOPResult close the ticket and advance the
	 * progressive. The dematerialization is skipped when the open step fails.
	 */
	public void UPBPaperMealService(int _xact, int _amount, String _code, long _mealVoucherProgressive) throws IOException {

		// A progressive of -1 triggers a realignment; after a send that succeeds it becomes 1, and
		// otherwise it stays -1.
		_mealVoucherProgressive = checkProgressives(_mealVoucherProgressive);



		
		BaseElvis.logger.info("PMV Payment START:");
		BaseElvis.logger.info("  PMV Payment Amount: " + _amount);
		BaseElvis.logger.info("  PMV Payment XACT: " + _xact);
		BaseElvis.logger.info("  PMV Payment CODE: " + _code);
		BaseElvis.logger.info("  PMV Payment PROGRESSIVE: " + _mealVoucherProgressive);


		// The receipt code is the transaction number as text, so xact 42 gives "42". waitOPResult
		// derives the same value again for CloseTicketBC.
		char[] _codScontrino = (_xact + "").toCharArray();
		// TODO: gestire la code device da config
		char[] _codDevice = "1234567890".toCharArray();



		// Apertura Ticket PMV
		BaseElvis.logger.info("PMV Payment OpenTicketBC...");
		// If the open fails or its wait does not succeed, the dematerialization is not sent.
		int openResult = LibArgenteaGiftCard.OpenTicketBC(_mealVoucherProgressive, _codScontrino, _codDevice, _szTicket);
		// A non-zero send result is only logged here; the wait below still runs in either case.
		if(openResult != 0){
			BaseElvis.logger.severe("ERROR on PMV Payment OpenTicketBC!");			
		} else {
			BaseElvis.logger.info("PMV Payment OpenTicketBC: success!");
		}
		boolean _openSuccess = waitOPResult(ArgenteaOPType.OPEN_TICKET_BC, _amount, _xact, _code, null, _mealVoucherProgressive);
		// On every false return for OPEN_TICKET_BC, waitOPResult has already sent a failure
		// response. That is why a response is sent here only when the wait succeeded but the send
		// itself failed, so exactly one failure response reaches the callback.
		if(openResult != 0 || !_openSuccess){
			if(_openSuccess){
				_callback.response(1, "Transazione Fallita!", null, null, null, null, 0, null, null, 0, 0);
			}
			return;
		}


		// Attesa apertura buoni cartacei
		try { Thread.sleep(300); } catch (Exception e) {}





		// PARAMETRI DI INPUT PER LA DEMATERIALIZZAZIONE
		String _inputParam = "";
		// Fields are joined as KEY=value followed by "-". For example, code "ABC", progressive 5
		// and xact 42 give "COUP_CODE=ABC-PROG=5-CASSA=" + RUPP +
		// "-COD_DEV=1234567890-COD_SCON=42-RFU_1=-RFU_2=-".
		_inputParam += "COUP_CODE=" + _code + "-"; // passo il barcode del buono pasto
		_inputParam += "PROG=" + _mealVoucherProgressive + "-"; // passo il progressivo PMV da pos

		// RUPP comes from EFTArgenteaConfig, which loadConfig fills from the database when loading
		// succeeds.
		_inputParam += "CASSA=" + EFTArgenteaConfig.RUPP + "-"; // codice cassa

		_inputParam += "COD_DEV=1234567890-"; // codice device (10 cifre) 

		_inputParam += "COD_SCON=" + _xact + "-"; 
		_inputParam += "RFU_1=" + "-";
		_inputParam += "RFU_2=" + "-";




		// A fresh ticket buffer replaces the shared field before the dematerialization, and
		// DEMAT_PMV then polls LibArgenteaGiftCard.GetStato with this new array.
		_szTicket = new char[11];
		//######### INVIO PMV!!!! ###############
		LibArgenteaGiftCard.DematerializzazioneBP(_inputParam.toCharArray(), _szTicket);
		BaseElvis.logger.info("PMV Payment [" + _inputParam + "] WAIT for result...");
		// On status 107 the wait advances the progressive twice and closes the ticket; on error
		// statuses it closes the ticket with the unchanged progressive.
		waitOPResult(ArgenteaOPType.DEMAT_PMV, _amount, _xact, _code, null, _mealVoucherProgressive);
		BaseElvis.logger.info("PMV Payment END!");
	}

	/**
	 * Reverses a meal-voucher payment. It builds the same KEY=value- parameter string as
	 * UPBPaperMealService, but sends it without opening a ticket first.
	 */
	public void UPBPaperMealServiceReverse(int _xact, int _amount, String _code, long _mealVoucherProgressive) throws IOException {

		_mealVoucherProgressive = checkProgressives(_mealVoucherProgressive);


		BaseElvis.logger.info("PMV Reverse START:");
		BaseElvis.logger.info("  PMV Reverse Amount: " + _amount);
		BaseElvis.logger.info("  PMV Reverse XACT: " + _xact);
		BaseElvis.logger.info("  PMV Reverse CODE: " + _code);
		BaseElvis.logger.info("  PMV Reverse PROGRESSIVE: " + _mealVoucherProgressive);


		// PARAMETRI DI INPUT PER LO STORNO
		String _inputParam = "";
		_inputParam += "COUP_CODE=" + _code + "-"; // passo il barcode del buono pasto
		_inputParam += "PROG=" + _mealVoucherProgressive + "-"; // passo il progressivo PMV da pos

		_inputParam += "CASSA=" + EFTArgenteaConfig.RUPP + "-"; // codice cassa

		_inputParam += "COD_DEV=1234567890-"; // codice device (10 cifre) 

		_inputParam += "COD_SCON=" + _xact + "-"; 
		_inputParam += "RFU_1=" + "-";
		_inputParam += "RFU_2=" + "-";



		_szTicket = new char[11];
		LibArgenteaGiftCard.ReverseTransactionDBP(_inputParam.toCharArray(), _szTicket);
		BaseElvis.logger.info("PMV Reverse [" + _inputParam + "] WAIT for result...");
		// REVERSE_PMV on status 107 adds one to the progressive, pushes it with SetPMVProgressive
		// and reports success with amount 0. For example, progressive 8 becomes 9.
		waitOPResult(ArgenteaOPType.REVERSE_PMV, _amount, _xact, _code, null, _mealVoucherProgressive);
		BaseElvis.logger.info("PMV Reverse END!");
	}

	/**
	 * Sends an electronic meal-voucher payment with PaymentBPE. Its failures are reported with
	 * return code -1 rather than 1, and success reports ArgenteaEMV.totalEMVAmount instead of the
	 * requested amount.
	 */
	public void UPBElectronicMealService(int _xact, int _amount) throws IOException {

		BaseElvis.logger.info("EMV Payment START:");
		BaseElvis.logger.info("  EMV Payment Amount: " + _amount);
		BaseElvis.logger.info("  EMV Payment XACT: " + _xact);


		LibArgentea.PaymentBPE(_amount, "".toCharArray(), _szTicket);
		BaseElvis.logger.info("EMV Payment WAIT for result...");
		waitOPResult(ArgenteaOPType.PAYMENT_EMV, _amount, _xact, null, null, -1);
		BaseElvis.logger.info("EMV Payment END!");
	}

	public void UPBOnlineRecharge(int xact, int amt, String EAN, String PhoneNum) throws IOException {

	}

	public void UPBOfflineRecharge(int xact, int amt, String EAN, String PhoneNum) throws IOException {
		
		
	}

	/**
	 * Makes no native call: it always answers code 0 with "CONFIRM OK!".
	 */
	public void UPBConfirm(int xact,String opid, boolean confirm) throws IOException {
		_callback.response(0, "CONFIRM OK!",
				null, null, null, null, 0, null, null, 0, 0);
	}

	public void askLastBilling() throws IOException {
		
	}

	/**
	 * Sends VoidBPE for the amount and polls REFUND_EMV with LibArgenteaGiftCard.GetStato. Status
	 * 107 ends the loop, but waitOPResult has no REFUND_EMV branch there, so no billing or
	 * response is produced on that path.
	 */
	@Override
	public void RefundEMV(int _amount) throws IOException {

		BaseElvis.logger.info("RefundEMV START:");
		BaseElvis.logger.info("  RefundEMV Amount: " + _amount);

		LibArgentea.VoidBPE(_amount, "".toCharArray(), _szTicket);
		BaseElvis.logger.info("RefundEMV WAIT for result...");
		waitOPResult(ArgenteaOPType.REFUND_EMV, _amount, -1, null, null, -1);
		BaseElvis.logger.info("RefundEMV END!");
	}

	public void Payment(int amt) throws IOException {
		
	}

	public void OnlineItemConfirm(String networkId, String productId, int amt)
			throws IOException {
		
	}

	public void PaymentCeliachia(int amount, int xact_num) {
		
	}

	public void Payment88(int amount, int cardType, int discountableAmt) throws IOException {
		
	}

	public void PaymentConadCard(int amount, int discountableAmt, int discountLimit) throws IOException {
		
	}

	public void CashBackPayment(int amount, int cash) {
		
	}

	/**
	 * Attiva la richiesta per effettuare la ricarica di un telefono cellulare
	 * @throws IOException 
	 */
	@Override
	public void MobileCreditActivation(int _amount, String _code, String _serialNo) throws IOException {

		// The code argument is not sent with RichiestaPIN; it is used later, when waitOPResult
		// sends ConfermaRicarica on status 105.
		BaseElvis.logger.info("MobileCreditActivation START:");
		BaseElvis.logger.info("  MobileCreditActivation Amount: " + _amount);
		BaseElvis.logger.info("  MobileCreditActivation Code: " + _code);
		BaseElvis.logger.info("  MobileCreditActivation S/N: " + _serialNo);

		LibArgenteaRicariche.RichiestaPIN(_codCassa_DEPR, 0, _serialNo.toCharArray(), _amount, _szTicket);
		BaseElvis.logger.info("MobileCreditActivation WAIT for result...");
		// The wait keeps polling after 105 until 107, which prints the top-up billing and calls
		// OnlineItemConfirmResponse.
		waitOPResult(ArgenteaOPType.MOBILE_CREDIT_ACTIVATION, _amount, -1, _code, null, -1);
		BaseElvis.logger.info("MobileCreditActivation END!");
	}

	/**
	 * Attiva una tessera prepaid. Operazione in due fasi (TEST + REAL)
	 */
	public void PrepaidCardActivation(int _amount, String _code, String _serialNo) throws IOException {
		
		BaseElvis.logger.info("PrepaidCardActivation START:");
		BaseElvis.logger.info("  PrepaidCard Amount: " + _amount);
		BaseElvis.logger.info("  PrepaidCard Code: " + _code);
		BaseElvis.logger.info("  PrepaidCard S/N: " + _serialNo);

		// INVIO RICHIESTA TEST ATTIVAZIONE PREPAIDCARD
		LibArgenteaGiftCard.GiftCardActivation(_amount, 1, _code.toCharArray(), _serialNo.toCharArray(), _szTicket);
		BaseElvis.logger.info("PrepaidCardActivation CHECK: WAIT for result...");
		boolean success = waitOPResult(ArgenteaOPType.PREPAID_CARD_ACTIVATION, _amount, -1, _code, _serialNo, -1);
		BaseElvis.logger.info("PrepaidCardActivation CHECK: END!");
		// INVIO RICHIESTA RICARICA REALE (se il test è andato a buon fine)
		if(success){
			// Reuses the shared ticket buffer from the first phase; its own status 107 prints the
			// prepaid billing and confirms the item.
			LibArgenteaGiftCard.GiftCardActivation(_amount, 0, _code.toCharArray(), _serialNo.toCharArray(), _szTicket);
			BaseElvis.logger.info("PrepaidCardActivation REAL: WAIT for result...");
			success = waitOPResult(ArgenteaOPType.PREPAID_CARD_ACTIVATION, _amount, -1, _code, _serialNo, -1);
			BaseElvis.logger.info("PrepaidCardActivation REAL: END!");
		}

	}

	/**
	 * Richiesta di attivazione gift card. Operazione in due fasi (TEST + REAL)
	 * 
	 * @throws IOException
	 */
	public void GiftCardActivation(int _amount, String _code, String _serialNo) throws IOException {

		BaseElvis.logger.info("GiftCardActivation START:");
		BaseElvis.logger.info("  GiftCard Amount: " + _amount);
		BaseElvis.logger.info("  GiftCard Code: " + _code);
		BaseElvis.logger.info("  GiftCard S/N: " + _serialNo);


		// INVIO RICHIESTA TEST ATTIVAZIONE GIFT CARD
		LibArgenteaGiftCard.Attivazione(_amount, 1, _code.toCharArray(), _serialNo.toCharArray());
		BaseElvis.logger.info("GiftCardActivation CHECK WAIT for result...");
		boolean success = waitOPResult(ArgenteaOPType.GIFT_CARD_ACTIVATION, _amount, -1, _code, _serialNo, -1);
		BaseElvis.logger.info("GiftCardActivation CHECK END!");
		// INVIO RICHIESTA RICARICA REALE (se il test è andato a buon fine)
		if(success){			
			// Sent only after the first phase returned true. When either phase ends on status 107,
			// billing is printed and OnlineItemConfirmResponse(0) is sent.
			LibArgenteaGiftCard.Attivazione(_amount, 0, _code.toCharArray(), _serialNo.toCharArray());
			BaseElvis.logger.info("GiftCardActivation REAL WAIT for result...");
			success = waitOPResult(ArgenteaOPType.GIFT_CARD_ACTIVATION, _amount, -1, _code, _serialNo, -1);
			BaseElvis.logger.info("GiftCardActivation REAL END!");
		}

	}


	/**
	 * Richiesta di pagamento tramite prepaidCard.
	 * @throws IOException 
	 */
	public void PrepaidCardPayment(int _amount, String _serialNo) throws IOException {
		
		// Reads the card balance first, then pays the smaller of the balance and the requested
		// amount in a test phase followed by a real phase. The variable stays -1 if the balance
		// step fails, and nothing is then sent.
		int _amountToPay = -1;
		BaseElvis.logger.info("PrepaidCardPayment START:");
		BaseElvis.logger.info("  PrepaidCard S/N: " + _serialNo);



		// INVIO RICHIESTA DEL BALANCE
		BaseElvis.logger.info("PrepaidCardBalance CHECK WAIT for result...");
		// The serial number is passed for both string arguments. On status 107 the wait stores the
		// result in ArgenteaPrepaidCard.prepaidCardBalance and returns false when that value is
		// -1.
		LibArgenteaGiftCard.GiftCardBalance(_serialNo.toCharArray(), _serialNo.toCharArray(), _szTicket);
		boolean _balanceSuccess = waitOPResult(ArgenteaOPType.PREPAID_CARD_BALANCE, -1, -1, null, _serialNo, -1);
		BaseElvis.logger.info("PrepaidCardBalance CHECK END!");
		
		// if operation success:
		if(_balanceSuccess){
			
			// Amount to pay
			if(ArgenteaPrepaidCard.prepaidCardBalance >= _amount){
				_amountToPay = _amount;
			} else {
				_amountToPay = ArgenteaPrepaidCard.prepaidCardBalance;
			}
			
			char[] _pin = "0000000000000".toCharArray(); // 13 zeri!
			char[] _infoAggiuntive = "".toCharArray();


			// INVIO RICHIESTA TEST DEL PAGAMENTO
			LibArgenteaGiftCard.GiftCardPayment(_amountToPay, 1, _pin, _serialNo.toCharArray(), _infoAggiuntive, _szTicket);
			BaseElvis.logger.info("PrepaidCardPayment CHECK WAIT for result...");
			boolean _testPaySuccess = waitOPResult(ArgenteaOPType.PREPAID_CARD_PAYMENT, _amountToPay, -1, null, _serialNo, -1);
			BaseElvis.logger.info("PrepaidCardPayment CHECK END!");

			// if testing operation success:
			if(_testPaySuccess){

				// INVIO RICHIESTA DEL PAGAMENTO REALE
				LibArgenteaGiftCard.GiftCardPayment(_amountToPay, 0, _pin, _serialNo.toCharArray(), _infoAggiuntive, _szTicket);
				BaseElvis.logger.info("PrepaidCardPayment REAL WAIT for result...");
				// The result of the real phase is not used here; on status 107 waitOPResult prints
				// the billing and sends the success response with the capped amount.
				waitOPResult(ArgenteaOPType.PREPAID_CARD_PAYMENT, _amountToPay, -1, null, _serialNo, -1);
				BaseElvis.logger.info("PrepaidCardPayment REAL END!");
			}

		}
	}

	/**
	 * Verifica il saldo disponibile su una tessera prepaid
	 */
	public void PrepaidCardBalance(String _serialNo) throws IOException {

		BaseElvis.logger.info("PrepaidCardBalance START:");
		BaseElvis.logger.info("  PrepaidCard S/N: " + _serialNo);


		// INVIO RICHIESTA DEL BALANCE
		BaseElvis.logger.info("PrepaidCardBalance CHECK WAIT for result...");
		LibArgenteaGiftCard.GiftCardBalance(_serialNo.toCharArray(), _serialNo.toCharArray(), _szTicket);
		boolean _balanceSuccess = waitOPResult(ArgenteaOPType.PREPAID_CARD_BALANCE, -1, -1, null, _serialNo, -1);
		BaseElvis.logger.info("PrepaidCardBalance CHECK END!");

		// if operation success:
		if(_balanceSuccess){

			_callback.message("SCARICO LOG GIFT CARD...");
			// processBalanceBilling runs a second time here: waitOPResult already called it on
			// status 107 but dropped the billing, and this call sends it.
			_callback.billing(ArgenteaPrepaidCard.processBalanceBilling());
			if(ArgenteaPrepaidCard.prepaidCardBalance == -1){
				_callback.PrepaidCardBalanceResponse(-1, "ERRORE! BALANCE PREPAIDCARD NON DISPONIBILE!");
			}
			else {
				
				// The balance is formatted by BillingLine.getFormattedAmount, and " EUR" is added
				// after it.
				String _amount = BillingLine.getFormattedAmount(ArgenteaPrepaidCard.prepaidCardBalance) + " EUR";
				_callback.PrepaidCardBalanceResponse(0, _amount);
			}
		}
	}

	/**
	 * Richiesta di pagamento tramite giftcard
	 */
	public void GiftCardPayment(int amount, String gifCardCode) throws IOException {
		BaseElvis.logger.info("GiftCardPayment START...");
		try { Thread.sleep(3000); } catch (Exception e) {}
		BaseElvis.logger.info("GiftCardPayment END!");
	}


	/**
	 * GESTORE RISPOSTE ARGENTEA
	 * @param _opType
	 * @return
	 * @throws IOException 
	 */
	private boolean waitOPResult(int _opType, int _amount, int _xact, String _code, String _serialNo, long _mealVoucherProgressive) throws IOException{

		boolean _operationCompleted = false;
		boolean _confirmSent = false;
		int _retryCount = 0;
		// Filled only by GetIdOperazione in the top-up confirmation step, and later passed to the
		// top-up and prepaid payment billing.
		char[] _idOperazione = new char[21];
		
		// pmv
		char[] _codScontrino = (_xact + "").toCharArray();
		// TODO: gestire la code device da config
		char[] _codDevice = "1234567890".toCharArray();
		
		// Initial pause before the first status read after the request was sent.
		try { Thread.sleep(300); } catch (Exception e) {}



		do {
			
			int result = -1; 
			
			// Fresh buffers on each pass, so text from an earlier status or error read does not
			// carry over: 5 characters for status, 11 for the error number, 1000 for the long
			// error message.
			char[] _statusC = new char[5];
			char[] _errorMsgChar = new char[11];
			char[] _errorMsgCharLarge = new char[1000];



			// LETTURA STATO
			if(_opType == ArgenteaOPType.PAYMENT 
					|| _opType == ArgenteaOPType.PAYMENT_EMV 
					|| _opType == ArgenteaOPType.REFUND
					|| _opType == ArgenteaOPType.EFT_TOTALS
					|| _opType == ArgenteaOPType.EFT_EMV_TOTALS){
				
				// Ticket-based status read for card payments, EFT totals and BPE totals, with 0 as
				// the first argument, matching GetNumErrore below.
				result = LibArgentea.GetStato(0, _szTicket, _statusC);
				
			}

			if(_opType == ArgenteaOPType.PAYMENT_COVERFLEX){			
				// Coverflex status is keyed by the terminal id text as well as the ticket.
				result = LibArgentea.GetStatoChiBPE(Integer.toString(_posId).toCharArray(), _szTicket, _statusC);				
			}

			if(_opType == ArgenteaOPType.DEMAT_PMV
					|| _opType == ArgenteaOPType.REFUND_EMV
					|| _opType == ArgenteaOPType.REVERSE_PMV
					|| _opType == ArgenteaOPType.OPEN_TICKET_BC
					|| _opType == ArgenteaOPType.CLOSE_TICKET_BC
					|| _opType == ArgenteaOPType.RIALLINEAMENTO_DBP){
				
				// Gift-card library status for ticket-based voucher operations and for REFUND_EMV.
				result = LibArgenteaGiftCard.GetStato(_szTicket, _statusC);				
			}

			if(_opType == ArgenteaOPType.MOBILE_CREDIT_ACTIVATION){
				// Top-ups are polled by cassa code with no ticket.
				result = LibArgenteaRicariche.GetStatoRicarica(_codCassa_DEPR, _statusC);
			}

			if(_opType == ArgenteaOPType.GIFT_CARD_ACTIVATION 
					|| _opType == ArgenteaOPType.PREPAID_CARD_ACTIVATION
					|| _opType == ArgenteaOPType.PREPAID_CARD_BALANCE
					|| _opType == ArgenteaOPType.PREPAID_CARD_PAYMENT){
				// Gift and prepaid card operations are also polled by cassa code through the
				// gift-card library.
				result = LibArgenteaGiftCard.GetStatoRicarica(_codCassa_DEPR, _statusC);
			}

			// cleanString turns the fixed buffer into the text compared in the switch below.
			String _status = ArgenteaParser.cleanString(_statusC);
			BaseElvis.logger.severe("Argentea Status: <" + _status + "> - Argentea Result: <" + result + ">"); 



			// codici di errore della libreria
			if(result > 1000){				

				if(_opType == ArgenteaOPType.DEMAT_PMV){
					
					// A failed dematerialization still closes the ticket, using the progressive
					// the operation was started with, and waits for that close before reporting.
					int closeResult = LibArgenteaGiftCard.CloseTicketBC(_mealVoucherProgressive, _codScontrino, _codDevice, _szTicket);
					BaseElvis.logger.info("PMV Payment CloseTicketBC: " + closeResult);
					waitOPResult(ArgenteaOPType.CLOSE_TICKET_BC, _amount, _xact, _code, null, _mealVoucherProgressive);
			
				}



				// For example, result 1005 gives "[1005] " followed by the text that
				// ArgenteaStatus.getMsg returns for 1005.
				String _errorMsg = "[" + result + "] " + ArgenteaStatus.getMsg(result);		
				_callback.message(_errorMsg);
				BaseElvis.logger.severe("Argentea ERROR! Stato: <" + _status + "> - Argentea Result: <" + result + ">"); 
				int _returnCode = 1;
				// Electronic meal-voucher failures use code -1 instead of 1, the same rule the
				// 104/110 branch applies.
				if(_opType == ArgenteaOPType.PAYMENT_EMV){
					_returnCode = -1;
				}
				_callback.response(_returnCode, _errorMsg, null, null, null, null, 0, null, null, 0, 0);
				return false;
			}

			switch (_status) {

			// WAITING RESPONSE
			case "103":
				if(_opType == ArgenteaOPType.EFT_TOTALS){
					_callback.message("[" + _retryCount++ + "]" + " Richiesta Totali...");
				} else if(_opType == ArgenteaOPType.EFT_EMV_TOTALS){
					_callback.message("[" + _retryCount++ + "]" + " Richiesta Totali BPE...");
				} else if(_opType == ArgenteaOPType.OPEN_TICKET_BC){
					_callback.message("[" + _retryCount++ + "]" + " Apertura Ticket...");
				} else if(_opType == ArgenteaOPType.CLOSE_TICKET_BC){
					_callback.message("[" + _retryCount++ + "]" + " Chiusura Ticket...");
				} else if(_opType == ArgenteaOPType.RIALLINEAMENTO_DBP){
					_callback.message("[" + _retryCount++ + "]" + " Allineamento Ticket...");
				} else {
					_callback.message("[" + _retryCount++ + "]" + " Autorizzazione...");
				}
				
				break;

			// Status 105 ends the loop for PAYMENT and for the gift/prepaid test phases, which
			// lets the callers send their real phase. Top-ups instead send their confirmation once
			// and keep polling until 107.
			case "105":

				// TRANSAZIONE ACCETTATA E APPROVATA DALL'UTENTE
				if(_opType == ArgenteaOPType.PAYMENT){

					_operationCompleted = true;
					_callback.billing(ArgenteaPayment.processBilling(_szTicket));
					_callback.response(0, 
							"Transazione eseguita!",  // messaggio finale
							_PAN,             // pan
							"1",              // expiryDate
							null,             // panSequence
							"TEST TEST",      // brand
							cardType,         // cardType
							acquirerId,       // acquirerId
							_STAN,            // rrn OPERATION ID
							0,            // thid
							_amount                // totalAmount
							);


				}

				// TRANSAZIONE ACCETTATA E DA APPROVARE DA PARTE DELL'UTENTE
				if(_opType == ArgenteaOPType.MOBILE_CREDIT_ACTIVATION && !_confirmSent){

					// Prevents ConfermaRicarica from being sent again while later polls still
					// return 105.
					_confirmSent = true;
					_callback.message("ATTIVAZIONE RICARICA OK!");

					// ottengo l'id operazione
					LibArgenteaRicariche.GetIdOperazione(_codCassa_DEPR, _szTicket, _idOperazione);

					try { Thread.sleep(50); } catch (Exception e) {}					
					_callback.message("INVIO CONFERMA RICARICA...");

					LibArgenteaRicariche.ConfermaRicarica(_codCassa_DEPR, 0, _idOperazione, _code.toCharArray(), _amount);					
				}

				// TRANSAZIONE ACCETTATA E DA APPROVARE DA PARTE DELL'UTENTE
				if(_opType == ArgenteaOPType.GIFT_CARD_ACTIVATION){

					_operationCompleted = true;

					_callback.message("TEST ATTIVAZIONE GIFT CARD OK!");

					// The billing built here is discarded; the gift-card billing is printed again
					// and sent on status 107.
					ArgenteaGiftCard.processBilling(_amount, new char[0]);

					try { Thread.sleep(50); } catch (Exception e) {}					
					_callback.message("INVIO CONFERMA GIFT CARD...");
				}

				// TRANSAZIONE ACCETTATA E DA APPROVARE DA PARTE DELL'UTENTE
				if(_opType == ArgenteaOPType.PREPAID_CARD_ACTIVATION){

					_operationCompleted = true;

					_callback.message("TEST ATTIVAZIONE PREPAID CARD OK!");

					try { Thread.sleep(50); } catch (Exception e) {}					
					_callback.message("INVIO CONFERMA PREPAID CARD...");
				}

				// TRANSAZIONE ACCETTATA E DA APPROVARE DA PARTE DELL'UTENTE
				if(_opType == ArgenteaOPType.PREPAID_CARD_PAYMENT){

					_operationCompleted = true;

					_callback.message("TEST PAGAMENTO PREPAID CARD OK!");

					try { Thread.sleep(50); } catch (Exception e) {}					
					_callback.message("INVIO PAGAMENTO PREPAID CARD...");
				}

				break;

			// Status 107 always ends the loop. Types with their own branch below may return early,
			// and the rest fall through to return true.
			case "107":

				// TRANSAZIONE COMPLETATA

				_operationCompleted = true;

				if(_opType == ArgenteaOPType.PAYMENT){
					_callback.message("SCARICO LOG...");
					_callback.billing(ArgenteaPayment.processBilling(_szTicket));
					_callback.response(0, 
							"Transazione eseguita!",  // messaggio finale
							_PAN,             // pan
							"1",              // expiryDate
							null,             // panSequence
							"TEST TEST",      // brand
							cardType,         // cardType
							acquirerId,       // acquirerId
							_STAN,            // rrn OPERATION ID
							0,            // thid
							_amount                // totalAmount
							);          
				}

				if(_opType == ArgenteaOPType.PAYMENT_COVERFLEX){
					_callback.message("SCARICO LOG...");
					_callback.billing(ArgenteaPayment.processCoverflexBilling(_szTicket));
					_callback.coverflexResponse(
							0,
							"Transazione eseguita!",
							ArgenteaPayment.coverflexOperationId,
			    			ArgenteaPayment.coverflexTotalAmount,
			    			ArgenteaPayment.coverflexCouponAmount,
			    			ArgenteaPayment.coverflexCardAmount);
				}

				// SCARICO LOG BPE E MESSAGGIO
				if(_opType == ArgenteaOPType.PAYMENT_EMV){
					_callback.message("SCARICO LOG BPE...");

					_callback.billing(ArgenteaEMV.processBilling(_szTicket));
					_callback.response(0, 
							"Transazione eseguita!",  // messaggio finale
							_PAN,             // pan
							"1",              // expiryDate
							null,             // panSequence
							"TEST TEST",      // brand
							cardType,         // cardType
							acquirerId,       // acquirerId
							_STAN,            // rrn OPERATION ID
							0,            // thid
							ArgenteaEMV.totalEMVAmount                // totalAmount
							);
				}
				
				// STORNO PMV: AGGIORNO IL PROGRESSIVO
				if(_opType == ArgenteaOPType.REVERSE_PMV){
					// A successful reversal uses up one progressive; for example, 8 becomes 9
					// before the callback is told.
					_mealVoucherProgressive++;
					_callback.SetPMVProgressive(_mealVoucherProgressive);
					_callback.response(0, 
							"Pagemento Buono Pasto annullato con successo!",  // messaggio finale
							_PAN,             // pan
							"1",              // expiryDate
							null,             // panSequence
							"TEST TEST",      // brand
							cardType,         // cardType
							acquirerId,       // acquirerId
							_STAN,            // rrn OPERATION ID
							0,            // thid
							0                // totalAmount
							);
				}

				// SCARICO LOG PRODOTTO/PMV MOSTRO DATI BUONI...
				if(_opType == ArgenteaOPType.DEMAT_PMV){

					// The dematerialization uses up two progressives. Starting from 5, the
					// callback first gets 6, the ticket is closed with 6, and the callback then
					// gets 7.
					_mealVoucherProgressive++;
					_callback.SetPMVProgressive(_mealVoucherProgressive);
					
					_callback.message("SCARICO LOG BUONI CARTACEI...");

					// GetDatiOperBP gives the voucher status, issuer, description, success flag,
					// billing and value that are reported below.
					OperationResult _result = GetDatiOperBP.execute(_opType);
					_callback.message("[" + _result.status + "] BUONO " + _result.issuer + ": " + _result.description);

					int closeResult = LibArgenteaGiftCard.CloseTicketBC(_mealVoucherProgressive, _codScontrino, _codDevice, _szTicket);
					// The result of this nested wait for the close step is not used; the response
					// depends only on the dematerialization result.
					waitOPResult(ArgenteaOPType.CLOSE_TICKET_BC, _amount, _xact, _code, null, _mealVoucherProgressive);
					BaseElvis.logger.info("PMV Payment CloseTicketBC: " + closeResult);

					_mealVoucherProgressive++;
					_callback.SetPMVProgressive(_mealVoucherProgressive);
					
					if(!_result.success){
						_callback.response(1,"Transazione Fallita!", null, null, null, null,0, null, null, 0,0);				
					} else {
						_callback.billing(_result.billing);
						// Reports the voucher value from GetDatiOperBP rather than the requested
						// amount.
						_callback.response(0,"Transazione eseguita!", _PAN, "1", null, "TEST TEST", cardType, acquirerId, _STAN, 0, _result.value);
					}

					// Returning here skips the normal end of the loop, so the caller sees the
					// voucher success flag.
					return _result.success;
				}

				// SCARICO LOG RICARICA
				if(_opType == ArgenteaOPType.MOBILE_CREDIT_ACTIVATION){
					_callback.message("SCARICO LOG RICARICA...");
					_callback.billing(ArgenteaMobileCredit.processBilling(_amount, _idOperazione));
					_callback.OnlineItemConfirmResponse(0, "RICARICA ATTIVATA!");
				}

				// SCARICO LOG GIFT CARD
				if(_opType == ArgenteaOPType.GIFT_CARD_ACTIVATION){
					_callback.message("SCARICO LOG GIFTCARD...");
					_callback.billing(ArgenteaGiftCard.processBilling(_amount, new char[0]));
					_callback.OnlineItemConfirmResponse(0, "GIFT CARD ATTIVATA!");
				}

				// SCARICO LOG PREPAID CARD
				if(_opType == ArgenteaOPType.PREPAID_CARD_ACTIVATION){
					_callback.message("SCARICO LOG PREPAIDCARD...");
					_callback.billing(ArgenteaPrepaidCard.processBilling(_amount, new char[0]));
					_callback.OnlineItemConfirmResponse(0, "PREPAID CARD ATTIVATA!");
				}

				// LETTURA SALDO PREPAID CARD
				if(_opType == ArgenteaOPType.PREPAID_CARD_BALANCE){
					_callback.message("OTTENGO BALANCE PREPAIDCARD...");
					// The billing returned here is dropped; this call only refreshes
					// prepaidCardBalance, which PrepaidCardPayment and PrepaidCardBalance then
					// read.
					ArgenteaPrepaidCard.processBalanceBilling();
					if(ArgenteaPrepaidCard.prepaidCardBalance == -1){
						_callback.response(1, "ERRORE! BALANCE PREPAIDCARD NON DISPONIBILE!", null, null, null, null, 0, null, null, 0, 0);
						return false;
					} else {
						_callback.message("SALDO: " + BillingLine.getFormattedAmount(ArgenteaPrepaidCard.prepaidCardBalance));
						try { Thread.sleep(50); } catch (Exception e) {}
					}
				}

				// SCARICO LOG PAGAMENTO PREPAID CARD
				if(_opType == ArgenteaOPType.PREPAID_CARD_PAYMENT){
					_callback.message("SCARICO LOG PREPAIDCARD...");
					_callback.billing(ArgenteaPrepaidCard.processBilling(_amount, _idOperazione));
					_callback.response(0, 
							"Transazione eseguita!",  // messaggio finale
							_PAN,             // pan
							"1",              // expiryDate
							null,             // panSequence
							"TEST TEST",      // brand
							cardType,         // cardType
							acquirerId,       // acquirerId
							_STAN,            // rrn OPERATION ID
							0,            // thid
							_amount                // totalAmount
							);

				}
				
				// ESITO OPERAZIONE APERTURA/CHIUSURA TICKET
				if(_opType == ArgenteaOPType.OPEN_TICKET_BC || _opType == ArgenteaOPType.CLOSE_TICKET_BC){

					OperationResult _result = GetDatiOperBP.execute(_opType);
					_callback.message("[" + _result.status + "] " + _result.description);
					if(_opType == ArgenteaOPType.OPEN_TICKET_BC && !_result.success){
						_callback.response(1, "Transazione Fallita!", null, null, null, null, 0, null, null, 0, 0);
					}
					return _result.success;
				}
				
				// ESITO OPERAZIONE RIALLINEAMENTO PMV
				if(_opType == ArgenteaOPType.RIALLINEAMENTO_DBP){

					OperationResult _result = GetDatiOperBP.execute(_opType);
					_callback.message("[" + _result.status + "] ALLINEAMENTO: " + _result.description);
					return _result.success;
				}

				break;

			// Status 109 marks accounting operations as done; only the two totals types print
			// billing here.
			case "109":
				_operationCompleted = true;
				_callback.message("Operazione Contabile conclusa correttamente!");
				try { Thread.sleep(50); } catch (Exception e) {}

				// scarico log totali EFT / BPE
				if(_opType == ArgenteaOPType.EFT_TOTALS){
					_callback.message("SCARICO LOG TOTALI EFT...");
					_callback.billing(ArgenteaTotals.processEFTTotBilling(_szTicket));
				}
				if(_opType == ArgenteaOPType.EFT_EMV_TOTALS){
					_callback.message("SCARICO LOG TOTALI BPE...");
					_callback.billing(ArgenteaTotals.processEMVTotBilling(_szTicket));
				}

				break;
				

			// Both 104 and 110 are failures. The error number is read through the library that
			// matches the operation type, the result is reported once, and the method returns
			// false.
			case "104":
			case "110":
				_operationCompleted = true;
				if(_opType == ArgenteaOPType.PAYMENT
						|| _opType == ArgenteaOPType.EFT_TOTALS
						|| _opType == ArgenteaOPType.EFT_EMV_TOTALS){
				
					LibArgentea.GetNumErrore(0, _szTicket, _errorMsgChar);
				}

				// Coverflex failures answer with coverflexResponse code -1 and error billing, and
				// return before the generic error text is built.
				if(_opType == ArgenteaOPType.PAYMENT_COVERFLEX){
					_callback.message("SCARICO LOG...");
					_callback.billing(ArgenteaPayment.processCoverflexError(_szTicket));
					_callback.coverflexResponse(
							-1,
							"Transazione fallita!",
							ArgenteaPayment.coverflexOperationId,
			    			ArgenteaPayment.coverflexTotalAmount,
			    			ArgenteaPayment.coverflexCouponAmount,
			    			ArgenteaPayment.coverflexCardAmount);
					return false;
				}

				if(_opType == ArgenteaOPType.MOBILE_CREDIT_ACTIVATION){
					LibArgenteaRicariche.GetNumErr(_codCassa_DEPR, _errorMsgChar);
				}

				// TODO: verificare che sia una funzione che mette a zero il ticket di Argentea!!!
				if(_opType == ArgenteaOPType.GIFT_CARD_ACTIVATION
						|| _opType == ArgenteaOPType.PREPAID_CARD_ACTIVATION
						|| _opType == ArgenteaOPType.PREPAID_CARD_BALANCE
						|| _opType == ArgenteaOPType.PREPAID_CARD_PAYMENT
						|| _opType == ArgenteaOPType.PAYMENT_EMV
						|| _opType == ArgenteaOPType.REFUND_EMV
						|| _opType == ArgenteaOPType.REVERSE_PMV
						|| _opType == ArgenteaOPType.OPEN_TICKET_BC
						|| _opType == ArgenteaOPType.CLOSE_TICKET_BC
						|| _opType == ArgenteaOPType.RIALLINEAMENTO_DBP){
				
					LibArgenteaGiftCard.GetNumErr(_codCassa_DEPR, _errorMsgChar);
				}

				String _errorMsg = ArgenteaParser.cleanString(_errorMsgChar); 

				// TODO: solo per il pagamento di buoni pasto???
				if(_opType == ArgenteaOPType.DEMAT_PMV){

					LibArgenteaGiftCard.GetMsgErr(_codCassa_DEPR, _errorMsgCharLarge);
					
					int closeResult = LibArgenteaGiftCard.CloseTicketBC(_mealVoucherProgressive, _codScontrino, _codDevice, _szTicket);
					waitOPResult(ArgenteaOPType.CLOSE_TICKET_BC, _amount, _xact, _code, null, _mealVoucherProgressive);
					BaseElvis.logger.info("PMV Payment CloseTicketBC: " + closeResult);

					_errorMsg = ArgenteaParser.cleanString(_errorMsgCharLarge);
					
				}

				BaseElvis.logger.severe(_errorMsg);
				
				// ESITO
				if(_opType == ArgenteaOPType.GIFT_CARD_ACTIVATION
						|| _opType == ArgenteaOPType.PREPAID_CARD_ACTIVATION
						|| _opType == ArgenteaOPType.MOBILE_CREDIT_ACTIVATION){
					_callback.OnlineItemConfirmResponse(1, _errorMsg);
				} 

				else {
					int _returnCode = 1;
					if(_opType == ArgenteaOPType.PAYMENT_EMV){
						_returnCode = -1;
					}
					_callback.response(_returnCode, _errorMsg, null, null, null, null, 0, null, null, 0, 0);
				}
				
				
				return false;

			// Status 111 means the operation was cancelled at the terminal; it is always reported
			// with code 1 and false.
			case "111":

				_operationCompleted = true;
				_callback.message("Annullo da Terminale...");
				try { Thread.sleep(50); } catch (Exception e) {}
				_callback.response(1, "Annullato!", null, null, null, null, 0, null, null, 0, 0);
				return false;

			default:
				BaseElvis.logger.info("Default <" + _status + ">");

				break;
			}



			// The one-second pause applies only when another poll follows.
			if(!_operationCompleted){

				try { Thread.sleep(1000); } catch (Exception e) {}
			}
		} 

		while(!_operationCompleted);


		// Reached only when a completing status ended the loop without an earlier return.
		return true;
	}
	

	/********************************** INIZIALIZZAZIONE *********************************/


	private void initialize() {

		// A connection left open by an earlier open is reset first; close only clears the flag, so
		// the libraries are not reloaded because of it.
		if (_connected) {
			BaseElvis.logger.info("EFT-POS is connected, closing...");
			close();
		}

		BaseElvis.logger.info("Argentea Opening Native Library");

		try {

			if (!_libLoaded) {

				
				// The flag file chooses which pair of libraries is loaded; both files of a pair
				// are loaded before the guard is set.
				if(useNewVersion()){

					System.load("/usr/share/elvispos/argentea-server/libArgEMV_jni.so");
					System.load("/usr/share/elvispos/argentea-server/libArgMU_jni.so");
				
				} else {
										
					System.load("/usr/share/elvispos/argentea-server/libArgMonetica_EMV_FC4_jni.so");
					System.load("/usr/share/elvispos/argentea-server/libArgMonetica_MU_FC4_jni.so");
	
				}

				// Set only after both loads return, so a later open loads the same pair again if
				// this block was left early.
				_libLoaded = true;
			}

		} catch (Exception e) {
			BaseElvis.logger.severe("Argentea Error Opening Native Library ");
			BaseElvis.logger.logException(e);
			return;
		}
		BaseElvis.logger.info("Argentea Native Library succesfully open");

		// Marked connected whenever this point is reached, including when the libraries were
		// already loaded earlier.
		_connected = true;
	}

	
	/**
	 * Le nuove librerie si usano se esiste il file flag ENABLE_NEW_VERSION
	 */
	private boolean useNewVersion(){
	
		// Only the file's existence is checked; its contents are not read.
		File flagFile = new File("/usr/share/elvispos/argentea-server/ENABLE_NEW_VERSION");
		
		if(flagFile.exists()){
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Se il progressivo PMV non è valorizzato (-1) richiede il riallineamento
	 */
	private long checkProgressives(long _mealVoucherProgressive){
		
		BaseElvis.logger.info("Current PMV Progressive is " + _mealVoucherProgressive);
		if(_mealVoucherProgressive == -1){
			
			int result = LibArgenteaGiftCard.RiallineamentoDBP(_szTicket);
			
			if(result == 0){

				_mealVoucherProgressive = 1;
				BaseElvis.logger.info("RiallineamentoDBP inviato correttamente! PROGR: " + _mealVoucherProgressive);
				
			} else {

				BaseElvis.logger.severe("Errore nell'invio di RiallineamentoDBP! ERRCODE: " + result);
			
			}
			
			try {
				waitOPResult(ArgenteaOPType.RIALLINEAMENTO_DBP, -1, -1, "", null, _mealVoucherProgressive);
				
			} catch (IOException e) {
				// An IOException from the wait is only printed, and the progressive computed above
				// is still returned.
				e.printStackTrace();
			}
			
		}
		
		return _mealVoucherProgressive;
	}
	
	
	/**
	 * Reads "eft.properties" through LoadPropFromDb and applies the values to EFTArgenteaConfig
	 * only when loading succeeds; otherwise the values EFTArgenteaConfig already holds, such as
	 * RUPP in the meal-voucher strings, stay in place.
	 */
	private void loadConfig() {

		LoadPropFromDb PropFromDB = new LoadPropFromDb();

		boolean propLoadSuccess = PropFromDB.LoadProproperties(
				"eft.properties", "JHIM", null, BaseElvis.logger);

		if (propLoadSuccess) {
			PropFromDB.applyProperties(EFTArgenteaConfig.class);
		}


		BaseElvis.logger.config("EFT Argentea Config Loaded!");
	}

}
