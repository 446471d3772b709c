/*
 * Turns repeated online and offline reports into state changes: the first report of either kind
 * calls onInit with that state, and later reports call onOnline or onOffline only when the state
 * flips. Callback errors are logged and never propagate, and the state is updated either way.
 */
package beacon;

import zenvifen.BaseElvis;

public abstract class OfflineHandler {
	boolean firstTime=true; 
	boolean wasOnline;
	
	public abstract void onInit(boolean online);
	public abstract void onOnline();
	public abstract void onOffline();
	
	public void online() {
		if (firstTime){ 	
			try {
				onInit(true);
			} catch (Throwable t) {
				BaseElvis.logger.logThrowable(t);
			}
			firstTime=false;
			wasOnline=true;
		}else if (!wasOnline) {
			wasOnline=true;
			try {
			onOnline();	
			} catch (Throwable t) {
				BaseElvis.logger.logThrowable(t);
			}
		}
	}
	
	public void offline() {
		if (firstTime){ 	
			try {
				onInit(false);
			} catch (Throwable t) {
				BaseElvis.logger.logThrowable(t);
			}
			firstTime=false;
			wasOnline=false;
		}else if (wasOnline) {
			wasOnline=false;
			try {
				onOffline();
			} catch (Throwable t) {
				BaseElvis.logger.logThrowable(t);
			}
		}
	}
}
