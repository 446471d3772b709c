/*
 * Holds one device row as Gson maps it from query results, along with the SQL templates used to
 * fetch device rows. Callers replace each template's placeholders (BBBB, SSSS, :<filterDev>,
 * :<deviceId>) before running it. The selected column names and aliases are the keys Gson matches
 * against the annotated fields, so a column renamed in a query must be renamed in the matching
 * @SerializedName too.
 */
package zenvifen;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/* Device record as read from system.devices
 */
public class DeviceId
{   
	// Main table fields
	@SerializedName("n0_device_id")
	public int deviceid;
	@SerializedName("sz_description")
	public String descr;
	@SerializedName("n0_store_dev_type")
	public int devicetype;
	@SerializedName("n0_store_id")
	public int storeid;
	@SerializedName("n0_xact_number")
	public int xact;
	@SerializedName("sz_image")
	public String image;
	public int logo;
	public int company;
	String storeimage;
	/**
	 * Package-private, like the port below, and read directly by DevicesMnt when it fills the edit
	 * form.
	 */
	@SerializedName("sz_jhim_ip")
	String szJhimIp;
	@SerializedName("n0_jhim_port")
	int n0JhimPort;
	@SerializedName("n0_journal_index")
	public int journalIndex;
	@SerializedName("td_journal")
	public String jtimestamp;
	@SerializedName("n0_device_number")
	public int devicenumber;
	@SerializedName("sz_serial_number")
	public String szserialnumber;
	/**
	 * Gson leaves static fields out of serialization by default, so these query strings never
	 * appear in device JSON.
	 */
	@Expose(serialize = false,deserialize = false )
	public static String query="select n0_device_id, "+
	"n0_store_dev_type, "+
	"sz_image, "+
	"sz_description, "+
	"n0_store_id, "+
	"n0_xact_number, "+
	"0 as logo, "+
	"0 as company, "+
	"0 as storeimage, "+
    "n0_device_number, "+
    "sz_jhim_ip, "+
    "n0_jhim_port, "+
    "n0_journal_index, "+
    "td_journal, "+
    "sz_serial_number from system.devices where system.devices.n0_store_id IS NULL OR system.devices.n0_store_id = (select n0_store_id from system.store JOIN system.logos ON system.logos.n0_logo_id = system.store.n0_logo_id where system.store.n0_logo_id = BBBB and system.devices.n0_store_id = system.store.n0_store_id)";
	@Expose(serialize = false,deserialize = false )
	public static String query_like="select n0_device_id, "+
	"n0_store_dev_type, "+
	"sz_image, "+
	"sz_description, "+
	"n0_store_id, "+
	"n0_xact_number, "+
	"0 as logo, "+
	"0 as company, "+
	"0 as storeimage, "+
    "n0_device_number, "+
    "sz_jhim_ip, "+
    "n0_jhim_port, "+
    "n0_journal_index, "+
    "td_journal, "+
    "sz_serial_number from system.devices ILIKE 'NNNN%' and system.devices.n0_store_id IS NULL OR system.devices.n0_store_id = (select n0_store_id from system.store JOIN system.logos ON system.logos.n0_logo_id = system.store.n0_logo_id where system.store.n0_logo_id = BBBB and system.devices.n0_store_id = system.store.n0_store_id)";
	// Retrieves the devices of a single store plus the unassigned ones
	@Expose(serialize = false,deserialize = false )
	public static String query2 = "SELECT "+

			"n0_device_id, "+
			"n0_store_dev_type,"+
			"sz_image,"+
			"sz_description,"+
			"n0_store_id,"+
			"n0_xact_number,"+

			"(SELECT n0_logo_id FROM system.store WHERE n0_store_id = system.devices.n0_store_id) AS logo,"+
			"(SELECT n0_company_id FROM system.logos WHERE n0_logo_id = (SELECT n0_logo_id FROM system.store WHERE n0_store_id = system.devices.n0_store_id)) AS company,"+
			"(SELECT sz_image FROM system.store WHERE n0_store_id = system.devices.n0_store_id) AS storeimage,"+

			"n0_device_number,"+
			"sz_jhim_ip,"+
			"n0_jhim_port, "+
			"n0_journal_index,"+
			"td_journal,"+
			"sz_serial_number "+

			"from system.devices "+
			"where "+
			"(system.devices.n0_store_id IS NULL OR SSSS = system.devices.n0_store_id) "+
			":<filterDev> "+
	        "order by system.devices.sz_description";

	/**
	 * Fetches one device by id with the same derived columns as the store listing: logo from the
	 * device's store, company from that logo, and the store image. A device without a store finds
	 * no row in these subselects.
	 */
	@Expose(serialize = false,deserialize = false )
	public static String queryById = "SELECT "+

			"n0_device_id, "+
			"n0_store_dev_type, "+
			"sz_image, "+
			"sz_description, "+
			"n0_store_id, "+
			"n0_xact_number, "+


			"(SELECT n0_logo_id FROM system.store WHERE n0_store_id = system.devices.n0_store_id) AS logo, "+
			"(SELECT n0_company_id FROM system.logos WHERE n0_logo_id =  (SELECT n0_logo_id FROM system.store WHERE n0_store_id = system.devices.n0_store_id)) AS company, "+
			"(SELECT sz_image FROM system.store WHERE n0_store_id = system.devices.n0_store_id) AS storeimage, "+
            
			"n0_device_number, "+
			"sz_jhim_ip, "+
			"n0_jhim_port,  "+
			"n0_journal_index, "+
			"td_journal, "+
			"sz_serial_number "+

			" FROM system.devices "+
			" WHERE system.devices.n0_device_id = :<deviceId>";

   /**
    * Yields the device's store id, or 0 through COALESCE when the device has no store or its store
    * row does not exist; :<deviceId> must be replaced first.
    */
   @Expose(serialize = false,deserialize = false )
   public static String queryGetStoreFromDeviceId ="  SELECT (SELECT COALESCE((SELECT n0_store_id FROM system.store WHERE n0_store_id = system.devices.n0_store_id), 0) "+
        " FROM system.devices "+
        " WHERE system.devices.n0_device_id = :<deviceId>)";
}
