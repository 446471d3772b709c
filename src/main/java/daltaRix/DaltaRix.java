/*
 * Builds a refund voucher as a PDF from a layout and a voucher record, emails it, then deletes the
 * file. The constructor sets the store's language, renders the voucher id as an Interleaved 2 of 5
 * barcode PNG in a fixed directory, and stores the logo and barcode paths in fields before calling
 * createDaltaRix. That method prints the optional logo, then the header, body and footer lines,
 * each with its own font, size and alignment, and then the barcode image. It saves the result as
 * voucher.pdf in the working directory, sends it and removes it. The language handler is a static
 * field shared by all instances, so the most recent construction decides the language of the email
 * text.
 */
package daltaRix;

import Obtevan.Rdb_log_voucher4pdf;

import zenvifen.BaseElvis;
import zenvifen.EmailManager;
import zenvifen.LanguageHandler;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.krysalis.barcode4j.impl.int2of5.Interleaved2Of5Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

import drarevio.ElvisPdf;
import drarevio.PdfException;

@SuppressWarnings("unused")
public class DaltaRix implements MsgConstants {

	String format = "EMBEDDED";
	String emaildebug1 = "Debug User <debug.user@mail.example>"; // debug
	String emaildebug2 = "Other User <other.user@mail.example>";
	String sender = "Store Service <noreply@store.example>"; // sender
	String smtp = "172.16.203.254";
	int smtpport = 25;
	boolean donotsend = false;
	String user = "SMTP_USER";
	String password = "SMTP_PASSWORD";

	static ArrayList<String> receiptFooter = new ArrayList<String>();

	/*
	 * PDF GLOBAL VARIABLES
	 */
	String logo;
	String xact;
	String client;
	String store;
	String date;
	String barcode;
	String decSep = ",";
	int decRatio = 100;
	
	static LanguageHandler lh = null;

	// builds the voucher pdf and emails it
	public DaltaRix(Rdb_log_voucher4pdf voucher, RefundVoucherLayout layout, String email, BaseElvis ws)
			throws Exception {
		// A new handler replaces the static one on each construction; createDaltaRix reads it
		// later for the email text.
		lh = new LanguageHandler();
		try {
			// The store number string must parse as an int; if parsing or the language lookup
			// fails, only a warning is logged and the voucher is still built.
			lh.setStoreLanguage(lh.getStoreLangFromDb(Integer.parseInt(voucher.n0_unique_str_no)), false);
		} catch (Exception e) {
			MainElvis.logger.warning("ERROR WHILE PARSING VOUCHER STORE REFERENCE!");
		}
		// The barcode is written before the PDF is built, because the barcode field below points
		// at this same file in the fixed directory.
		createBarcodeImage("voucher-barcode.png", voucher.sz_voucher_id);
		logo = "/usr/share/elvispos/elvisdc/elvispos/" + layout.sz_logo_to_print;
		barcode = "/usr/share/elvispos/elvisdc/elvispos/voucher-barcode.png";

		createDaltaRix(email, layout, voucher, ws);
	}

	public void createDaltaRix(String email, RefundVoucherLayout layout, Rdb_log_voucher4pdf voucherdata,
			BaseElvis ws) throws PdfException, IOException {
		MainElvis.logger.info("SONO DENTRO ALLA CREAZIONE DEL VOUCHER PDF");

		ElvisPdf voucher = null;
		voucher = new ElvisPdf(4);
		int defaultposition = 0;

		/*
		 * DEFINE DEFAULT FONT
		 */

		int defaultfontsize = (int) voucher.getDefaultFontSize();
		int defaultfont = 2;
		voucher.setHeader(2, "Pag. #PAGENUM");

		MainElvis.logger.info("NUOVA PAGINA");
		voucher.newPage();

		/* PRINT LOGO */

		if (layout.bl_print_logo) {
			MainElvis.logger.info("STAMPO LOGO");
			float margin = voucher.getPageMargin();
			// Half of the width left after both margins and 40 more units, e.g. width 300 and
			// margin 20 give (300 - 80) / 2 = 110.
			float position = (voucher.getWidth() - (2 * margin + (float) 40)) / (float) 2;

			voucher.move(position, 0);
			// If the layout's logo cannot be printed, the fixed default image is tried instead; a
			// failure of that second attempt is not caught and ends the method.
			try {
				voucher.printimage(logo, 150, 70, position);
			} catch (Exception e) {
				MainElvis.logger.severe("LOGO NOT FOUND PRINT DEFAULT ");
				logo = "/usr/share/elvispos/elvisdc/elvispos/elvislogo.png"; //$NON-NLS-1$
				voucher.printimage(logo, 150, 70, position);
			}
			rcptRow("", voucher);
		}
		
		int currentfontsize;
		int currentfont;
		int currentposition;

		/* PRINT HEADER */
		MainElvis.logger.info("STAMPO HEADER");
		// Header, body and footer loops all use the same mapping: bold selects font 3 instead of
		// 2, dh doubles the default size, and align "left" or any unknown word gives position 0,
		// "center" gives 1 and "right" gives 2.
		for (int i = 0; i < layout.js_header_lines.length; ++i) {
			if (layout.js_header_lines[i].bold) {
				currentfont = 3;
			} else {
				currentfont = defaultfont;
			}
			if (layout.js_header_lines[i].dh) {
				currentfontsize = defaultfontsize * 2;
			} else {
				currentfontsize = defaultfontsize;
			}
			switch (layout.js_header_lines[i].align) {
			case "left":
				currentposition = defaultposition;
				break;
			case "center":
				currentposition = 1;
				break;
			case "right":
				currentposition = 2;
				break;
			default:
				currentposition = 0;
				break;
			}

			voucher.print(layout.js_header_lines[i].val, currentposition, currentfont, currentfontsize, false, 0, 0, 0);
			rcptRow("", voucher);

		}

		/* PRINT BODY */
		MainElvis.logger.info("STAMPO BODY");
		for (int i = 0; i < layout.js_body_lines.length; ++i) {
			if (layout.js_body_lines[i].bold) {
				currentfont = 3;
			} else {
				currentfont = defaultfont;
			}
			if (layout.js_body_lines[i].dh) {
				currentfontsize = defaultfontsize * 2;
			} else {
				currentfontsize = defaultfontsize;
			}
			switch (layout.js_body_lines[i].align) {
			case "left":
				currentposition = defaultposition;
				break;
			case "center":
				currentposition = 1;
				break;
			case "right":
				currentposition = 2;
				break;
			default:
				currentposition = 0;
				break;
			}
			
			voucherdata.dt_valid_from = voucherdata.dt_valid_from.replaceFirst("T", " ");
			voucherdata.dt_valid_to = voucherdata.dt_valid_to.replaceFirst("T", " ");
			
			// The line type decides the filling: dt_from and dt_to append the validity dates with
			// the first T turned into a space, and rwd puts the formatted amount in place of the
			// first %s and adds a euro sign. These changes are made in place on the layout's own
			// val strings.
			if (layout.js_body_lines[i].type.equalsIgnoreCase("dt_from")) {
				layout.js_body_lines[i].val += voucherdata.dt_valid_from;
			}
			if (layout.js_body_lines[i].type.equalsIgnoreCase("dt_to")) {
				layout.js_body_lines[i].val += voucherdata.dt_valid_to;
			}
			if (layout.js_body_lines[i].type.equalsIgnoreCase("rwd")) {
				// E.g. n2_voucher_amount "2500" gives "25,00 €"; a non-numeric amount throws
				// NumberFormatException out of the method.
				layout.js_body_lines[i].val = layout.js_body_lines[i].val.replaceFirst("%s", amountStr(Integer.parseInt(voucherdata.n2_voucher_amount))) + " \u20ac";
			}

			voucher.print(layout.js_body_lines[i].val, currentposition, currentfont, currentfontsize, false, 0, 0, 0);
			rcptRow("", voucher);

		}

		/* PRINT FOOTER */
		MainElvis.logger.info("STAMPO FOOTER");
		for (int i = 0; i < layout.js_footer_lines.length; ++i) {
			if (layout.js_footer_lines[i].bold) {
				currentfont = 3;
			} else {
				currentfont = defaultfont;
			}
			if (layout.js_footer_lines[i].dh) {
				currentfontsize = defaultfontsize * 2;
			} else {
				currentfontsize = defaultfontsize;
			}
			switch (layout.js_footer_lines[i].align) {
			case "left":
				currentposition = defaultposition;
				break;
			case "center":
				currentposition = 1;
				break;
			case "right":
				currentposition = 2;
				break;
			default:
				currentposition = 0;
				break;
			}

			voucher.print(layout.js_footer_lines[i].val, currentposition, currentfont, currentfontsize, false, 0, 0, 0);
			rcptRow("", voucher);

		}


		/* PRINT BARCODE */

		MainElvis.logger.info("STAMPO BARCODE");
		float margin = voucher.getPageMargin();
		// The same offset formula as the logo.
		float position = (voucher.getWidth() - (2 * margin + (float) 40)) / (float) 2;
		voucher.move(position, 0);
		voucher.printimage(barcode, 150, 70, position);

		/*
		 * SAVE PDF
		 */
		try {
			// A failed save is only logged, so the email is still sent.
			voucher.save("voucher.pdf", 0);
		} catch (PdfException e) {
			BaseElvis.logger.logException(e);
		}

		/*
		 * EMAIL VOUCHER
		 */
		MainElvis.logger.info("MANDO EMAIL");
		EmailManager emailmanager = new EmailManager(true, false);
		emailmanager.send(email, "voucher.pdf", lh.getMsg(51362,0), lh.getMsg(51363,0)); //$NON-NLS-1$
		// The file is removed only after send returns; if send throws, voucher.pdf stays in the
		// working directory.
		new File("voucher.pdf").delete();
	}

	public String amountStr(int amt) {
		// Splits an amount in hundredths using decRatio and decSep: 1234 gives "12,34", and 5
		// gives "0,05" because %02d keeps two digits.
		return String.format("%d%s%02d", amt / decRatio, decSep, amt % decRatio);

	}

	private void rcptRow(String text, ElvisPdf voucher) {
		// An exception on a single row is logged rather than thrown, so the rest of the layout is
		// still printed.
		try {
			voucher.println(text);
		} catch (PdfException e) {
			BaseElvis.logger.logException(e);
		}
	}

	public static String adjust(String left, String right, int len) {
		String pad = "";
		// Spaces fill the gap so the result reaches len; if left and right already reach or pass
		// len, no padding is added. E.g. adjust("Tot", "5", 6) returns "Tot  5".
		int padlen = len - (left.length() + right.length());
		if (padlen > 0) {
			for (int i = 0; i < padlen; i++) {
				pad = pad.concat(" ");
			}
		}
		return (left + pad + right);
	}

	/**
	 * Interleaved 2 of 5 encodes only digits, and some generators need an even count; any
	 * generation or write failure is logged and the image file is removed.
	 */
	public static void createBarcodeImage(String image_name, String myString) {
		try {
			Interleaved2Of5Bean il2o5 = new Interleaved2Of5Bean();
			// Barcode4J sizes are in millimetres: 15 mm bars, a 0.3 mm narrow module and a 10 mm
			// quiet zone on each side.
			il2o5.setHeight(15.0);
			il2o5.setModuleWidth(0.3);
			il2o5.setQuietZone(10.0);
			il2o5.doQuietZone(true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Renders a 300 dpi one-bit PNG into memory, without antialiasing or rotation, before
			// anything is written to disk.
			BitmapCanvasProvider canvas = new BitmapCanvasProvider(baos, "image/x-png", 300, BufferedImage.TYPE_BYTE_BINARY,
					false, 0);

			// Throws for input it cannot encode; the catch then logs the error and deletes any
			// file of that name, including an image left by an earlier call.
			il2o5.generateBarcode(canvas, myString);
			canvas.finish();
			FileOutputStream fos = new FileOutputStream("/usr/share/elvispos/elvisdc/elvispos/" + image_name);
			fos.write((baos.toByteArray()));
			fos.flush();
			fos.close();

		} catch (Exception e) {
			BaseElvis.logger.logException(e);
			new File("/usr/share/elvispos/elvisdc/elvispos/" + image_name).delete();
		}
	}

}
