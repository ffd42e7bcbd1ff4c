package com.tordarel.server.mail;

import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.oauth2.OAuth2Manager;

import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;
import javax.mail.MessagingException;
import javax.mail.Session;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Makes SendMail instances from the clover.smtp.* settings (bean "sendMailProvider"):
 * transport.protocol (smtp or smtps), host, port, timeout (ms), transport.security (NONE,
 * STARTTLS, SSL), authentication (true/false) with username and password, or
 * authentication.method OAUTH2 with the access token of the SMTP OAuth2 connection;
 * clover.smtp.additional.X is passed to the mail session as X.
 */
public class SendMailProvider {

	private static final String PREFIX = "clover.smtp.";
	private static final String ADDITIONAL = "clover.smtp.additional.";
	private static final String OAUTH2 = "clover.smtp.oauth2.";

	private ServerConfiguration configuration;
	private OAuth2Manager oAuth2Manager;

	/**
	 * @return a mailer for the current server configuration
	 * @throws MessagingException when the settings are incomplete
	 */
	public SendMail createSendMail() throws MessagingException {
		// Only builds the mailer, so a wrong host or wrong credentials show up on the first send.
		return createSendMail(configuration.getProperties(), true);
	}

	/**
	 * @param isStartUp true to only build the mailer; false to also connect to the server, so wrong
	 *        host, port or credentials are reported here
	 * @throws MessagingException when the settings are incomplete or (isStartUp false) the server
	 *         refuses the connection
	 */
	public SendMail createSendMail(Map<String, String> properties, boolean isStartUp) throws MessagingException {
		String host = properties.get(PREFIX + "host");
		if (UnicodeBlanks.isBlank(host)) {
			throw new MessagingException("SMTP host is not set (clover.smtp.host)");
		}
		String protocol = properties.get(PREFIX + "transport.protocol");
		// The protocol is part of every session property name. For example, "SMTPS" gives
		// mail.smtps.host and mail.smtps.auth.
		protocol = UnicodeBlanks.isBlank(protocol) ? "smtp" : protocol.trim().toLowerCase();
		int port = -1;
		String portText = properties.get(PREFIX + "port");
		if (!UnicodeBlanks.isBlank(portText)) {
			try {
				port = Integer.parseInt(portText.trim());
			} catch (NumberFormatException e) {
				throw new MessagingException("Invalid SMTP port " + portText);
			}
		}
		Properties sessionProps = new Properties();
		sessionProps.setProperty("mail.transport.protocol", protocol);
		sessionProps.setProperty("mail." + protocol + ".host", host.trim());
		// A port that is not set stays -1 and is left out of the session properties.
		if (port > 0) {
			sessionProps.setProperty("mail." + protocol + ".port", String.valueOf(port));
		}
		String timeout = properties.get(PREFIX + "timeout");
		if (!UnicodeBlanks.isBlank(timeout)) {
			// One value serves as read, connect and write timeout. For example, 30000 sets all
			// three to 30 s.
			sessionProps.setProperty("mail." + protocol + ".timeout", timeout.trim());
			sessionProps.setProperty("mail." + protocol + ".connectiontimeout", timeout.trim());
			sessionProps.setProperty("mail." + protocol + ".writetimeout", timeout.trim());
		}
		String security = properties.get(PREFIX + "transport.security");
		// STARTTLS is required, not just enabled, so the connection fails instead of continuing
		// without encryption.
		if (security != null && security.trim().equalsIgnoreCase("STARTTLS")) {
			sessionProps.setProperty("mail." + protocol + ".starttls.enable", "true");
			sessionProps.setProperty("mail." + protocol + ".starttls.required", "true");
		} else if (security != null && security.trim().toUpperCase().startsWith("SSL")) {
			sessionProps.setProperty("mail." + protocol + ".ssl.enable", "true");
		}
		String username = null;
		String password = null;
		// OAUTH2 turns authentication on even when clover.smtp.authentication is false or missing.
		boolean oauth2 = "OAUTH2".equalsIgnoreCase(trim(properties.get(PREFIX + "authentication.method")));
		if (oauth2 || Boolean.parseBoolean(trim(properties.get(PREFIX + "authentication")))) {
			username = properties.get(PREFIX + "username");
			sessionProps.setProperty("mail." + protocol + ".auth", "true");
			if (oauth2) {
				sessionProps.setProperty("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
				// The access token goes where the password would, for the XOAUTH2 login.
				password = oAuth2Manager.getAccessToken(OAuth2Manager.SMTP_CONNECTION, oauth2Properties(properties), false);
			} else {
				password = properties.get(PREFIX + "password");
			}
		}
		// Additional settings are applied last, so they override the derived ones. For example,
		// clover.smtp.additional.mail.smtp.timeout replaces mail.smtp.timeout.
		for (Map.Entry<String, String> e : properties.entrySet()) {
			if (e.getKey().startsWith(ADDITIONAL) && e.getValue() != null) {
				sessionProps.setProperty(e.getKey().substring(ADDITIONAL.length()), e.getValue());
			}
		}
		SendMail sendMail = new SendMail(Session.getInstance(sessionProps), protocol, host.trim(), port, username, password);
		// If connecting fails, the transport is disposed before the exception propagates, so no
		// connection is left open.
		if (!isStartUp) {
			try {
				sendMail.getTransport();
			} catch (MessagingException e) {
				sendMail.dispose();
				throw e;
			}
		}
		return sendMail;
	}

	/** The clover.smtp.oauth2.X settings as the connection properties X of OAuth2ClientConfig. */
	private static Properties oauth2Properties(Map<String, String> map) {
		Properties p = new Properties();
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (e.getKey().startsWith(OAUTH2) && e.getValue() != null) {
				p.setProperty(e.getKey().substring(OAUTH2.length()), e.getValue());
			}
		}
		return p;
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/**
	 * @return the preferred sender when given, else clover.smtp.sender, else the recipient
	 */
	public String getEmailSender(String preferredSender, String recipient) {
		// A blank preferred sender counts as not given.
		if (!UnicodeBlanks.isBlank(preferredSender)) {
			return preferredSender;
		}
		String configured = configuration.getProperty(PREFIX + "sender");
		if (!UnicodeBlanks.isBlank(configured)) {
			return configured;
		}
		return recipient;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setOAuth2Manager(OAuth2Manager oAuth2Manager) {
		this.oAuth2Manager = oAuth2Manager;
	}
}
