package com.tordarel.server.web.gui;

import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Resource;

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
			sslConfigurations = list != null ? new ArrayList<>(list) : new ArrayList<>();
			sslConfigurations.sort(Comparator.comparing(SslConfiguration::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
		}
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
		return response.isOk() && Boolean.TRUE.equals(response.getBean());
	}

	// ---------------------------------------------------------------- new

	@Override
	public void actionDisplayNewForm() {
		closeForms();
		newFormOpen = true;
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
		Response<SslConfiguration> response = serverFacade.createSslConfiguration(getSessionToken(), editedConfiguration);
		messagesBean.addMessages(response);
		if (!response.isOk()) {
			messagesBean.setMessageLocation(NEW_SSL_MESSAGES_LOCATION);
			return null;
		}
		sslConfigurations = null;
		closeForms();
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
		editedConfiguration = detailConfiguration.createCopy();
		return null;
	}

	public String actionUpdate() {
		Response<SslConfiguration> response = serverFacade.updateSslConfiguration(getSessionToken(), editedConfiguration);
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
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, IN_USE_MSG_KEY));
			return null;
		}
		Response<SslConfiguration> response = serverFacade.deleteSslConfiguration(getSessionToken(), detailConfiguration);
		messagesBean.addMessages(response);
		if (response.isOk()) {
			if (getOperationHandler() != null) {
				getOperationHandler().onSslConfigurationDeleted(detailConfiguration);
			}
			sslConfigurations = null;
			actionCloseDetail();
		}
		return null;
	}

	private void closeForms() {
		newFormOpen = false;
		editFormOpen = false;
		editedConfiguration = null;
	}

}
