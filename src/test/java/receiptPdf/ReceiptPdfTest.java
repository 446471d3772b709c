/*
 * Builds everything sendEmails reads: an SMTP sink on loopback and a logo file. It also adds SMTP
 * settings in swdist.application_config, layout 91, and the item, VAT, tender and e-mail request
 * rows of transaction 9101. Then it checks the captured message and the sent flag, and puts the
 * tables back.
 */
package receiptPdf;

import static SyneLin.YBTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;

/**
 * The scheduler task of e-mail receipts: a sale logged with an e-mail request (rdb_log_email)
 * becomes a PDF mailed to an SMTP sink on 127.0.0.1. Database of db/setup.sh, YB started here.
 */
class ReceiptPdfTest {
	/**
	 * StringBuffer, since connection threads append to it while the test thread reads it.
	 */
	final StringBuffer mail = new StringBuffer();

	/** Answers SMTP on each connection and keeps what DATA sends. */
	int smtpSink() throws Exception {
		// Port 0 takes any free port; the socket listens on loopback only, with a backlog of 5.
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// The accept loop ends only when accept throws; each connection is served on its own
		// thread.
		Thread t = new Thread(() -> {
			while (true)
				try {
					Socket s = ss.accept();
					new Thread(() -> {
						try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
								PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
							// The banner goes out first, because an SMTP client waits for 220
							// before sending.
							out.print("220 sink\r\n");
							out.flush();
							boolean data = false;
							// Outside DATA, QUIT gets 221 and every other command 250. Inside
							// DATA, lines are kept until a lone ".", which is answered with 250.
							for (String l; (l = in.readLine()) != null;) {
								if (data) {
									data = !l.equals(".");
									if (data)
										mail.append(l).append('\n');
									else
										out.print("250 ok\r\n");
								} else if (l.startsWith("DATA")) {
									data = true;
									out.print("354 go\r\n");
								} else
									out.print(l.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
								out.flush();
							}
						} catch (Exception e) {
						}
					}).start();
				} catch (Exception e) {
					return;
				}
		});
		// A daemon thread does not keep the JVM running after the tests.
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	@Test
	void loggedEmailRequestIsMailedAsPdfAndMarkedSent() throws Exception {
		BaseElvis.logger = new ElvisLogger("JOBSTEST");
		SyneLin.YBTest.startYB();
		// A 60×30 PNG is written under the name that layout 91 gives in sz_logo_name.
		new File("/usr/share/elvispos/elvisdc/elvispos").mkdirs();
		ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "png", new File("/usr/share/elvispos/elvisdc/elvispos/test91.png"));
		String port = "" + smtpSink();

		// The ELVISDC email.properties row is added only when missing; the next line reads its id
		// either way.
		sql("INSERT INTO swdist.application_file (n0_id, sz_file_name, sz_application_id) SELECT 91, 'email.properties', 'ELVISDC' "
				+ "WHERE NOT EXISTS (SELECT 1 FROM swdist.application_file WHERE sz_file_name = 'email.properties' AND sz_application_id = 'ELVISDC')");
		int file = sql("SELECT n0_id FROM swdist.application_file WHERE sz_file_name = 'email.properties' AND sz_application_id = 'ELVISDC'");
		// Live smtp, smtpport and sender values get a marker date, so only the values inserted
		// next are live. The end of the test deletes those and clears the marker.
		sql("UPDATE swdist.application_config SET dt_deleted = '1999-09-09' WHERE n0_file_path_id = ? AND sz_property_key IN ('smtp', 'smtpport', 'sender') AND dt_deleted IS NULL", file);
		sql("INSERT INTO swdist.application_config (n0_file_path_id, sz_application_name, sz_property_key, sz_type, sz_value) VALUES "
				+ "(?, 'ELVISDC', 'smtp', 'string', '127.0.0.1'), (?, 'ELVISDC', 'smtpport', 'int', ?), (?, 'ELVISDC', 'sender', 'string', 'shop@test.example')",
				file, file, port, file);
		sql("DELETE FROM system.receipt_pdf_layout WHERE n0_id = 91");
		sql("INSERT INTO system.receipt_pdf_layout (n0_id, sz_receipt_name, sz_logo_name, j_header, j_footer, j_salutation) VALUES (91, 'receipt91.pdf', "
				+ "'test91.png', '[{\"val\":\"Test shop\",\"align\":\"center\",\"font\":\"courier\"}]', '[]', '[{\"val\":\"Bye\",\"align\":\"left\",\"font\":\"courier\"}]')");
		// One template for three tables: the same transaction key columns, plus four columns given
		// per table.
		String x = "INSERT INTO public.%s (n0_xact_no, n0_terminal_no, n0_operator_no, n0_unique_str_no, dt_time_stamp, %s) VALUES (9101, 1, 1, 1, now(), ?, ?, ?, ?)";
		sql(String.format(x, "rdb_log_item", "sz_description, n0_quantity, n2_ext_price, n0_label_type"), "Bread", 2, 300, 0);
		sql(String.format(x, "rdb_log_vat", "n0_tax_code, n2_sold_amount, n2_vat_amount, n3_vat_percentage"), 1, 300, 12, 4000);
		sql(String.format(x, "rdb_log_tender", "n0_tender_no, n2_amount, sz_description, n0_sequence_no"), 1, 300, "Cash", 3);
		// bl_send false marks the request as still to be mailed; the count below expects none
		// left.
		sql("INSERT INTO public.rdb_log_email (n0_company_id, n0_logo_id, n0_store_id, dt_time_stamp, n0_operator_no, n0_terminal_no, n0_xact_no, "
				+ "sz_email_to_send, bl_send) VALUES (1, 1, 1, now(), 1, 1, 9101, 'buyer@test.example', false)");

		// "91" selects the layout inserted above.
		assertEquals("OK", ReceiptPdf.sendEmails("91", 1, 1, 1));
		assertTrue(mail.toString().contains("To: buyer@test.example"), mail.toString());
		assertTrue(mail.toString().contains("application/pdf; name=\"receipt91.pdf\""));
		assertTrue(mail.toString().contains("JVBERi0"), "PDF attached");
		assertEquals(0, sql("SELECT count(*) FROM public.rdb_log_email WHERE n0_xact_no = 9101 AND NOT bl_send"));
		for (String t : new String[] { "rdb_log_item", "rdb_log_vat", "rdb_log_tender", "rdb_log_email" })
			sql("DELETE FROM public." + t + " WHERE n0_xact_no = 9101");
		sql("DELETE FROM system.receipt_pdf_layout WHERE n0_id = 91");
		sql("DELETE FROM swdist.application_config WHERE n0_file_path_id = ? AND dt_deleted IS NULL AND sz_property_key IN ('smtp', 'smtpport', 'sender')", file);
		sql("UPDATE swdist.application_config SET dt_deleted = NULL WHERE n0_file_path_id = ? AND dt_deleted = '1999-09-09'", file);
	}

	@Test
	void saleWithOnlyADepartmentDiscountIsStillMailed() throws Exception {
		// Adds a department discount to transaction 9101 and reruns the whole first test. The
		// finally removes the discount even when that run fails.
		sql("INSERT INTO public.rdb_log_discount (n0_xact_no, n0_terminal_no, n0_operator_no, n0_unique_str_no, dt_time_stamp, sz_apply_on, "
				+ "n0_reward_type, n2_allowance, sz_description) VALUES (9101, 1, 1, 1, now(), 'DEPT', 309, 30, 'Dept 10%')");
		try {
			loggedEmailRequestIsMailedAsPdfAndMarkedSent();
		} finally {
			sql("DELETE FROM public.rdb_log_discount WHERE n0_xact_no = 9101");
		}
	}
}
