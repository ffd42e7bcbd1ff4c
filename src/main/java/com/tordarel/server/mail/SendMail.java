package com.tordarel.server.mail;

import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Date;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A mail session on the configured SMTP server with its (lazily connected) transport. Made by
 * SendMailProvider; dispose() must be called when done.
 */
public class SendMail {

	/** Parts of a simple text e-mail given to send(Map). */
	public enum EmailField {
		SENDER, RECIPIENT, CC, BCC, SUBJECT, MESSAGE
	}

	private final Session session;
	private final String protocol;
	private final String host;
	private final int port;
	private final String username;
	private final String password;
	private Transport transport;

	/**
	 * @param port port, -1 for the protocol's default
	 * @param username user to authenticate as, null for no authentication
	 * @param password password or OAuth2 access token
	 */
	public SendMail(Session session, String protocol, String host, int port, String username, String password) {
		this.session = session;
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	public Session getSession() {
		return session;
	}

	/**
	 * @return the transport, connected to the SMTP server on first use
	 * @throws MessagingException when the server cannot be reached or refuses the credentials
	 */
	public synchronized Transport getTransport() throws MessagingException {
		// The transport is created once and kept. A dropped connection is reopened on the next
		// call instead of being replaced by a new transport.
		if (transport == null) {
			transport = session.getTransport(protocol);
		}
		if (!transport.isConnected()) {
			// A port of -1 lets JavaMail use the protocol's default port. A null username connects
			// without authentication.
			transport.connect(host, port, username, password);
		}
		return transport;
	}

	/**
	 * Sends a plain text e-mail; recipients may be separated by ',' or ';'.
	 *
	 * @return a response with an info message naming the recipients
	 */
	public Response<Object> send(Map<EmailField, String> emailData) throws MessagingException {
		MimeMessage message = new MimeMessage(session);
		String sender = emailData.get(EmailField.SENDER);
		if (sender != null && !sender.trim().isEmpty()) {
			message.setFrom(new InternetAddress(sender.trim()));
		}
		String to = emailData.get(EmailField.RECIPIENT);
		// Only the recipient is mandatory. Without a sender, no From address is set here.
		if (to == null || to.trim().isEmpty()) {
			throw new MessagingException("No recipient");
		}
		message.setRecipients(javax.mail.Message.RecipientType.TO, addresses(to));
		// CC and BCC are optional; only a null value skips them.
		if (emailData.get(EmailField.CC) != null) {
			message.setRecipients(javax.mail.Message.RecipientType.CC, addresses(emailData.get(EmailField.CC)));
		}
		if (emailData.get(EmailField.BCC) != null) {
			message.setRecipients(javax.mail.Message.RecipientType.BCC, addresses(emailData.get(EmailField.BCC)));
		}
		message.setSubject(emailData.get(EmailField.SUBJECT), "UTF-8");
		// A missing body is sent as empty text. Subject and body are both encoded as UTF-8.
		message.setText(emailData.get(EmailField.MESSAGE) != null ? emailData.get(EmailField.MESSAGE) : "", "UTF-8");
		message.setSentDate(new Date());
		message.saveChanges();
		// getAllRecipients includes CC and BCC, so every listed address gets the message.
		getTransport().sendMessage(message, message.getAllRecipients());
		Response<Object> response = new Response<>();
		response.addMessage(Message.createTextMsg(Response.MessageType.info, "E-mail sent to " + to));
		return response;
	}

	private static InternetAddress[] addresses(String list) throws MessagingException {
		return InternetAddress.parse(list.replace(';', ','));
	}

	/** Closes the transport. */
	public synchronized void dispose() {
		// Calling this again does nothing. A later getTransport opens a new transport.
		if (transport != null) {
			try {
				transport.close();
			} catch (MessagingException e) {
				// already closed or broken, nothing to release
			}
			transport = null;
		}
	}
}
