/*
 * Keeps one loyalty card's record in memory and applies account-log entries to the loyalty tables
 * by building SQL text and running it. read and readForUpdate load the card into the shared data
 * field by a named lookup, and setStore, setStatus, insertLoyalty and updateLoyalty work on that
 * loaded record, so one of the read methods must run first. process sends each log entry by its
 * entity to the counter, promovar or cluster handlers. Those handlers work only from the entry,
 * not from data. Counters and promovars try an UPDATE, then insert a missing row and update again,
 * and raise an alert if that still fails.
 */
package aldetec;

import Obtevan.Rdb_log_cust_account;

import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.SendYB;

import java.util.HashMap;

import gartenix.DbQuery;

public class Loyalty implements Constants {
	/**
	 * Holds the card loaded by the latest read; it is null until read or readForUpdate has run,
	 * and the data-based methods dereference it without a check.
	 */
	public LoyaltyData data;
	/**
	 * Only ever set to true, by read when a row is found; a later read that finds nothing leaves
	 * it as it was.
	 */
	public boolean existing = false;
	/**
	 * These three in-memory maps are filled by the add and update methods but are never written to
	 * the database by this class.
	 */
	private HashMap<String, Object> counterMap = new HashMap<String, Object>();
	private HashMap<String, Object> promovarMap = new HashMap<String, Object>();
	private HashMap<String, Object> clusterMap = new HashMap<String, Object>();

	/**
	 * Looks up a card by its trimmed code and stores the result in data. When no row matches, it
	 * stores a fresh record with that code instead of failing. A result flagged as a query error
	 * throws instead.
	 */
	public LoyaltyData read(String code, boolean viaYB) throws Exception {
		String q_result=null;
		if (code == null)
			throw new Exception("Null code is not valid");
		code = code.trim();
		DbAccessByNick dbn = new DbAccessByNick();
		dbn.szNickName = "Cservices.loyaltyLookup";
		dbn.paramValuesMap.put("code", code);
		// viaYB picks between sending the named query through SendYB and running it directly with
		// DbQuery; both return result text parsed the same way.
		if (viaYB) {
			q_result = SendYB.execute(10001, dbn, null);
		}
		else {
			q_result = DbQuery.freeQueryByNick(dbn) ;
		}
		if (BaseElvis.isQueryError(q_result))
			throw new Exception("No record Found");
		BaseElvis.logger.info("===> Result: "+q_result+" for code "+code);
		// The result is read as a JSON array, and only its first element is used.
		LoyaltyData[] arr = BaseElvis.gson.fromJson(q_result, LoyaltyData[].class);
		BaseElvis.logger.info("ARR IS = "+arr);
		// An empty or missing array gives a default card: no linked code, status 0, home store 0,
		// and both OTP values set to 1.
		if (arr==null||arr.length < 1) {
			data = new LoyaltyData();
			data.sz_code = code;
			data.sz_linked_code = null;
			data.n0_status = 0;
			data.n0_home_store_id = 0;
			data.otp_read = data.otp_write = 1;
		} else {
			data = arr[0];
			existing = true;
		}
		if (data==null)
			throw new Exception("Error mapping data to json");
		return data;
	}

	/**
	 * Reads through SendYB, then gives the loaded card a new read OTP and stores that OTP for the
	 * code; a non-OK store result throws, although data already holds the new OTP.
	 */
	public LoyaltyData readForUpdate(String code) throws Exception {
		read(code, true);
		data.otp_read = Util.getOtp();
		DbAccessByNick dbn = new DbAccessByNick();
		dbn.szNickName = "Cservices.loyaltySetOtp";
		dbn.paramValuesMap.put("code", code.trim());
		dbn.paramValuesMap.put("otp", data.otp_read);
		// The update goes out through SendYB, like the read above, rather than through DbQuery.
		String q_result = SendYB.execute(10004, dbn, null);
		if (!BaseElvis.isQueryResultOk(q_result))
			throw new Exception("SQL Error updating OTP");
		return data;
	}
	
	public void addPromovar(String name, Object value) throws Exception {
		promovarMap.put(name, value);
	}
	
	public void addCluster(String name, Object value) throws Exception {
		clusterMap.put(name, value);
	}
	
	public void addAccumulator(String name, int value) throws Exception {
		counterMap.put(name, value);
	}

	/**
	 * Changes an in-memory accumulator by action code: 0 adds, 1 subtracts and 2 replaces. A name
	 * not yet present starts at 0. For example, a stored 5 with value 3 gives 8, 2 and 3 for the
	 * three actions. Any other code throws and leaves the map unchanged.
	 */
	public void updateAccumulator(String name, int value, int action) throws Exception {
		if (name == null)
			throw new Exception("Null name is not valid");
		Integer newval;
		// The cast requires an Integer entry; one stored through addPromovar-style Object values
		// of another type would throw ClassCastException.
		newval = (Integer) counterMap.get(name);
		if (newval==null)
			newval = 0;
		switch (action) {
			case 0:
				newval += value;
				break;
			case 1:
				newval = newval - value;
				break;
			case 2:
				newval = value;
				break;
			default:
				throw new Exception("Invalid action " + action);
		}
		counterMap.put(name, newval);
	}
	
	/**
	 * Same action codes and starting value as updateAccumulator, but applied to the promovar map,
	 * with the old and new values logged.
	 */
	public void updatePromovars(String name, int value, int action) throws Exception {
		if (name == null)
			throw new Exception("Null name is not valid");
		Integer newval = (Integer) promovarMap.get(name);
		BaseElvis.logger.info("INITIAL VALUE " + name + " " + value);
		BaseElvis.logger.info("*** NEW VALUE " + name + " " + newval);
		if (newval == null)
			newval = 0;

		switch (action) {
			case 0:
				newval += value;
				break;
			case 1:	
				newval = newval - value;
				break;
			case 2:
				newval = value;
				break;
			default:
				throw new Exception("Invalid action " + action);
		}
		promovarMap.put(name, newval);
		BaseElvis.logger.info("UPDATED VALUE " + name + " " + newval);
	}
	
	
	public void setStatus(int status) {
		data.n0_status = status;
	}

	/**
	 * Fetches this card's account-log rows by the code in data, so a read must have filled data
	 * first.
	 */
	Rdb_log_cust_account[] getHistory() throws Exception {
		DbAccessByNick dbn = new DbAccessByNick();
		dbn.szNickName = "Cservices.loyaltyHistory";
		dbn.paramValuesMap.put("code", data.sz_code);
		String q_result = SendYB.execute(10004, dbn, null);
		if (!BaseElvis.isQueryResultOk(q_result))
			throw new Exception("No record Found");
		Rdb_log_cust_account[] hist = BaseElvis.gson.fromJson(q_result, Rdb_log_cust_account[].class);
		return hist;
	}
	
	/**
	 * Inserts the loaded card with its OTPs and home store. After a non-negative update result it
	 * re-reads the card directly, so existing becomes true and data holds the stored row; a failed
	 * insert or a failed re-read returns false.
	 */
	public boolean insertLoyalty() {
		String query = "INSERT INTO services.loyalty (sz_code, otp_read, otp_write, n0_home_store_id) VALUES (";
		query += quote(data.sz_code)+", "+data.otp_read+", "+data.otp_write+", "+data.n0_home_store_id+");";
		BaseElvis.logger.info("Executing: "+query);
		int result = DbQuery.update(query, 1) ;
		BaseElvis.logger.info("Result is: "+result);
		// Read again the data to set 'existing' flag
		if (result>-1) {
			try {
				read(data.sz_code, false);
				return true;
			} catch (Exception e) {
				BaseElvis.logger.logException(e);
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Only copies the read OTP into the write OTP in memory; nothing is sent to the database.
	 */
	public boolean updateLoyalty() {
		data.otp_write = data.otp_read;
		return true;
	}
	
	/**
	 * Applies one COUNTERS log entry to services.loyalty_counters, keyed by card code, campaign
	 * and initiative.
	 */
	public boolean updateCounters(Rdb_log_cust_account custAccount) {
		String loyaltyCode = custAccount.sz_customer_no.trim();
		// Builds the column name from the entity description, so "points" targets n0_points;
		// String.valueOf makes a null description become n0_null.
		String field = "n0_"+String.valueOf(custAccount.sz_entity_descr).trim();
		String action = custAccount.sz_action.trim();
		int value = custAccount.n0_entity_value;
		int campaignId = custAccount.n0_campaign_id;
		int initiativeId = custAccount.n0_initiative_id;
		// The column name is placed unquoted in the SQL, so only word characters are let through;
		// "points-x" would be rejected here with false.
		if (!field.matches("\\w+")) {
			BaseElvis.logger.warning("INVALID COUNTER: "+field);
			return false;
		}

		// Try update first
		String query = "UPDATE services.loyalty_counters ";
		// PLUS 10 on n0_points gives "SET n0_points = n0_points + 10"; any other action text
		// returns false before any query runs.
		switch(action) {
		case "PLUS":
			query += "SET "+field+" = "+field+" + "+value+" ";
			break;
		case "MINUS":
			query += "SET "+field+" = "+field+" - "+value+" ";
			break;
		case "SET":
			query += "SET "+field+" = "+value+" ";
			break;
		default :
			BaseElvis.logger.warning("INVALID ACTION: "+action);
			return false;
		}
		query += ",dt_updated = now() ";
		query += "WHERE sz_code = "+quote(loyaltyCode)+" AND n0_campaign_id = "+campaignId+" AND n0_initiative_id = "+initiativeId;
		// Exec: if success (update successfull) return true
		BaseElvis.logger.info("Executing: "+query);
		int result = DbQuery.update(query, 1) ;
		BaseElvis.logger.info("Result is: "+result);
		// A positive count means an existing row was changed; zero means no row matched, and
		// control falls through to create it.
		if (result>0) 
			return true;

		// Insert if not present
		String insertquery = "INSERT INTO services.loyalty_counters (n0_campaign_id, n0_initiative_id, sz_code, n0_points, n0_points_spent, n0_points_booked, n0_credit_balance, n0_credit_limit, n0_balance, n0_discount, n0_visits) VALUES ("+
				campaignId+", "+initiativeId+", "+quote(loyaltyCode)+", "+"0, "+"0, "+"0, "+
				"0, "+"0, "+"0, "+"0, "+"0);" ;
		// The inserted row starts every counter at zero, so the update is repeated afterwards to
		// apply this entry to it.
		BaseElvis.logger.info("Executing insert of missing COUNTER: "+insertquery);
		result = DbQuery.update(insertquery, 1) ;
		BaseElvis.logger.info("Result of insert is: "+result);

		// Execute update again (if result > 0) or just to generate an alert
		if (result>0) {
			// Re-running the same UPDATE applies the PLUS, MINUS or SET to the new zeroed row, so
			// "PLUS 10" ends at 10.
			result = DbQuery.update(query, 1);
			BaseElvis.logger.info("Result of update of newly inserted counter: "+result);
		}
		if (result>0) 
			return true;
		
		// Unable to update anyway
		BaseElvis.logger.warning("FAILED update of newly inserted counter: "+result);
		// Single quotes are removed from the text before it goes into the alert message.
		insertquery = insertquery.replaceAll("'","");
		// parseInt needs the transaction and operator numbers to be numeric text; otherwise
		// NumberFormatException leaves this method instead of returning false.
		BaseElvis.logAlert.exec(Integer.parseInt(custAccount.n0_xact_no), 5, "Error inserting Counter: "+insertquery, "UpdateCounters", Integer.parseInt(custAccount.n0_operator_no), "COUNTERS", null);
		return false;
	}

	/**
	 * Handles a PROMOVARS log entry. PLUS, MINUS, SET and ADD update services.loyalty_promovars
	 * with the same update, insert and retry steps as updateCounters. The card and cluster actions
	 * go to their own helpers and return what those return.
	 */
	public boolean updatePromovars(Rdb_log_cust_account custAccount) {
		
		String query = "UPDATE services.loyalty_promovars ";
		String szAction = custAccount.sz_action.trim();
		szAction = szAction.replaceAll("'","");
		switch(szAction) {
		case "PLUS":
			query += "SET n0_value = n0_value + "+custAccount.n0_entity_value+" ";
			break;
		case "MINUS":
			query += "SET n0_value = n0_value - "+custAccount.n0_entity_value+" ";
			break;
		case "SET":
			query += "SET n0_value = "+custAccount.n0_entity_value+" ";
			break;
		// ADD keeps n0_value as it is and only refreshes dt_updated, inserting the row if missing.
		// Be careful when changing this branch.
		case "ADD":
			query += "SET n0_value = n0_value ";
			break;
		case "ADD-PVAR-LOYALTY":
			return addPromovarToLoyaltyCard(custAccount);
		case "RM-PVAR-LOYALTY":
			return removePromovarFromLoyaltyCard(custAccount);
		case "ADD-PVAR-CLUSTER":
			return addPromovarToCluster(custAccount);
		case "RM-PVAR-CLUSTER":
			return removePromovarFormCluster(custAccount);
		case "RM-ALL-PVAR":
			return removeAllPromovar(custAccount);
		default :
			BaseElvis.logger.warning("INVALID ACTION "+szAction);
			return false;
		}
		// The update also stamps dt_updated with the entry's own timestamp text, not the database
		// clock.
		query += ",dt_updated = "+quote(String.valueOf(custAccount.dt_time_stamp));
		query += "WHERE sz_code = "+quote(custAccount.sz_customer_no.trim())+" ";
		query += "AND sz_variable = "+quote(custAccount.sz_entity_descr)+" ";
		query += "AND n0_campaign_id = "+custAccount.n0_campaign_id+" ";
		query += "AND n0_initiative_id = "+custAccount.n0_initiative_id;

		// Exec: if success (update successfull) return true
		BaseElvis.logger.info("Executing: "+query);
		int result = DbQuery.update(query, 1) ;
		BaseElvis.logger.info("Result is: "+result);
		if (result>0) 
			return true;

		// Insert if not present
		String insertquery = "INSERT INTO services.loyalty_promovars (n0_campaign_id,	n0_initiative_id, n0_action_id, sz_code, sz_variable, n0_value, dt_created, dt_updated) VALUES ("+
				custAccount.n0_campaign_id+", "+custAccount.n0_initiative_id+", "+literal(custAccount.sz_reason)+", "+quote(custAccount.sz_customer_no.trim())+", "+ 
				quote(custAccount.sz_entity_descr)+", "+"0, "+"now(), "+"null);";
		// The new row has value 0, takes its action id from the entry's reason, and has a null
		// dt_updated, which the retried update then fills in.
		BaseElvis.logger.info("UPDATE failed. Executing insert of missing COUNTER: "+insertquery);
		result = DbQuery.update(insertquery, 1) ;
		BaseElvis.logger.info("Result of insert is: "+result);

		// Execute update again (if result > 0) or just to generate an alert
		if (result>0) {
			result = DbQuery.update(query, 1);
			BaseElvis.logger.info("Result of update of newly inserted promovar: "+result);
		}
		if (result>0) 
			return true;
		
		// Unable to update anyway
		BaseElvis.logger.warning("FAILED update of newly inserted promovar: "+result);
		insertquery = insertquery.replaceAll("'","");
		BaseElvis.logAlert.exec(Integer.parseInt(custAccount.n0_xact_no), 5, "Error inserting Promovar: "+insertquery, "UpdatePromovars", Integer.parseInt(custAccount.n0_operator_no), "PROMOVARS", null);
		return false;
	}
	
	
	/**
	 * Deletes a promovar from services.loyalty_promovars and promodef.action_limits for every
	 * action of the company that owns the action whose id is the entry's value.
	 */
	private boolean removeAllPromovar(Rdb_log_cust_account custAccount) {
		
		String szPromoVar = custAccount.sz_entity_descr.trim();
		String szRemoveFromLoyaltyPromovar = null;		
		String szRemoveFromActionLimits = null;		 
		int result = 0;
		int actionId = custAccount.n0_entity_value;
		
		szPromoVar = szPromoVar.replaceAll("'","");
		szRemoveFromLoyaltyPromovar = "DELETE FROM services.loyalty_promovars WHERE sz_variable = '" + szPromoVar + "'"
								+ " AND n0_action_id IN" + 
								" (SELECT n0_id FROM promodef.action where n0_company_id = " + 
								"(SELECT n0_company_id FROM promodef.action where n0_id = " + actionId + "))"; 
		szRemoveFromActionLimits = "DELETE FROM promodef.action_limits WHERE sz_promovar_descr = '" + szPromoVar + "'"
				+ " AND n0_action_id IN" + 
				" (SELECT n0_id FROM promodef.action where n0_company_id = " + 
   				"(SELECT n0_company_id FROM promodef.action where n0_id = " + actionId + "))"; 

		// action_limits is cleared only when this first delete reports no error; a failure here
		// raises an alert and skips the second delete.
		result = DbQuery.update(szRemoveFromLoyaltyPromovar, 1);
		
		if (result > -1) {
			BaseElvis.logger.info("Successfully removed: " + szRemoveFromLoyaltyPromovar);
			result = DbQuery.update(szRemoveFromActionLimits, 1);
			if (result > -1) {
				BaseElvis.logger.info("Successfully removed: " + szRemoveFromActionLimits);
			}
			else {
				BaseElvis.logger.severe("Error removing: " + szRemoveFromActionLimits);
				szRemoveFromActionLimits = szRemoveFromActionLimits.replaceAll("'","");
				BaseElvis.logAlert.exec(Integer.parseInt(custAccount.n0_xact_no), 5, "Error removing from action_limits: "+szRemoveFromActionLimits, "removeAllPromovar", Integer.parseInt(custAccount.n0_operator_no), "PROMOVARS", null);
			}
		}
		else {
			BaseElvis.logger.severe("Error removing: " + szRemoveFromLoyaltyPromovar);			
			szRemoveFromLoyaltyPromovar = szRemoveFromLoyaltyPromovar.replaceAll("'","");
			BaseElvis.logAlert.exec(Integer.parseInt(custAccount.n0_xact_no), 5, "Error removing from loyalty.Promovar: "+szRemoveFromLoyaltyPromovar, "removeAllPromovar", Integer.parseInt(custAccount.n0_operator_no), "PROMOVARS", null);
		}
		// Returns true whether or not either delete succeeded; failures show only in the log and
		// alerts.
		return true;
	}
	
	/**
	 * Adds the promovar with value 0 to every card assigned to the cluster named by the entry's
	 * customer number, using the entry's value as the action id.
	 */
	private boolean addPromovarToCluster(Rdb_log_cust_account custAccount) {
		String szCluster = custAccount.sz_customer_no.trim();
		String szPromoVar = custAccount.sz_entity_descr.trim();
		String szQueryGetLoyCards = null; 
		String szInsertPVar = null;
		String q_result = null;
		String loyCards[] = null;
		int campaignId = custAccount.n0_campaign_id;
		int initiativeId = custAccount.n0_initiative_id;
		int actionId = custAccount.n0_entity_value;
		int result = 0;
		
		szCluster = szCluster.replaceAll("'","");
		szPromoVar = szPromoVar.replaceAll("'","");
		
		// Each assigned row yields the card code of its loyalty id under the label card.
		szQueryGetLoyCards = "SELECT (SELECT sz_code FROM services.loyalty where n0_id = n0_loyalty_id) as card "
				+ "FROM services.loyalty_cluster_assign WHERE n0_cluster_id  = "
				+quote(szCluster);

		q_result = DbQuery.freeQuery(szQueryGetLoyCards, 1);
		BaseElvis.logger.info("Result is "+q_result);
		if (BaseElvis.isQueryResultOk(q_result)) {
			// Splitting on "card=" leaves whatever precedes the first label in element 0, so the
			// loop starts at 1; each later piece is trimmed and used as a card code.
			loyCards = q_result.split("card=");
			for (int e=1;e<loyCards.length; e++) {
				// The INSERT gives no column list, so its six values must match the table's column
				// order.
				szInsertPVar = "INSERT INTO services.loyalty_promovars VALUES ("+campaignId+", "+initiativeId
						+", "+ actionId+", "+quote(loyCards[e].trim())+", '"+szPromoVar+"', "+0+")";
				result = DbQuery.update(szInsertPVar, 1);
				// A failed insert for one card raises an alert and the loop goes on with the next
				// card; the method still returns true.
				if (result > -1) {
					BaseElvis.logger.info("Successfull insert: " + szInsertPVar);
				}
				else {
					BaseElvis.logger.severe("Error inserting: " + szInsertPVar);
					szInsertPVar = szInsertPVar.replaceAll("'","");
					BaseElvis.logAlert.exec(Integer.parseInt(custAccount.n0_xact_no), 5, "Error inserting Promovar: "+szInsertPVar, "addPromovarToCluster", Integer.parseInt(custAccount.n0_operator_no), "PROMOVARS", null);
				}
			}
		}
		else {
			BaseElvis.logger.severe("Impossible to add Promovar " +szPromoVar +" to Cluster " +szCluster);
			return false;
		}
		
		return true;
	}

	/**
	 * Inserts the promovar with value 0 for a single card, using the entry's value as the action
	 * id, and returns false with an alert when the insert reports an error.
	 */
	private boolean addPromovarToLoyaltyCard(Rdb_log_cust_account custAccount) {
		String szLoyCard = custAccount.sz_customer_no.trim();
		String szPromoVar = custAccount.sz_entity_descr.trim();
		String szInsertPVar = null;
		int campaignId = custAccount.n0_campaign_id;
		int initiativeId = custAccount.n0_initiative_id;
		int actionId = custAccount.n0_entity_value;
		int result = 0;
		
		szLoyCard = szLoyCard.replaceAll("'","");
		szPromoVar = szPromoVar.replaceAll("'","");
		
		szInsertPVar = "INSERT INTO services.loyalty_promovars VALUES ("+campaignId+", "+initiativeId
				+", "+ actionId+", '"+szLoyCard+"', '"+szPromoVar+"', "+0+")";
		result = DbQuery.update(szInsertPVar, 1);
		if (result > -1) {
			BaseElvis.logger.info("Successfull insert: " + szInsertPVar + " for Loyalty Card: " + szLoyCard);
			return true;
		}
		else {
			BaseElvis.logger.severe("Error inserting: " + szInsertPVar + " for Loyalty Card: " + szLoyCard );
			szInsertPVar = szInsertPVar.replaceAll("'","");
			BaseElvis.logAlert.exec(Integer.parseInt(custAccount.n0_xact_no), 5, "Error inserting Promovar: "+szInsertPVar, "addPromovarToLoyaltyCard", Integer.parseInt(custAccount.n0_operator_no), "PROMOVARS", null);
			return false;
		}
	}

	/**
	 * Mirror of addPromovarToCluster: it deletes the promovar from every card in the cluster,
	 * keeps going after a failed delete, and returns false only when the card lookup fails.
	 */
	private boolean removePromovarFormCluster(Rdb_log_cust_account custAccount) {
		String szCluster = custAccount.sz_customer_no.trim();
		String szPromoVar = custAccount.sz_entity_descr.trim();
		String szQueryGetLoyCards = null; 
		String szRemovePVar = null;
		String q_result = null;
		String loyCards[] = null;
		int result = 0;
		
		szCluster = szCluster.replaceAll("'","");
		szPromoVar = szPromoVar.replaceAll("'","");
		
		szQueryGetLoyCards = "SELECT (SELECT sz_code FROM services.loyalty where n0_id = n0_loyalty_id) as card "
				+ "FROM services.loyalty_cluster_assign WHERE n0_cluster_id  = "
				+quote(szCluster);

		q_result = DbQuery.freeQuery(szQueryGetLoyCards, 1);
		BaseElvis.logger.info("Select RESULT is: " + q_result);
		if (BaseElvis.isQueryResultOk(q_result)) {
			loyCards = q_result.split("card=");
			for (int e=1;e<loyCards.length; e++) {
				szRemovePVar = "DELETE FROM services.loyalty_promovars WHERE sz_code = "
							+ quote(loyCards[e].trim()) + " AND sz_variable = '"+szPromoVar+"'";

				result = DbQuery.update(szRemovePVar, 1);
				if (result > -1) {
					BaseElvis.logger.info("Successfully removed: " + szRemovePVar);
				}
				else {
					BaseElvis.logger.severe("Error removing: " + szRemovePVar);
					szRemovePVar = szRemovePVar.replaceAll("'","");
					BaseElvis.logAlert.exec(Integer.parseInt(custAccount.n0_xact_no), 5, "Error removing Promovar: "+szRemovePVar, "removePromovarFormCluster", Integer.parseInt(custAccount.n0_operator_no), "PROMOVARS", null);
				}
			}
		}
		else {
			BaseElvis.logger.severe("Impossible to remove Promovar " +szPromoVar +" from Cluster " +szCluster);
			return false;
		}
		
		return true;
	}

	/**
	 * Deletes the promovar row for one card code, whatever its campaign or initiative.
	 */
	private boolean removePromovarFromLoyaltyCard(Rdb_log_cust_account custAccount) {
		String szLoyCard = custAccount.sz_customer_no.trim();
		String szPromoVar = custAccount.sz_entity_descr.trim();
		String szRemovePVar = null;
		int result = 0;
		
		szLoyCard = szLoyCard.replaceAll("'","");
		szPromoVar = szPromoVar.replaceAll("'","");
		
		szRemovePVar = "DELETE FROM services.loyalty_promovars WHERE sz_code = '"
				+ szLoyCard + "' AND sz_variable = '"+szPromoVar+"'";

		result = DbQuery.update(szRemovePVar, 1);
		if (result > -1) {
			BaseElvis.logger.info("Successfully removed: " + szRemovePVar);
			return true;
		}
		else {
			BaseElvis.logger.severe("Error removing: " + szRemovePVar );
			szRemovePVar = szRemovePVar.replaceAll("'","");
			BaseElvis.logAlert.exec(Integer.parseInt(custAccount.n0_xact_no), 5, "Error removing Promovar: "+szRemovePVar, "removePromovarFromLoyaltyCard", Integer.parseInt(custAccount.n0_operator_no), "PROMOVARS", null);
			return false;
		}		
	}
	
	/**
	 * Handles CLUSTERS entries, and only with the SET action, by writing the cluster value for the
	 * card, cluster, campaign and initiative.
	 */
	public boolean updateClusters(Rdb_log_cust_account custAccount) {
		
		String query = "UPDATE services.loyalty_clusters ";
		
		switch(custAccount.sz_action.trim()) {
			case "SET":
				query += "SET n0_cluster_value = "+custAccount.n0_entity_value+" ";
			break;
			default :
				BaseElvis.logger.info("INVALID ACTION: "+custAccount.sz_action.trim());
				return false;
		} 

		query += "WHERE sz_code = "+quote(custAccount.sz_customer_no.trim())+" ";
		query += "AND sz_cluster_descr = "+quote(custAccount.sz_entity_descr)+" ";
		query += "AND n0_campaign_id = "+custAccount.n0_campaign_id+" ";
		query += "AND n0_initiative_id = "+custAccount.n0_initiative_id;
		
		// Exec: if success (update successfull) return true
		BaseElvis.logger.info("Executing: "+query);
		int result = DbQuery.update(query, 1) ;
		BaseElvis.logger.info("Result is: "+result);
		// Any non-negative result counts as success, so an update that matched no row still
		// returns true; unlike counters and promovars, no row is inserted.
		if (result>-1) 
			return true;
		else
			return false;
	}

	/**
	 * Sends a log entry to its handler by entity, after trimming and removing quotes; the
	 * handlers' boolean results are discarded, and only an unmatched entity reaches the warning.
	 */
	public void process(Rdb_log_cust_account custAccount) throws Exception {
		String szEntity = custAccount.sz_entity.trim();
		szEntity = szEntity.replaceAll("'","");
		switch (szEntity) {
			case "COUNTERS":
				updateCounters(custAccount);
				return;
			case "PROMOVARS":
				updatePromovars(custAccount);
				return;
			case "CLUSTERS":
				updateClusters(custAccount);
				return;
		}
		BaseElvis.logger.warning("INVALID Cust Account ENTITY "+custAccount.sz_entity.trim());
	}

	/**
	 * Wraps text in single quotes and doubles any quote inside it, so O'Neil becomes 'O''Neil';
	 * String.valueOf turns null into the text 'null'.
	 */
	private static String quote(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Unlike quote, a null value becomes the bare SQL null.
	 */
	private static String literal(Object value) {
		return value == null ? "null" : quote(value.toString());
	}

	/**
	 * Sets the home store from numeric text only while the loaded card has none (0), so an earlier
	 * store is kept; text that is not a number logs a warning and leaves it at 0.
	 */
	public void setStore(String n0_unique_str_no) {
		// If an home store is already set, don't overwrite
		if (data.n0_home_store_id==0) 
			try {
				data.n0_home_store_id = Integer.parseInt(n0_unique_str_no.trim());
			} catch (NumberFormatException e) {
				BaseElvis.logger.warning("Wrong numeric format for unique_str_no: "+n0_unique_str_no.trim()+" Home store not set!");
			}
	}

}
