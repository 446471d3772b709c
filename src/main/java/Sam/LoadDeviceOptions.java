/*
 * Loads the device's options from the SAM device.properties configuration rows in the database
 * into a DeviceOptions object, and checks the POS promotion level. exec calls applyProperties,
 * which runs one query, rewrites its result into JSON and parses it with gson. exec then validates
 * the parsed promotion level before returning the object.
 */
package Sam;

import zenvifen.BaseElvis;
import zenvifen.LoadPropFromDb;
import zenvifen.MainElvis;
import zenvifen.SendYB;

import peldeTra.DeviceOptions;

public class LoadDeviceOptions
{
    LoadPropFromDb loadPropFromDb = new LoadPropFromDb();
    /**
     * Starts as a default DeviceOptions, which is what exec returns when the query fails.
     */
    DeviceOptions deviceOptions = new DeviceOptions();
    /**
     * The device id is read from Parms when the object is created, so Parms.deviceId must be set
     * before construction, and later changes to it are not seen.
     */
    String deviceId = new StringBuilder().append(Parms.deviceId).toString();

    public DeviceOptions exec(Sam_2 ws)
    {
	MainElvis.logger.info("LOADING DEVICE OPTIONS");
	applyProperties(ws);
	// only the levels 40, 100 and 70 are accepted, otherwise PRODUCTION is used
	if (this.deviceOptions.n0_pos_promo_level != 40
		&& this.deviceOptions.n0_pos_promo_level != 100
		&& this.deviceOptions.n0_pos_promo_level != 70)
	{
	    MainElvis.logger.warning(
		    "WARNING: POS Promotion level is not correct: " + this.deviceOptions.n0_pos_promo_level + ", set default PRODUCTION (100)");
	    this.deviceOptions.n0_pos_promo_level = 100;
	}
	MainElvis.logger.info("deviceOptions.n0_pos_promo_level:  " + this.deviceOptions.n0_pos_promo_level);
	return this.deviceOptions;
    }

    /**
     * The query unions the device's integer, boolean and string properties, each ordered by
     * company, logo, store and device id descending. Each row becomes a key:value fragment, with
     * integers cast to int, booleans left bare and strings wrapped in markers. Empty strings are
     * excluded, and array_agg gathers all fragments into one value.
     */
    public void applyProperties(Sam_2 ws)
    {
	// the '*****' markers are replaced by quotes after the query to build the JSON object
	String sql = "SELECT  ((array_agg(a.field || '')))\t\tFROM (\t\t\t\tSELECT  (CONCAT('*****',row_to_json(t)->>'sz_property_key' , '*****',':',\t\t\t (row_to_json(t)->>'sz_value')::int \t\t\t) )as field\n\t\t\t FROM (  SELECT *  FROM swdist.get_application_config("
		+ deviceId
		+ ") WHERE \tsz_type = 'integer' AND n0_file_path_id = (SELECT n0_id FROM swdist.application_file WHERE  sz_file_name = 'device.properties' AND sz_application_id = 'SAM')  \t"
		+ "\t\t\t\t\t\t\t\t\t\t\t\t\t  ORDER BY n0_company_id DESC, n0_logo_id DESC, n0_store_id DESC, n0_device_id DESC\t) t "
		+ "\t\t\tUNION ALL"
		+ "\t\t\tSELECT  (CONCAT('*****',row_to_json(b)->>'sz_property_key' , '*****',':',"
		+ "\t\t\t (row_to_json(b)->>'sz_value')" + "\t\t\t)) as field"
		+ "\t\t\t FROM (  SELECT *  FROM swdist.get_application_config(" + deviceId
		+ ") WHERE \tsz_type = 'boolean' AND n0_file_path_id = (SELECT n0_id FROM swdist.application_file WHERE  sz_file_name = 'device.properties' AND sz_application_id = 'SAM')  \t"
		+ "\t\t\t\t\t\t\t\t\t\t\t\t\t  ORDER BY n0_company_id DESC, n0_logo_id DESC, n0_store_id DESC, n0_device_id DESC\t) b"
		+ "\t\t\tUNION ALL"
		+ "\t\t\tSELECT  (CONCAT('*****',row_to_json(s)->>'sz_property_key' ,'*****', ':',"
		+ "\t\t\t '*****',(row_to_json(s)->>'sz_value')::CHARACTER VARYING, '*****'"
		+ "\t\t\t)) as field" + "\t\t\t FROM (  SELECT *  FROM swdist.get_application_config("
		+ deviceId
		+ ") WHERE sz_type = 'string' AND length(sz_value) > 0 AND\tn0_file_path_id = (SELECT n0_id FROM swdist.application_file WHERE  sz_file_name = 'device.properties' AND sz_application_id = 'SAM')  \t"
		+ "\t\t\t\t\t\t\t\t\t\t\t\t\t  ORDER BY n0_company_id DESC, n0_logo_id DESC, n0_store_id DESC, n0_device_id DESC\t) s"
		+ "\t\t\t\t\t\t\t\t\t\t\t\t\t\t" + "\t" + "\t\t\t\t\t\t\t\t\t\t\t\t\t ) as a ";
	BaseElvis.logger.info("DEVICE OPTIONS QUERY :" + sql);
	String sqlResult = SendYB.execute(1002, sql, ws);
	if (BaseElvis.isQueryResultOk(sqlResult))
	{
	    // Markers next to an existing quote are merged into that quote first, so they do not
	    // become doubled quotes; any marker still left after that becomes a plain quote.
	    sqlResult = sqlResult.replace("\"*****", "\"");
	    sqlResult = sqlResult.replace("*****\"", "\"");
	    sqlResult = sqlResult.replace("*****", "\"");
	    // The parsed object replaces the default one created with the instance.
	    this.deviceOptions = BaseElvis.gson.fromJson(sqlResult, DeviceOptions.class);
	} else 
		MainElvis.logger.info("DEFAULT DEVICE OPTIONS LOADED");
    }
}
