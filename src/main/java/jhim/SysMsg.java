/*
 * Reads l10n.properties from the working directory as UTF-8 and sends the requesting runner four
 * ShowMsg messages, one for each test helloworld key, in English, Italian, French and Russian
 * order. If the file cannot be opened, wrapped or loaded, the exception is logged and nothing is
 * sent. The streams are closed on each of those early exits as well as on success.
 */
package jhim;

import argo.jdom.JsonRootNode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import jwebsocket.ParmVal;

public class SysMsg {

	public static void getMsg(JsonRootNode request, JhimRunner runner) {
	        Properties p = new Properties();
        	InputStream in = null;
        
        	try {
	            in = new FileInputStream("l10n.properties");
        	} catch (FileNotFoundException e) {
	            Jhim.logException(e);
        	    return;
	        }

        	Reader reader;
        	try {
	            reader = new InputStreamReader(in, "UTF-8");
        	} catch (IOException e) {
	            // Only the FileInputStream exists at this point, so it is the only stream closed.
	            try { in.close(); } catch (IOException ee) { Jhim.logException(ee); }
        	    Jhim.logException(e);
	        	return;
        	}

        	try {
	            p.load(reader);
       		} catch (IOException e) {
            	try {
                	in.close();
                	reader.close();
            	} catch (IOException ee) { Jhim.logException(ee); }
            	Jhim.logException(e);
            	return;
        	}
        	try {
            	in.close();
            	reader.close();
        	} catch (IOException e) { Jhim.logException(e); }
        
        	// getProperty returns null when the key is absent, and that value goes into the
        	// message as it is.
        	String des = p.getProperty("test.en.helloworld");
        	String jstr = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "ShowMsg", "ShowMsg", 0,
            	runner.jsonFactory.BuildParms(new ParmVal("msg", des)));
        	runner.sendData(jstr);

        	des = p.getProperty("test.it.helloworld");
        	jstr = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "ShowMsg", "ShowMsg", 0,
            	runner.jsonFactory.BuildParms(new ParmVal("msg", des)));
        	runner.sendData(jstr);

        	des = p.getProperty("test.fr.helloworld");
        	jstr = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "ShowMsg", "ShowMsg", 0,
            	runner.jsonFactory.BuildParms(new ParmVal("msg", des)));
        	runner.sendData(jstr);

        	// The second argument of this getProperty overload is the default returned when the
        	// key is missing.
        	des = p.getProperty("test.ru.helloworld", "UTF-8");
        	jstr = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "ShowMsg", "ShowMsg", 0,
            	runner.jsonFactory.BuildParms(new ParmVal("msg", des)));
        	runner.sendData(jstr);
        	Jhim.logger.info("Messaggio Russo > " + jstr + " <");
	}
	
}
