/*
 * Sends HTML email over SMTP, using a session with or without password authentication depending on
 * the constructor. Each constructor puts the host and port into the JVM system properties, builds
 * a JavaMail Session and gets an SMTP transport into t. Each send overload builds a multipart
 * "related" message with an HTML part and an optional second part (an inline image or a file),
 * connects t, sends, then closes t. Send failures are logged and never thrown to the caller.
 */
package zenvifen;

import com.sun.mail.smtp.SMTPTransport;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Mailer {
	private Properties properties;
	private Session session;
	SMTPTransport t;

	public Mailer(String mailhost, int mailport, String user, String pw) {

		final String password = pw;
		final String fromEmail = user;

		MainElvis.logger.info("Passo da e-mail server con autenticazione!!");
		MainElvis.logger.info("mailer=" + mailhost + ":" + mailport);

		// System.getProperties() is the process-wide property set, so these entries overwrite
		// values left by any earlier Mailer.
		properties = System.getProperties();
		properties.put("mail.smtp.host", mailhost);
		properties.put("mail.smtp.port", mailport);
		properties.put("mail.smtp.auth", "true");

		// Get the Session object.
		Authenticator auth = new Authenticator() {
			@Override  
			protected PasswordAuthentication getPasswordAuthentication() {  
				return new PasswordAuthentication(fromEmail, password);
			}
		};

		// The JavaMail default session is created once per JVM, so later calls get that same
		// session with the first call's settings and credentials.
		session = Session.getDefaultInstance(properties, auth);

		try {
			t = (SMTPTransport)session.getTransport("smtp");
		} catch (NoSuchProviderException e) {
			MainElvis.logger.severe("****** Error getting SMTP Transport, not possible to send Email ******");
			// On failure t stays null and the object is still constructed.
			return;
		}
	}

	public Mailer(String mailhost, int mailport) {

		MainElvis.logger.info("mailer=" + mailhost + ":" + mailport);

		properties = System.getProperties();
		properties.put("mail.smtp.host", mailhost);
		properties.put("mail.smtp.port", mailport);
		// getInstance builds a new session with no authenticator and mail.smtp.auth is not set
		// here.
		session = Session.getInstance(properties);
		try {
			t = (SMTPTransport)session.getTransport("smtp");
		} catch (NoSuchProviderException e) {
			MainElvis.logger.severe("****** Error getting SMTP Transport, not possible to send Email ******");
			MainElvis.logger.severe("Error message is: " + e.getMessage());
			return;
		}

	}

	public void send(String from, String to, String subject, String text) {

		// Passing true means this overload always adds the inline image part.
		send(from, to, subject, text, true);

	}

	public void send(String from, String to, String subject, String text, boolean elvislogo) {

		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
			message.setSubject(subject);

			// The "related" subtype lets the HTML part refer to the other parts by Content-ID.
			MimeMultipart multipart = new MimeMultipart("related");

			// first part  (the html)
			BodyPart messageBodyPart = new MimeBodyPart();
			String htmlText = text;
			messageBodyPart.setContent(htmlText, "text/html");
			// add it
			multipart.addBodyPart(messageBodyPart);

			if (elvislogo) {
				// second part (the image)
				messageBodyPart = new MimeBodyPart();
				DataSource fds = new FileDataSource("/usr/share/elvispos/images/elvisposweb.jpg");

				messageBodyPart.setDataHandler(new DataHandler(fds));
				// With Content-ID <image>, the HTML can show this part through src="cid:image".
				messageBodyPart.setHeader("Content-ID", "<image>");
				messageBodyPart.addHeader("Content-Type", "image/jpeg");

				// add image to the multipart
				multipart.addBodyPart(messageBodyPart);
			}

			// put everything together
			message.setContent(multipart);
			try {
				t.connect();
			}
			catch (MessagingException ex) {
				MainElvis.logger.severe("****** Error connecting to SMTP Transport. Impossible to send Email ******");
				MainElvis.logger.severe("Error message is: " + ex.getMessage());
				// A failed connect only logs and returns, so the message is never sent.
				return;
			}

			MainElvis.logger.info("Attempting to send email From:" + from + " To:" + to + " Subj:" + subject + " Text:" + text);
			try {
				Transport.send(message);
			} finally {
				// The finally block closes t even when sending throws; that exception then reaches
				// the outer catch and is logged.
				t.close();
			}
			MainElvis.logger.info("Message successfully sent...");
		} catch (MessagingException mex) {
			MainElvis.logger.severe("****** Error sending Email ******");
			MainElvis.logger.severe("Error message is: " + mex.getMessage());

		}
	}

	/**
	 * A null name defaults to the attachment path, a null mimetype to application/octet-stream,
	 * and a null attachment sends only the HTML part.
	 */
	public void send(String from, String to, String subject, String text, String attachment, String name, String mimetype) {

		if (name == null)
			name = attachment;
		if (mimetype == null)
			mimetype = "application/octet-stream";

		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
			message.setSubject(subject);

			MimeMultipart multipart = new MimeMultipart("related");

			// first part  (the html)
			BodyPart messageBodyPart = new MimeBodyPart();
			String htmlText = text;
			messageBodyPart.setContent(htmlText, "text/html");
			// add it
			multipart.addBodyPart(messageBodyPart);

			if (attachment != null) {
				// second part (the attachment)
				messageBodyPart = new MimeBodyPart();
				DataSource fds = new FileDataSource(attachment);

				messageBodyPart.setDataHandler(new DataHandler(fds));
				// The attachment path itself becomes the part's Content-ID.
				messageBodyPart.setHeader("Content-ID", attachment);
				// The name goes into the Content-Type header inside quotes, e.g. "application/pdf;
				// name=\"invoice.pdf\"".
				messageBodyPart.addHeader("Content-Type", mimetype+"; name=\""+name+"\"");

				// add attachment to the multipart
				multipart.addBodyPart(messageBodyPart);
			}

			// put everything together
			message.setContent(multipart);
			try {
				t.connect();
			}
			catch (MessagingException ex) {
				MainElvis.logger.severe("****** Error connecting to SMTP Transport. Impossible to send Email ******");
				return;
			}

			MainElvis.logger.info("Attempting to send email From:" + from + " To:" + to + " Subj:" + subject + " Text:" + text);
			try {
				Transport.send(message);
			} finally {
				t.close();
			}
			MainElvis.logger.info("Message successfully sent...");
		} catch (MessagingException mex) {
			MainElvis.logger.severe("****** Error sending Email ******");
			MainElvis.logger.severe("Error message is: " + mex.getMessage());

		}
	}

}
