/*
 * Blocks the calling thread until a wanted JSON command appears in the session queue myQ, polling
 * it every 50 ms. Each pass walks the queue, lets jsonFactory read each entry, and handles abort
 * callbacks, messages from JHIM and the awaited command, removing each message it consumes. The
 * result is "-1" for aborts, cancels or a stopped session, null when JHIM or no value was wanted,
 * and otherwise the matched message's value or part of it. When no value is wanted, the matched
 * message and its command are kept in cmdReceived and command for the caller.
 */
package Sam;

import zenvifen.WaitSyncCallBack;

import java.util.Iterator;
import java.util.StringTokenizer;

/**Questa classe serve per sincronizzare la trasmissione dei messaggi
 */

public class WaitSync implements WaitSyncCallBack
{
    /**
     * Session whose queue, JSON factory, parse and stop state the waits use.
     */
    Sam_2 local_sam;
    /**
     * Raw text of the last matched message when execute ran with findVal false.
     */
    private String cmdReceived = null;
    /**
     * Command of that message; the single-name execute also sets it to CMD_ASK_SUPERVISOR_MODE
     * when that callback arrives.
     */
    private String command     = null;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCmdReceived() {
        return cmdReceived;
    }

    public void setCmdReceived(String val) {
        this.cmdReceived = val;
    }
    
    WaitSync(Sam_2 ws)
    {
       local_sam = ws;
    }
    
    /**
     * Returns "-1" on an abort or supervisor callback, when the first value field is CANCEL or
     * CMD_ASK_SUPERVISOR_MODE, when the value is null, or when the session stops while waiting.
     */
    @Override
    public String execute(String toWait, boolean findVal)
    {
        boolean wait=true;
        String rcv = null;
        StringTokenizer st_json=null;
        String lastResult = "-1";
        int counter         = 0;

        SamMain.logger.info("waitSync() Waiting for... "+toWait);

        while(true)
        {  
            // A fresh iterator each pass, so messages added during the sleep are seen next time;
            // only messages that match a rule are removed, the rest stay queued.
            Iterator<String> iter = local_sam.myQ.iterator();
            rcv = null;
            while (iter.hasNext())
            {
	
                rcv=iter.next();
                // getSource, getCommand and getCallBack are read right after isJsonString accepts
                // rcv, so they refer to this message; entries that are not JSON are left in the
                // queue.
                if (local_sam.jsonFactory.isJsonString(rcv))
                {
                    String src = local_sam.jsonFactory.getSource();
                    String sync_cmd = local_sam.jsonFactory.getCommand();
                    String cb = local_sam.jsonFactory.getCallBack();
                    // These four GENERIC_INPUT callbacks end the wait at once with "-1" whatever
                    // toWait is; only CMD_ASK_SUPERVISOR_MODE also records its name in command.
                    if (("GENERIC_INPUT".equals(sync_cmd))&&("EFT_ABORT".equals(cb)))
                    {
                        local_sam.myQ.remove(rcv);
                        return "-1";
                    }
                    if (("GENERIC_INPUT".equals(sync_cmd))&&("ERR_MANAGER_ABORT".equals(cb)))
                    {
                        local_sam.myQ.remove(rcv);
                        return "-1";
                    }
                    if (("GENERIC_INPUT".equals(sync_cmd))&&("INFO_DIALOG_CLOSE".equals(cb)))
                    {
                        local_sam.myQ.remove(rcv);
                        return "-1";
                    }
                    if (("GENERIC_INPUT".equals(sync_cmd))&&("CMD_ASK_SUPERVISOR_MODE".equals(cb)))
                    {
                        local_sam.myQ.remove(rcv);
                        setCommand(cb);
                        return "-1";
                    }

                    // When JHIM itself is awaited, any message from source JHIM is parsed and ends
                    // the wait with null.
                    if ((toWait.equalsIgnoreCase("JHIM"))&&
                        (src.equalsIgnoreCase("JHIM")))  
                    {
                        local_sam.myQ.remove(rcv);
                        local_sam.parse(rcv);
                        return null;
                    }
                    // Otherwise a JHIM message is parsed and removed but the scan goes on, and the
                    // same message is still compared with toWait below.
                    if (src.equalsIgnoreCase("JHIM"))
                    {
                        local_sam.myQ.remove(rcv);
                        local_sam.parse(rcv);
                     }
                    // The match ignores case, so "id_selected" matches ID_SELECTED.
                    if (sync_cmd.equalsIgnoreCase(toWait)) // is that what I was waiting for?
                    {
                        wait=false;
                        local_sam.myQ.remove(rcv);
                        SamMain.logger.info("GOT my answer! "+sync_cmd);
                        if (findVal) // do we through back the value or not?
                        {
                   		String pp;
                            	lastResult = pp =local_sam.jsonFactory.getVal();
                   		SamMain.logger.info("Val is "+pp);
				if (pp == null) // if we have no json string, the splitter degenerates if you use param null!!!
				{
                    			return ("-1");
				}
               			// counter stays 0, so only the first comma token is looked at: for
               			// ID_SELECTED with value "12,Rome" the caller gets "12", for other
               			// commands the whole "12,Rome".
               			st_json=new StringTokenizer(pp,",");
				while (st_json.hasMoreTokens())
				{
                   			String tmp = st_json.nextToken();
					if (counter ==0)
					{
                                            // A supervisor-mode value is a cancel only when the
                                            // first field itself says so.
                                            if (tmp.equalsIgnoreCase("CANCEL")||(tmp.equalsIgnoreCase("CMD_ASK_SUPERVISOR_MODE"))) 
                                            { // was it a cancel?
                                            SamMain.logger.info("Wait sync got cancel");
                                            return ("-1");
                                            }

                                            if (sync_cmd.equalsIgnoreCase("ID_SELECTED"))
                                            {
                                                SamMain.logger.info("return "+tmp +" to caller");
                                                return(tmp);
                                            }
                                            else
                                            {
                                                SamMain.logger.info("WaitSync returns "+pp);
                                                return(pp);
                                            }
					}
				}
                                // value without tokens: stop scanning, the raw value is returned after the pause
                                break;
                        }
                        else
                        {
                            // Without findVal the message is not read further; the caller takes it
                            // from getCmdReceived and getCommand.
                            setCmdReceived(rcv);
                            setCommand(sync_cmd);
                            return null;
                        }
                    }   
                }                
            }// while loop
            
             try
            {
                // An interrupt during the pause is ignored and polling goes on.
                Thread.sleep(50L);
            }
            catch(InterruptedException e)
            {
                
            }
            
            // wait is false here only after a match whose value had no tokens, so lastResult holds
            // that raw value: "" returns "", ",," returns ",,".
            if (!wait) return (lastResult);

            // The stop flag is checked only after a full pass and the pause, so a matching message
            // already queued wins over a stop.
            if ((wait)&&(local_sam.isStopped()))
            return ("-1");
           }

    }
    
    
    /**
     * Same polling as the single-name form, but any name in toWait matches; toWait[0] alone
     * decides the JHIM case, and the supervisor callback returns "-1" without setting command.
     */
    @Override
    public String execute(String toWait[], boolean findVal)
   {
        boolean wait=true;
        String rcv = null;
        StringTokenizer st_json=null;
        String lastResult = "-1";
        int counter         = 0;

        for (String s: toWait)
        {
            SamMain.logger.info("waitSync() Waiting for... "+s);
        }
        
        while(true)
        {  
            Iterator<String> iter = local_sam.myQ.iterator();
            rcv = null;
            scan:
            while (iter.hasNext())
            {
                rcv=iter.next();
                if (local_sam.jsonFactory.isJsonString(rcv))
                {
                    String src = local_sam.jsonFactory.getSource();
                    String sync_cmd = local_sam.jsonFactory.getCommand();
                    String cb = local_sam.jsonFactory.getCallBack();
                    if (("GENERIC_INPUT".equals(sync_cmd))&&("EFT_ABORT".equals(cb)))
                    {
                        local_sam.myQ.remove(rcv);
                        return "-1";
                    }
                    if (("GENERIC_INPUT".equals(sync_cmd))&&("ERR_MANAGER_ABORT".equals(cb)))
                    {
                        local_sam.myQ.remove(rcv);
                        return "-1";
                    }
                    if (("GENERIC_INPUT".equals(sync_cmd))&&("INFO_DIALOG_CLOSE".equals(cb)))
                    {
                        local_sam.myQ.remove(rcv);
                        return "-1";
                    }
                    if (("GENERIC_INPUT".equals(sync_cmd))&&("CMD_ASK_SUPERVISOR_MODE".equals(cb)))
                    {
                        local_sam.myQ.remove(rcv);
                        return "-1";
                    }

                    // toWait must hold at least one name, or this access throws once a JSON
                    // message arrives.
                    if ((toWait[0].equalsIgnoreCase("JHIM"))&&
                        (src.equalsIgnoreCase("JHIM")))  
                    {
                        local_sam.myQ.remove(rcv);
                        local_sam.parse(rcv);
                        return null;
                    }
                    if (src.equalsIgnoreCase("JHIM"))
                    {
                        local_sam.myQ.remove(rcv);
                        local_sam.parse(rcv);
                     }
                    // Names are tried in array order and the first match ends the loop, by a
                    // return or by continuing the scan.
                    for (String s: toWait)
                    {
                        if (sync_cmd.equalsIgnoreCase(s)) // is that what I was waiting for?
                        {
                            wait=false;
                            local_sam.myQ.remove(rcv);
                            SamMain.logger.info("GOT my answer! "+sync_cmd);
                            if (findVal) // do we through back the value or not?
                            {
                                String pp;
                                lastResult = pp =local_sam.jsonFactory.getVal();
                                SamMain.logger.info("Val is "+pp);
                                  if (pp == null) // if we have no json string, the splitter degenerates if you use param null!!!
                                  {
                                        return ("-1");
                                  }
                                    st_json=new StringTokenizer(pp,",");
                                    while (st_json.hasMoreTokens())
                               {
                                        String tmp = st_json.nextToken();
                                      if (counter ==0)
                                      {
                                      if (tmp.equalsIgnoreCase("CANCEL")||(tmp.equalsIgnoreCase("CMD_ASK_SUPERVISOR_MODE"))) 
                                      { // was it a cancel?
                                      SamMain.logger.info("Wait sync got cancel");
                                      // A cancel in the first field returns "-1", as in the
                                      // single-name form.
                                      tmp = new String("-1");
                                      return (tmp);
                                      }

                                      if (sync_cmd.equalsIgnoreCase("ID_SELECTED"))
                                      {
                                          SamMain.logger.info("return "+tmp +" to caller");
                                          return(tmp);
                                      }
                                      
                                      else if (sync_cmd.equalsIgnoreCase("LOOKUP"))
                                      {
                                          // The value is returned whole, with a quantity appended
                                          // after ";": value 8001234 with Qty 3 gives "8001234;3",
                                          // with Qty 1 it stays "8001234", and with
                                          // ForceAskQuantity true it becomes "8001234;-1" whatever
                                          // Qty is.
                                          SamMain.logger.info("LOOKUP on WaitSync for Code: " + pp);
                                          // Qty is parsed before anything is appended, so if it is
                                          // missing or not a number, or the flag read throws, the
                                          // exception is dropped and pp is returned unchanged.
                                          try {
                                              //Scorpora quantita' e forzatura della quantità per importarla nel valore ritornato da WaitSync
                                              int _quantity = Integer.parseInt(local_sam.jsonFactory.getParmsString("Qty"));
                                              boolean _forceAskQuantity = local_sam.jsonFactory.getParmsBoolean("ForceAskQuantity");
                                              
                                              if (_forceAskQuantity)
                                              {
                                                SamMain.logger.info("LOOKUP on WaitSync found ForceAskQuantity: " + _forceAskQuantity);
                                                pp += ";-1";
                                                _quantity = -1;
                                              }
                                              if (_quantity > 1)
                                              {
                                                SamMain.logger.info("LOOKUP on WaitSync found Quantity: " + _quantity);
                                                pp += ";" + _quantity;
                                              }
                                          } catch(Exception ex) {}
                                          
                                          SamMain.logger.info("LOOKUP on WaitSync return: " + pp);
                                          return(pp);
                                      }
                                      
                                      else
                                      {
                                          SamMain.logger.info("WaitSync return  "+pp);
                                          // For any other awaited command the whole value, commas
                                          // included, is returned.
                                          return(pp);
                                      }
                                    }
                                }
                            // value without tokens: keep scanning the rest of the queue
                            continue scan;
                            }
                            else
                            {
                                // Without findVal the matched message and its command are stored
                                // for the caller, who gets null.
                                setCmdReceived(rcv);
                                setCommand(sync_cmd);
                                return null;
                            }
                        }
                    }   
                }                
                }// while loop


                 try
                {
                    Thread.sleep(50L);
                }
                catch(InterruptedException e)
                {

                }

                // Reached after a match whose value had no tokens; lastResult then holds that raw
                // value.
                if (!wait) return (lastResult);

                // Still waiting with the session stopped ends the wait with "-1".
                if ((wait)&&(local_sam.isStopped()))
                return ("-1");
              }

    
    }
    
}
