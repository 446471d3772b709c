package Sam;

import java.io.Serializable;

/**
 * Serializable pair of an id and a description, both held as strings.
 */
public class Option implements Serializable{

	String id;
	String descr;

}
