/*
 * Checks that text is present, or that it is a whole number of at most nine characters.
 */
package zenvifen;

import java.text.NumberFormat;
import java.text.ParsePosition;

//@formatter:off

public class Validate {
    /**
     * Only null and "" fail, so a blank string such as "  " passes.
     */
    public boolean isValidString(String s){
        if( s == null || s.equals(""))
            return false;
        else {
            s = s.trim();
            return true;
        }
    }

    public boolean isValidNumber(String st){
        if (st == null || st.isEmpty()){
            return false;
        }
        if(st.length() > 9) return false;
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);
        // The input is accepted only if the default-locale parse consumes the whole string: "12a"
        // stops at index 2, so it fails.
        formatter.parse(st, pos);
        if( st.length() == pos.getIndex() ) {
            return true;
        }
        else {
            return false;
        }
    }

}
