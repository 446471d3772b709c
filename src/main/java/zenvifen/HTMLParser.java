/*
 * Finds the text between a named opening and closing tag with a case-insensitive regex, either
 * testing for a match or returning the captured content.
 */
package zenvifen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLParser {

    public static boolean containsHTMLTag(String tag, String htmlString)
    {
        // The tag goes into the pattern as is, and the greedy group spans from the first opening
        // tag to the last closing tag within one line.
        Pattern pattern = Pattern.compile("<" + tag + ">(.*)</" + tag + ">", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(htmlString);
        return matcher.find();
    }
    
    public static String getHTMLTagContent(String tag, String htmlString)
    {
        Pattern pattern = Pattern.compile("<" + tag + ">(.*)</" + tag + ">", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(htmlString);
        if(matcher.find())
        {
            if(matcher.group(1) != null && !matcher.group(1).isEmpty())
            {
                return matcher.group(1);
            }
        }
        // Empty content returns null, the same as no match.
        return null;
    }    
    
    

}
