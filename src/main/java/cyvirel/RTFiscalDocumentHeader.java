/*
 * Header data of a fiscal document: its type, integer totals split by payment means, change, the
 * document timestamp, customer codes and a set of ref values. It is a plain bean with no
 * validation; RTFiscalDocument reads only its total amount, to check the line items against it.
 * The customer fiscal code is upper-cased both when set and when read, and the cash and electronic
 * total setters log each value they receive.
 */
package cyvirel;

import zenvifen.MainElvis;

import java.util.Date;

public class RTFiscalDocumentHeader {
	
	private RTConstantsAndEnums.FiscalDocumentType documentType;
	/**
	 * RTFiscalDocument.isCheckTotal compares this exactly with the signed sum of sale and discount
	 * amounts, so it must use the same units as item amounts.
	 */
	private int totalAmount;
	/**
	 * Not filled in by RTFiscalDocument.calculateFiscalFooter, which returns per-rate VAT without
	 * writing to the header.
	 */
	private int totalVatAmount;
	private int totalCashAmount;
	private int totalEPayAmount;
	private int totalNoPayAmount;
	private int changeAmount;
	private int totalPaidAmount;
	/**
	 * Dates are stored and returned by reference, so a caller that changes the Date object also
	 * changes what the header holds.
	 */
	private Date docDateTime;
	private String qrInfo;
	private String customerFiscalCode;
	private String customerVatCode;
	private String customerLotteryCode;
	private int refZNumber;
	private int refDocNumber;
	private int refStoreID;
	private int refPosID;
	private Date refDocDateTime;
	private String refSerialNumber;
	
	public String getRefSerialNumber() {
		return refSerialNumber;
	}
	public void setRefSerialNumber(String refSerialNumber) {
		this.refSerialNumber = refSerialNumber;
	}
	public RTConstantsAndEnums.FiscalDocumentType getDocumentType() {
		return documentType;
	}
	public void setDocumentType(RTConstantsAndEnums.FiscalDocumentType fiscalDocumentType) {
		this.documentType = fiscalDocumentType;
	}
	public int getTotalAmount() {
		return totalAmount;
	}
	public void setTotalAmount(int totalAmount) {
		this.totalAmount = totalAmount;
	}
	public int getTotalVatAmount() {
		return totalVatAmount;
	}
	public void setTotalVatAmount(int totalVatAmount) {
		this.totalVatAmount = totalVatAmount;
	}
	public int getTotalCashAmount() {
		return totalCashAmount;
	}
	public void setTotalCashAmount(int totalCashAmount) {
		// Logs at info level on every call, before the value is stored.
		MainElvis.logger.info("I'm in setTotalCashAmount and set " + totalCashAmount);
		this.totalCashAmount = totalCashAmount;
	}
	public int getTotalEPayAmount() {
		return totalEPayAmount;
	}
	public void setTotalEPayAmount(int totalEPayAmount) {
		// Logs at info level on every call, before the value is stored.
		MainElvis.logger.info("I'm in setTotalEPayAmount and set " + totalEPayAmount);
		this.totalEPayAmount = totalEPayAmount;
	}
	public int getTotalNoPayAmount() {
		return totalNoPayAmount;
	}
	public void setTotalNoPayAmount(int totalNoPayAmount) {
		this.totalNoPayAmount = totalNoPayAmount;
	}
	public int getChangeAmount() {
		return changeAmount;
	}
	public void setChangeAmount(int changeAmount) {
		this.changeAmount = changeAmount;
	}
	public int getTotalPaidAmount() {
		return totalPaidAmount;
	}
	public void setTotalPaidAmount(int totalPaidAmount) {
		this.totalPaidAmount = totalPaidAmount;
	}
	public Date getDocDateTime() {
		return docDateTime;
	}
	public void setDocDateTime(Date docDateTime) {
		this.docDateTime = docDateTime;
	}	
	public String getQrInfo() {
		return qrInfo;
	}
	public void setQrInfo(String qrInfo) {
		this.qrInfo = qrInfo;
	}
	public String getCustomerFiscalCode() {
		// Upper-cases and writes the value back to the field, so a getter call also changes stored
		// state; toUpperCase without a Locale follows the JVM default locale.
		if(customerFiscalCode != null){
			customerFiscalCode = customerFiscalCode.toUpperCase();
		}
		return customerFiscalCode;
	}
	public void setCustomerFiscalCode(String customerFiscalCode) {
		// A null code is stored as null; any other value is upper-cased under the default locale
		// before storing.
		if(customerFiscalCode != null){
			customerFiscalCode = customerFiscalCode.toUpperCase();
		}
		this.customerFiscalCode = customerFiscalCode;
	}
	public String getCustomerVatCode() {
		return customerVatCode;
	}
	public void setCustomerVatCode(String customerVatCode) {
		this.customerVatCode = customerVatCode;
	}
	public String getCustomerLotteryCode() {
		return customerLotteryCode;
	}
	public void setCustomerLotteryCode(String customerLotteryCode) {
		this.customerLotteryCode = customerLotteryCode;
	}
	public int getRefZNumber() {
		return refZNumber;
	}
	public void setRefZNumber(int refZNumber) {
		this.refZNumber = refZNumber;
	}
	public int getRefDocNumber() {
		return refDocNumber;
	}
	public void setRefDocNumber(int refDocNumber) {
		this.refDocNumber = refDocNumber;
	}
	public Date getRefDocDateTime() {
		return refDocDateTime;
	}
	public void setRefDocDateTime(Date refDocDateTime) {
		this.refDocDateTime = refDocDateTime;
	}
	public int getRefStoreID() {
		return refStoreID;
	}
	public void setRefStoreID(int refStoreID) {
		this.refStoreID = refStoreID;
	}
	public int getRefPosID() {
		return refPosID;
	}
	public void setRefPosID(int refPosID) {
		this.refPosID = refPosID;
	}
	
}
