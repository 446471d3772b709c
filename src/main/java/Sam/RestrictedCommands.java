/*
 * Holds a public, mutable list of command strings and nothing else.
 */
package Sam;

import java.util.ArrayList;

class RestrictedCommands {
	public ArrayList<String> _list = new ArrayList<String>();
}
