/*
 * Builds a ready-to-send MIME message that delivers either encrypted text or an encrypted file to
 * one recipient. The constructor decrypts embedded SMTP credentials into static fields, assembles
 * plain-text and HTML bodies from the mode, hint, legacy flag and payload, sets SMTPS properties
 * and hands everything to buildMessage. buildMessage stores the static Session and Transport and
 * returns the message kept in the message field. SessionAuthenticator reads the static
 * credentials, which the constructor sets first. Nothing here calls send; message and transport
 * are package-visible for that.
 */
package com.norsarix.securesend.job;

import com.norsarix.securesend.SecureSend;
import com.norsarix.securesend.core.CryptoConstants;

import java.net.URLEncoder;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JOptionPane;

import lombok.SneakyThrows;

public final class EmailSender extends CryptoConstants {

	/**
	 * Configured in the constructor with INT_ONE_B, the same first argument CredentialStore uses
	 * for its reading cipher.
	 */
	private Cipher2 crypter = new Cipher2();
	/**
	 * Static so SessionAuthenticator can read them without a reference to an instance; every
	 * construction overwrites them.
	 */
	static String smtpUser;
	static String smtpPassword;
	
	/**
	 * Replaced on each buildMessage call, but Session.getDefaultInstance returns the JVM-wide
	 * default session, which is built from the first call's properties and authenticator and
	 * reused after that.
	 */
	private static Session session;
	static Transport transport;

	/**
	 * Stays null when address validation or another MessagingException fails while the message is
	 * built.
	 */
	MimeMessage message;
	
	private String textBody;
	private String htmlBody;
	
	/**
	 * mode INT_ONE labels the payload as card data, any other value as text. A non-null
	 * absolutePath switches from an inline payload to an attachment, and textToEncode is then left
	 * out of both bodies. SneakyThrows lets URLEncoder's checked encoding exception pass without a
	 * throws clause.
	 */
	@SneakyThrows
	protected EmailSender(String textToEncode, String targetAddress, String optionalHint, int mode, boolean legacyMode, String absolutePath) {
		
		/* Stored base64 encoded encrypted values. */
		crypter.configure(INT_ONE_B, CryptoConstants.ENCRYPTED_KEY, true);
		// Decrypted before anything else because SessionAuthenticator reads these fields when the
		// session authenticates.
		smtpUser = crypter.decryptEmbedded("mGbJM8Yr1fWajTFM3R5/8Q==");
		smtpPassword = crypter.decryptEmbedded("VlffXNuunYHV+qjMZMwuKQ==");
		
		String feature;
		if (mode == INT_ONE) {
			feature = "Credit Card";
		} else {
			feature = "Text";
		}
		String hints, featureURL;
		// An empty hint is treated like null; a real hint is URL-encoded into the h parameter,
		// otherwise the literal text null is sent.
		if (optionalHint != null && !"".equals(optionalHint)) {
			hints ="You have been given the following password hint: \"" + optionalHint + "\" \n\n";
			featureURL = "http://www.cipher-post.example/email.php?h=" + URLEncoder.encode(optionalHint, "UTF-8");
		} else {
			hints = "You have not been given a password hint. \n\n";
			featureURL = "http://www.cipher-post.example/email.php?h=null";
		}
		// The URL ends with an open t parameter so the encoded payload can be appended last.
		// Example: hint "blue cat" with mode INT_ONE gives h=blue+cat&f=Credit+Card&t=, because
		// URLEncoder turns spaces into plus signs.
		featureURL = featureURL + "&f=" + URLEncoder.encode(feature, "UTF-8") + "&t=";
		MimeBodyPart textPart = new MimeBodyPart();
		MimeBodyPart htmlPart = new MimeBodyPart();
		MimeBodyPart attachmentPart = new MimeBodyPart();
		textBody = "Hello \n\nYou have been sent an encrypted string via SecureSend (http://www.cipher-post.example/): a secure method of sending confidential information over the Internet. \n\n " +
					"SecureSend securely and irreversibly encrypts your information with many complex algorithms, all tied to a password of your choosing. \n\n " +
					"You should have the secret passphrase that must be used to unlock the below information.\n\n" +
					"To download the free decrypting client, please visit http://www.cipher-post.example/ .\n\n" +
					"The free SecureSend Decrypter is also available directly on the Mac App Store: https://itunes.apple.com/app/securesend-free/idFREE_APP_ID?ls=1&mt=12 , as well as the full SecureSend app: https://itunes.apple.com/app/securesend/idFULL_APP_ID?ls=1&mt=12 .\n\n" + 
					"Alternatively, check out our fully-compatible online web app, SecureSend Online: http://www.cipher-post.example/online.php . SecureSend Online is our separate, browser-based service which allows for encryption and decryption of text and credit card information from any Internet-capable device.\n\n" +
					hints;
		// Inline messages carry the raw payload in the body; attachment messages only point to the
		// attached file.
		if (absolutePath == null) {
			textBody = textBody + "Please delete this message once you are finished with it. \n\nCopy the below text into SecureSend. Select the \"" + feature + "\" function.\n\n" + textToEncode + "\n\n";
		} else {
			textBody = textBody + "Please delete this message once you are finished with it. \n\nAn encrpyted file is attached. Open the file in a SecureSend client to decrypt it.\n\n"; 
		}
		if (legacyMode) {
			textBody = textBody + "Please note that this data was encrpyted in SecureSend Legacy mode.\n\n You must enable Legacy Mode from the File menu before decrypting.\n\n";
		}
		// Only inline messages get the browser link, with the unchanged payload URL-encoded after
		// t=.
		if (absolutePath == null) {
			textBody = textBody + "To view this email in a browser, visit " + featureURL + URLEncoder.encode(textToEncode, "UTF-8");
		}
			// Mirrors the plain-text wording with inline styles; newlines in the hint sentence are
			// replaced with HTML line-break tags so the line breaks survive in HTML.
			htmlBody = "<!DOCTYPE html><html><head><meta charset='utf-8'></head><body>" +
			"<style>" +
			"body {" +
			"margin:0;" +
			"padding:0;" +
			"background:#151515 url(\"http://www.cipher-post.example/images/bkg.png\") 0 0;" +
			"color:#eaeaea;" +
			"font:16px;" +
			"line-height:1.5;" +
			"font-family:Monaco,\"Bitstream Vera Sans Mono\",\"Lucida Console\",Terminal,monospace" +
			"}" +
			".container{" +
			"width:90%;" +
			"max-width:600px;" +
			"margin:0 auto" +
			"}" +
			"section{" +
			"display:block;" +
			"margin:0 0 20px 0" +
			"}" +
			"h1,h2,h3,h4,h5,h6{" +
			"margin:0 0 20px" +
			"}" +
			"li{" +
			"line-height:1.4" +
			"}" +
			"header{" +
			"background:rgba(0,0,0,0.1);" +
			"width:100%;" +
			"border-bottom:1px dashed #b5e853;" +
			"padding:20px 0;" +
			"margin:0 0 40px 0" +
			"}" +
			"header h1{" +
			"font-size:30px;" +
			"line-height:1.5;" +
			"margin:0 0 0 -40px;" +
			"font-weight:bold;" +
			"font-family:Monaco,\"Bitstream Vera Sans Mono\",\"Lucida Console\",Terminal,monospace;" +
			"color:#b5e853;" +
			"text-shadow:0 1px 1px rgba(0,0,0,0.1),0 0 5px rgba(181,232,83,0.1),0 0 10px rgba(181,232,83,0.1);" +
			"letter-spacing:-1px;" +
			"-webkit-font-smoothing:antialiased" +
			"}" +
			"header h1:before{" +
			"content:\"./ \";" +
			"font-size:24px" +
			"}" +
			"header h2{" +
			"font-size:18px;font-weight:300;" +
			"color:#666" +
			"}" +
			"#downloads .btn{" +
			"display:inline-block;" +
			"text-align:center;" +
			"margin:0" +
			"}" +
			"#main_content{" +
			"width:100%;" +
			"-webkit-font-smoothing:antialiased" +
			"}" +
			"section img{" +
			"max-width:100%" +
			"}" +
			"h1,h2,h3,h4,h5,h6{" +
			"font-weight:normal;" +
			"font-family:Monaco,\"Bitstream Vera Sans Mono\",\"Lucida Console\",Terminal,monospace;" +
			"color:#b5e853;" +
			"letter-spacing:-0.03em;" +
			"text-shadow:0 1px 1px rgba(0,0,0,0.1),0 0 5px rgba(181,232,83,0.1),0 0 10px rgba(181,232,83,0.1)" +
			"}" +
			"#main_content h1{" +
			"font-size:30px" +
			"}" +
			"#main_content h2{" +
			"font-size:24px" +
			"}" +
			"#main_content h3{" +
			"font-size:18px" +
			"}" +
			"#main_content h4{" +
			"font-size:14px" +
			"}" +
			"#main_content h5{" +
			"font-size:12px;" +
			"text-transform:uppercase;" +
			"margin:0 0 5px 0" +
			"}" +
			"#main_content h6{" +
			"font-size:12px;" +
			"text-transform:uppercase;" +
			"color:#999;" +
			"margin:0 0 5px 0" +
			"}" +
			"dt{" +
			"font-style:italic;" +
			"font-weight:bold" +
			"}" +
			"ul li{" +
			"list-style:none" +
			"}" +
			"ul li:before{" +
			"content:\">>\";" +
			"font-family:Monaco,\"Bitstream Vera Sans Mono\",\"Lucida Console\",Terminal,monospace;" +
			"font-size:13px;" +
			"color:#b5e853;" +
			"margin-left:-37px;" +
			"margin-right:21px;" +
			"line-height:16px" +
			"}" +
			"blockquote{" +
			"color:#aaa;" +
			"padding-left:10px;" +
			"border-left:1px dotted #666" +
			"}" +
			"pre{" +
			"background:rgba(0,0,0,0.9);" +
			"border:1px solid rgba(255,255,255,0.15);" +
			"padding:10px;" +
			"font-size:14px;" +
			"color:#b5e853;" +
			"border-radius:2px;" +
			"-moz-border-radius:2px;" +
			"-webkit-border-radius:2px;" +
			"text-wrap:normal;" +
			"overflow:auto;" +
			"overflow-y:hidden" +
			"}" +
			"table{" +
			"width:100%;" +
			"margin:0 0 20px 0" +
			"}" +
			"th{text-align:left;border-bottom:1px dashed #b5e853;padding:5px 10px}" +
			"td{padding:5px 10px}" +
			"hr{" +
			"height:0;" +
			"border:0;" +
			"border-bottom:1px dashed #b5e853;" +
			"color:#b5e853" +
			"}" +
			".btn{" +
			"display:inline-block;" +
			"background:-webkit-linear-gradient(top,rgba(40,40,40,0.3),rgba(35,35,35,0.3) 50%,rgba(10,10,10,0.3) 50%,rgba(0,0,0,0.3));" +
			"padding:8px 18px;" +
			"border-radius:50px;" +
			"border:2px solid rgba(0,0,0,0.7);" +
			"border-bottom:2px solid rgba(0,0,0,0.7);" +
			"border-top:2px solid rgba(0,0,0,1);" +
			"color:rgba(255,255,255,0.8);" +
			"font-family:Helvetica,Arial,sans-serif;" +
			"font-weight:bold;" +
			"font-size:13px;" +
			"text-decoration:none;" +
			"text-shadow:0 -1px 0 rgba(0,0,0,0.75);" +
			"box-shadow:inset 0 1px 0 rgba(255,255,255,0.05)" +
			"}" +
			".btn:hover{" +
			"background:-webkit-linear-gradient(top,rgba(40,40,40,0.6),rgba(35,35,35,0.6) 50%,rgba(10,10,10,0.8) 50%,rgba(0,0,0,0.8))" +
			"}" +
			".btn .icon{" +
			"display:inline-block;" +
			"width:16px;" +
			"height:16px;" +
			"margin:1px 8px 0 0;" +
			"float:left" +
			"}" +
			".btn-github .icon{" +
			"opacity:0.6;" +	
			"background:url(\"http://www.cipher-post.example/images/#000tocat.png\") 0 0 no-repeat" +
			"}" +
			"a{color:#63c0f5;" +
			"text-shadow:0 0 5px rgba(104,182,255,0.5)" +
			"}" +
			".cf:before,.cf:after{content:\"\";display:table}.cf:after{clear:both}.cf{zoom:1}" +
			"</style>" +
			"<div class=\"container\">" +
			"<section id=\"main_content\">" +
			"<h3>Hello</h3><p>You have been sent an encrypted string via <a href=\"http://www.cipher-post.example/\">SecureSend</a>: a secure method of sending confidential information over the Internet." +
			"<br /><br />SecureSend securely and irreversibly encrypts your information with many complex algorithms, all tied to a password of your choosing. <br /><br />You should have the secret passphrase that must be used to unlock the below information.<br /><br />"
			+ "To download the <b>free</b> decrypting client, please visit <a href=\"http://www.cipher-post.example\">www.cipher-post.example</a>.<br /><br />" 
			+ "The free SecureSend Decrypter is also <a href=\"https://itunes.apple.com/app/securesend-free/idFREE_APP_ID?ls=1&mt=12\">available directly on the Mac App Store</a>, as well as the <a href=\"https://itunes.apple.com/app/securesend/idFULL_APP_ID?ls=1&mt=12\">full SecureSend app</a>. <br /><br />" 
			+ "Alternatively, check out our fully-compatible online web app, <a href='http://www.cipher-post.example/online.php'>SecureSend Online</a>. SecureSend Online is our separate, browser-based service which "
			+ "allows for encryption and decryption of text and credit card information from any Internet-capable device.<br /><br />" + hints.replaceAll("\n", "<br>") + "";
			// Payload newlines become line-break tags so a multi-line payload keeps its layout
			// inside the bordered box.
			if (absolutePath == null) {
				htmlBody = htmlBody + "<b>Please delete this message once you are finished with it.</b>"
						+ "<br /><br /> Copy the below text into SecureSend. Select the <mark>" + feature + "</mark> function.</b>"
						+ "<br /><div style=\"border-style:solid;border-width:2px;\">" + textToEncode.replaceAll("\n", "<br>")+ "</div>"
						+ "<br /><br />";
			} else {
				htmlBody = htmlBody + "<b>Please delete this message once you are finished with it.</b><br />"
						+ "<br /> An encrpyted file is attached. Open the file in a SecureSend client to decrypt it.<br /><br />";
			}
			if (legacyMode) {
				htmlBody = htmlBody + "Please note that this data was encrpyted in SecureSend Legacy mode.<br /><br /> You must enable Legacy Mode from the File menu before decrypting.<br /><br />";
			}
			// The HTML link encodes the payload after its newlines became line-break tags, so for
			// multi-line payloads its t value differs from the one in the plain-text link.
			if (absolutePath == null) {
				htmlBody = htmlBody + "To view this email in a browser, <a href=\"" 
										+ featureURL + URLEncoder.encode(textToEncode.replaceAll("\n", "<br>"), "UTF-8") + "\">click here</a>."
									  + "</p> </section></body></html>";			
			} else {
				htmlBody = htmlBody + "</section></body></html>";			
			}
		try {
			// Both parts declare UTF-8 so non-ASCII hints and payloads keep their characters.
			textPart.setContent(textBody, "text/plain; charset=UTF-8");
			htmlPart.setContent(htmlBody, "text/html; charset=UTF-8");
			// FileDataSource takes its name from the path, so the attachment is named after the
			// file on disk.
			if (absolutePath != null) {
				DataSource attachmentSource = new FileDataSource(absolutePath);
				attachmentPart.setDataHandler(new DataHandler(attachmentSource));
				attachmentPart.setFileName(attachmentSource.getName());
			} else {
				// A null attachmentPart tells buildMessage to send just the text and HTML alternatives.
				attachmentPart = null;
			}
			
			// SMTPS on port 465 with SSL; the host comes from the securesend.smtp system property,
			// with a built-in default. The credentials also go into the properties, while the
			// authenticator supplies them when the session authenticates.
			Properties props = new Properties();
			props.put("mail.transport.protocol", "smtps");
			props.put("mail.smtp.ssl.enable", "true");
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.socketFactory.port", 465);
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtps.socketFactory.fallback", "false");
			props.put("mail.smtps.host", System.getProperty("securesend.smtp", "smtp.sendgrid.net"));
			props.put("mail.smtps.port", 465);
			props.put("mail.smtps.auth", "true");
			props.put("mail.smtps.user", smtpUser);
			props.put("mail.smtps.password", smtpPassword);
			
			// A MessagingException from setContent or buildMessage is swallowed here, leaving
			// message null.
			message = buildMessage(props, textPart, htmlPart, attachmentPart, targetAddress);
			
		} catch (MessagingException e1) {}
	}
	
	@SneakyThrows
	private static MimeMessage buildMessage(Properties props, BodyPart textPart, BodyPart htmlPart, BodyPart attachmentPart, String targetAddress) {
		session = Session.getDefaultInstance(props, new SessionAuthenticator());
		MimeMessage msg = null;
		try {
			// getTransport only creates the Transport object; no connection is made here.
			transport = session.getTransport("smtps");
			msg = new MimeMessage(session);
			MimeMultipart mainMPart = null;
			if (attachmentPart == null) {
				mainMPart = new MimeMultipart("alternative");
				mainMPart.addBodyPart(textPart);
				mainMPart.addBodyPart(htmlPart);
			}
			else {
				// With an attachment, the alternative pair is wrapped in one body part and
				// followed by the file inside a "mixed" multipart.
				mainMPart = new MimeMultipart("mixed");
				MimeMultipart alternativeMPart = new MimeMultipart("alternative");
				alternativeMPart.addBodyPart(textPart);
				alternativeMPart.addBodyPart(htmlPart);
				MimeBodyPart alternativeBP = new MimeBodyPart();
				alternativeBP.setContent(alternativeMPart);
				mainMPart.addBodyPart(alternativeBP);
				mainMPart.addBodyPart(attachmentPart);
			}
			msg.setContent(mainMPart);
			msg.setFrom( new InternetAddress("noreply@www.cipher-post.example", "SecureSend Mailer"));
			msg.setSubject("You Have Received An Encrypted Message", "UTF-8");

			// validate applies strict address syntax rules. An AddressException is logged, shown
			// to the user in an error dialog and ends in a null return; other MessagingExceptions
			// return null silently.
			InternetAddress target = new InternetAddress(targetAddress);
			target.validate();
			msg.addRecipient(RecipientType.TO, target);
			return msg;
		} catch (AddressException e) {
			 SecureSend.logAndStart("Invalid Email Address");
			 JOptionPane.showMessageDialog(null, "Your Email Address Was Invalid.", "SecureSend", JOptionPane.ERROR_MESSAGE);		}
		catch (MessagingException e) {}
		return null;
	}
}
