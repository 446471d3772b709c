/*
 * Maps one row of system.velocity_codes read by the query below and rings it up: sell() logs an
 * alert naming the code, then passes sz_code with quantity 1 to sam.sellItem, setting the third
 * argument only for department codes.
 */
package peldeTra;

import Sam.Sam_2;

import com.google.gson.annotations.Expose;

import zenvifen.BaseElvis;

public class VelocityCode {
    public int n0_id;
    public String btn_label; //DESCRIZIONE DEL BOTTONE
    public int n0_code_type;
    public String sz_code;
    public String sz_descr;
    public String sz_callback;
    public boolean bl_quantity_allowed;
    public int n0_border_color;
    public int n0_background_color;
    public String sz_image_path;
    public int n0_sell_by_qty;
    public boolean bl_ask_quantity;

    /**
     * Placeholders are replaced as text. A row qualifies only if it has no store group and no
     * device group, its store equals either given store or is NULL, its device equals the given
     * one, 0 or NULL, and now lies inside its date window. btn_label is NULL when no message
     * matches the number and language.
     */
    @Expose(serialize = false, deserialize = false)
    public static String query =
            "SELECT n0_id, " +
                    " (SELECT sz_message FROM system.msg where n0_id = :<msgnum> AND n0_language = :<language>) AS btn_label," +
                    " n0_code_type, " +
                    " sz_code, sz_descr, sz_callback, bl_quantity_allowed," +
                    " n0_border_color, n0_background_color, sz_image_path," +
                    " n0_sell_by_qty, bl_ask_quantity" +
                    " FROM system.velocity_codes" +
                    " WHERE n0_company = :<company>" +
                    " AND n0_logo = :<logo>" +
                    " AND n0_store_group_id IS NULL" +
                    " AND (n0_store_id IN (:<store>, :<lkstore>) OR n0_store_id IS NULL)" +
                    " AND n0_device_group_id IS NULL" +
                    " AND (n0_device_id IN (:<deviceid>, 0) OR n0_device_id IS NULL)" +
                    " AND dt_start_date <= now()" +
                    " AND dt_end_date >= now()" +
                    " AND dt_deleted_when IS NULL" +
                    " ORDER BY n0_display_order";

    public void sell(Sam_2 sam){
        String supervisor = null;
        try {
            // Only device type 20 adds a supervisor code to the alert text.
            if (sam.getDeviceType() == 20)
                supervisor = sam.supervisor.getSupervisorCode();
            zenvifen.BaseElvis.logAlert.exec(sam.T_Manager.getTransactionNumber(),
                    60, "DEPTSALE",
                    "REPARTO: " + this.sz_code + (supervisor != null ? " supervisore " + supervisor : ""),
                    sam.operator_id,"SAM",sam);
            // department codes (callback DEPT_PLU or code type 2) are sold as departments
            if ("DEPT_PLU".equalsIgnoreCase(this.sz_callback) || this.n0_code_type == 2) {
                sam.sellItem.execute(this.sz_code,1,true,false,false,false,sam);
            }
            else{
                sam.sellItem.execute(this.sz_code,1,false,false,false,false,sam);
            }
        }
        catch (Exception e){
            // Any failure, including one in the alert log, is logged and swallowed, so the sale is
            // skipped and the caller sees no error.
            BaseElvis.logger.logException(e);
        }
    }

}
