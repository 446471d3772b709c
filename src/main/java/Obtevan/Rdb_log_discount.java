/*
 * Serializable discount record whose every field is a String with no initializer, so each starts
 * null. Percentages, amounts, ids and BL_ flags are all stored as text. Rdb_log_item and
 * Rdb_log_tender default their fields to "0", but nothing here has a default, so any field left
 * unset stays null.
 */
package Obtevan;

import java.io.Serializable;

public class Rdb_log_discount implements Serializable {

	public String DT_TIME_STAMP; 			          
	public String N0_OPERATOR_NO;			 
	public String N0_TERMINAL_NO;			 
	public String N0_XACT_NO;	 
	public String N0_SEQUENCE_NO;			 
	public String N0_UNIQUE_STR_NO;			 
	public String DT_PERIOD_NO;				 
	public String N0_LKUP_DATA_SET;			 
	public String N0_ITEM_ID_FROM;			 
	public String N0_ITEM_ID_TO;			 
	/**
	 * N0_PERC_OFF and N2_PERC_OFF_AMOUNT are independent text fields; this class does not derive
	 * one from the other.
	 */
	public String N0_PERC_OFF;				
	public String N2_PERC_OFF_AMOUNT;		 
	public String N2_ALLOWANCE;				 
	public String N2_ORIG_AMT;				 
	/**
	 * BL_DISC_ITEM, BL_DISC_SUB and BL_DISC_TOTAL are three independent flags; the class does not
	 * stop more than one from being set.
	 */
	public String BL_DISC_ITEM;				 
	public String BL_DISC_SUB;				 
	public String BL_DISC_TOTAL;			 
	public String BL_VOIDED;				 
	public String BL_VOIDABLE;				 
	public String N0_BLOCK_NUMBER;			 
	public String SZ_COUPON_NO;				 
	public String BL_COUPON;				 
	public String N0_REWARD_TYPE;			 
	public String N0_RCODE_NO;				 
	public String N0_PROM_CAMP_TO;			 
	public String N0_PROM_ID;				 
	public String SZ_PROM_CAMP_CODE;		 
	public String SZ_DESCRIPTION;			 
	public String SZ_APPLY_ON; 				
	public String N0_TRIGGER_VALUE;			 
	public String N0_QTY_ITEM; 				
	public String SZ_HOST_PROMO_CODE;		 
	public String BL_APP_NO_DISC_ITM;		 
	public String BL_MULT_CPN_DISC;			 
	public String BL_FAMILY_FUND;			 
	public String BL_STICKER;				
	public String BL_SUP_CPN_DISC;			 
	public String N0_TENDER_NO; 			
	public String BL_MIX_ITEMS; 			
	public String BL_STEP_DISC; 			
	public String BL_PAPER_BON_DELAY;		 
	public String BL_LIMITED_DISC;			 
	public String SZ_APPLY_ON_CODE; 		
	public String BL_FIDELITY_PROMO;		 
	public String N0_REWARDSET; 			
	public String N0_INITIATIVE_ID;

}
