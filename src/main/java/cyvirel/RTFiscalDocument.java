/*
 * A fiscal document pairs one header with a list of line items and derives a total check and
 * per-rate tax figures from them. setDetails sorts the given list in place, so the caller's own
 * list is reordered. isCheckTotal adds sale items and subtracts discounts, with voided entries
 * reversing each sign, then compares the sum with the header total. calculateFiscalFooter groups
 * sale amounts by VAT ID and computes each group's VAT. Both methods throw when
 * isFiscalDocumentMissing holds.
 */
package cyvirel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import bratevex.CyviRelExceptionMissingFiscalDocument;

public class RTFiscalDocument {

	private RTFiscalDocumentHeader header;
	/**
	 * The list is the caller's own instance, so items added later through getDetails or the
	 * caller's reference are not re-sorted.
	 */
	private ArrayList<RTFiscalDocumentItemBase> details;
	
	/**
	 * Method to check total, sum of all items must be equal to footer total amount
	 * @return true if total is ok, false otherwise
	 * @throws CyviRelExceptionMissingFiscalDocument
	 */
	public boolean isCheckTotal()  throws CyviRelExceptionMissingFiscalDocument {
		boolean checkTotal = true;
		
		// Check Fiscal document not missing 
		if(isFiscalDocumentMissing()){
			throw new CyviRelExceptionMissingFiscalDocument("Fiscal document missing. Not possible to check total.");
		}
		
		// Summed as int: a sale adds its amount, a discount subtracts it, and voidEntryId above
		// zero flips either sign. Example: sale 1000, voided sale 300 (voidEntryId 2), discount
		// 100 gives 1000 - 300 - 100 = 600.
		int total = 0;
		RTFiscalDocumentItemBase currentItem;
		Iterator<RTFiscalDocumentItemBase> iterator = details.iterator();
		while (iterator.hasNext()){
			currentItem = iterator.next();
			
			// Only VAT items count; comment items and any other items outside this hierarchy are
			// skipped.
			if(currentItem instanceof RTFiscalDocumentVatItem){
				RTFiscalDocumentVatItem currentVatItem = (RTFiscalDocumentVatItem) currentItem;
				
				if(currentItem instanceof RTFiscalDocumentSaleItem){
					if(currentVatItem.getVoidEntryId() > 0){
						total -= currentVatItem.getAmount();
					}
					else{
						total += currentVatItem.getAmount();
					}
				}
				if(currentItem instanceof RTFiscalDocumentDiscount){		
					if(currentVatItem.getVoidEntryId() > 0){
						total += currentVatItem.getAmount();
					}
					else{
						total -= currentVatItem.getAmount();
					}	
				}	
			}			
		}		
		
		// Exact int equality with the header total, with no tolerance for rounding differences.
		checkTotal = total == header.getTotalAmount();
				
		return checkTotal;
	}
	
	public ArrayList<RTFiscalDocumentTax> calculateFiscalFooter()  throws CyviRelExceptionMissingFiscalDocument {
				
		// Check fiscal document not missing 
		if(isFiscalDocumentMissing()){
			throw new CyviRelExceptionMissingFiscalDocument("Fiscal document missing. Not possible to calculate fiscal footer.");
		}
		
		ArrayList<RTFiscalDocumentTax> taxes = null; 		
		
		Map<Integer, RTFiscalDocumentTax> taxMap = new HashMap<Integer, RTFiscalDocumentTax>();
		
		RTFiscalDocumentItemBase currentItem;
		Iterator<RTFiscalDocumentItemBase> iterator = details.iterator();
		while (iterator.hasNext()){
			currentItem = iterator.next();
			
			if(currentItem instanceof RTFiscalDocumentVatItem){
				RTFiscalDocumentVatItem currentVatItem = (RTFiscalDocumentVatItem) currentItem;

				RTFiscalDocumentTax currentTax; 
				// The first item seen for a VAT ID fixes that group's percentage; later items with
				// the same ID but a different percentage do not change it.
				if(!taxMap.containsKey(currentVatItem.getVatID())){
					currentTax = new RTFiscalDocumentTax(currentVatItem.getVatID(),currentVatItem.getVatPercentage());
					taxMap.put(currentTax.getVatID(), currentTax);
				}
				else{
					currentTax = taxMap.get(currentVatItem.getVatID());
				}
			
				// Discounts also create a group above but add nothing to gross, so a VAT ID used
				// only by discounts yields an entry with gross 0 and VAT 0.
				if(currentItem instanceof RTFiscalDocumentSaleItem){
					if(currentVatItem.getVoidEntryId() > 0){
						currentTax.addToGross(-currentVatItem.getAmount());
					}
					else{
						currentTax.addToGross(currentVatItem.getAmount());
					}
				}				
			}
		}		
		
		// Build return object
		taxes = new ArrayList<RTFiscalDocumentTax>(taxMap.values());
		
		// Calculate vatAmount
		for(RTFiscalDocumentTax tax : taxes){
			// Extracts VAT from a VAT-inclusive gross as gross * p / (100 + p/100) / 100, rounded
			// to the nearest unit. Example: gross 12200, p 2200 gives 26840000 / 122.0 / 100.0 =
			// 2200. The product gross * p is computed in int first, so it must fit in int range.
			tax.setVatAmount((int)Math.round((tax.getGross() * tax.getVatPercentage() / (100.0 + (tax.getVatPercentage() / 100.0) ) / 100.0))); 
		}
					
		// Entries come back in HashMap iteration order, not in VAT ID or item order.
		return taxes;
	}	
	
	public boolean isFiscalDocumentMissing(){
		// True when the header or details is null or details is empty.
		return header == null || details == null || details.isEmpty();
	}
	
	public RTFiscalDocumentHeader getHeader() {
		return header;
	}
	public void setHeader(RTFiscalDocumentHeader header) {
		this.header = header;
	}
	public ArrayList<RTFiscalDocumentItemBase> getDetails() {
		return details;
	}
		
	public void setDetails(ArrayList<RTFiscalDocumentItemBase> details) {
		this.details = details;
		// Sorts in place by the items' natural ordering; passing a null list throws
		// NullPointerException here.
		Collections.sort(this.details);
	}
}
