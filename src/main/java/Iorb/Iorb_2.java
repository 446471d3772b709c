/*
 * Serializable message holder with public fields: command starts at 1, the other numeric fields
 * and posId at 0, sync at false, and buffer and strings at null.
 */
package Iorb;

import java.io.Serializable;

public class Iorb_2 implements Serializable
{
	public int command = 1;
	public int country = 0;
	public int storeId = 0;
	public int posId;
	
	public int transaction_number = 0;
	
	public long trans_total = 0;

	public byte buffer[];
	public String source;
	public String destination;
	public long sentTime;
	public long logOffset;
	

	public boolean sync = false;
}
