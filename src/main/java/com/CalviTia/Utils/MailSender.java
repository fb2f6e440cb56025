package com.CalviTia.Utils;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends one plain-text mail with file attachments over SMTP (JavaMail). The SMTP host and port
 * are settings (BuddyPreferences.getMailHost/getMailPort). The session turns to TLS (STARTTLS)
 * before logging in wherever the server offers it. The account logs in only when the server
 * offers AUTH.
 */
public class MailSender {

	private static final Logger LOG = LoggerFactory.getLogger(MailSender.class);

	private final String user;
	private final String password;
	private String[] to;
	private String from;
	private String subject;
	private String body;
	private final Multipart multipart = new MimeMultipart();
	private MimeBodyPart textPart;

	public MailSender(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/** Attaches the file under its own name. */
	public void addAttachment(String filePath) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new FileDataSource(filePath)));
		part.setFileName(new File(filePath).getName());
		multipart.addBodyPart(part);
	}

	/**
	 * Answers false when the recipients, sender, subject or body are missing; throws when the
	 * server refuses the mail.
	 */
	public boolean send() throws Exception {
		if (to == null || to.length == 0 || from == null || from.isEmpty() || subject == null || body == null) {
			LOG.warn("mail not sent: recipients, sender, subject or body missing");
			return false;
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", BuddyPreferences.getMailHost());
		props.put("mail.smtp.port", String.valueOf(BuddyPreferences.getMailPort()));
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		Session session = Session.getInstance(props);

		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		InternetAddress[] addresses = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++) {
			addresses[i] = new InternetAddress(to[i]);
		}
		msg.setRecipients(Message.RecipientType.TO, addresses);
		msg.setSubject(subject);
		msg.setSentDate(new Date());

		MimeBodyPart text = new MimeBodyPart();
		text.setText(body, "UTF-8");
		if (textPart != null) {
			multipart.removeBodyPart(textPart);
		}
		multipart.addBodyPart(text, 0);
		textPart = text;
		msg.setContent(multipart);

		Transport.send(msg, user, password);
		LOG.info("mail sent to " + to.length + " recipient(s) through " + BuddyPreferences.getMailHost());
		return true;
	}
}
