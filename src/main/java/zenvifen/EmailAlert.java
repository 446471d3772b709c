/*
 * Loads the SMTP sender, host and port from elvispos/email.properties into static fields shared by
 * every instance, and each new instance reloads them. sendAlert then mails a message to one fixed
 * recipient with those values.
 */
package zenvifen;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class EmailAlert {

	protected static Mailer mail;
	static String sender;
	static String smtp;
	static int smtpport;

	public EmailAlert() {
		// Any Throwable is swallowed, so construction never fails, even when the logger is
		// unavailable.
		try {
			LoadConfig();
		} catch (Throwable t) {
		}
	}
	/**
	 * Each failure logs at SEVERE and returns, leaving the static values from any earlier load in
	 * place.
	 */
	private static void LoadConfig() {
		Properties p = new Properties();
		InputStream in;

		try {
			in = new FileInputStream("elvispos/email.properties");
		} catch (FileNotFoundException e) {
			BaseElvis.logger.severe("Missing elvispos/email.properties, impossible to send Email Alert!");
			return ;
		}

		Reader reader;
		try {
			reader = new InputStreamReader(in, "UTF-8");
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException e1) {
				BaseElvis.logger.severe("Error closing email.properties");
			}
			BaseElvis.logger.severe("Error reading email.properties");

			return;
		}

		try {
			p.load(reader);
		} catch (IOException e) {
			try {
				in.close();
				reader.close();
			} catch (IOException e1) {
				BaseElvis.logger.severe("Error closing email.properties");
			}
			BaseElvis.logger.severe("Error getting properties from email.properties");
			return;
		}

		try {
			in.close();
			reader.close();
		} catch (IOException e) {
			BaseElvis.logger.severe("Error closing email.properties");
		}
		sender = p.getProperty("sender");
		smtp = p.getProperty("smtp");
		try {
			// A missing key passes null to parseInt, which throws NumberFormatException, so
			// smtpport keeps its previous value, initially 0.
			smtpport = Integer.parseInt(p.getProperty("smtpport"));
		}catch(NumberFormatException e) {
			BaseElvis.logger.severe("Invalid value for smtpport:"+ p.getProperty("smtpport"));
		}
	}
	
	public void sendAlert(String msg) {
		// A new Mailer is built on each call, so it uses whatever configuration the latest load
		// left.
		mail = new Mailer(smtp, smtpport);
		mail.send(sender, "alert.recipient@mailhost.example", "E-mail Alert", msg, false);
	}
}
