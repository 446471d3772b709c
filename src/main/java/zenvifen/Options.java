package zenvifen;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * this class are the parms callbacks for the Functions retriever from db
 * this class implements the data mapping between the jdbc select functions and a callback function name
 * which make a copy of the callback es. (String) but ensure compatibilities when looking for part of the search 
 */

public class Options {
    
    
    /**
     * Gson maps the select column "fnum" here; menu rows return the string '0', so the field stays
     * a String rather than an int.
     */
    @SerializedName("fnum")
    String id;
    
    @SerializedName("descr")
    String descr;
        
    /**
     * Filled from the "position" column, which is always 0 for the unfiltered queries and the
     * group's menu position otherwise.
     */
    @SerializedName("position")
    String menuposition;
 
    /**
     * The "id" column is the menu id, not the function id: 0 for nosale functions without a group,
     * n0_menu_id for menu rows.
     */
    @SerializedName("id")
    String menuid;
    
    // --------------------------- ALL THE POSSIBLE QUERIES AS STATIC STRINGS
    // LLLL is replaced by the language, GGGG by the user group
    
    
    // Get all active Nosale Options from system.no_sale_func table
    @Expose(serialize = false, deserialize = false)
    public static String QUERY_ALL_NOSALE = "SELECT 0 AS menu, "
                                            + "sz_command AS func, " 
                                            + "n0_func_number AS fnum, " 
                                            + "(SELECT sz_message FROM system.msg WHERE n0_language = LLLL AND system.msg.n0_id = n0_descr_id) AS descr, "
                                            + "sz_image AS image, " 
                                            + "0 AS position, " 
                                            + "0 AS id "
                                            + "FROM system.no_sale_func " 
                                            + "WHERE bl_active = true "
                                            + "AND dt_deleted IS NULL ";

    // Get all the menus of system.function_menu, without any group filter
    @Expose(serialize = false, deserialize = false)
    public static String QUERY_AVAIL_FUNCS2_ADMIN_B = "SELECT n0_menu_id as menu, "
                                                        + "'CMD_MENU' as func, '0' as fnum, "
                                                        + "(select sz_message from system.msg where n0_language= LLLL and system.msg.n0_id = n0_descr_id) as descr, "  
                                                        + "sz_image as image,  "  
                                                        + "0 as position, "  
                                                        + "n0_menu_id as id "
                                                        + "from system.function_menu";             
    
    // Get all active Nosale options assigned to the user group (using system.assign_fm_to_group)
    @Expose(serialize = false, deserialize = false)
    public static String QUERY_NOSALE_OF_GROUP = "SELECT 0 as menu, "
                                                    + "n.sz_command as func, "
                                                    + "n.n0_func_number as fnum, "
                                                    + "(select sz_message from system.msg where n0_language = LLLL and system.msg.n0_id = n0_descr_id) as descr, "
                                                    + "n.sz_image as image, "
                                                    + "a.n0_menu_position as position, "
                                                    + "a.n0_menu_id as id "
                                                    + "from system.no_sale_func n "
                                                    + "JOIN system.assign_fm_to_group a ON (n.n0_func_number = a.n0_func_number) "
                                                    + "where a.n0_group_id = GGGG "
                                                    + "AND  n.bl_active = true "
                                                    + "AND n.dt_deleted IS NULL ";

    // Get all the menus assigned to the user group (using system.assign_fm_to_group)
    @Expose(serialize = false, deserialize = false)
    public static String QUERY_AVAIL_FUNCS3 = "SELECT m.n0_menu_id as menu, " 
                                                + "'CMD_MENU' as func,  " 
                                                + "'0' as fnum, "
                                                + "(select sz_message from system.msg where n0_language= LLLL and system.msg.n0_id = n0_descr_id) as descr, " 
                                                + "m.sz_image as image, " 
                                                + " a.n0_menu_position as position, " 
                                                + "a.n0_menu_id as id "
                                                + "from system.function_menu m "  
                                                + " JOIN system.assign_fm_to_group a ON (m.n0_menu_id = a.n0_menu_id) " 
                                                + "where a.n0_group_id = GGGG ";
  
}
