/*
 * Edits the SMTP settings of the server configuration as one setup category. loadSettings copies
 * the properties into the form fields, at init and on reload. Each actual value change marks the
 * category pending in SetupController. Save turns the fields into a property list and hands it to
 * SetupController.updateCategory, which clears the pending mark when it succeeds. The security
 * setting is read by label or name and always written as the constant's name, and the protocol is
 * derived from it.
 */
package com.tordarel.server.web.gui.setup;

import com.tordarel.server.config.CommentedProperty;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.web.gui.BaseController;
import com.tordarel.server.web.gui.GuiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Setup page of the SMTP server the server sends e-mails through (task e-mails, alerts, test
 * e-mails): host, port, transport security, user name and password, sender and timeout, stored in
 * the {@code clover.smtp.*} properties of the configuration file. The OAuth2 authentication of the
 * SMTP server has its own controller ({@link SmtpOAuth2Controller}).
 */
public class SmtpController extends BaseController implements SetupPage {

	private static final long serialVersionUID = 1L;

	/**
	 * Page fragment that the setup page includes for this category, returned by getViewPath.
	 */
	private static final String VIEW_PATH = "/WEB-INF/gui_includes/setup/pages/smtp_page.xml";

	/**
	 * Every key below shares this prefix.
	 */
	private static final String PREFIX = "clover.smtp.";
	private static final String HOST = PREFIX + "host";
	private static final String PORT = PREFIX + "port";
	/**
	 * This key is not edited directly; buildSettingsProperties derives it from the security
	 * choice.
	 */
	private static final String PROTOCOL = PREFIX + "transport.protocol";
	private static final String SECURITY = PREFIX + "transport.security";
	private static final String AUTHENTICATION = PREFIX + "authentication";
	private static final String USERNAME = PREFIX + "username";
	private static final String PASSWORD = PREFIX + "password";
	private static final String SENDER = PREFIX + "sender";
	private static final String TIMEOUT = PREFIX + "timeout";

	/**
	 * Transport security of the SMTP connection, stored under its name and shown with its label.
	 */
	public static enum SmtpSecurity {
		/**
		 * Each constant pairs a stored name with the label shown to the user; for example SSL is
		 * shown as "SSL/TLS".
		 */
		NONE("None"),
		STARTTLS("STARTTLS"),
		SSL("SSL/TLS");

		private final String label;

		private SmtpSecurity(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * @return the security with this label (or name); null for null or an unknown text
		 */
		public static SmtpSecurity valueOfLabel(String label) {
			if (label == null) {
				return null;
			}
			for (SmtpSecurity security : values()) {
				// Both label and name match, ignoring case and surrounding spaces; for example "
				// ssl/tls ", "SSL" and "ssl" all give SSL.
				if (security.label.equalsIgnoreCase(label.trim()) || security.name().equalsIgnoreCase(label.trim())) {
					return security;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Injected, and loadSettings reads from it, so init must run only after the injection.
	 */
	private transient ServerConfiguration configuration;
	private SetupController setupController;

	private String host;
	/**
	 * Port and timeout are kept as text and saved trimmed, without any check that they are
	 * numbers.
	 */
	private String port;
	/**
	 * The default when the stored value is missing or unknown.
	 */
	private SmtpSecurity security = SmtpSecurity.NONE;
	private boolean authentication;
	private String username;
	private String password;
	private String sender;
	private String timeout;

	/**
	 * This must be called after both setters have run, since it needs the configuration.
	 */
	public void init() {
		loadSettings();
	}

	@Override
	public ConfigurationCategoryType getType() {
		return ConfigurationCategoryType.SMTP;
	}

	@Override
	public void reloadSettings() {
		reload();
	}

	@Override
	public String getViewPath() {
		return VIEW_PATH;
	}

	/**
	 * @return whether an SMTP server is configured, i.e. e-mails can be sent
	 */
	public boolean isConfigureSmtp() {
		// The stored host is checked when a configuration is present, so unsaved edits in the form
		// do not count; the form's host is used only without one.
		String configuredHost = configuration != null ? configuration.getProperty(HOST) : host;
		return !UnicodeBlanks.isBlank(configuredHost);
	}

	public String reload() {
		loadSettings();
		// Reloading throws away the form edits, so the category is no longer pending.
		setupController.clearCategoryPending(getType());
		return null;
	}

	public String save() {
		// The pending mark stays when the update fails, so the unsaved state is still shown and
		// the user can try again.
		if (setupController.updateCategory(getType(), buildSettingsProperties())) {
			setupController.clearCategoryPending(getType());
		}
		return null;
	}

	public void onValueChange(ValueChangeEvent event) {
		// Only real changes mark the category pending, not events where the value stays the same.
		if (GuiUtils.isActualChange(event)) {
			setupController.markCategoryPending(getType());
		}
	}

	private void loadSettings() {
		Map<String, String> properties = configuration.getProperties();
		host = properties.get(HOST);
		port = properties.get(PORT);
		SmtpSecurity configured = SmtpSecurity.valueOfLabel(properties.get(SECURITY));
		// A missing or unrecognized security value falls back to NONE.
		security = configured != null ? configured : SmtpSecurity.NONE;
		// A missing value or anything other than "true" (ignoring case) gives false.
		authentication = Boolean.parseBoolean(properties.get(AUTHENTICATION));
		username = properties.get(USERNAME);
		password = properties.get(PASSWORD);
		sender = properties.get(SENDER);
		timeout = properties.get(TIMEOUT);
	}

	/**
	 * SSL connects with the smtps protocol, the others with smtp (STARTTLS upgrades the plain
	 * connection). Empty values are left out so that the defaults apply.
	 */
	private List<CommentedProperty> buildSettingsProperties() {
		List<CommentedProperty> list = new ArrayList<>();
		addIfSet(list, HOST, host);
		addIfSet(list, PORT, port);
		// For example, SSL writes "smtps", while NONE and STARTTLS write "smtp".
		list.add(new CommentedProperty(PROTOCOL, security == SmtpSecurity.SSL ? "smtps" : "smtp"));
		// A null choice from the form is stored as NONE.
		list.add(new CommentedProperty(SECURITY, (security != null ? security : SmtpSecurity.NONE).name()));
		list.add(new CommentedProperty(AUTHENTICATION, Boolean.toString(authentication)));
		// With authentication off, the user name and password are left out of the saved list.
		if (authentication) {
			addIfSet(list, USERNAME, username);
			addIfSet(list, PASSWORD, password);
		}
		addIfSet(list, SENDER, sender);
		addIfSet(list, TIMEOUT, timeout);
		return list;
	}

	private static void addIfSet(List<CommentedProperty> list, String key, String value) {
		// Blank values are skipped and others trimmed; for example " 25 " is saved as "25", and "
		// " is not saved.
		if (!UnicodeBlanks.isBlank(value)) {
			list.add(new CommentedProperty(key, value.trim()));
		}
	}

	public List<SelectItem> getSecurityItems() {
		List<SelectItem> items = new ArrayList<>();
		for (SmtpSecurity s : SmtpSecurity.values()) {
			// The item's value is the constant itself and its text is the label.
			items.add(new SelectItem(s, s.getLabel()));
		}
		return items;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public SmtpSecurity getSecurity() {
		return security;
	}

	public void setSecurity(SmtpSecurity security) {
		this.security = security;
	}

	public boolean isAuthentication() {
		return authentication;
	}

	public void setAuthentication(boolean authentication) {
		this.authentication = authentication;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	@Resource
	public void setCloverConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setSetupController(SetupController setupController) {
		this.setupController = setupController;
	}

}
