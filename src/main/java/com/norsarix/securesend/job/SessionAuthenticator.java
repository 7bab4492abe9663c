/*
 * Supplies the user and password held in EmailSender's static fields whenever the mail session
 * asks for authentication.
 */
package com.norsarix.securesend.job;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

final class SessionAuthenticator extends Authenticator {
	
	SessionAuthenticator() {
		super();
	}

	public final PasswordAuthentication getPasswordAuthentication() {
		
		return (new PasswordAuthentication(EmailSender.smtpUser, EmailSender.smtpPassword));
	}

}
