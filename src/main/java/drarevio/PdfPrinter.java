/*
 * Sends an existing PDF file to a printer chosen by name. print loads the file, finds the service
 * with findPrintService, and throws PdfException when none matches. Once loaded, the document is
 * closed in the finally block whether printing succeeds or fails.
 */
package drarevio;

import java.awt.print.PrinterJob;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * Classe per stampare un PDF dato il nome del printer service
 * <p>
<br>
{@code
	PdfPrinter.print("fattura.pdf","printerName");<br>
}<br>
<br>
 *
 */
public class PdfPrinter {
	
	public static void print(String fname,String printerService) throws Exception {

        PDDocument document = PDDocument.load(new File(fname));
        try {
        PrintService myPrintService = findPrintService(printerService);
        if ( myPrintService==null ) {
        	throw new PdfException("Impossibile trovare la stampante " + printerService);
        }
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName("elvisprint"+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".pdf");
        
        
        job.setPageable(new PDFPageable(document));
        
        job.setPrintService(myPrintService);
        job.print();
        } finally {
        	document.close();
        }
        
    }
	
	private static PrintService findPrintService(String printerName) {
		// A null name picks the system default printer without searching; if there is no default,
		// print reports it as not found.
		if (printerName==null)
			return PrintServiceLookup.lookupDefaultPrintService();
		
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices( null, null );
		for ( PrintService printService : printServices ) {
			// Only the service name is trimmed, so the requested name must match it exactly, case
			// included.
			if ( printService.getName().trim().equals(printerName) ) {
				return printService;
			}
		}
		return null;
	}
}
