/*
 * Performs one polling step for the Sam_2 session, in priority order. A queued command runs first;
 * if there is none, pending PIM messages are processed; if there are none, each kitchen printer
 * processes its messages and the thread sleeps 10 ms. Returns true only when a queued command ran
 * or PIM processing reported work.
 */
package Sam;

import zenvifen.MainElvis;

import java.rmi.RemoteException;

public class MessageSpooler {

    Sam_2 local_sam;
    
    MessageSpooler(Sam_2 ws) {
        local_sam = ws;
    }

    public boolean execute
    (
    )
    {
        String receive = null;
        
        receive = local_sam.myQ.poll();
            
        if( receive != null )
        {

            try {
                //Update the last message received timestamp
                local_sam.lastMessageReceived = System.currentTimeMillis();

                //Execute message
                local_sam.execHtmlCommand(receive);

            } catch (RemoteException ex) {
                MainElvis.logger.logException( ex );
            }

            // Returning right after one command keeps PIM and printer processing out of the same
            // step.
            return true;
        }



        /*
         * Controllare se ci sono messaggi da PIM da inviare al Server
         */
        if( local_sam.pim.processPimMsg() )
            return true;
        
        
        /*
         * Controllo i messaggi da inviare alle Kitchen Printer 
         */
        if(local_sam.kprTable.size() != 0 )
        for( Integer key: local_sam.kprTable.keySet() )
        {
            KitchenPrinter k = local_sam.kprTable.get( key ); 
            if(k != null)
            {
                k.processKitchenPrinterMsg();
            }
        }


        try {
            // The short sleep is reached only when neither a queued command nor PIM work was
            // found.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            MainElvis.logger.logException( e );
        }
        
        return false;
    }

}
