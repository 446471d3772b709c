/*
 * Serializable pair of a device type label and that device's configured name.
 */
package jhim;

import java.io.Serializable;

public class JhimDevice implements Serializable {
	public String type,name;
	
	public String gettype() {
		return type;
	}
	
	public String getname() {
		return name;
	}
	
	public JhimDevice(String t, String n) {
		type=t;
		name=n;
	}
	
	
}
