/*
 * Renders a sales receipt as a PDF and delivers it by share copy and email. Header creates a new
 * document and prints the title, store and transaction lines. Item, Discount, Subtotal,
 * addNonFiscal, Total and Eot then append 48-column text rows through rcptRow. sendmail adds the
 * footer, saves the PDF under a random local name and copies it to a dated folder on an SMB share.
 * It then mails the PDF to the customer and to any debug addresses, and deletes the local file.
 * Header must run first, because every other writer uses the document it creates.
 */
package Sam;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import drarevio.ElvisPdf;
import drarevio.PdfException;

public class ComandaRenderer implements EmailRenderer, MsgConstants {

    /**
     * Created by Header; any row written before Header runs hits a null document.
     */
    private ElvisPdf pdf;

    /**
     * Set by the first Total call and never reset in the shown code, so later Total calls on this
     * instance print only the payment and change lines.
     */
    private boolean  totalPrinted = false;
    /**
     * Add a software generated line to a receipt
     * @param text	Text to be added (without final "\n")
     */
    private void rcptRow(String text) 
    {
    	// A PdfException is logged and swallowed, so a failed row leaves the receipt incomplete
    	// without stopping the caller.
    	try {
			pdf.println(text);
		} catch (PdfException e) {
			BaseElvis.logger.logException(e);
		}
    }

    /**
     * Build a random file name with the given extension inside the given directory
     * 
     * @param dir	target directory
     * @param ext	file extension
     * @return the file path
     */
    private static String getUniqueFileName(String dir, String ext) 
    {
        // The name is a random UUID plus the trimmed extension, for example "<uuid>.pdf", and
        // Paths joins it to dir with the platform separator.
        final String name = MessageFormat.format(
                "{0}.{1}",
                UUID.randomUUID(),
                ext.trim()
             );
        return Paths.get(dir, name).toString();		
	}    
    
    public void Header (String xactNo, String stNo, String stDesc, Sam_2 ws) {
		BaseElvis.logger.info("Header");

    	try {

    		// Each Header call replaces any previous document, so a receipt always starts on a
    		// fresh page.
    		pdf = new ElvisPdf();
    		pdf.setHeader(2, "Pag. #PAGENUM");
    		pdf.setFooter(1, HtmlReceipt.footer);
    		pdf.setFooterSize(8f);
    		pdf.start();
    		pdf.printimage(HtmlReceipt.image, 50f, 50f);

    		String txt = new StringBuilder()
    			.append("Vendite Buongusto del ")
    			.append(new SimpleDateFormat("dd/MM/yyyy").format(new Date()))
    			.toString();
    		
    		pdf.print(txt, 0, 3, 24f, true, 0, 0, 128);
    		pdf.println("");
    		// Switches back to font 0 after the large title, so the rows below use the default
    		// font.
    		pdf.setDefaultFont(0);

	    	// 48 dashes, matching the 48-column width that adjust uses for most rows.
	    	rcptRow("------------------------------------------------");

	    	StringBuffer sb = new StringBuffer() ;
	    	sb.append("    Negozio: ");
	    	// Store number and description are looked up from ws.Store_id, and the transaction
	    	// number comes from ws.receiptDetails.
	    	sb.append(ws.getLookupStoreNumber(ws.Store_id));
	    	sb.append(' ');
	    	sb.append(ws.getStoreDescr(ws.Store_id));

	    	rcptRow(sb.toString());

	    	rcptRow(new StringBuilder()
	    		.append("Transazione: ")
	    		.append(ws.receiptDetails.getXactNo())
	    		.toString()
	    	);
	    	
	    	rcptRow("------------------------------------------------");
	    	
		} catch (PdfException e) {
			BaseElvis.logger.logException(e);
		}
	}

    public void Item (String descr, int unit_amt, int ext_amt, String attr) {
       	// Pads or truncates the description to exactly 35 characters, so a long name cannot push
       	// the amount out of its column.
       	descr = String.format("%-35.35s", descr);
        BaseElvis.logger.info("Item: "+descr+" ("+unit_amt+","+ext_amt+")");

        // Integer division by 1000: 1999 becomes 1 and takes the single-line branch, while 3000
        // becomes 3.
        unit_amt = unit_amt/1000;
        if ( unit_amt <=1) {
        	rcptRow(HtmlReceipt.adjust(descr, HtmlReceipt.amountStr(ext_amt), 48));
        } else {
        	// With unit_amt 3000 and ext_amt 250, this prints "3 x" and the formatted 250
        	// right-aligned in 25 columns, then the description with the formatted 750.
        	rcptRow(HtmlReceipt.adjust("", String.format("%d x %s", unit_amt, HtmlReceipt.amountStr(ext_amt)), 25));
        	rcptRow(HtmlReceipt.adjust(descr, HtmlReceipt.amountStr(unit_amt*ext_amt), 48));
        }
    }

    public void Discount (String descr, int amt) {
        BaseElvis.logger.info("Discount: "+descr+" ("+amt+")");

         // The minus sign is placed before the already formatted amount.
         rcptRow(HtmlReceipt.adjust(descr, "-"+HtmlReceipt.amountStr(amt), 48));
    }

    public void DiscTotal (String descr, int amt) {
        BaseElvis.logger.info("DiscTotal->Discount");
        Discount( descr,  amt);
    }

    public void Subtotal (String descr, int amt, Sam_2 ws) {
        BaseElvis.logger.info("Subtotal: "+descr+" ("+amt+")");
        // The label is message 162, not descr, and this row is only 40 columns wide.
        rcptRow( HtmlReceipt.adjust(ws.lh.getMsg(162, 0), HtmlReceipt.amountStr(amt), 40));
    }

    public void addNonFiscal (String descr) {
    	BaseElvis.logger.info("NonFiscal:  ("+descr+")");
    	rcptRow(HtmlReceipt.adjust(descr, " ", 48));
    }

    public void Total (int amt, int rem, String attr, Sam_2 ws) {
        BaseElvis.logger.info("Total: "+amt+","+attr+","+rem);
        BaseElvis.logger.info("Payment: "+" ("+attr+") amount "+
        		HtmlReceipt.amountStr(rem) );
        
        rcptRow("------------------------------------------------");
        // the total line is printed only once, before the first payment
        if ( totalPrinted == false) {
        	// Font 1 stays in effect for the rest of the receipt, because nothing here sets it
        	// back.
        	try { pdf.setFont(1); } 
        	catch (PdfException e) { BaseElvis.logger.logException(e); }
         	rcptRow( HtmlReceipt.adjust(ws.lh.getMsg(1, 0), HtmlReceipt.amountStr(amt), 48)
         	);
        
        	totalPrinted = true;
        }
        
       	// One line per payment, showing the tender label attr and the amount rem.
       	rcptRow( HtmlReceipt.adjust(attr, HtmlReceipt.amountStr(rem), 48));
        
    	// Change is printed only when rem exceeds amt; for example, amt 1000 and rem 1500 print
    	// message 2 with 500.
    	if (rem-amt > 0) {
    		rcptRow( HtmlReceipt.adjust(ws.lh.getMsg(2, 0),
    				HtmlReceipt.amountStr(rem-amt), 48));
    	}
    }
    
    public  void Eot (HtmlReceipt rcpt, Sam_2 ws) {
        BaseElvis.logger.info("EOT");
       	rcptRow("------------------------------------------------");
    }
    
    public void sendmail(HtmlReceipt rcpt, String rcptP, Sam_2 ws) {

    	String rcpt2 = rcptP;
    	// The random name lets concurrent receipts in the working directory avoid clashing.
    	String pdfname = getUniqueFileName(".", "pdf");
    	
    	// print the receipt footer lines
    	for (String footLine : HtmlReceipt.receiptFooter) {
    		rcptRow(footLine);
    	}
    	
        try {
        	// save the document and copy it to the Windows share
        	pdf.save(pdfname, 0);
            // Reached only if save succeeds; mailing below still runs after a failed save.
            copy2Windows(pdfname, ws);
        	
		} catch (PdfException e) {
			BaseElvis.logger.logException(e);
		}
        // A null address skips the customer mail, while the debug copies below are still sent.
        if ( rcpt2 != null ) {
        	String sender;
        	
        	if ( rcpt.customer == null ) {
            	sender = rcpt2;
            } else {
            	// With a known customer, the recipient becomes "First Last <address>", built from
            	// the trimmed names.
            	sender = rcpt.customer.sz_first_name.trim()+" "+
                	rcpt.customer.sz_last_name.trim()+" <"+rcpt2+">";
            }
        	rcpt.mail.send(rcpt.sender, sender, ws.lh.getMsg(100, 0),
        			"<HTML><BODY>"+ws.lh.getMsg(50254, 0)+"</BODY></HTML>",
        			pdfname, "scontrino.pdf", "application/pdf" );
        }
        // An empty debug address disables that copy; each copy has the same subject, body and
        // attachment.
        if (  !rcpt.emaildebug1.equals("") ) {
        	rcpt.mail.send(rcpt.sender, rcpt.emaildebug1, ws.lh.getMsg(100, 0),
        			"<HTML><BODY>"+ws.lh.getMsg(50254, 0)+"</BODY></HTML>",
        			pdfname, "scontrino.pdf", "application/pdf" );
        }
        if (  !rcpt.emaildebug2.equals("") ) {
        	rcpt.mail.send(rcpt.sender, rcpt.emaildebug2, ws.lh.getMsg(100, 0),
        			"<HTML><BODY>"+ws.lh.getMsg(50254, 0)+"</BODY></HTML>",
        			pdfname, "scontrino.pdf", "application/pdf" );        	
        }
        (new File(pdfname)).delete();
    }    
    
    
    void copy2Windows(String pdfName, Sam_2 ws) {
        
        // One share folder per day, named like yyyy_MM_dd.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
        String subDir = sdf.format(new java.util.Date()) ; 
                	
    	Accountability.configEodReport(ws.Store_id);

    	// No separator is added between repDomain and repUser here, so repDomain must hold any
    	// separator the login format needs.
    	String userpass = new StringBuilder()
    			.append(Accountability.repDomain)
    			.append(Accountability.repUser)
    			.append(':')
    			.append(Accountability.repPass)
    			.toString();

    	NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(userpass);
    	
    	BaseElvis.logger.info("NtlmPasswordAuthentication - end ");
    	
    	// repFpath is placed directly between repShare and the date folder, so it needs its own
    	// leading and trailing slashes.
    	String dirPath = new StringBuilder()
    			.append("smb://")
    			.append(Accountability.repServer)
    			.append('/')
    			.append(Accountability.repShare)
    			.append(Accountability.repFpath)
    			.append(subDir)
        		.toString();
    	
		try {
			BaseElvis.logger.info("new SmbFile for dir - start: "+dirPath);

			SmbFile sDir = new SmbFile(dirPath, auth);
			
	    	BaseElvis.logger.info("new SmbFile - end ");

			// create the day's directory if missing
			if(!sDir.isDirectory()) {
				sDir.mkdir();
			}			
		} catch(MalformedURLException | SmbException  ex) {
			BaseElvis.logger.logException(ex);
			return;
		}

    	// The fixed name means each copy made on the same day overwrites the previous comanda.pdf.
    	String pdfPath = new StringBuilder()
    			.append(dirPath)
    			.append("/comanda.pdf")
        		.toString();
		
		SmbFile sPdf;
		
    	try {
    		BaseElvis.logger.info("new SmbFile for file - start: "+pdfPath);
			sPdf = new SmbFile(pdfPath, auth);
			BaseElvis.logger.info("new SmbFile - end ");
			
		} catch (MalformedURLException e) {
			BaseElvis.logger.logException(e);
			return;
		}
		Path source = Paths.get(pdfName);
     	BaseElvis.logger.info("new SmbFile - end ");
    	// try-with-resources closes the SMB stream even when the copy fails partway.
    	try (OutputStream out = sPdf.getOutputStream() ) {
    		Files.copy(source, out);
    	} catch(IOException ioe) {
    		BaseElvis.logger.logException(ioe);
			return;
    	}
 
    }    
}
