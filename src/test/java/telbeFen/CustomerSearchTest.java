/*
 * Runs SEARCH commands through Sam_2.execHtmlCommand against the YB database that startYB brings
 * up, then checks the customers left in custArray. The first case turns on
 * bl_get_cust_from_3rd_party, so the hits come from the outside customer source. The second case
 * inserts its own customer and loyalty rows, searches by a fragment of the loyalty code, and
 * deletes both rows in finally so the next run starts from the same data.
 */
package telbeFen;

import static SyneLin.YBTest.sql;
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
		// The third slot is null, which means the array is longer than the two hits, so this case
		// checks hits by slot and not by length.
		assertNull(ws.custArray[2]);
	}

	@Test
	void localSearchByAFragmentOfTwoLoyaltyCodesListsBothCustomers() throws Exception {
		SyneLin.YBTest.startYB();
		SamMain.logger = new ElvisLogger("custtest");
		// Id 91 is used for both the customer and its loyalty row, so the two DELETEs in finally
		// can find them by that id.
		sql("INSERT INTO customers.main_customer (n0_id, n0_customer_id, n0_company_id, n0_customer_type_id, sz_first_name, sz_last_name, sz_tax_code,"
				+ " n0_custom_vat_id, bl_active) VALUES (91, 91, 1, 1, 'Anna', 'Bianchi', 'BNCNNA80A41F205X', 0, true)");
		sql("INSERT INTO services.loyalty (n0_id, n0_customer_id, n0_loyalty_id, n0_home_store_id, sz_code, sz_status, otp_read, otp_write)"
				+ " VALUES (91, 91, 1, 1, '2900000000919', 'A', 0, 0)");
		try {
			Sam_2 ws = new Sam_2(null);
			ws.lh.setStoreLanguage(1, true);
			ws.deviceOptions = new peldeTra.DeviceOptions();
			// This matches the n0_company_id of 1 given to the inserted customer.
			ws.Company_id = 1;
			// The fragment 290000000 is the start of the inserted code 2900000000919, so Anna
			// Bianchi is one of the two customers expected.
			ws.execHtmlCommand("{\"Command\":\"SEARCH\",\"Source\":\"GUI\",\"Destination\":\"SAM\",\"parms\":{\"Datum\":\"290000000\",\"SearchType\":\"CUSTOMERDETAIL\"}}");
			assertNotNull(ws.custArray, "no customer listed");
			assertEquals(2, ws.custArray.length);
		} finally {
			sql("DELETE FROM services.loyalty WHERE n0_id = 91");
			sql("DELETE FROM customers.main_customer WHERE n0_id = 91");
		}
	}
}
