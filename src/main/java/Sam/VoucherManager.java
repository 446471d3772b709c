/*
 * Builds, prints and records vouchers for a sale. printVouchers and logVoucher4CeC scan the sale's
 * discount map for discounts carrying a voucher id, collect the distinct ids and a running refund
 * total, then for each positive id fetch a voucher definition by query, derive an id and
 * redemption dates, and pass the voucher to logVouchers; printVouchers also prints it, either as a
 * fixed ticket or through printVoucherWithLayout. printDirectVouchers prints and logs one voucher
 * from a store-level definition, and createForScratchAndWin only logs one for a given definition
 * id. The methods share instance fields: vda, voucherAmtOrPerc and rewardType must be set before
 * printVoucherWithLayout runs, since it reads them instead of taking parameters.
 */
package Sam;

import zenvifen.BaseElvis;
import zenvifen.FormatCurrency;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import peldeTra.VoucherDefinition;
import peldeTra.VoucherLayout;

public class VoucherManager implements MsgConstants 
{
	/**
	 * Definitions from the latest query; only vda[0] is used, and printVoucherWithLayout reads it
	 * from here, so it must be filled before that call.
	 */
	VoucherDefinition[] vda=null;
	
	/**
	 * Set as a side effect by calcVoucherId; printDirectVouchers reads this field when logging,
	 * because its own voucherId locals end with their blocks.
	 */
	String voucherId = null;	
	/**
	 * voucherAmtOrPerc is the amount or percentage of the voucher being handled; refundVoucherAmt
	 * sums negated amounts of reward-318 discounts, so discounts of -300 and -200 give 500.
	 */
	int voucherAmtOrPerc = 0, refundVoucherAmt = 0;
	/**
	 * Starts at 0 and keeps the last voucher id seen while scanning, also across keys of the
	 * discount map.
	 */
	int voucher_id=0;
  /**
   * Reward type of the current definition; printVoucherWithLayout picks percent (309) or net-total
   * percentage (350) formatting from it.
   */
  int rewardType=0;
	
	/**
	 * Builds a numeric voucher id from the pattern, the device id modulo 100000 as five digits,
	 * then the current epoch milliseconds cut to seven or eight digits. For pattern "1234", device
	 * 42 and millis ending 4567890 the result is "1234000424567890", 16 digits; a 7-digit pattern
	 * gives 20 digits. A non-numeric pattern makes parseInt throw NumberFormatException.
	 */
	private String calcVoucherId(String pattern, Sam_2 ws)
	{
		long now = 0;
		Calendar rightNow = Calendar.getInstance();
		
		if(pattern.length() == 4)
		{
			// Only the last seven digits of the clock are kept, so ids from the same device and
			// pattern repeat after 10,000,000 ms, about 2.8 hours.
			now = rightNow.getTimeInMillis()%10000000;
			voucherId = String.format("%04d%05d%07d",
					     Integer.parseInt(pattern),
					     ws.device_id.deviceid%100000,
					     now);
			
		}
		else if(pattern.length()  == 7)
		{
			now = rightNow.getTimeInMillis()%100000000;
			voucherId = String.format("%07d%05d%08d",
				     Integer.parseInt(pattern),
				     ws.device_id.deviceid%100000,
				     now);
		}
		else
		{
			// Any other length yields null and leaves the voucherId field at its previous value.
			MainElvis.logger.warning("Voucher pattern not supported [" + pattern + "]");
			return null;
		}
		
		return voucherId;
	}
	List<Integer> voucher_ids;
	/**
	 * Returns the sequence after the last logVouchers call, or -1 on a failed query or a null
	 * pattern. Vouchers handled before such a failure stay printed and logged.
	 */
	int printVouchers(int sequence, Receipt printer, Sam_2 ws)
	{
		Date date = new Date();
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		boolean skipRefundVoucher=false;
		
		voucher_ids = new ArrayList<Integer>();
		
		// Each key contributes at most one voucher id to the list, the value voucher_id holds
		// after its discounts are scanned.
		Set<String> kset = ws.pim.hp.pluDiscByPid.keySet();
		for(String k:kset)
		{
			Set<PluDiscount> p = ws.pim.hp.pluDiscByPid.get(k);
			for(PluDiscount pdisc:p)
			{
				// Discounts without a voucher id are ignored entirely, including for the refund
				// total.
				if(pdisc.n0_voucher_id == 0) continue;
				MainElvis.logger.info("Found promo Voucher for pid " + pdisc.n0_promo_id + " for ROW " + pdisc.n0_itemrow_id);
				
				voucher_id=pdisc.n0_voucher_id;
				int rewardId=ws.pim.hp.getRewardType(pdisc.n0_promo_id+"");

				// With RT configured and cash RT refund off, a reward-318 discount adds to the
				// refund total only when the transaction already has a refund voucher; otherwise
				// the whole key is skipped. The continue bypasses the ordinary accumulation below,
				// so no amount is counted twice.
				if(ws.isRTConfigured() && !Parms.allowCashRTRefund)
        {
          // 318: refund reward
          if(rewardId == 318)
          {
            if(ws.T_Manager.refundVoucherPresent())
            {
              refundVoucherAmt += (pdisc.n2_disc_amt * (-1));
            }else
            {
              skipRefundVoucher=true;
            }
          }
          continue;
        }

				if(rewardId == 318)
				{
				    refundVoucherAmt += (pdisc.n2_disc_amt * (-1));
				}
			}

			//Log Result
      if(skipRefundVoucher)
      {
        //Reset Flag
        skipRefundVoucher=false;
        // The flag is cleared before continue so the next key starts unflagged; this key's voucher
        // id is not listed.
        continue;
      }
			
			// voucher_id may still hold a value from an earlier key or its initial 0; duplicates
			// are dropped here and ids of 0 are filtered out by the print loop.
			if(!voucher_ids.contains(voucher_id)) voucher_ids.add(voucher_id);
			if(refundVoucherAmt != 0)
			{
				SamMain.logger.info("Going to print refund voucher id " + voucher_id + " with value " + refundVoucherAmt);
			}else
			{
				SamMain.logger.info("I should print voucher id " + voucher_id + " with value " + voucherAmtOrPerc);
			}

		}
		
		//Print Result
		for(int i=0;i<voucher_ids.size();i++)
		{
			if(voucher_ids.get(i) > 0)
			{
		
				String szQuery = VoucherDefinition.queryGetRewardFromId;
				// Command 1005 returns the network status; "ONLINE" in any case selects query type
				// 1008, anything else 1003.
				String ns = SendYB.execute(1005, null, ws);
				int queryType;
				String q_result = null;
			
				szQuery = szQuery.replaceFirst(":<voucherId>", ""+voucher_ids.get(i));
		
				if(ns.equalsIgnoreCase("ONLINE"))
				{
					queryType = 1008;
				}
				else
					queryType = 1003;
			
				MainElvis.logger.info("Executing:" + szQuery);
			
				q_result = SendYB.execute(queryType, szQuery, ws);
			
				MainElvis.logger.info("Result get reward" + q_result);		
				
				// A bad result raises error 0036 and returns -1, dropping the sequence value
				// reached so far.
				if(!BaseElvis.isQueryResultOk(q_result))
				{
					ws.errorManager.exec("SAM",  "0036", ws);
					return -1;
				}
				
				vda = BaseElvis.gson.fromJson(q_result, VoucherDefinition[].class);
				if(vda == null)
				{
					ws.errorManager.exec("SAM",  "0036", ws);
					return -1;
				}
				
				// Amount precedence: a non-zero refund total applies to every voucher in the list,
				// then the transaction's direct voucher amount, then the definition's reward
				// value.
				if(refundVoucherAmt != 0)
				{
					voucherAmtOrPerc = refundVoucherAmt;				
				}else
				{
				  if(ws.T_Manager.printDirectVoucher != 0)
				  {
            voucherAmtOrPerc = ws.T_Manager.printDirectVoucher;
          }else
          {
            voucherAmtOrPerc = vda[0].n0_reward_value;
          }
				}
		
				// The pattern is required because calcVoucherId calls length() on it.
				if(vda[0].sz_voucher_code == null)
				{
					MainElvis.logger.severe("IMPOSSIBLE to print Voucher with null pattern!");
					return -1;
				}
		
				// This local shadows the voucherId field; for a pattern length other than 4 or 7
				// it is null and is passed on as null.
				String voucherId = calcVoucherId(vda[0].sz_voucher_code, ws);
		
				MainElvis.logger.info("Printing Voucher with pattern " + vda[0].sz_voucher_code);

        // Turns a date-time with a T separator into a space-separated one; both dates must be
        // non-null or this throws NullPointerException.
        vda[0].dt_redeemable_since = vda[0].dt_redeemable_since.replaceFirst("T", " ");
        vda[0].dt_redeemable_until = vda[0].dt_redeemable_until.replaceFirst("T", " ");
	
				vda[0].dt_redeemable_since = vda[0].dt_redeemable_since.trim();
				vda[0].dt_redeemable_until = vda[0].dt_redeemable_until.trim();
				
				// Positive day counts replace the stored dates with today plus that many days in
				// yyyy-MM-dd, so n0_expire_days 30 makes the voucher valid until 30 days from now;
				// zero or negative counts keep the stored values.
				if(vda[0].n0_active_in_days > 0)
				{
					c.setTime(date);
					c.add(Calendar.DAY_OF_MONTH, vda[0].n0_active_in_days);		
					vda[0].dt_redeemable_since = simpleDateformat.format(c.getTime());
				}
				
				if(vda[0].n0_expire_days > 0)
				{
					c.setTime(date);
					c.add(Calendar.DAY_OF_MONTH, vda[0].n0_expire_days);								
					vda[0].dt_redeemable_until = simpleDateformat.format(c.getTime());
				}
				
				// Stored in the field because printVoucherWithLayout reads it.
				rewardType = vda[0].n0_reward_type;
				
				// A non-zero layout id prints through the stored layout, which reads vda,
				// voucherAmtOrPerc and rewardType from the fields set above.
				if(vda[0].n0_voucher_layout_id!=0)
				{
					printVoucherWithLayout(voucherId, printer, ws);
				}else
				{
				
					// On the plain ticket path the <VOUCHERSTART> marker goes out before startNF.
					printer.printNF("<VOUCHERSTART>", ws);
					printer.startNF(ws);
			
					printer.printNF("================================================", ws);
			
					printer.printNF("* " + vda[0].sz_title, ws);
					if(ws.deviceOptions.bl_ask_for_cust_for_return)
					{				
						printer.printNF(ws.lh.getMsg(50255, 0) + ws.returnItem.custDetails, ws);
					}
					printer.printNF(ws.lh.getMsg(50256, 0) + vda[0].sz_issuer_name, ws);
		
					printer.printNF(ws.lh.getMsg(50257, 0) + vda[0].dt_redeemable_since, ws);
					printer.printNF(ws.lh.getMsg(50258, 0) + vda[0].dt_redeemable_until, ws);
		
					// A non-zero definition value is printed raw with its description; otherwise
					// the derived amount is shown as a positive number, as a percentage for reward
					// type 309 and as currency for any other type.
					if(vda[0].n0_reward_value != 0)
					{
						printer.printNF(ws.lh.getMsg(50259, 0) + vda[0].n0_reward_value + vda[0].sz_descr, ws);
					}else
					{
						//Calc if needed
						FormatCurrency fc = new FormatCurrency();
						if(voucherAmtOrPerc<0)
						{
							voucherAmtOrPerc*=-1;
						}

						// 309: percent reward
						if(rewardType == 309)
						{
							printer.printNF(ws.lh.getMsg(50260, 0) + voucherAmtOrPerc +"%", ws);
						}else
						{
							String formattedAmt = fc.getFormatted(voucherAmtOrPerc);
							printer.printNF(ws.lh.getMsg(50261, 0) + formattedAmt, ws);
						}
			
			
					}
			
					printer.printNF(" ", ws);
					// Plain tickets use barcode type 5; layout tickets use type 4.
					printer.printBarcode(5, voucherId, ws);
					printer.printNF(ws.lh.getMsg(50262, 0), ws);
					printer.printNF("===============================================", ws);
					printer.endNF(ws);
				}
	
	
				// sequence is replaced by what logVouchers returns, so the next voucher continues
				// from it. The logged value is voucherAmtOrPerc after printing, so the sign flip
				// and the reward-350 conversion in printVoucherWithLayout carry into the log.
				sequence = ws.T_Manager.logVouchers(sequence, "ACTIVE", voucherId, voucherAmtOrPerc, 
													vda[0].dt_redeemable_since, vda[0].dt_redeemable_until, vda[0].n0_voucher_layout_id, ws);		
			}
		}
		
		// Reached only when every voucher succeeded; early returns leave the list filled until the
		// next call replaces it.
		voucher_ids.clear();
		return sequence;		
	}

  /**
   * Logs, without printing, a voucher for a given definition id and amount, using sequence 0 and
   * the definition's dates as stored; returns the result of logVouchers, or -1 when the definition
   * query fails.
   */
  public int createForScratchAndWin(String pattern,int amount,int voucherDefinitionId,Sam_2 ws)
	{
    String ns=null;
    int queryType;
    String q_result=null;


		// The id is built before the query, so it is computed even when the method then returns
		// -1.
		String voucherId = calcVoucherId(pattern, ws);
		ns = SendYB.execute(1005, null, ws);
		String szQuery = VoucherDefinition.queryGetVoucherForScratch;
		
		MainElvis.logger.info("VOUCHER ID received from SCRATCH & WIN: "+voucherId);
	
		szQuery = szQuery.replaceFirst(":<companyId>" , ws.Company_id+"");
		szQuery = szQuery.replaceFirst(":<logoId>", ws.Logo_id+"");
		szQuery = szQuery.replaceFirst(":<storeId>", ws.Store_id+"");	
		szQuery = szQuery.replaceFirst(":<voucher_definition>", voucherDefinitionId+"");
	
		
		if(ns.equalsIgnoreCase("ONLINE"))
		{
			queryType = 1008;
		}
		else
			queryType = 1003;
		
		MainElvis.logger.info("Executing:" + szQuery);
		
		q_result = SendYB.execute(queryType, szQuery, ws);
		
		MainElvis.logger.info("Result get reward" + q_result);		
			
		// Failures here only log a warning; no error code is raised through errorManager.
		if(!BaseElvis.isQueryResultOk(q_result))
		{
			MainElvis.logger.warning("Missing Voucher definition for SCRATCH & WIN");
			return -1;
		}
		
		vda = BaseElvis.gson.fromJson(q_result, VoucherDefinition[].class);
		if(vda == null)
		{
			MainElvis.logger.warning("Wrong Voucher definition for SCRATCH & WIN");
			return -1;
		}
		
		return ws.T_Manager.logVouchers(0, "ACTIVE", voucherId, amount, vda[0].dt_redeemable_since, vda[0].dt_redeemable_until, vda[0].n0_voucher_layout_id, ws);		
		
	}

	/**
	 * Prints and logs one voucher from the store's refund definition for the given value; a failed
	 * query raises error 0037 and returns -1.
	 */
	int printDirectVouchers(int sequence, int value, Receipt printer, Sam_2 ws)
	{
		String szQuery = VoucherDefinition.queryGetVoucherForRefund;
		String ns = SendYB.execute(1005, null, ws);
		int queryType;
		String q_result = null;
		
		szQuery = szQuery.replaceFirst(":<companyId>" , ws.Company_id+"");
		szQuery = szQuery.replaceFirst(":<logoId>", ws.Logo_id+"");
		szQuery = szQuery.replaceFirst(":<storeId>", ws.Store_id+"");	
		
		if(ns.equalsIgnoreCase("ONLINE"))
		{
			queryType = 1008;
		}
		else
			queryType = 1003;
		
		MainElvis.logger.info("Executing:" + szQuery);
		
		q_result = SendYB.execute(queryType, szQuery, ws);
		
		MainElvis.logger.info("Result get reward" + q_result);		
			
		if(!BaseElvis.isQueryResultOk(q_result))
		{
			ws.errorManager.exec("SAM",  "0037", ws);
			return -1;
		}
		
		vda = BaseElvis.gson.fromJson(q_result, VoucherDefinition[].class);
		if(vda == null)
		{
			ws.errorManager.exec("SAM",  "0037", ws);
			return -1;
		}
		
        
		// In the layout branch rewardType is not updated, so printVoucherWithLayout uses the value
		// left by an earlier call, 0 on a fresh instance, and the printed amount comes from
		// printDirectVoucher rather than value.
		if(vda[0].n0_voucher_layout_id != 0)
		{
			String voucherId = calcVoucherId(vda[0].sz_voucher_code, ws);
      voucherAmtOrPerc = ws.T_Manager.printDirectVoucher;
			printVoucherWithLayout(voucherId, printer, ws);
		}else
		{
			String voucherId = calcVoucherId(vda[0].sz_voucher_code, ws);
	
			MainElvis.logger.info("Printing Voucher with pattern " + vda[0].sz_voucher_code);
	
			vda[0].dt_redeemable_since = vda[0].dt_redeemable_since.replaceFirst("T", " ");
			vda[0].dt_redeemable_until = vda[0].dt_redeemable_until.replaceFirst("T", " ");
	
			vda[0].dt_redeemable_since = vda[0].dt_redeemable_since.trim();
			vda[0].dt_redeemable_until = vda[0].dt_redeemable_until.trim();
			
			Date date = new Date();
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");
			Calendar c = Calendar.getInstance();
			
			// Unlike printVouchers, the start date is always recomputed: an active_in_days of 0
			// gives today and a negative count gives a past date.
			c.setTime(date);
			c.add(Calendar.DAY_OF_MONTH, vda[0].n0_active_in_days);		
			vda[0].dt_redeemable_since = simpleDateformat.format(c.getTime());
		
        
			if(vda[0].n0_expire_days > 0)
			{
				c.setTime(date);
				c.add(Calendar.DAY_OF_MONTH, vda[0].n0_expire_days);								
				vda[0].dt_redeemable_until = simpleDateformat.format(c.getTime());
			}
			
			rewardType = vda[0].n0_reward_type;
			
			
			MainElvis.logger.info("Printing Direct Voucher");
			
			printer.printNF("<VOUCHERSTART>", ws);
			printer.startNF(ws);
					
			printer.printNF("==========================================", ws);
			
			printer.printNF("* " + vda[0].sz_title, ws);
			if(ws.deviceOptions.bl_ask_for_cust_for_return)
			{				
				printer.printNF("* " + ws.lh.getMsg(51801, 0) + " " + ws.returnItem.custDetails, ws);
				printer.printNF("* " + ws.lh.getMsg(51802, 0) + ": " + BaseElvis.getRetailName(), ws);
			}
	
			printer.printNF(ws.lh.getMsg(50257, 0) + vda[0].dt_redeemable_since, ws);
			printer.printNF(ws.lh.getMsg(50258, 0) + vda[0].dt_redeemable_until, ws);
	
			// The passed value is shown as currency only when the definition has no fixed value.
			if(vda[0].n0_reward_value != 0)
			{
				printer.printNF(ws.lh.getMsg(50259, 0) + vda[0].n0_reward_value + vda[0].sz_descr, ws);
			}else
			{
				FormatCurrency fc = new FormatCurrency();
				String formattedAmt = fc.getFormatted(value);
				printer.printNF(ws.lh.getMsg(50261, 0) + formattedAmt, ws);
				
	
			}
	
			printer.printNF(" ", ws);
			printer.printBarcode(5, voucherId, ws);
			printer.printNF(ws.lh.getMsg(50262, 0), ws);
			printer.printNF("==========================================", ws);
			printer.endNF(ws);
		}
		
		// The voucherId locals end with their blocks, so this reads the field that calcVoucherId
		// set; the amount logged is value.
		sequence = ws.T_Manager.logVouchers(sequence, "ACTIVE", voucherId, value, 
											vda[0].dt_redeemable_since, vda[0].dt_redeemable_until, vda[0].n0_voucher_layout_id, ws);		
		return sequence;
		
	}
	
	/**
	 * Same scan and definition lookup as printVouchers, but each positive id is only logged, never
	 * printed. There is no RT check and no direct-voucher amount; the amount is the refund total
	 * or the definition's reward value.
	 */
	public int logVoucher4CeC(int sequence, Sam_2 ws)
	{
		
		voucher_ids = new ArrayList<Integer>();
		
		Set<String> kset = ws.pim.hp.pluDiscByPid.keySet();
		for(String k:kset)
		{
			Set<PluDiscount> p = ws.pim.hp.pluDiscByPid.get(k);
			for(PluDiscount pdisc:p)
			{
				if(pdisc.n0_voucher_id == 0) continue;
				MainElvis.logger.info("Found promo Voucher for pid " + pdisc.n0_promo_id + " for ROW " + pdisc.n0_itemrow_id);
				
				voucher_id=pdisc.n0_voucher_id;
				int rewardId=ws.pim.hp.getRewardType(pdisc.n0_promo_id+"");

				if(rewardId == 318)
				{
				    refundVoucherAmt += (pdisc.n2_disc_amt * (-1));
				}
			}
			
			if(!voucher_ids.contains(voucher_id)) voucher_ids.add(voucher_id);
			if(refundVoucherAmt != 0)
			{
				SamMain.logger.info("Going to print refund voucher id " + voucher_id + " with value " + refundVoucherAmt);
			}else
			{
				SamMain.logger.info("I should print voucher id " + voucher_id + " with value " + voucherAmtOrPerc);
			}

		}
		
		//Log Result
		for(int i=0;i<voucher_ids.size();i++)
		{
			if(voucher_ids.get(i) > 0)
			{
		
				String szQuery = VoucherDefinition.queryGetRewardFromId;
				String ns = SendYB.execute(1005, null, ws);
				int queryType;
				String q_result = null;
			
				szQuery = szQuery.replaceFirst(":<voucherId>", ""+voucher_ids.get(i));
		
				if(ns.equalsIgnoreCase("ONLINE"))
				{
					queryType = 1008;
				}
				else
					queryType = 1003;
			
				MainElvis.logger.info("Executing:" + szQuery);
			
				q_result = SendYB.execute(queryType, szQuery, ws);
			
				MainElvis.logger.info("Result get reward" + q_result);		
				
				if(!BaseElvis.isQueryResultOk(q_result))
				{
					ws.errorManager.exec("SAM",  "0036", ws);
					return -1;
				}
				
				vda = BaseElvis.gson.fromJson(q_result, VoucherDefinition[].class);
				if(vda == null)
				{
					ws.errorManager.exec("SAM",  "0036", ws);
					return -1;
				}
				
				if(refundVoucherAmt != 0)
				{
					voucherAmtOrPerc = refundVoucherAmt;				
				}else
				{
					voucherAmtOrPerc = vda[0].n0_reward_value;				
				}
		
				if(vda[0].sz_voucher_code == null)
				{
					MainElvis.logger.severe("IMPOSSIBLE to print Voucher with null pattern!");
					return -1;
				}
		
				String voucherId = calcVoucherId(vda[0].sz_voucher_code, ws);
		
				MainElvis.logger.info("Printing Voucher with pattern " + vda[0].sz_voucher_code);

        vda[0].dt_redeemable_since = vda[0].dt_redeemable_since.replaceFirst("T", " ");
        vda[0].dt_redeemable_until = vda[0].dt_redeemable_until.replaceFirst("T", " ");
	
				vda[0].dt_redeemable_since = vda[0].dt_redeemable_since.trim();
				vda[0].dt_redeemable_until = vda[0].dt_redeemable_until.trim();
				
				Date date = new Date();
		    SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");
		    Calendar c = Calendar.getInstance();
		    
				c.setTime(date);		    
				// As in printDirectVouchers, the start date is always today plus active_in_days.
				c.add(Calendar.DAY_OF_MONTH, vda[0].n0_active_in_days);		
				vda[0].dt_redeemable_since = simpleDateformat.format(c.getTime());
				
				if(vda[0].n0_expire_days > 0)
				{
					c.setTime(date);
					c.add(Calendar.DAY_OF_MONTH, vda[0].n0_expire_days);								
					vda[0].dt_redeemable_until = simpleDateformat.format(c.getTime());
				}
				
				rewardType = vda[0].n0_reward_type;
				
				sequence = ws.T_Manager.logVouchers(sequence, "ACTIVE", voucherId, voucherAmtOrPerc, 
													vda[0].dt_redeemable_since, vda[0].dt_redeemable_until, vda[0].n0_voucher_layout_id, ws);		
			}
		}
		
		voucher_ids.clear();
		return sequence;
		
	}
	
	/**
	 * Prints a voucher from a stored layout: header, body and footer lines, then the id as a
	 * type-4 barcode. It reads vda[0] for the layout id and dates, and the voucherAmtOrPerc and
	 * rewardType fields for the reward line.
	 */
	private void printVoucherWithLayout(String vid, Receipt printer, Sam_2 ws)
	{
		VoucherLayout[] arr=null;
		VoucherLayout vl=null;

		String szQuery = VoucherLayout.queryGetLayout;
		String szResult = null;
		
		int queryType;
		
		String netStatus = SendYB.execute(1005,null, ws);
	
		szQuery = szQuery.replaceFirst(":<layoutId>", "" + vda[0].n0_voucher_layout_id);
		
		if(netStatus.equalsIgnoreCase("ONLINE"))
		{
			queryType = 1008;
		}
		else
			queryType = 1003;
		
		MainElvis.logger.info("Executing:" + szQuery);
		
		szResult = SendYB.execute(queryType, szQuery, ws);
			
		MainElvis.logger.info("Result get voucher layout: " + szResult);		
			
		// On a failed layout query error 0030 is raised and nothing is printed, not even startNF;
		// the caller still logs the voucher.
		if(!BaseElvis.isQueryResultOk(szResult))
		{
			ws.errorManager.exec("SAM",  "0030", ws);
			return ;
		}
		
		arr = BaseElvis.gson.fromJson(szResult, VoucherLayout[].class);
		// Only the first layout is used; an empty array throws ArrayIndexOutOfBoundsException.
		vl = arr[0];

    printer.startNF(ws);
		
		// Each section stops at the array end or at its first null entry. Centering pads to 40
		// columns, leaves longer text unchanged, and rewrites val in place; header and footer
		// print only txt lines.
		for(int e=0;e<vl.js_header_lines.length && vl.js_header_lines[e]!=null;e++)
		{
			
			MainElvis.logger.info("Processing js_header_lines: [" + vl.js_header_lines[e].val+"]");
		
			if("center".equalsIgnoreCase(vl.js_header_lines[e].align))
			{
				vl.js_header_lines[e].val=StringUtils.center(vl.js_header_lines[e].val,40);
			}
			if("txt".equalsIgnoreCase(vl.js_header_lines[e].type))
			{
				if(vl.js_header_lines[e].bold==false && vl.js_header_lines[e].dh==false)
				{

				 	printer.printNF(vl.js_header_lines[e].val, ws);
				}else
				{
			 	// bold and dh become 1 or 0 flags for printNFSpecial; a line with neither set goes
			 	// through printNF.
			 	printer.printNFSpecial(vl.js_header_lines[e].val,vl.js_header_lines[e].bold?1:0,vl.js_header_lines[e].dh?1:0,ws);
        }
			}
		}
    
    printer.printNF(" ", ws);
 
 				for(int e=0;e<vl.js_body_lines.length && vl.js_body_lines[e]!=null;e++)
				{
					
					MainElvis.logger.info("Processing js_body_lines: [" + vl.js_body_lines[e].val+"]");
					
					if("txt".equalsIgnoreCase(vl.js_body_lines[e].type))
					{
						
						if("center".equalsIgnoreCase(vl.js_body_lines[e].align))
						{
							vl.js_body_lines[e].val=StringUtils.center(vl.js_body_lines[e].val,40);
						}

						if(vl.js_body_lines[e].bold==false && vl.js_body_lines[e].dh==false)
						{

					 	printer.printNF(vl.js_body_lines[e].val, ws);
					}else
					{
				 	printer.printNFSpecial(vl.js_body_lines[e].val,vl.js_body_lines[e].bold?1:0,vl.js_body_lines[e].dh?1:0,ws);
        }
        
  
					}
					else if("dt_from".equalsIgnoreCase(vl.js_body_lines[e].type))
					{
						// The label is followed by a space and the localized start date, taken
						// from the first ten characters, yyyy-MM-dd.
						String tmp = vl.js_body_lines[e].val+" ";
						
						String startDate;
						
						
						// A negative active_in_days keeps the stored start date; otherwise today
						// plus the count, 0 meaning today, is computed and written back to vda[0].
						if(vda[0].n0_active_in_days < 0)
						{
							startDate=ws.T_Manager.localizeDate(vda[0].dt_redeemable_since.substring(0,10), false, ws);
							
						}else
						{
							Date date = new Date();
							SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");
							Calendar c = Calendar.getInstance();
							
							c.setTime(date);
							
							if(vda[0].n0_active_in_days > 0)
							{								
								c.add(Calendar.DAY_OF_MONTH, vda[0].n0_active_in_days);
							}
							
							vda[0].dt_redeemable_since = simpleDateformat.format(c.getTime());
						
							startDate=ws.T_Manager.localizeDate(vda[0].dt_redeemable_since.substring(0,10), false, ws);
						}
						
						tmp+=startDate;
						
						if("center".equalsIgnoreCase(vl.js_body_lines[e].align))
						{
							tmp=StringUtils.center(tmp,40);
						}
						
						if(vl.js_body_lines[e].bold==false && vl.js_body_lines[e].dh==false)
						{

					 	printer.printNF(tmp, ws);
					}else
					{
				 	printer.printNFSpecial(tmp,vl.js_body_lines[e].bold?1:0,vl.js_body_lines[e].dh?1:0,ws);
        }
				
			
					}
					else if("dt_to".equalsIgnoreCase(vl.js_body_lines[e].type))
					{
						String tmp = vl.js_body_lines[e].val+" ";
						
						String untilDate;
						
						// A zero or negative expire-day count keeps the stored end date as it is.
						if(vda[0].n0_expire_days <= 0)
						{
							untilDate=ws.T_Manager.localizeDate(vda[0].dt_redeemable_until.substring(0,10), false, ws);
							
						}else
						{
							Date date = new Date();
							SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");
							Calendar c = Calendar.getInstance();
							
							c.setTime(date);
							
							
							// The end date counts from the start, so active_in_days 2 and
							// expire_days 30 end 32 days from today, whereas printVouchers counts
							// expire_days from today alone.
							c.add(Calendar.DAY_OF_MONTH, vda[0].n0_active_in_days + vda[0].n0_expire_days);
									
							vda[0].dt_redeemable_until = simpleDateformat.format(c.getTime());
						
							untilDate=ws.T_Manager.localizeDate(vda[0].dt_redeemable_until.substring(0,10), false, ws);
						}
						
						tmp+=untilDate;
						
						if("center".equalsIgnoreCase(vl.js_body_lines[e].align))
						{
							tmp=StringUtils.center(tmp,40);
						}
						
						if(vl.js_body_lines[e].bold==false && vl.js_body_lines[e].dh==false)
						{

					 	printer.printNF(tmp, ws);
					}else
					{
				 	printer.printNFSpecial(tmp,vl.js_body_lines[e].bold?1:0,vl.js_body_lines[e].dh?1:0,ws);
           }
        
	
					}
					else if("rwd".equalsIgnoreCase(vl.js_body_lines[e].type))
					{
						// The sign flip writes back to the field, which the callers later log.
						if(voucherAmtOrPerc<0)
						{
							voucherAmtOrPerc*=-1;
						}
            
						// 309: percent reward
						if(rewardType == 309)
						{	
							// The line's val is used as a format pattern; with val "Value %s" and
							// an amount of 15 it prints "Value 15%".
							String szTmp=String.format(vl.js_body_lines[e].val, voucherAmtOrPerc +"%");
							
							if("center".equalsIgnoreCase(vl.js_body_lines[e].align))
							{
								szTmp=StringUtils.center(szTmp,40);
							}
							if(vl.js_body_lines[e].bold==false && vl.js_body_lines[e].dh==false)
							{
						 	printer.printNF(szTmp , ws);
						}else
						{
					 	printer.printNFSpecial(szTmp,vl.js_body_lines[e].bold?1:0,vl.js_body_lines[e].dh?1:0,ws);
              }
            
					    
						
						}else
						{
							//Calc if needed
							FormatCurrency fc = new FormatCurrency();
                        // 350: percentage of the net total
                        if(rewardType == 350){
                            // Reward type 350 turns the percentage into a share of the net total,
                            // so 10 on a net total of 2000 gives 200, and stores it back in
                            // voucherAmtOrPerc.
                            voucherAmtOrPerc = Math.round(ws.T_Manager.getNetTotal() * voucherAmtOrPerc /100);
                        }
							String formattedAmt = fc.getFormatted(voucherAmtOrPerc);
							String szTmp=String.format(vl.js_body_lines[e].val, formattedAmt+" Euro");
							if("center".equalsIgnoreCase(vl.js_body_lines[e].align))
							{
								szTmp=StringUtils.center(szTmp,40);
							}
							if(vl.js_body_lines[e].bold==false && vl.js_body_lines[e].dh==false)
							{

					 			printer.printNF(szTmp , ws);
							}else
							{
				 					printer.printNFSpecial(szTmp,vl.js_body_lines[e].bold?1:0,vl.js_body_lines[e].dh?1:0,ws);
              }
           
					
						}

					}
				}
        printer.printNF(" ", ws);

				for(int e=0;e<vl.js_footer_lines.length && vl.js_footer_lines[e]!=null;e++)
				{
					
					MainElvis.logger.info("Processing js_footer_lines: [" + vl.js_footer_lines[e].val+"]");
				
					// Centering happens before the type check, as in the header, so non-txt footer
					// lines are centered but not printed.
					if("center".equalsIgnoreCase(vl.js_footer_lines[e].align))
					{
						vl.js_footer_lines[e].val=StringUtils.center(vl.js_footer_lines[e].val,40);
					}
					
					if("txt".equalsIgnoreCase(vl.js_footer_lines[e].type))
					{
	
						if(vl.js_footer_lines[e].bold==false && vl.js_footer_lines[e].dh==false)
						{

						 	printer.printNF(vl.js_footer_lines[e].val , ws);
						}else
						{
					 	printer.printNFSpecial(vl.js_footer_lines[e].val,
					 			vl.js_footer_lines[e].bold?1:0,vl.js_footer_lines[e].dh?1:0,ws);
                }
             
					    
						
					}
					
					
				}
        
        printer.printNF(" ", ws);
		
		// The barcode uses the id passed in, not the voucherId field.
		printer.printBarcode(4, vid,ws);
		
		printer.endNF(ws);
		
		

		
	}
	

}
