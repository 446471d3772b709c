package Sam.gui.automessages;

/**
 * Class Used to hold Device Update records
 *
 */
class DeviceReleaseData {
        /**
         * Field names match the columns of swdist.device_release so the JSON query result maps
         * straight onto them.
         */
        int n0_company_id;
        int n0_logo_id;
        int n0_store_id;
        int n0_device_id;
        boolean bl_update_trigger;
}
