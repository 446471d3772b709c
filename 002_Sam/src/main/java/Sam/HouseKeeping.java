package Sam;

import quareTia.QuareTiaJournalHandler;

/** SAM's daily housekeeping task, run by zenvifen.Scheduler from the row SamMain inserts. */
public class HouseKeeping {

	public static String doHouseKeeping(String parm, int company, int logo, int store) {
		return QuareTiaJournalHandler.cleanPosJournalTable(null) ? "OK" : "SQL ERROR";
	}
}
