package quataTo;

/**
 * Pairs a device id from the Devices list with its status; an id of 0 stands for all devices.
 */
public class DeviceStatus {
    // The internal identifier of the One or more devices within the Cash Handler
    // Devices.ALL = 0
    // Devices.RECYCLE = 1
    // Devices.DEPOSIT = 2
    // Devices.GP = 3
    // Devices.CARD = 4
    // Devices.FILTER = 5
    // Devices.RETRACT = 6
    // Devices.OPT = 7
    // Devices.DEPOSIT_OPT = 8
    // Devices.COINRECYCLE = 101
    public int id;

    // The status of the above device :
    // The Status object is constructed with the following fields:
    //		_ok - (1 - OK, 0 - Not OK)
    //		_cashHandlerStatus
    //		_moduleStatus
    //		_borrowCartridgeStatus
    //		_amountHandled
    //		_lastError - for a reset command. the error that caused a reset.
    //		_transactionState
    //	CashHandlerStatus.CH_READY 0x00
    //	CashHandlerStatus.CH_RESET 0x01
    //	CashHandlerStatus.CH_BUSY 0x02
    //	CashHandlerStatus.CH_HAVE_ERROR 0x03
    //	CashHandlerStatus.CH_DISCONNECTED 0x06
    //	ModuleStatus.MODULE_READY 0x00
    //	ModuleStatus.MODULE_OPEN 0x01
    //	ModuleStatus.MODULE_OFF_LINE 0x02
    //	ModuleStatus.MODULE_FULL 0x03
    //	ModuleStatus.MODULE_REMOVED 0x04
    //	ModuleStatus.MODULE_EMPTY 0x05
    //	ModuleStatus.MODULE_PRESENT_IN_OTHER_UNIT 0x06
    //	ModuleStatus.MODULE_JAM 0x07
    //	ModuleStatus.MODULE_UNKNOWN 0x09
    //	ModuleStatus.MODULE_WRONG_NOTE_COUNT 0x0a
    //	ModuleStatus.MODULE_END 0x0b
    //	ModuleStatus.MODULE_INPROGRESS 0x0c
    //	BorrowCartridgeStatus.BC_COMPLETE 0x00
    //	BorrRowCartridgeStatus.BC_NOT_COMPLETE 0x01
    //	BorrowCartridgeStatus.BC_NOT_CAPABLE 0x04
    //	BorrowCartridgeStatus.BC_ILLEGAL_LOCATION 0x05
    //	BorrowCartridgeStatus.BC_RDT_NOT_EMPTY 0x08
    //	BorrowCartridgeStatus.BC_RDT_NOT_PRESENT 0x09
    //	BorrowCartridgeStatus.BC_RDT_FULL 0x0d
    //	BorrowCartridgeStatus.BC_UNKNOWN 0x06
    //	TransactionState.TR_IDLE 0x00
    //	TransactionState.TR_COLLECT_STARTED 0x01
    //	TransactionState.TR_COLLECTING 0x02
    //	TransactionState.TR_COLLECT_HALTED 0x03
    //	TransactionState.TR_COLLECT_FINISHED 0x04
    //	TransactionState.TR_COLLECT_CANCELED 0x05
    //	TransactionState.TR_CHANGE_STARTED 0x06
    //	TransactionState.TR_CHANGING 0x07
    //	TransactionState.TR_CHANGE_HALTED 0x08
    //	TransactionState.TR_CHANGE_FINISHED 0x09
    //	TransactionState.TR_MOVE_TO_DISPENSER 0x0a
    public int status;
}
