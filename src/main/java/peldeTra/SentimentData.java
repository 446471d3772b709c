/*
 * Holds a title, a callback string, an int Xact and an array of Emoticons.
 */
package peldeTra;

public class SentimentData {
	public String Title;
	public String Callback;
	public int Xact;
	public Emoticons[] emoticons;
}
