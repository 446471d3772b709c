/*
 * Serializable pair of a message id and its text, both held as strings.
 */
package zenvifen;

import java.io.Serializable;

public class MsgRecord  implements Serializable 
{
	String id;
	String msg;
}
