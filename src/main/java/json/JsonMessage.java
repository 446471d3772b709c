/*
 * Wraps a JsonMsg, serialises it with the shared Gson instance and hands the text to MainElvis for
 * sending. Null command, callback, value, object and method become empty strings, while source and
 * destination are kept as given.
 */
package json;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;

import java.io.IOException;

import jwebsocket.Monitor;

public class JsonMessage {

    /**
     * Shared by all instances and set through setMonitor.
     */
    static Monitor monitor;

    JsonMsg m = new JsonMsg();
    
    public static void setMonitor(Monitor mon) {
    	monitor = mon; 
    }
    
    public JsonMessage(String Source, String Destination, String Command,
			String Callback, String Val, String Object, String Method,
			int sync, Object parms) {
		super();
		this.m.Source = Source;
		this.m.Destination = Destination;
		this.m.Command = Command == null ? "" : Command;
		this.m.Callback = Callback == null ? "" : Callback;
		this.m.Val = Val == null ? "" : Val;
		this.m.Object = Object == null ? "" : Object;
		this.m.Method = Method == null ? "" : Method;
		this.m.Sync = sync;
		this.m.parms = parms;

	}
    // builds the message with this app as source and sends it right away
    public JsonMessage(String Destination, String Command,
			String Callback, String Val, String Object, String Method,
			int sync, Object parms, MainElvis me) {
		super();
		// The message built and sent here is a separate instance; the object this constructor
		// returns keeps its own empty JsonMsg.
		JsonMessage m = new JsonMessage(me.myName, Destination, Command, Callback, Val, Object, Method, sync, parms);
		m.send(me);
	}

    @Override
    public String toString() {
        return BaseElvis.gson.toJson(m);
    }

    public void send(MainElvis me) {
        try {
            // Send failures are logged, not thrown, so callers cannot tell whether the message
            // went out.
            me.sendMessageJs(this.toString());
        } catch (IOException ex) {
            MainElvis.logger.logException(ex);
        }
    }

}
