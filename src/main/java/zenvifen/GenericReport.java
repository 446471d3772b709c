/*
 * Serializable holder for two labels and five data strings, with public fields and no methods.
 */
package zenvifen;

import java.io.Serializable;

public class GenericReport implements Serializable{
	
	public String labelx;
	public String labely;
	public String data1;
	public String data2;
	public String data3;
	public String data4;
	public String data5;

}
