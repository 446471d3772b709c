/*
 * Prints kitchen order tickets for the current transaction, one ticket per order line, on the
 * printer assigned to that line's kitchen. Each line's n0Kitchen value acts as a flag for the
 * pass: positive means still to print, negative means printed or merged into another line, and 100
 * means skip. sendItemsToKitchen drives the pass: printHeader (which picks the printer via
 * getKitchenPrinter and calls Start), the item and variant lines, then printFooter (which calls
 * Stop). restoreOriginalValues flips every negative flag back to positive when the pass ends or
 * fails. On device type 24 each line is also sent as a KIM order row, and the same order code is
 * printed as a barcode.
 */
package Sam;

import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds the printer chosen for the ticket being printed, plus a cached order status id.
 */
public class KitchenReceipt implements MsgConstants
{
	/**
	 * Set by getKitchenPrinter and then used by every print call that follows for the same ticket.
	 */
	private KitchenPrinter activeKPR;
	private Sam_2 ws;
	/**
	 * -1 means the status id has not been fetched yet.
	 */
	private int orderCreatedID = -1;

	public KitchenReceipt(Sam_2 ws)
	{
		this.ws = ws;
	}
	
	/**
	 * Returns 0 when the line's own kitchen printer is connected, 1000 when the user accepts a
	 * different connected printer, and -1 when the user declines or no printer is usable.
	 */
	private int getKitchenPrinter(int kId)
	{
		if ( ws.kprTable.size() > 0) //at least a kitchen printer is present on POS
		{
			// The printer table is keyed by the kitchen id, boxed as an Integer.
			activeKPR = ws.kprTable.get(new Integer(kId) );
			if ( activeKPR != null && activeKPR.isJhimConnected() )
			{
				SamMain.logger.info("Starting printing process on printer of kitchen <<"+kId+">>");
				return 0;	
			}
			
			//We reach here only if the kitchen printer is not connected
			String szTmp = ws.lh.getMsg(1116, 0);
			// The assigned printer is missing or offline, so the user is asked whether to look for
			// another one.
			if ( ws.AreYouSure( String.format(szTmp, kId), ws.lh.getMsg(1117, 0)) )
			{
				Set<Integer> keySet = ws.kprTable.keySet();
				Integer k = null;
				KitchenPrinter kprint = null;
				boolean anotherFound = false;
				Iterator<Integer> it = keySet.iterator();
				// Takes the first connected printer in the key set's iteration order.
				while (it.hasNext() )
				{
					k = it.next();
					
					//do not print on the same printer (it's already offline!)
					//we are trying to print on a diffent printer as a favor
					if ( k == new Integer(kId) )
						continue;
					
					kprint = ws.kprTable.get(k);
					if ( kprint != null && kprint.isJhimConnected() )
					{
						anotherFound= true;
						activeKPR = kprint;
						break;
					}
				}
				if ( anotherFound )
				{
					if (!ws.AreYouSure(ws.lh.getMsg(1118, 0), ws.lh.getMsg(1119, 0)+" "+
						activeKPR.assignedKitchen +"?") )
					{
						SamMain.logger.warning("User has aborted printing of COMANDA");
						return -1;
					}
					// printHeader checks for 1000 and prints a notice naming the original kitchen
					// id.
					return 1000;
				}
				else
				{
					ws.dialogMsg(ws.lh.getMsg(1114, 0), ws.lh.getMsg(1115, 0), "notfound.png");
					return -1;
				}					
			}
			return -1;	
		}
		else
			ws.dialogMsg(ws.lh.getMsg(1114, 0), ws.lh.getMsg(1120, 0), "notfound.png");
		
		return -1; //no kitchen printer assigned
	}
	
	private int printHeader(int currIndex, int coursePosition, int kitchenId)
	{
		Date date = new Date();
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("HH:mm:ss"); 
		String szprintLine = "";
		String fromPrinterOffline = null;
		final int COM_OPEN_FAILED = -2;
		int rc = 0;
		// Ten attempts with a 0.5 second sleep between them, so a busy printer is treated as
		// offline after about 5 seconds.
		int busyRetry = 10; //try 10 times
		boolean printerIsBusy = false;
		boolean reprintLastLine = false;

		rc = getKitchenPrinter(kitchenId);
		if ( rc < 0 ) //sign of failure
			return rc;
		
		//we have a valid printer! If 1000 is retured, the default printer
		//is offline. We choose, with the user blessing, another printer
		//but we need to notify it to the customer
		if ( rc == 1000 )
			fromPrinterOffline = "** "+ws.lh.getMsg(51657, 0)+kitchenId;
		
		// Start must succeed before any Print call. BUSY loops and retries. OFFLINE marks the
		// printer disconnected and closes it, so the next getKitchenPrinter call sees it as
		// offline and offers a fallback. Any other message returns -3, which the caller treats as
		// fatal.
		do
		{
			try
			{
				activeKPR.Start();
				printerIsBusy = false;
			}
			catch (Exception e)
			{
				SamMain.logger.warning("Caught Exception, message is "+e.getMessage());	
				
				if ( !("BUSY".equalsIgnoreCase(e.getMessage())) )
				{
					if ( "OFFLINE".equalsIgnoreCase(e.getMessage()) )
					{
						activeKPR.setJhimConnected(false);
						activeKPR.close();
						return COM_OPEN_FAILED;
					}
					
					SamMain.logger.warning("Kitchen printer initialization failed. Items not sent!!!!!!!!");
					return -3;					
				}

				//we have a "BUSY". Launch QUERY STATUS for detailed reporting
				SamMain.logger.warning("Kitchen printer busy wait before new attempt");
				printerIsBusy = true;
				activeKPR.showPrnErrStatus(ws);
			}
			
			if ( printerIsBusy)
			{
				
				busyRetry --;
				try{Thread.sleep(500);}catch(InterruptedException ie){} //wait 0.5 seconds
				
				if ( busyRetry == 0 )
				{
					SamMain.logger.warning("Printer BUSY attempts consumed, assume printer is OFFLINE");
					activeKPR.setJhimConnected(false);
					activeKPR.close();
					return COM_OPEN_FAILED;
				}
				SamMain.logger.fine("Printer BUSY, attempts before to leave: "+busyRetry);
			}
		} while ( printerIsBusy );
					
		SamMain.logger.fine("Printing header for idx: "+currIndex+" course pos is: "+coursePosition);
		
		String szPrintLine = "";
	
		String xactNumber;
		String orderCode = "";
		int roomTable = ws.getObteVanTable();
		int originalXact = ws.T_Manager.getTransactionNumber();
		// The header format depends on the device type: 24 and 26 show an order number, and every
		// other type shows the table and the transaction number.
		if ( ws.getDeviceType() == 24) //set the correct order header (the real ID of each single entry in the order!)
		{
			// String concatenation, not addition: with Pos_id 3 and transaction 1234 this gives
			// "3" + "34" = "334".
			xactNumber = ""+ws.Pos_id + ws.T_Manager.getTransactionNumber()%100; //only last 2 digits of XACT
			// With Pos_id 3, transaction 1234 and index 2, this builds "7" "0003" "01234" "02"
			// plus one check digit. That is 13 digits when each value fits its width, and it
			// matches the item_code that sendItemToKim sends for the same line.
			orderCode = "7"+String.format("%04d", ws.Pos_id);
			orderCode += String.format("%05d", ws.T_Manager.getTransactionNumber());
			orderCode += String.format("%02d", currIndex);
			orderCode += getCheckSum(orderCode);
			
			szPrintLine = ws.lh.getMsg(51658, 0)+":"+" "+xactNumber+"   "+ws.lh.getMsg(1108, 0)+" " +
			simpleDateformat.format(date);
		}
		else if ( ws.getDeviceType() == 26)
		{
			xactNumber = ""+ws.Pos_id + ws.getOrderNumber();
			szPrintLine = ws.lh.getMsg(51658, 0)+":"+" "+xactNumber+"   "+ws.lh.getMsg(1108, 0)+" " +
			simpleDateformat.format(date);
		}
		
		else
		{
			// Only the last three digits of the table number are shown; for example, 2015 prints
			// as 15.
			szPrintLine = ws.lh.getMsg(1103, 0)+" "+(roomTable % 1000)+
			"   "+ws.lh.getMsg(1108, 0)+" " +
			simpleDateformat.format(date) + " (" +originalXact+")";
		}
		try
		{
			if ( fromPrinterOffline != null )
			{
				activeKPR.Print("--------------------------------------");
				activeKPR.PrintSpecial(fromPrinterOffline, 0, 1, 1, 0);
				
			}
			activeKPR.Print("--------------------------------------"); //print 2 times the separator
			activeKPR.Print("--------------------------------------");
		}
		catch (Exception e)
		{
			SamMain.logger.warning("1. Kitchen printer Error! msg = "+e.getMessage());
			if ( "OFFLINE".equalsIgnoreCase(e.getMessage()) )
			{
				activeKPR.setJhimConnected(false);
				return COM_OPEN_FAILED;
			}
			
			//other error:continue
		}
		// The header line gets up to three tries: PrintSpecial twice, then plain Print. OFFLINE
		// stops the tries and returns -2.
		try
		{
			activeKPR.PrintSpecial(szPrintLine, 0, 1, 1, 0);
		}
		catch (Exception e)
		{
			reprintLastLine = true;
			SamMain.logger.warning("PrintSpecial error! retry to reprint");	
		}
		
		if ( reprintLastLine )
		{
			reprintLastLine = false;
			try
			{
				activeKPR.PrintSpecial(szPrintLine, 0, 1, 1, 0);
			}
			catch (Exception e)
			{
				SamMain.logger.warning("2. Kitchen printer Error! msg = "+e.getMessage());
				if ( "OFFLINE".equalsIgnoreCase(e.getMessage()) )
				{
					activeKPR.setJhimConnected(false);
					return COM_OPEN_FAILED;
				}
				
				//other error:try one last time
				reprintLastLine = true; //one more time
			}
			
			if ( reprintLastLine )
			{
				reprintLastLine = false;
				try
				{
					activeKPR.Print(szPrintLine);
				}
				catch (Exception e)
				{
					SamMain.logger.warning("3. Kitchen printer Error! msg = "+e.getMessage());
					if ( "OFFLINE".equalsIgnoreCase(e.getMessage()) )
					{
						activeKPR.setJhimConnected(false);
						return COM_OPEN_FAILED;
					}
				}
			}
		}		
		// The operator line. A failure here returns -1 (fatal) unless the message is OFFLINE.
		szPrintLine = ws.lh.getMsg(1111, 0)+" "+ws.operatorLogIn.theUser.name+" ("+ws.operatorLogIn.theUser.user+")";
		try
		{
			activeKPR.Print(szPrintLine);
			if ( ws.getDeviceType() == 24 )
			{
				activeKPR.Print("\n");
				// The barcode carries the same order code that was sent as item_code, so the
				// ticket can be matched to its KIM row.
				activeKPR.PrintBarcode(2, orderCode);
				activeKPR.Print("\n");				
			}
		}
		catch (Exception e)
		{
			SamMain.logger.warning("Kitchen printer Error! msg = "+e.getMessage());
			if ( "OFFLINE".equalsIgnoreCase(e.getMessage()) )
			{
				activeKPR.setJhimConnected(false);
				return COM_OPEN_FAILED;
			}
			return -1;
		}
		
		// Lines at or after the course separator index get the course message; otherwise an empty
		// line is printed in its place.
		if ( currIndex >= coursePosition && coursePosition != -1 )
		{
			szprintLine = ws.lh.getMsg(1113, 0);
		}
		else
			szprintLine = "";

		try
		{
			activeKPR.Print("--------------------------------------");
			activeKPR.PrintSpecial(szprintLine, 0, 1, 1, 0);
			activeKPR.Print(" ");
		}
		catch (Exception e)
		{
			SamMain.logger.warning("Kitchen printer Error! msg = "+e.getMessage());
			if ( "OFFLINE".equalsIgnoreCase(e.getMessage()) )
			{
				activeKPR.setJhimConnected(false);
				return COM_OPEN_FAILED;
			}
			return -1;
		}
		return 0;
	}
	
	/**
	 * Stop closes the job that printHeader opened with Start. On failure every flag is restored,
	 * and sendItemsToKitchen detects this by seeing its current line turn positive again.
	 */
	private void printFooter()
	{
		try
		{	
			activeKPR.Print(" ");
			activeKPR.Print(ws.lh.getMsg(1110, 0));
			activeKPR.Stop();		
		} 
		catch (Exception e)
		{
			SamMain.logger.warning("Kitchen printer Error! Print interrupted!!!!");
			restoreOriginalValues();
			activeKPR.showPrnErrStatus(ws);
		}
	}
	
	/**
	 * Adds up the quantities of later lines with the same code and no variant, and negates their
	 * flags so the main loop skips them. Returns only the extra quantity.
	 */
	private int findSameItemCode(int curIndex, int courseSeparator, int totalLines)
	{
		int howmany = 0;
		int loopLimit = totalLines;

		// Example: with separator 5 and curIndex 2, only indexes 3 and 4 are scanned. With no
		// separator (-1), or curIndex past it, the scan runs to the end.
		if ( courseSeparator == -1 || curIndex > courseSeparator )//find to the end of array. 
		{
			loopLimit = totalLines;
		}
		else //look only in the current course, up to max coursePosition value
		{
			loopLimit = courseSeparator;
		}
		
		SamMain.logger.fine("find code from idx: "+ curIndex +" separator pos is: "+courseSeparator+" looplimit is: "+loopLimit);
		for ( int i = curIndex+1; i < loopLimit; i++ )
		{
			//skip voided entries
			if ( ws.T_Manager.pluArray[i].voided )
			{
				SamMain.logger.info("### VOIDED ENTRY "+i+" skipped!");
				continue;
			}
			
			//Be sure that the Kitchen assigned is ok, positive
			if ( ws.T_Manager.pluArray[i].n0Kitchen < 0 || ws.T_Manager.pluArray[i].n0Kitchen == 100)
			{
				SamMain.logger.info("### Already printed ENTRY "+i+" Kitchen="+ws.T_Manager.pluArray[i].n0Kitchen);
				continue;
			}
				
			// A matching code merges the line only when checkIfVariantExists returns a single
			// space, which this code uses as the no-variant result.
			if ((ws.T_Manager.pluArray[curIndex].code).equals(ws.T_Manager.pluArray[i].code))
			{				
				String szItemLine = ws.rgh.checkIfVariantExists(i+1);
				if ( szItemLine.equalsIgnoreCase(" ") )
				{
					howmany += ws.T_Manager.pluArray[i].qty;
					// The main loop prints only positive flags, so a merged line is never printed
					// twice. The end-of-pass restore makes it positive again.
					ws.T_Manager.pluArray[i].n0Kitchen *= -1; //set flag for being ignored (reorder)
				}
			}
		}
		return howmany;
	}
	
	/**
	 * Undoes every negation made during the pass, so the flags only mark state inside one call to
	 * sendItemsToKitchen.
	 */
	private void restoreOriginalValues()
	{
		int lines = ws.T_Manager.getItemLines ();
		
		for( int e = 0; e < lines; e++ ) 
		{
			if  ( ws.T_Manager.pluArray[e].n0Kitchen < 0 )
				ws.T_Manager.pluArray[e].n0Kitchen *= -1;
		}	
	}	

	/**
	 * On device type 24, KIM rows are created for every eligible line first. Then each pending
	 * line gets a full ticket. Any fatal print error restores the flags, releases the printer and
	 * returns.
	 */
	public void  sendItemsToKitchen()
	{
		int lines = ws.T_Manager.getItemLines ();
		int quantity = 1;
		int coursePosition = ws.T_Manager.getCourseSeparatorIndex();
		String szItemLine = "";
		String szVariantLine = "";
		
		SamMain.logger.info("$$$$$$$$$ Sending max "+lines+" Items to kitchen printer $$$$$$$$$$$$");

		/*
		 * KIM: create order (SOM)
		 */
		if ( ws.getDeviceType() == 24 )
		{
			int index = 0;
			for( int e = 0; e < lines; e++ ) 
			{
				if ( ws.T_Manager.pluArray[e].voided )
				{
					SamMain.logger.info("### VOIDED ENTRY "+e+" skipped!");
					continue;
				}
				if (ws.T_Manager.pluArray[e].code.startsWith("M"))
				{
					SamMain.logger.info("Do not send Menu Entry "+
							ws.T_Manager.pluArray[e].code+" to KIM!");
					continue;
				}
				
				index = e;
				
				// Only lines flagged exactly 1 go to KIM, while the print loop below accepts any
				// positive flag other than 100.
				if ( ws.T_Manager.pluArray[index].n0Kitchen == 1 )
				{
					sendItemToKim(index, "kim.createOrder");
					sendItemToKim(index, "kim.createOrderRem"); 
				}
			}
		}

		for( int i = 0; i < lines; i++ ) 
		{
			//skip voided entries
			if ( ws.T_Manager.pluArray[i].voided )
			{
				SamMain.logger.info("### VOIDED ENTRY "+i+" skipped!");
				continue;
			}
			if (ws.T_Manager.pluArray[i].code.startsWith("M"))
			{
				SamMain.logger.info("Do not send Menu Entry "+
						ws.T_Manager.pluArray[i].code+" to kitchen!");
				continue;
			}
			
			//The quantity to be printed
			quantity = ws.T_Manager.pluArray[i].qty;
			
			SamMain.logger.info("Processing "+i+") "+ws.T_Manager.pluArray[i].descr+
					" kitchen "+ws.T_Manager.pluArray[i].n0Kitchen);
			
			
			//now is_kitchen from 0-n is modified too (from neg to pos), so 
			//be sure it's greater than 0 and not 100. In this case, do nothing!
			if (  (ws.T_Manager.pluArray[i].n0Kitchen > 0) && (ws.T_Manager.pluArray[i].n0Kitchen != 100) )
			{
				szVariantLine = ws.rgh.checkIfVariantExists(i+1);
				{
					//only determine if same item exist (ex. Beer without Variant)
					if ( szVariantLine.equalsIgnoreCase(" ") )
					{
						// Example: Beer qty 2 at index 1 and Beer qty 1 at index 4, both without
						// variants, print as a single "3 Beer" line.
						quantity += findSameItemCode(i, coursePosition, lines);
					}
				}				
				
				int rc;
				
				//an offline printer (-2) is retried
				do
				{
					// A -2 marks the printer offline, so the next attempt goes through the
					// fallback prompt again. The loop ends on success or once the user declines,
					// which returns -1.
					rc = printHeader(i, coursePosition, ws.T_Manager.pluArray[i].n0Kitchen);
					if ( rc == -1 || rc == -3 ) //fatal error
					{
						restoreOriginalValues();
						//release the printer
						try{if (activeKPR != null)activeKPR.Release();}catch(Exception e1){BaseElvis.logger.logException(e1);}
						return;
					}
				} while ( rc == -2 );
				
				// Quantity first, then the description, for example "3 Beer".
				szItemLine = ""+quantity+ " " +ws.T_Manager.pluArray[i].descr;
				
				try
				{
					if ( ws.getDeviceType() == 24 ) //kim
					{
						activeKPR.PrintSpecial(szItemLine, 0, 1, 1 , 0);

					}
					else
					{
						activeKPR.PrintSpecial(szItemLine, 0, 1, 1, 0);
					}
				}
				catch (Exception e)
				{
					SamMain.logger.warning("Kitchen printer Error! Print interrupted!!!!");
					restoreOriginalValues();
					activeKPR.showPrnErrStatus(ws);
					
					//release the printer
					try{if (activeKPR != null)activeKPR.Release();}catch(Exception e1){BaseElvis.logger.logException(e1);}
					return;
				}
				
				//print variants
				if ( !szVariantLine.equalsIgnoreCase(" ") )
				{

					try
					{
						if ( ws.getDeviceType() == 24 ) //kim order extra
						{
							activeKPR.PrintSpecial(ws.lh.getMsg(1109, 0), 0, 1, 1, 0);
							activeKPR.PrintSpecial(szVariantLine, 0, 1, 0 , 0);
						}
						else
						{
							activeKPR.PrintSpecial(ws.lh.getMsg(1109, 0), 0, 1, 1, 0);
							activeKPR.PrintSpecial(szVariantLine, 0, 1, 0 , 0);
						}
					}
					catch (Exception e)
					{
						SamMain.logger.warning("Kitchen printer Error! Print interrupted!!!!");
						restoreOriginalValues();
						if ( activeKPR != null )
							activeKPR.showPrnErrStatus(ws);
						//release the printer
						try{if (activeKPR != null)activeKPR.Release();}catch(Exception e1){BaseElvis.logger.logException(e1);}
						return;
					}
				}
				if (  (ws.T_Manager.pluArray[i].n0Kitchen > 0) && (ws.T_Manager.pluArray[i].n0Kitchen != 100) )
				{
					ws.T_Manager.pluArray[i].n0Kitchen *= -1; //set flag for printed (negative)
				}
				printFooter();
				//footer failed: flags were restored, stop sending
				if ( ws.T_Manager.pluArray[i].n0Kitchen > 0 )
				{
					//release the printer
					try{if (activeKPR != null)activeKPR.Release();}catch(Exception e1){BaseElvis.logger.logException(e1);}
					return;
				}
			}
		}
		
		//restore all n0Kitchen fields
		restoreOriginalValues();
	}
	

	/**
	 * Looks up the id of the CREATED status once. A failed query leaves -1, so the next call
	 * queries again; an unparsable result is cached as 0.
	 */
	private int getCreatedOrderStatusID()
	{
		
		String szQuery = "SELECT n0_id FROM system.order_status WHERE sz_order_status = 'CREATED'";
		String qResult = null;
		
		//run query only if the status is not cached
		if ( orderCreatedID == -1)
		{
			qResult = SendYB.execute(1002, szQuery, ws);
			if ( BaseElvis.isQueryResultOk(qResult)  )
			{
				try{orderCreatedID = Integer.parseInt(qResult);}
				catch(NumberFormatException ne){orderCreatedID = 0;}
			
				return orderCreatedID;
			}
			else
			{
				BaseElvis.logger.warning("Error getting ");
			}
			
			return orderCreatedID;
		}
		else
			return orderCreatedID;
	}

	/**
	 * Computes one check digit over a string of digits; any non-digit character would make
	 * parseInt throw.
	 */
	private String getCheckSum(String code)
	{
		//check digit of the order code: odd positions weigh 1, even positions weigh 3
		int odd = 0;
		int even = 0;
		char[] chars = code.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int index = i + 1;
			if ( index%2 == 1 )
			{
				odd += Integer.parseInt(""+chars[i]);
			}
			else
			{
				even += Integer.parseInt(""+chars[i]);
			}
		}
		// Example "12": odd = 1 and even = 2, so 1 + 3 × 2 = 7, and (10 - 7) % 10 = 3. A weighted
		// sum ending in 0 gives 0, not 10, because of the outer % 10.
		return ("" + (10 - (odd+(3 * even))%10)%10);
	}

	/**
	 * Sends one order line to the database operation named by opName. The order number and code
	 * are built exactly as in printHeader, so the database row and the printed ticket agree.
	 */
	private void sendItemToKim(int itemInd, String opName)
	{
		DbAccessByNick dbn = new DbAccessByNick();
		String orderCode;
		String orderNumber;

		//set the correct order header (the real ID of each single entry in the order!)
		orderNumber = ""+ws.Pos_id + ws.T_Manager.getTransactionNumber()%100; //only last 2 digits of XACT
		orderCode = "7"+String.format("%04d", ws.Pos_id);
		orderCode += String.format("%05d", ws.T_Manager.getTransactionNumber());
		orderCode += String.format("%02d", itemInd);
		orderCode += getCheckSum(orderCode);
	
		dbn.szNickName = opName;
		dbn.paramValuesMap.put("store_id", ws.Store_id);
		dbn.paramValuesMap.put("terminal_id", ws.Pos_id);
		dbn.paramValuesMap.put("operator_no", ws.operator_id);
		dbn.paramValuesMap.put("xact_no", ws.T_Manager.getTransactionNumber());
		// Parsed back to an int; "334" becomes 334.
		dbn.paramValuesMap.put("order_num", Integer.parseInt(orderNumber));
		dbn.paramValuesMap.put("item_code", orderCode);
		dbn.paramValuesMap.put("item_descr", ws.T_Manager.pluArray[itemInd].descr);

		//order status(CREATED)
		dbn.paramValuesMap.put("order_status", getCreatedOrderStatusID());
		
		
		dbn.paramValuesMap.put("variant", ws.T_Manager.pluArray[itemInd].szVariantText.trim());
	
		String qRes = SendYB.execute(10001, dbn, ws);	
		BaseElvis.logger.info("'"+opName +"' result is "+ qRes);
	}
}
