/*
 * Tests paying and cancelling cash change through the Glory recycler code. The first test builds
 * an anonymous Glory that records each async status as "status:amount" and stores the result code,
 * then calls Change for 1250. It polls until both have arrived and compares the type-3 cash
 * inventory before and after. The second test runs a change cancel on a till and answers it with
 * rc 1. It then counts the ChangeCancel messages sent.
 */
package jhim;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.valvidex.fcc.service.Util;

import argo.jdom.JdomParser;
import quataTo.AsyncStatusData;
import quataTo.Cash;
import quataTo.Denomination;
import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;

class GloryTest {

	/**
	 * Returns two values: index 0 is the summed value of every denomination of type-3 cash, as
	 * pieces times face value; index 1 is the piece count of the 2000 denomination.
	 */
	static int[] stock() throws Exception {
		int[] r = new int[2];
		for (Cash c : Util.Inventory().cash)
			if (c.type == 3)
				for (Denomination d : c.denomination) {
					r[0] += d.piece * d.fv;
					if (d.fv == 2000)
						r[1] = d.piece;
				}
		return r;
	}

	@Test
	void changePaysTheSaleAndReturnsChangeFromTheRecycler() throws Exception {
		BaseElvis.logger = new ElvisLogger("glory");
		List<String> events = new CopyOnWriteArrayList<>();
		// -9 marks that ChangeResult has not been called yet.
		int[] result = { -9 };
		new Glory("127.0.0.1", "127.0.0.1") {
			@Override
			public void sendAsyncStatus(AsyncStatusData as) {
				events.add(as.status + ":" + as.amount);
			}

			@Override
			public void ChangeResult(int rc) {
				result[0] = rc;
			}
		};
		int[] before = stock();
		Glory.Change(new JdomParser().parse("{\"parms\":{\"amt\":1250}}"), null);
		// Waits at most 100 × 100 ms = 10 s for a result code and the "1:0" event.
		for (int i = 0; i < 100 && !(result[0] != -9 && events.contains("1:0")); i++)
			Thread.sleep(100);
		assertEquals(0, result[0]);
		assertTrue(events.contains("20:2000") && events.contains("21:750"), events.toString());
		int[] after = stock();
		// 2000 goes in and 750 comes out as change, so the stored value rises by the 1250 sale and
		// the 2000 count rises by one.
		assertEquals(before[0] + 1250, after[0]);
		assertEquals(before[1] + 1, after[1]);
		Util.StopAsync();
	}

	@Test
	void aFailedCancelWithNothingDepositedIsSentToTheRecyclerOnceMore() throws Exception {
		BaseElvis.logger = Sam.SamMain.logger = new ElvisLogger("glory");
		List<String> sent = new CopyOnWriteArrayList<>();
		Sam.Sam_2 sam = new Sam.Sam_2(new jwebsocket.JettyWebSocket() {
			@Override
			public void send(String s) {
				if (s.contains("\"Method\":\"ChangeCancel\""))
					sent.add(s);
			}
		});
		sam.lh.setOperatorLanguage(-2, false);
		Sam.Glory.ChangeCancel(sam);
		Sam.Glory.ChangeCancelResponse(new JdomParser().parse("{\"parms\":\"{\\\"rc\\\":1}\"}"), sam);
		// Two sends: the first cancel, and a second one after the rc 1 reply.
		assertEquals(2, sent.size());
	}
}
