/*
 * Tests whether a string holds only digits; null, a sign, a space or a decimal point gives false.
 */
package zenvifen;

public class IsNumeric {
	
	public boolean check(String str)
	{
	  if (str == null)
		return false;
	
	for (char c : str.toCharArray())
	{
		if (str.toCharArray().length == 0)
			return false;
		if (!Character.isDigit(c)) 
			return false;
	}
	
	return true;
	}

}
