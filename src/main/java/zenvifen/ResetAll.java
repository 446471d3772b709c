/*
 * Wipes sales data in two confirmed stages and reports through dialogs. After the first
 * confirmation it truncates the sales, services, prepaid and promo-engine tables in one statement
 * with RESTART IDENTITY CASCADE. A reply that is null or does not end in DONE stops everything
 * there. A second confirmation also deletes system.periods and marks the CLOSEPERIOD scheduler
 * tasks processed. Declining that second question still reports success, because the truncate has
 * already run.
 */
package zenvifen;

/**
 * Resets all the sales data after confirmation, and optionally the periods too.
 */

public class ResetAll implements MsgConstants{
    
    public ResetAll (BaseElvis ws) {
    
        String query = null;
        String q_result = null;
    
        // Declining the first question returns before any query is sent, so nothing is changed.
        if (ws.AreYouSure(ws.lh.getMsg(51762, 0), ws.lh.getMsg(37, 0)) == false) {
      return;
    }

    // truncate sales tables and reset their sequences
    
    query = "TRUNCATE public.rdb_log, public.rdb_log_fisc, public.rdb_log_item, public.rdb_log_info, public.rdb_log_discount, "
          + "public.rdb_log_cust_account, public.rdb_log_vat, public.rdb_log_resumed, public.rdb_log_tender, public.rdb_log_ref_item, "
          +"public.rdb_log_voucher, public.db_offlog, public.rdb_log_alert, public.stager_offset, system.dbofflog_pointer, "
          + "services.giftcard, services.loyalty, services.voucher, "
          + "prepagate.prep_accounts, prepagate.rdb_log_prepcard, prepagate.tmp_cust_table, "
          + "promoengine.pim_customer_cards, promoengine.pim_customer_clusters, "
          + "promoengine.pim_group_items, promoengine.pim_promo_limits, promoengine.pim_rewards, "
          + "promoengine.pim_item_rows, promoengine.pim_items, promoengine.pim_tenders, promoengine.pim_voucher_items, "
          + "promoengine.pim_vouchers, promoengine.pim_transactions, promoengine.log_funcexec "
          + " RESTART IDENTITY CASCADE;";
    
    MainElvis.logger.info("Executing: "+query) ;
    // A failed truncate shows its result instead of the success dialog.
    q_result = SendYB.execute(1001, query, ws);
    MainElvis.logger.info("Result: "+q_result) ;
    // On this path the second question is never asked, so periods and scheduler rows stay as they
    // were.
    if (q_result == null || !q_result.endsWith("DONE")) {
        ws.dialogMsg("_RESET SALES DATA", "Query Result: "+q_result, "notfound.png");
        return;
    }
    
    // Answering no here ends with the success dialog, because the sales tables are already empty
    // and only the periods are kept.
    if (ws.AreYouSure(ws.lh.getMsg(51763, 0), ws.lh.getMsg(37, 0)) == false) {
        ws.dialogMsg("_RESET SALES DATA", "_All sales data has been reset", "congrats.png");
        return;
    }
    
    //delete doesnt' reset the sequence !
    query = "delete  from system.periods; "
     + "update system.scheduler set bl_processed = 1 where sz_task_owner = 'CLOSEPERIOD';";
    MainElvis.logger.info("Executing: "+query) ;
    // Both statements travel in one string, and their combined reply is judged by the same DONE
    // suffix test as the truncate.
    q_result = SendYB.execute(1001, query, ws);
    
    MainElvis.logger.info("Result: "+q_result) ;
    if (q_result == null || !q_result.endsWith("DONE")) {
        ws.dialogMsg("_RESET SALES DATA", "Query Result: "+q_result, "notfound.png");
        return;
    }
    
    // Reached only when both stages have succeeded.
    ws.dialogMsg("_RESET SALES DATA", "_All sales data has been reset", "congrats.png");
    
}
    
}
