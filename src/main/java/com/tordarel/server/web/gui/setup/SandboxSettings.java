/*
 * Backs the sandbox page of the setup GUI, editing the sandboxes home and, on a cluster, the local
 * and partitioned sandbox homes. init seeds the fields from the default properties, and
 * applySettings then sets them from the effective properties. Saving writes only values that are
 * non-blank and differ from the defaults, as SANDBOX category properties through SetupController.
 * Before a normal save, each non-blank path is resolved with PropertyResolver against the server's
 * config properties and checked for writability by SandboxConfiguration.
 */
package com.tordarel.server.web.gui.setup;

import com.tordarel.server.config.CommentedProperty;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.sandbox.SandboxConfiguration;
import com.tordarel.server.utils.PropertyResolver;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.web.gui.BaseController;
import com.tordarel.server.web.gui.GuiUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;
import javax.faces.event.ValueChangeEvent;

import org.jetel.util.string.UnicodeBlanks;

public class SandboxSettings extends BaseController implements SetupPage {

	private static final long serialVersionUID = 1L;

	private static final String VIEW_PATH = "/WEB-INF/gui_includes/setup/pages/sandbox_page.xml";

	private transient ServerConfiguration configuration;
	private SetupController setupController;

	private String sandboxHome;
	private String localSandboxHome;
	private String partitionedSandboxHome;
	
	/**
	 * Defaults are set first, then loadSettings replaces each field with the effective property
	 * value, which is null when the key is absent.
	 */
	public void init() {
		setSandboxHome(getDefaultSandboxHome());
		setLocalSandboxHome(getDefaultLocalSandboxHome());
		setPartitionedSandboxHome(getDefaultPartitionedSandboxHome());
		loadSettings();
	}
	
	/**
	 * A value equal to its default is omitted; for example, a sandboxes home left at the default
	 * value produces no property at all.
	 */
	private List<CommentedProperty> buildSettingsProperties() {
		final List<CommentedProperty> list = new ArrayList<CommentedProperty>();
		if (!UnicodeBlanks.isBlank(sandboxHome) && !getDefaultSandboxHome().equals(sandboxHome)) {
			list.add(new CommentedProperty("sandboxes.home", sandboxHome));
		}
		// Local and partitioned homes are written only on a cluster; on a standalone server they
		// are never sent.
		if (serverFacade.isCluster()) {
			if (!UnicodeBlanks.isBlank(localSandboxHome) && !getDefaultLocalSandboxHome().equals(localSandboxHome)) {
				list.add(new CommentedProperty("sandboxes.home.local", localSandboxHome));
			}
			if (!UnicodeBlanks.isBlank(partitionedSandboxHome) && !getDefaultPartitionedSandboxHome().equals(partitionedSandboxHome)) {
				list.add(new CommentedProperty("sandboxes.home.partitioned", partitionedSandboxHome));
			}
		}
		return list;
	}
	
	private void applySettings(Map<String, String> userProperties, Map<String, String> properties) {
		setSandboxHome(properties.get("sandboxes.home"));
		setLocalSandboxHome(properties.get("sandboxes.home.local"));
		setPartitionedSandboxHome(properties.get("sandboxes.home.partitioned"));
	}
	
	@Override
	public ConfigurationCategoryType getType() {
		return ConfigurationCategoryType.SANDBOX;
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
	 * Reloads all settings from user props / properties.
	 * @return null
	 */
	public String reload() {
		// Re-reads the configuration and clears the pending flag, dropping any unsaved edits.
		loadSettings();
		setupController.clearCategoryPending(getType());
		return null;
	}

	/**
	 * Saves only if there are no errors (similar to validate)
	 * @return null
	 */
	public String save() {
		final List<Message> messages = new ArrayList<Message>();
		final boolean valid = checkPaths(false, messages);
		if (valid) {
			saveSettings();
		} else {
			// Flags the request as an invalid page and shows the collected path errors instead of
			// saving.
			FacesContext.getCurrentInstance().getExternalContext().getRequestMap().put(SetupPage.KEY_INVALID_PAGE, Boolean.TRUE);
			messagesBean.addMessages(messages);
		}
		return null;
	}
	
	/**
	 * Saves the settings without any validation
	 * @return null
	 */
	public String saveForce() {
		saveSettings();
		return null;
	}
	
	/**
	 * Validates the paths and shows the resulting messages.
	 * @return null
	 */
	public String validateSandboxPaths() {
		final List<Message> messages = new ArrayList<Message>();
		checkPaths(true, messages);
		messagesBean.addMessages(messages);
		return null;
	}
	
	public void onValueChange(ValueChangeEvent event) {
		if (!GuiUtils.isActualChange(event)) {
			return;
		}
		setupController.markCategoryPending(getType());
	}

	private void saveSettings() {
		if (setupController.updateCategory(getType(), buildSettingsProperties())) {
			setupController.clearCategoryPending(getType());
		}
	}
	
	/**
	 * Uses the non-short-circuit "&" so every non-blank path is checked and its messages
	 * collected, even after an earlier path fails.
	 */
	private boolean checkPaths(boolean providePathValidationFeedback, List<Message> messages) {
		boolean noError = true;
		if (!UnicodeBlanks.isBlank(sandboxHome)) {
			final String resolved = resolve(sandboxHome);
			noError = noError & validateSandbox(new File(resolved), providePathValidationFeedback, messages);
		}
		if (serverFacade.isCluster()) {
			if (!UnicodeBlanks.isBlank(localSandboxHome)) {
				final String resolved = resolve(localSandboxHome);
				noError = noError & validateSandbox(new File(resolved), providePathValidationFeedback, messages);
			}
			if (!UnicodeBlanks.isBlank(partitionedSandboxHome)) {
				final String resolved = resolve(partitionedSandboxHome);
				noError = noError & validateSandbox(new File(resolved), providePathValidationFeedback, messages);
			}
		}
		return noError;
	}

	private boolean validateSandbox(File sandbox, boolean providePathValidationFeedback, List<Message> messages) {
		// Messages are collected whatever the feedback flag; the flag is passed on to
		// SandboxConfiguration, and only an ok response type counts as valid.
		final Response boolResp = SandboxConfiguration.checkPathWritable(sandbox.toPath(), providePathValidationFeedback);
		messages.addAll(boolResp.getMessages());
		return boolResp.getType() == Response.ResponseType.ok;
	}
	
	/**
	 * The user data home from the configuration, with slashes normalized by Utils.convertSlashes.
	 */
	public String getUserHome() {
		return Utils.convertSlashes(configuration.getProperty("user.data.home"));
	}

	private String getDefaultSandboxHome() {
		return configuration.getDefaultProperties().get("sandboxes.home");
	}

	private String getDefaultLocalSandboxHome() {
		return configuration.getDefaultProperties().get("sandboxes.home.local");
	}

	private String getDefaultPartitionedSandboxHome() {
		return configuration.getDefaultProperties().get("sandboxes.home.partitioned");
	}
	
	/**
	 * Null stays null. A new resolver is built on each call from the current config properties, so
	 * placeholders always resolve against the latest values.
	 */
	private String resolve(String property) {
		if (property == null) {
			return null;
		}
		final PropertyResolver resolver = new PropertyResolver(serverFacade.getConfigProperties());
		return Utils.convertSlashes(resolver.resolve(property));
	}
	
	private void loadSettings() {
		applySettings(configuration.getUserProperties(), configuration.getProperties());
	}
	
	public boolean isCluster() {
		return serverFacade.isCluster();
	}

	public String getSandboxHome() {
		return sandboxHome;
	}

	/**
	 * Resolved forms of the three homes, used for display; each returns null when its field is
	 * null.
	 */
	public String getResolvedSandboxHome() {
		return resolve(getSandboxHome());
	}

	public String getResolvedLocalSandboxHome() {
		return resolve(getLocalSandboxHome());
	}

	public String getResolvedPartitionedSandboxHome() {
		return resolve(getPartitionedSandboxHome());
	}

	public void setSandboxHome(String sandboxHome) {
		this.sandboxHome = sandboxHome;
	}

	public String getLocalSandboxHome() {
		return localSandboxHome;
	}

	public void setLocalSandboxHome(String localSandboxHome) {
		this.localSandboxHome = localSandboxHome;
	}

	public String getPartitionedSandboxHome() {
		return partitionedSandboxHome;
	}

	public void setPartitionedSandboxHome(String partitionedSandboxHome) {
		this.partitionedSandboxHome = partitionedSandboxHome;
	}

	/**
	 * Injected configuration; init reads defaults from it, so it must be set first.
	 */
	@Resource
	public void setCloverConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setSetupController(SetupController setupController) {
		this.setupController = setupController;
	}
}
