package quataTo;

/**
 * Result of a status query, with one entry per requested device.
 */
public class StatusResponseData {
    // rc - The CPI return code.
	// 0	CPI_SUCCESS	Operation completed successfully
	// 5	CPI_NO_STATUS	The status cannot be read from the counting unit
	// 6	CPI_DEVICE_INVALID	Invalid deivce ID was suplied
    public int rc;

    // ex - The exception if any encountered
    public String ex;

    // deviceStatus - Object consisting of the following properties:
    // 		id - the unique identifier of the device on the Cash Handler
    // 		status - the device status
    //	id - unique identifier of the Cash Handler. The GSRecycler4Class deviceID is 1000-1999
    //	value for SEND_LOCK_TYPE_DISABLE_LOCK: GC_STATUS_OK - transport module ok
    //										GC_STATUS_MANUAL_OPERATION - Manual operation
    //										GC_STATUS_NOTE_JAM - Event occurred
    //										GC_STATUS_IN_SHUTTER_FULL - in shutter full state
    //										GC_STATUS_AUTO_OPERATION - in auto operation
    //										GC_STATUS_MODULE_FULL - Cassette of depository full
    //										GC_STATUS_NOTE_JAM_ASSIST - Note jam assist
    //										GC_STATUS_PRECAUTION - Should be in static position
    //										GC_STATUS_WRONG_MODULE - Wrong combination of depository modules
    //    status - current status of Cash Handler
    //				CashHandlerStatus.CH_READY 0x00
    //				CashHandlerStatus.CH_RESET 0x01
    //				CashHandlerStatus.CH_BUSY 0x02
    //				CashHandlerStatus.CH_HAVE_ERROR 0x03
    // 				CashHandlerStatus.CH_DISCONNECTED 0x06
    public DeviceStatus[] deviceStatus;

}
