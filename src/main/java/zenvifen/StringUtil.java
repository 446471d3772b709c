/*
 * Joins any number of objects into one string; StringBuilder writes null elements as "null".
 */
package zenvifen;

public class StringUtil {

    public static String concatString(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : objects) {
            sb.append(obj);
        }
        return sb.toString();
    }
    
}
