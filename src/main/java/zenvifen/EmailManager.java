/*
 * Loads outgoing-mail settings into static fields and sends messages through Mailer using them.
 * The constructor's two flags pick one of three configuration sections. LoadConfig first asks
 * LoadPropFromDb for that section, and only when that reports failure does it read a properties
 * file from a matching directory. Every setting is static, so constructing any EmailManager
 * reloads the settings that all instances see. Both send methods build a fresh Mailer from
 * whatever values are current at call time.
 */
package zenvifen;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;

public class EmailManager {
	/**
	 * These are defaults used until a load overwrites them. The file path assigns each String
	 * setting from its key, so a key missing from the file sets that field to null.
	 */
	static String format ="EMBEDDED";
	static String emaildebug1="Debug User <debug.user@company.example>";
	static String emaildebug2="";
	static String sender="Memphis<sender@mail.example>";
	static String smtp="smtp.eu.mailgun.org";
	static int smtpport=587;
	static boolean donotsend=false;
	static String user="sender@mail.example";
	static String password="YOUR_SMTP_PASSWORD";
	static ArrayList<String> receiptFooter = new ArrayList<String>();
	/**
	 * The database load sets this flag, and it is tested afterwards to decide whether to fall back
	 * to the file.
	 */
	static boolean response;
	
	public EmailManager(boolean emailConfFromELvisDc,boolean emailConfFromWorFlow){
		LoadConfig(emailConfFromELvisDc,emailConfFromWorFlow);
	}
	
	private void LoadConfig(boolean emailConfFromELvisDc,boolean emailConfFromWorkFlow) {
		LoadPropFromDb library = null;
		try {
			// Qui o provo a leggerlo dal DB...
			if( emailConfFromELvisDc){
				// The first flag wins when both are true, and with neither set the DEVIATION
				// section is used. The file fallback below follows the same precedence.
				library = new LoadPropFromDb();
				response = library.LoadProproperties("email.properties",
						"ELVISDC",null,BaseElvis.logger);
			}
			else if(emailConfFromWorkFlow){
				library = new LoadPropFromDb();
				response = library.LoadProproperties("email.properties",
						"WORKFLOW",null,BaseElvis.logger);
			}
			else if(!emailConfFromELvisDc && ! emailConfFromWorkFlow){
				library = new LoadPropFromDb();
				response = library.LoadProproperties("email.properties",
						"DEVIATION",null,BaseElvis.logger);
			}
			
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
		}
		if (!response ) { // Non ha funzionato... provo con il file...
			Properties p = new Properties();
			InputStream in = null;
			try {
				// The file path mirrors the section chosen above. The three branches cover every
				// flag combination, so in is always assigned.
				if( emailConfFromELvisDc){
					in = new FileInputStream("/usr/share/elvispos/elvisdc/elvispos/email.properties");
				}
				else if(emailConfFromWorkFlow){
					in = new FileInputStream("/usr/share/elvispos/workflow/elvispos/email.properties");
				}
				else if(!emailConfFromELvisDc && ! emailConfFromWorkFlow){
					in = new FileInputStream("/usr/share/elvispos/deviation/elvispos/email.properties");
				}
			} catch (FileNotFoundException e) {
				BaseElvis.logger.logException(e);
				// A missing file leaves the defaults or previously loaded values in place.
				return;
			}
			
			Reader reader = null;
			try {
				
				// Reading through a UTF-8 reader lets values hold non-ASCII text, which the
				// InputStream form of Properties.load would read as ISO-8859-1.
				reader = new InputStreamReader(in,"UTF-8");
			} catch (IOException e) {
				try {
					in.close();
				} catch (IOException e1) {
					BaseElvis.logger.logException(e1);
				}
				BaseElvis.logger.logException(e);
				return;
			}
			
			try {
				p.load(reader);
			} catch (IOException e) {
				try {
					in.close();
					reader.close();
				} catch (IOException e1) {
					BaseElvis.logger.logException(e1);
				}
				System.out.println(e.toString());
				return;
			}
			try {
				in.close();
				reader.close();
			} catch (IOException e) {
				BaseElvis.logger.logException(e);
			}
			
			format=p.getProperty("format");		
			emaildebug1=p.getProperty("emaildebug1");
			emaildebug2=p.getProperty("emaildebug2");
			sender=p.getProperty("sender");
			smtp=p.getProperty("smtp");
			
			// Only donotsend has a default, so a missing key reads as false. Any text other than a
			// case-insensitive "true" also gives false.
			String s = p.getProperty("donotsend","false");
			donotsend=Boolean.parseBoolean(s);
			
			s = p.getProperty("smtpport");
			// A missing or non-numeric smtpport throws here, because parseInt rejects null too.
			// The previous port, 587 by default, is kept and a severe entry is logged.
			try {
				smtpport=Integer.parseInt(s);
			} catch (NumberFormatException e) {
				BaseElvis.logger.severe("Invalid value for smtpport:"+p.getProperty("smtpport"));
			}
			user=p.getProperty("user");
			password=p.getProperty("password");
			// The literal 001 equals 1, so footers are read from consecutively numbered keys
			// starting at receiptfooter1 until the first missing number. With receiptfooter1,
			// receiptfooter2 and receiptfooter4 present, only the first two are loaded.
			int rn = 001;
			// The list is cleared first so a reload replaces the footers from an earlier load
			// instead of appending to them.
			receiptFooter.clear();
			for(;;) {
				s = p.getProperty("receiptfooter"+rn);
				if(s == null)
					break;
				BaseElvis.logger.fine("mail footer: "+s);
				receiptFooter.add(s);
				rn++;
			}
			// Returning here skips applyProperties, which belongs only to the database path.
			return;
		}
		try {
			// This is reached only when the database load reported success. The loaded values are
			// applied together with this class, whose static fields hold the settings.
			library.applyProperties(EmailManager.class);		
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
		}
		
	}
	
	/**
	 * The named file is attached as a PDF and looked up relative to the working directory as
	 * ./filename. A null address only logs the arguments and sends nothing. Send failures are
	 * logged, not thrown, so callers get no signal of failure.
	 */
	public void send(String email, String filename, String emailsubject,
			String emailtext) {
		Mailer mail = new Mailer(smtp,smtpport,user,password);
		String pdfname="./"+filename;
		BaseElvis.logger.info("STO PER SPEDIRE");
		BaseElvis.logger.info("email : "+email);
		BaseElvis.logger.info("filename : "+filename);
		BaseElvis.logger.info("emailsubject : "+emailsubject);
		BaseElvis.logger.info("emailtext : "+emailtext);
		if (email != null ) {
			try {
				mail.send(sender, email, emailsubject,
						emailtext,pdfname,filename,"application/pdf");
			} catch (Exception e) {
				BaseElvis.logger.logException(e);
			}
		}			
	}
	
	public void send(String email, String emailsubject,
			String emailtext) {
		// This follows the same flow without an attachment, passing null as the path and name to
		// Mailer.
		Mailer mail = new Mailer(smtp,smtpport,user,password);
		
		BaseElvis.logger.info("STO PER SPEDIRE");
		BaseElvis.logger.info("email : "+email);

		BaseElvis.logger.info("emailsubject : "+emailsubject);
		BaseElvis.logger.info("emailtext : "+emailtext);
		if (email != null ) {
			try {
				mail.send(sender, email, emailsubject,
						emailtext,null,null,"application/pdf");
			} catch (Exception e) {
				BaseElvis.logger.logException(e);
			}
		}			
	}
	
    /**
     * Builds a random UUID file name with the trimmed extension inside directory. For example,
     * directory /tmp and extension " pdf " give /tmp/<uuid>.pdf.
     */
    private static String getUniqueFileName(String directory, String extension) {
     
        String fileName = MessageFormat.format("{0}.{1}",
                UUID.randomUUID(), extension.trim()); // rimuovo eventuali spazi bianchi
        return Paths.get(directory, fileName).toString();
    }
}
