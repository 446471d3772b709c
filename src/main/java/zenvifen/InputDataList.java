/*
 * Holds one option of a select list: the displayed description and its code.
 */
package zenvifen;

public class InputDataList
{
	  public  String  code;
	  public  String  descr;
	  
	  public String getcode()
	  {
		  return code;
	  }
	  public String getdescr()
	  {
		  return descr;
	  }
	  public InputDataList(String descr, String code)
	  {
		  this.descr = descr;
		  this.code = code;
	  }
}
