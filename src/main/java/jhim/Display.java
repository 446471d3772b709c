/*
 * Drives a two-line customer display either through a JavaPOS LineDisplay or, when a fiscal
 * printer exists and Printer.isRCHPrintf() is true, by sending directIO text commands to that
 * fiscal printer. Its state is static: the constructor picks the mode and sets isPrintFDisp and
 * ld, which the static DisplayAt and DisplayDefaultMessage then read to route their output. Once
 * SetExclusiveUse records a client, DisplayAt ignores requests from every other client. In test
 * mode a background thread rewrites the date and time on the top row until close is called.
 */
package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jpos.FiscalPrinter;
import jpos.JposException;
import jpos.LineDisplay;

public class Display extends PosDevice {

	static LineDisplay ld;
	
	//display como Print
	static boolean isPrintFDisp=false;
	/**
	 * Captured once when the class is initialized, so the constructor only sees a printer that was
	 * already available at that moment.
	 */
	static FiscalPrinter fp = Printer.getFp();
	
	/**
	 * While null, any client may write; once set, nothing in this class clears it.
	 */
	private static JhimRunner exclusiveClient = null;
	
	/**
	 * Written by close and polled by the test-mode thread as its stop signal.
	 */
	private boolean closed;
	
	public Display(String szJposName) {
		// TESTAR SE ESTÁ EM MODO PRINTF
		if ((fp != null) && (Printer.isRCHPrintf())) {
			isPrintFDisp = true;
			try {
				DisplayDefaultMessage();
			} catch ( JposException e) {
				Jhim.logJposException(e);
			}
			return;
		}
		
		isPrintFDisp = false;
		ld = new LineDisplay();
		if (ld == null) return; 
		try {
			ld.open(szJposName);
			// -1 waits without a timeout for exclusive access to the device.
			ld.claim(-1);
			ld.setDeviceEnabled(true);
			DisplayDefaultMessage();
		} catch (JposException e) { Jhim.logJposException(e); }
		// test mode: keeps showing the current date and time on the first line
		if (JhimConfig.testdisp){
			new Thread() {
			    public void run() {
					// Refreshes about every 100 ms; display errors are ignored so the loop keeps
					// running.
					while(!closed){
						String txt= new SimpleDateFormat("dd/MM/yyyy HH:mm:ss ").format(Calendar.getInstance().getTime());
					    try {
						        ld.displayTextAt(0, 0, txt , 0);
						} catch (JposException e) {	}
						try {     
						    Thread.sleep(100);
						} catch (InterruptedException e) { }
					}

				}
			}.start();
		}
	
		
	} 
	
	/*******************************************************
	 * PrintFDisp - Desenha o display como um print
	 ********************************************************/
	//line - line to print
	//txt - msg to print
	private static void PrintFDisp (int line, String txt) {
		int i = 0;
	    int[] j = new int[1];
	    
	    // Parentheses delimit the text in the printer command, so any in the text are swapped for
	    // brackets to keep the command well formed.
	    txt = txt.replace('(','[');
	    txt = txt.replace(')',']');
	    
	    try {
	    	if (line == 1 && txt.length()>20) {
				fp.directIO(i, j, "=D1/(" + txt.substring(0, 20) + ")");
				fp.directIO(i, j, "=D2/(" + txt.substring(20) + ")");
	    	} else {
	    		fp.directIO(i, j, "=D" + line + "/(" + txt + ")");
	    	}
	    } catch (JposException e) { 
	    	Jhim.logJposException(e); 
	    }	    
	}
	
	
	/*******************************************************
	 * DisplayDefaultMessage - redisplay default message
	 ********************************************************/
	
	
	public static void DisplayDefaultMessage() throws JposException{
		if ( isPrintFDisp ) {
			PrintFDisp(1,Jhim.jhimCfg.getSzCuLineDef1());
			PrintFDisp(2,Jhim.jhimCfg.getSzCuLineDef2());
		} else	{
			if (ld == null) return;
			ld.displayTextAt(0, 0, Jhim.jhimCfg.getSzCuLineDef1() ,0);
			ld.displayTextAt(1, 0, Jhim.jhimCfg.getSzCuLineDef2() ,0);
		}
	}
	
	/************************************************************
	 * DisplayAt
	 ************************************************************/
	public static void DisplayAt(JsonRootNode n, JhimRunner tsc) {
		JsonNode jsonParms = n.getNode("parms");
		// Checked before logging, so rejected requests leave no log line.
		if ((exclusiveClient != null) && (tsc != exclusiveClient)) {
			return;
		}
		Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "." + tsc.getMethod(n));
		// Row and Col arrive as JSON numbers and are parsed as ints, so a value such as 1.5 throws
		// NumberFormatException.
		int row   = Integer.parseInt(jsonParms.getNumberValue("Row"));
		int col   = Integer.parseInt(jsonParms.getNumberValue("Col"));
		String txt= jsonParms.getStringValue("Text");
		try {
			if ( isPrintFDisp ) {
				PrintFDisp(row+1,txt);	
				return;
			}
			
			if (ld == null) return;
			ld.displayTextAt(row,col,txt,0);
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
		
		
	}

	/************************************************************
	 * SetExclusiveUse
	 ************************************************************/
	public static void SetExclusiveUse(JsonRootNode n, JhimRunner tsc) {
		exclusiveClient = tsc;
		Jhim.logger.config("Exclusive use of Display 2x20 is active!");
	}
	
	public void close() {
		if (ld == null) return;
		try {
			closed=true;
			ld.close();
		} catch (JposException e) { Jhim.logger.logException(e); }
	}
	
}
