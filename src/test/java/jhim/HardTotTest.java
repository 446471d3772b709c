/*
 * Checks the hard totals file. Two puts of 150 to REPARTO/Frutta read back as 300 after load. The
 * _HTINFO entry sets the description instead of adding a category, and reset deletes the file.
 */
package jhim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import argo.jdom.JdomParser;
import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;

class HardTotTest {

	@Test
	void putAddsDeltasAndLoadReadsThemBackUntilReset() throws Exception {
		BaseElvis.logger = new ElvisLogger("ht");
		// Resetting first keeps totals from earlier runs from adding in.
		HardTot.reset();
		String put = "{\"parms\":{\"category\":\"REPARTO\",\"descr\":\"Frutta\",\"val\":150}}";
		HardTot.put(new JdomParser().parse(put), null);
		HardTot.put(new JdomParser().parse(put), null);
		HardTot.put(new JdomParser().parse("{\"parms\":{\"category\":\"_HTINFO\",\"descr\":\"Cassa 1\",\"val\":0}}"), null);
		HardTot.load();
		HTCategory[] cats = HardTot.getCategories();
		assertEquals(1, cats.length);
		assertEquals("REPARTO", cats[0].descr);
		assertEquals(300, HardTot.getDescrVal(cats[0])[0].amt);
		assertEquals("Cassa 1", HardTot.getHtDescr());
		HardTot.reset();
		assertFalse(Files.exists(Paths.get(HardTot.filePath)));
	}
}
