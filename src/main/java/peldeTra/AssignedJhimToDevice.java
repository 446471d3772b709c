/*
 * Describes a network device bound to a terminal, with audit columns, and holds the query that
 * lists a device's active kitchen printers.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

public class AssignedJhimToDevice {

    public int n0_id;
    public int n0_device_id;
    public String sz_jhim_type;
    public String sz_descr;
    public String sz_jhim_ip_address;
    public int n0_jhim_ip_port;
    public int n0_crossref_id;
    public boolean bl_is_default_device;
    public String sz_created_by;
    public String dt_created_when;
    public String sz_updated_by;
    public String dt_updated_when;
    public String dt_deleted_when;

    /**
     * Selects only six of the thirteen columns, so any other field filled from its result keeps
     * its Java default of 0, null or false. The :<deviceId> marker stands where the device id
     * goes. Rows with a deletion time are excluded. Gson skips static fields, so this text is
     * never serialized.
     */
    @Expose(serialize = false, deserialize = false)
    public static String query_get_assigned_kprinter = "SELECT n0_id, " +
            "sz_descr, " +
            "sz_jhim_ip_address, " +
            "n0_jhim_ip_port, " +
            "n0_crossref_id, " +
            "bl_is_default_device " +
            "FROM system.assign_jhim_to_device " +
            "WHERE n0_device_id = :<deviceId> " +
            "AND sz_jhim_type = 'K_PRINTER' " +
            "AND dt_deleted_when IS NULL";
}
