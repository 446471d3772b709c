/*
 * Base for handlers that hold the caller until a subclass sets complete, pumping the message
 * spooler in the meantime.
 */
package Sam.gui.base;

import Sam.Sam_2;

import zenvifen.BaseElvis;

import java.util.concurrent.CompletableFuture;

abstract public class BaseHandler {

    public Sam_2 sam;
    public Boolean complete = false;

    public BaseHandler(Sam_2 sam) {
        this.sam = sam;
    }

    /**
     * Calls messageSpooler.execute over and over on the common fork-join pool until complete is
     * true or sam stops. The caller is held in future.get the whole time.
     */
    public void awaitResponse() {
        CompletableFuture<Void> future = CompletableFuture.runAsync(new Runnable() {
            public void run() {
                while (true) {
                    sam.messageSpooler.execute();
                    if (complete || sam.isStopped()) {
                        break;
                    }
                }
            }
        });
        try {
            future.get();    // Wait
        } catch (Exception e) {
            BaseElvis.logger.logException(e);
        }
    }

}
