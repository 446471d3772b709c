package json;

public class JsonMsg {  // Template to send JSon Messages in the Elvis Apps
	public String Source;        //  ORIGIN  of the post
	public String Destination;   //  TARGET of the post 
	public String Command;       //  run specific Thread under the Object or the Target or both
	                             //  Optionally INFO -> dont react/parse message
	                             //  Can be here also a node Object
	public String Callback;      //  cue and inject back response: rcv_posting[Destination][Callback]
	public String Object;        //  Target Object in the Source
	public String Method;        //  Target METHOD under the "Object" of the "WebSocketEvent.ON_MESSAGE"
	/**
	 * Val is never null when built through JsonMessage.
	 */
	public String Val;
	public int Sync;             //  is it synchronous or asynchronous?
    /**
     * Serialized as whatever object is passed, including null.
     */
    public Object parms;         //   additional parameters
}
