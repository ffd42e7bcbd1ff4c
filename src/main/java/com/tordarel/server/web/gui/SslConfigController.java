package com.tordarel.server.web.gui;

import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Resource;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Controller of the HTTPS connectors page of data services ({@code sslConfigCtrl},
 * {@code /gui/data-services-https-connectors}): the SSL configurations, each of which runs a
 * separate HTTPS server for data services, and the forms to create, edit, enable, disable and
 * delete them. The state of the running connectors on the nodes is shown by the
 * {@link SslConnectorMonitor}.
 */
public class SslConfigController extends BaseController implements NewFormAware, CloseDetailAction {

	private static final long serialVersionUID = 1L;

	public static final String BEAN_NAME = "sslConfigCtrl";

	private static final String NEW_SSL_MESSAGES_LOCATION = "newSslConfigurationMessages";
	private static final String SSL_MESSAGES_LOCATION = "sslConfigurationMessages";
	private static final String IN_USE_MSG_KEY = "MSG_SSL_CONFIGURATION_IN_USE";

	/** default port of a new connector */
	private static final int DEFAULT_PORT = 8443;

	/**
	 * Cached sorted list; null means the next getSslConfigurations call reads it again. It is
	 * nulled on section activation and after a create, update or delete succeeds.
	 */
	private transient List<SslConfiguration> sslConfigurations;
	private transient SslConfiguration detailConfiguration;
	/** the new configuration (new form) or a copy of the detail (edit form) */
	private transient SslConfiguration editedConfiguration;

	private boolean newFormOpen;
	private boolean editFormOpen;

	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	@Override
	public void onSectionActivated() {
		// A revisit of the section starts with a fresh list, no detail and no open form.
		sslConfigurations = null;
		detailConfiguration = null;
		closeForms();
	}

	/**
	 * @return the SSL configurations sorted by name; read once per section visit or change
	 */
	public List<SslConfiguration> getSslConfigurations() {
		if (sslConfigurations == null) {
			List<SslConfiguration> list = serverFacade.getSslConfigurations(getSessionToken());
			// A null answer becomes an empty list. The copy is what gets sorted, so the list the
			// facade returned is never reordered.
			sslConfigurations = list != null ? new ArrayList<>(list) : new ArrayList<>();
			// Names compare case-insensitively and configurations without a name go last, e.g.
			// "beta", null, "Alpha" sort to "Alpha", "beta", null.
			sslConfigurations.sort(Comparator.comparing(SslConfiguration::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
		}
		// Callers get a read-only view, so the cache changes only through a reload.
		return Collections.unmodifiableList(sslConfigurations);
	}

	// ---------------------------------------------------------------- detail

	public void actionDetail(SslConfiguration configuration) {
		closeForms();
		detailConfiguration = configuration;
	}

	@Override
	public void actionCloseDetail() {
		closeForms();
		detailConfiguration = null;
	}

	public SslConfiguration getDetailConfiguration() {
		return detailConfiguration;
	}

	/**
	 * @return whether a data service or a running connector uses the configuration of the detail
	 */
	public boolean isDetailRunning() {
		if (detailConfiguration == null) {
			return false;
		}
		Response<Boolean> response = serverFacade.isSslConfigurationRunning(getSessionToken(), detailConfiguration.getId());
		// A failed call or a null bean counts as not running.
		return response.isOk() && Boolean.TRUE.equals(response.getBean());
	}

	// ---------------------------------------------------------------- new

	@Override
	public void actionDisplayNewForm() {
		closeForms();
		newFormOpen = true;
		// A new configuration starts on port 8443 and enabled.
		editedConfiguration = new SslConfiguration();
		editedConfiguration.setPort(DEFAULT_PORT);
		editedConfiguration.setEnabled(true);
	}

	@Override
	public void actionCloseNewForm() {
		closeForms();
	}

	@Override
	public boolean isNewFormOpen() {
		return newFormOpen;
	}

	public String actionCreate() {
		// With no stored configuration, every non-blank typed password is encrypted.
		Response<SslConfiguration> response = encryptPasswords(null);
		if (response.isOk()) {
			response = serverFacade.createSslConfiguration(getSessionToken(), response.getBean());
		}
		// Messages are shown on success as well as failure. On failure the form stays open with
		// its values, and the messages go to the new form's area.
		messagesBean.addMessages(response);
		if (!response.isOk()) {
			messagesBean.setMessageLocation(NEW_SSL_MESSAGES_LOCATION);
			return null;
		}
		sslConfigurations = null;
		closeForms();
		// The detail then shows the configuration as the server returned it.
		detailConfiguration = response.getBean();
		return null;
	}

	// ---------------------------------------------------------------- edit

	public String actionEdit() {
		if (detailConfiguration == null) {
			return null;
		}
		closeForms();
		editFormOpen = true;
		// The form edits a copy, so closing it without saving leaves the detail unchanged.
		editedConfiguration = detailConfiguration.createCopy();
		return null;
	}

	public String actionUpdate() {
		// Passwords equal to those of the detail are kept as stored and are not encrypted a second
		// time.
		Response<SslConfiguration> response = encryptPasswords(detailConfiguration);
		if (response.isOk()) {
			response = serverFacade.updateSslConfiguration(getSessionToken(), response.getBean());
		}
		messagesBean.addMessages(response);
		if (!response.isOk()) {
			messagesBean.setMessageLocation(SSL_MESSAGES_LOCATION);
			return null;
		}
		sslConfigurations = null;
		closeForms();
		detailConfiguration = response.getBean();
		return null;
	}

	public String actionSetEnabled(boolean enabled) {
		if (detailConfiguration == null) {
			return null;
		}
		// Enabling or disabling saves a copy of the detail through the update path without opening
		// the edit form.
		SslConfiguration copy = detailConfiguration.createCopy();
		copy.setEnabled(enabled);
		editedConfiguration = copy;
		return actionUpdate();
	}

	public boolean isEditFormOpen() {
		return editFormOpen;
	}

	public SslConfiguration getEditedConfiguration() {
		return editedConfiguration;
	}

	// ---------------------------------------------------------------- delete

	/**
	 * Deletes the configuration of the detail; one that is in use is refused.
	 */
	public String actionDelete() {
		if (detailConfiguration == null) {
			return null;
		}
		if (isDetailRunning()) {
			// No message location is set here, unlike the failed create and update.
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, IN_USE_MSG_KEY));
			return null;
		}
		Response<SslConfiguration> response = serverFacade.deleteSslConfiguration(getSessionToken(), detailConfiguration);
		messagesBean.addMessages(response);
		if (response.isOk()) {
			// The operation handler is optional; without one only this page is updated.
			if (getOperationHandler() != null) {
				getOperationHandler().onSslConfigurationDeleted(detailConfiguration);
			}
			sslConfigurations = null;
			// Also closes any open form.
			actionCloseDetail();
		}
		return null;
	}

	/**
	 * @param stored the configuration as stored, or null for a new one
	 * @return a copy of the edited configuration to store, its typed passwords encrypted (the
	 *         connector decrypts them when it starts), those left as stored kept; or the refusal
	 *         of the encryption (no master password)
	 */
	private Response<SslConfiguration> encryptPasswords(SslConfiguration stored) {
		// Works on a copy, so a refused encryption leaves the form values as typed.
		SslConfiguration copy = editedConfiguration.createCopy();
		String[] passwords = { copy.getKeyStorePassword(), copy.getKeyManagerPassword(), copy.getTrustStorePassword() };
		// For a new configuration the stored values are all null, so no typed password can match
		// one.
		String[] storedPasswords = stored == null ? new String[passwords.length]
				: new String[] { stored.getKeyStorePassword(), stored.getKeyManagerPassword(), stored.getTrustStorePassword() };
		for (int i = 0; i < passwords.length; i++) {
			// Blank passwords are stored as typed. Indexes 0, 1 and 2 are the key store, key
			// manager and trust store passwords, in the same order as the setters below.
			if (!UnicodeBlanks.isBlank(passwords[i]) && !passwords[i].equals(storedPasswords[i])) {
				Response<String> encrypted = serverFacade.encryptText(getSessionToken(), passwords[i]);
				if (!encrypted.isOk()) {
					// The first refusal stops the loop, and the encryption messages are carried
					// over to the returned response.
					Response<SslConfiguration> refused = new Response<>(copy);
					refused.addMessages(encrypted);
					return refused;
				}
				passwords[i] = encrypted.getBean();
			}
		}
		copy.setKeyStorePassword(passwords[0]);
		copy.setKeyManagerPassword(passwords[1]);
		copy.setTrustStorePassword(passwords[2]);
		return new Response<>(copy);
	}

	private void closeForms() {
		newFormOpen = false;
		editFormOpen = false;
		editedConfiguration = null;
	}

}
