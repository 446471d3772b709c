/*
 * Image, description and sentiment label for one emoticon.
 */
package peldeTra;

public class Emoticons {
	public String Img;
    public String Descr;
    public String Sentiment;
}
