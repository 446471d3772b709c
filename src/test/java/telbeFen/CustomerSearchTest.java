package telbeFen;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import Sam.SamMain;
import Sam.Sam_2;
import zenvifen.ElvisLogger;

class CustomerSearchTest {

	@Test
	void customerSearchOfTheDeviceWithThirdPartyCustomersAsksGold() throws Exception {
		SyneLin.YBTest.startYB();
		SamMain.logger = new ElvisLogger("goldtest");
		Sam_2 ws = new Sam_2(null);
		ws.lh.setStoreLanguage(1, true);
		ws.deviceOptions = new peldeTra.DeviceOptions();
		ws.deviceOptions.bl_get_cust_from_3rd_party = true;
		ws.execHtmlCommand("{\"Command\":\"SEARCH\",\"Source\":\"GUI\",\"Destination\":\"SAM\",\"parms\":{\"Datum\":\"rossi\",\"SearchType\":\"CUSTOMERDETAIL\"}}");
		assertEquals("Rossi", ws.custArray[0].sz_last_name);
		assertEquals("G0001", ws.custArray[0].loyalty[0].sz_code);
		assertEquals("Roma", ws.custArray[1].addresses[0].sz_area_level_2);
		assertNull(ws.custArray[2]);
	}
}
