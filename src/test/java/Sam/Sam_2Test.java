package Sam;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import zenvifen.ElvisLogger;

class Sam_2Test {

	private static String jhim(String obj, String method, String parms) {
		return "{\"Source\":\"JHIM\",\"Destination\":\"SAM\",\"Command\":\"NONE\",\"Object\":\"" + obj
				+ "\",\"Method\":\"" + method + "\",\"sync\":1,\"parms\":" + parms + "}";
	}

	@Test
	void deviceAnswersReachTheirHandlers() throws Exception {
		SamMain.logger = new ElvisLogger("samtest");
		Sam_2 sam = new Sam_2(null);
		sam.execHtmlCommand(jhim("Lock", "LockResp", "{\"green\":1}"));
		assertTrue(Lock.isLocked());
		sam.execHtmlCommand(jhim("Lock", "LockResp", "{\"green\":0}"));
		assertFalse(Lock.isLocked());
		Scale.online = true;
		sam.execHtmlCommand(jhim("Scale", "setCurrentOnlineState", "{\"Online\":false}"));
		assertFalse(Scale.online);
	}

	@Test
	void pldEndStopsThePlayback() throws Exception {
		SamMain.logger = new ElvisLogger("samtest");
		Sam_2 sam = new Sam_2(null);
		sam.script.setPldPlayBackRunning(true);
		sam.execHtmlCommand("{\"Command\":\"CMD_PLD_END\",\"Val\":\"1\",\"Source\":\"SAM\",\"Destination\":\"SAM\"}");
		assertFalse(sam.script.isPldPlayBackRunning());
	}

	@Test
	void logoffIsNotRecordedForPowerLossRecovery() throws Exception {
		SamMain.logger = new ElvisLogger("samtest");
		Sam_2 sam = new Sam_2(null);
		java.io.File pld = new java.io.File("target/pld_test.txt");
		pld.delete();
		sam.script.setPldFileName(pld.getPath());
		sam.script.pldRecordingSet(true);
		sam.execHtmlCommand("{\"Command\":\"LOGOFF\",\"Source\":\"GUI\",\"Destination\":\"SAM\"}");
		assertFalse(pld.exists());
	}
}
