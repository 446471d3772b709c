/*
 * Keeps SessionLog entries in memory in the order they are put; getAll returns the live list
 * itself, so callers see later puts and clears.
 */
package Sam.sessionlog;

import Sam.Sam_2;

import zenvifen.models.SessionLog;

import java.util.ArrayList;

public class SessionLogManager {
	Sam_2 sam;
	
	private ArrayList<SessionLog> logs = new ArrayList<SessionLog>();
	
	public SessionLogManager(Sam_2 ws) {
		sam = ws;
	}
	
	public void put(SessionLog sl) {
		logs.add(sl);
	}
	
	public ArrayList<SessionLog> getAll(){
		return logs;
	}
	
	public void clear() {
		logs.clear();
	}
	
	
}
