/*
 * Loads a properties file decoded as UTF-8. A missing file, a reader failure or a parse failure
 * each close what was opened, report the error and return null, so callers must check for null. A
 * close failure after a successful load is only printed, and the properties are still returned.
 */
package zenvifen.helpers;

import zenvifen.BaseElvis;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class PropsParser {
	
	public static final Properties getPropsFromFile(String path){
		Properties p = new Properties();
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			// A missing file goes to BaseElvis.logger. The other errors in this method are printed
			// to System.out.
			BaseElvis.logger.info(new StringBuilder().append(path).append(" not found").toString());
			return null;
		}
		Reader reader = null;
		try {
			// Wrapping the stream in a UTF-8 reader makes Properties.load decode non-Latin-1 text.
			// Loading from the raw stream would assume ISO-8859-1.
			reader = new InputStreamReader(in, "UTF-8");
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException e11) {
				System.out.println(e11.toString());
			}
			System.out.println(e.toString());
			return null;
		}
		try {
			p.load(reader);
		} catch (IOException e) {
			try {
				in.close();
				reader.close();
			} catch (IOException e1) {
				System.out.println(e1.toString());
			}
			System.out.println(e.toString());
			return null;
		}
		try {
			in.close();
			reader.close();
		} catch (IOException e) {
			System.out.println(e.toString());
		}
		return p;
	}
}
