/*
 * Turns receipt text returned by the Argentea native library into arrays of BillingLine.
 * processBilling splits a plain receipt buffer into lines. The two Coverflex methods split a
 * '$'-separated result into fields, collect the receipt and voucher text, and publish the
 * operation ID and amounts in shared static fields. Each method replaces "TOTALE" with "T0T."
 * before building lines. Each returns an empty array rather than throwing when the native call
 * fails.
 */
package eft.utils;

import eft.BillingLine;

import zenvifen.BaseElvis;

import it.lorralia.argentea.nativeInterface.LibArgentea;

import java.util.ArrayList;

public class ArgenteaPayment {
  public static int TYPE_SATISPAY = 2;
  public static int TYPE_SATISPAY_QRCODE = 4;
  /**
   * Results of the last Coverflex call, read after processCoverflexBilling or
   * processCoverflexError returns. Both methods first reset them to the empty string and -1, so a
   * -1 means that amount was not parsed in that call.
   */
  public static String coverflexOperationId = "";
  public static int coverflexTotalAmount = -1;
  public static int coverflexCouponAmount = -1;
  public static int coverflexCardAmount = -1;

  public static BillingLine[] processBilling(char[] _szTicket) {
    try {
      // Output buffer for the native receipt; unused trailing slots stay NUL chars, which become 0
      // bytes and end the scan below.
      char[] _szBillingC = new char[2000];
      
      ArrayList<BillingLine> _billingLines = new ArrayList<>();
      
      BaseElvis.logger.info("Getting Billing for Payment with szTicket '" + new String(_szTicket) + "'...");
      
      // Additional data buffer; it is only logged.
      char[] _szDatiAggC = new char[51];
      LibArgentea.GetScontrinoDatiAgg(
          0, 
          _szTicket, 
          _szBillingC, 
          _szDatiAggC);
      
      String _billing = new String(_szBillingC);
      _billing = _billing.replaceAll("TOTALE", "T0T.");
      BaseElvis.logger.info("Billing is:");
      BaseElvis.logger.info("<" + _billing + ">");
      
      String _datiAggiuntivi = new String(_szDatiAggC);
      BaseElvis.logger.info("Dati aggiuntivi is:");
      BaseElvis.logger.info("<" + _datiAggiuntivi + ">");
      // Lines are cut on the default-charset bytes, so the offsets and lengths below are byte
      // counts, matching the byte copy.
      byte[] scontrino = _billing.getBytes();
      
      int readlen = scontrino.length;
      int currLineLength = 0;
      int beginLineOffset = 0;
      
      // Split the NUL-terminated receipt into non-empty lines
      for (int e = 0; e < readlen && scontrino[e] != 0; e++) {
        // Marks where a line begins, at the first non-newline byte after a newline. Example:
        // "AB\n\nC\n" then NUL yields "AB" and "C"; the second newline finds length 0 and adds
        // nothing.
        if (scontrino[e] != 10 && currLineLength == 0) {
          beginLineOffset = e;
        }
        
        if (scontrino[e] == 10) {
          if (currLineLength != 0) {
            byte[] rcptLine = new byte[currLineLength];
            System.arraycopy(scontrino, beginLineOffset, rcptLine, 0, currLineLength);
            _billingLines.add(new BillingLine(new String(rcptLine)));
            
            currLineLength = 0;
          } 
        } else {
          currLineLength++;
        } 
      } 
      return _billingLines.toArray(new BillingLine[_billingLines.size()]);
    } catch (Exception e) {
      // Any failure, including one from the native call, yields no lines.
      return new BillingLine[0];
    } 
  }

  public static BillingLine[] processCoverflexBilling(char[] _szTicket) {
    coverflexOperationId = "";
    coverflexTotalAmount = -1;
    coverflexCouponAmount = -1;
    coverflexCardAmount = -1;
    try {
      // Fixed register code passed to the native call.
      char[] _codiceCassa = "0001".toCharArray();
      char[] _msgEsito = new char[5000];
      ArrayList<BillingLine> _billingLines = new ArrayList<>();
      
      BaseElvis.logger.info("Getting Billing for CoverflexPayment with szTicket '" + new String(_szTicket) + "'...");
      
      LibArgentea.GetMsgEsito(
          _codiceCassa, 
          _msgEsito);
      
      String _result = new String(_msgEsito);
      BaseElvis.logger.info("CoverflexPayment Result is:");
      BaseElvis.logger.info("<" + _result + ">");
      _result = _result.replaceAll("TOTALE", "T0T.");
      try {
        // Fields used: 0 result code, 1 message, 2 pipe-separated coupon amounts, 3 operation ID,
        // 4 total, 6 receipt, 8 voucher receipt. With fewer than nine fields the index error lands
        // in the catch below, and no lines are returned.
        String[] _billingParts = _result.split("\\$");
        
        String _resultCode = _billingParts[0];
        String _resultMessage = _billingParts[1];
        String _couponAmounts = _billingParts[2];
        String _operationId = _billingParts[3];
        // Set before the result-code check, so a non-OK result still leaves the operation ID
        // published.
        coverflexOperationId = _operationId;
        String _totalAmount = _billingParts[4];
        String _billing = _billingParts[6];
        String _voucherBilling = _billingParts[8];
        
        if (!_resultCode.equals("OK")) {
          throw new Exception("Error while processing CoverflexPayment billing: " + _resultMessage);
        }
        
        BaseElvis.logger.info("Processing result for Coverflex Operation ID: " + _operationId);
        
        try {
          coverflexTotalAmount = Integer.parseInt(_totalAmount);
          String[] _couponAmountsParts = _couponAmounts.split("\\|");
          
          // The coupon amount is the third pipe-separated entry, and the card amount is the rest,
          // floored at 0. A total of 1500 with a coupon of 1000 gives 500; a coupon of 2000 gives
          // 0. If parsing fails midway, fields already set keep their values.
          coverflexCouponAmount = Integer.parseInt(_couponAmountsParts[2]);
          if (coverflexTotalAmount > coverflexCouponAmount) {
            coverflexCardAmount = coverflexTotalAmount - coverflexCouponAmount;
          } else {
            coverflexCardAmount = 0;
          } 
        } catch (Exception e) {
          throw new Exception("Error while processing CoverflexPayment billing amounts: " + e.getMessage());
        } 
        if (_billing != null) {
          for (String _line : _billing.split("\n")) {
            _billingLines.add(new BillingLine(_line));
          }
          
          // A starred separator framed by blank lines divides the receipt from the voucher text.
          _billingLines.add(new BillingLine(" "));
          _billingLines.add(new BillingLine("************************"));
          _billingLines.add(new BillingLine(" "));
        } 
        if (_voucherBilling != null)
          for (String _line : _voucherBilling.split("\n")) {
            _billingLines.add(new BillingLine(_line));
          }  
      } catch (Exception e) {
        BaseElvis.logger.warning("Error while processing CoverflexPayment billing: ");
        BaseElvis.logger.logException(e);
      } 
      BaseElvis.logger.info("CoverflexPayment billing result:");
      BaseElvis.logger.info("Operation ID: " + coverflexOperationId);
      BaseElvis.logger.info("Total Amount: " + coverflexTotalAmount);
      BaseElvis.logger.info("Coupon Amount: " + coverflexCouponAmount);
      BaseElvis.logger.info("Card Amount: " + coverflexCardAmount);
      BaseElvis.logger.info("Billing Lines: " + _billingLines.size());
      return _billingLines.toArray(new BillingLine[_billingLines.size()]);
    } catch (Exception e) {
      BaseElvis.logger.warning("Error while processing CoverflexPayment billing: ");
      BaseElvis.logger.logException(e);
      return new BillingLine[0];
    } 
  }

  public static BillingLine[] processCoverflexError(char[] _szTicket) {
    coverflexOperationId = "";
    coverflexTotalAmount = -1;
    coverflexCouponAmount = -1;
    coverflexCardAmount = -1;
    try {
      char[] _coverflexError = new char[2000];
      ArrayList<BillingLine> _billingLines = new ArrayList<>();
      
      BaseElvis.logger.info("Getting Error for CoverflexPayment with szTicket '" + new String(_szTicket) + "'...");
      
      // The int literal 0 selects the int-handle overload of GetScontrinoChiBPE.
      LibArgentea.GetScontrinoChiBPE(0, _szTicket, _coverflexError);
      
      String _result = new String(_coverflexError);
      BaseElvis.logger.info("CoverflexPayment Error is:");
      BaseElvis.logger.info("<" + ArgenteaParser.cleanString(_result) + ">");
      _result = _result.replaceAll("TOTALE", "T0T.");
      try {
        // Uses the same field layout as processCoverflexBilling, but the result code is not
        // checked and no amounts are parsed. The three amount fields stay -1, and only the
        // operation ID is set.
        String[] _billingParts = _result.split("\\$");
        
        String _resultCode = _billingParts[0];
        String _resultMessage = _billingParts[1];
        String _couponAmounts = _billingParts[2];
        String _operationId = _billingParts[3];
        coverflexOperationId = _operationId;
        String _totalAmount = _billingParts[4];
        String _billing = _billingParts[6];
        String _voucherBilling = _billingParts[8];
        
        BaseElvis.logger.info("Processing Error for Coverflex Operation ID:" + _operationId);
        
        if (_billing != null) {
          for (String _line : _billing.split("\n")) {
            _billingLines.add(new BillingLine(_line));
          }
          _billingLines.add(new BillingLine(" "));
          _billingLines.add(new BillingLine("************************"));
          _billingLines.add(new BillingLine(" "));
        } 
        if (_voucherBilling != null)
          for (String _line : _voucherBilling.split("\n")) {
            _billingLines.add(new BillingLine(_line));
          }  
      } catch (Exception e) {
        BaseElvis.logger.warning("Error while processing CoverflexPayment error billing: ");
        BaseElvis.logger.logException(e);
      } 
      return _billingLines.toArray(new BillingLine[_billingLines.size()]);
    } catch (Exception e) {
      BaseElvis.logger.warning("Error while processing CoverflexPayment error billing: ");
      BaseElvis.logger.logException(e);
      return new BillingLine[0];
    } 
  }
}
