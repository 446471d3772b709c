/*
 * Serializable record of the status string of one table in one room.
 */
package peldeTra;

import java.io.Serializable;

public class TableStatus implements Serializable {

	public int n0_room_id;
	public int n0_table_id;
	public String sz_status;

}
