/*
 * Turns a stream of online and offline reports into edge events: the first report calls onInit
 * only, and later reports call onOnline or onOffline only when the state changes. For example,
 * offline, offline, online, online, offline gives onInit(false), onOnline, onOffline. Exceptions
 * thrown by callbacks are logged and swallowed, and the state still updates.
 */
package welraRo;

import zenvifen.BaseElvis;

public abstract class OfflineHandler {
    
    boolean firstTime = true;
    
    boolean wasOnline;

    public abstract void onInit(boolean isOnline);
    public abstract void onOnline();
    public abstract void onOffline();

    public void online() {
        if(firstTime) {
            try {
                onInit(true);
            } catch(Throwable t) {
                BaseElvis.logger.logThrowable(t);
            }
            firstTime = false;
            wasOnline = true;
            return;
        }

        if(!wasOnline) {
            wasOnline = true;
            try {
                onOnline();
            } catch(Throwable t) {
                BaseElvis.logger.logThrowable(t);
            }
        }
    }

    public void offline() {
        if(firstTime) {
            try {
                onInit(false);
            } catch(Throwable t) {
                BaseElvis.logger.logThrowable(t);
            }
            firstTime = false;
            wasOnline = false;
            return;
        }

        if(wasOnline) {
            wasOnline = false;
            try {
                onOffline();
            } catch(Throwable t) {
                BaseElvis.logger.logThrowable(t);
            }
        }
    }

}
