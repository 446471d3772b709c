/*
 * Two string checks, both of which return false rather than throw on null.
 */
package Sam;

import java.text.NumberFormat;
import java.text.ParsePosition;

// Classe di utility per validare le input string

public class Validate
{
  public boolean isValidString(String s)
  {
    if (s == null)
    {
      return false;
    }

    s = s.trim();

    if (s.equals(""))
    {
      return false;
    }

    // After trimming, only letters and underscores may remain: " ab_c " passes, "ab1" fails.
    if (!s.matches("[a-zA-Z_]*"))
    {
      return false;
    }

    return true;
  }

  public boolean isValidNumber(String s)
  {
    if (s == null || s.isEmpty())
    {
      return false;
    }
    if (s.length() > 9)
    {
      return false;
    }

    NumberFormat formatter = NumberFormat.getInstance();
    ParsePosition pos = new ParsePosition(0);
    formatter.parse(s, pos);

    // Valid only if the default-locale parser used every character: "123" stops at 3 and passes,
    // "12a" stops at 2 and fails.
    if (s.length() == pos.getIndex())
    {
      return true;
    }
    return false;
  }
}
