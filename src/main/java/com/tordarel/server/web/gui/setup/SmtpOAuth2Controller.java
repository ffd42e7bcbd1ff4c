package com.tordarel.server.web.gui.setup;

import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.ConfigurationService;
import com.tordarel.server.oauth2.OAuth2ConfigChecker;
import com.tordarel.server.web.gui.BaseController;
import com.tordarel.server.web.gui.LoginController;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.jetel.exception.OAuth2ConnectionStatus;
import org.jetel.oauth2.OAuth2Utils;
import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.PrimeFaces;

/**
 * Controller for the OAuth 2.0 settings form fields of the SMTP configuration.
 */
public class SmtpOAuth2Controller extends BaseController {

	public static final String SMTP_HOST = "smtp.office365.com";
	public static final String OUTLOOK_SEND_SCOPE = "https://outlook.office.com/SMTP.Send";

	private transient SetupController setupController;
	private transient ConfigurationService configurationManager;


	// Private properties for storing config values, to be accessed
	// through getters and setters

	private OAuth2Utils.OAuth2Provider provider;
	private String clientId;
	private String clientSecret;
	private String scopes;
	private String tenantId;
	private boolean usePKCE;
	private boolean promptConsent;
	private String authorizationServerUrl;
	private String tokenServerUrl;
	private String redirectUrl;

	private OAuth2ConnectionStatus connectionStatus;

	private boolean pollActive = false;
	private long pollStartNanos = 0L;

	// --------------------------------------------------------------------------
	// Load/Save
	// --------------------------------------------------------------------------

	/**
	 * Loads the OAuth2 settings from the provided properties and sets them as
	 * private properties of this controller.
	 *
	 * @param config not used
	 * @param clover properties containing the OAuth2 settings
	 */
	void loadConfiguration(Map<String, String> config, Map<String, String> clover) {
		setProvider(OAuth2Utils.OAuth2Provider.valueOfLabel(clover.get("clover.smtp.oauth2.provider")));
		setClientId(clover.get("clover.smtp.oauth2.clientId"));
		setClientSecret(clover.get("clover.smtp.oauth2.clientSecret"));
		setScopes(clover.get("clover.smtp.oauth2.scopes"));
		setTenantId(clover.get("clover.smtp.oauth2.tenantId"));
		setUsePKCE(Boolean.parseBoolean(clover.getOrDefault("clover.smtp.oauth2.usePKCE", "false")));
		setPromptConsent(Boolean.parseBoolean(clover.getOrDefault("clover.smtp.oauth2.promptConsent", "true")));
		setAuthorizationServerUrl(clover.get("clover.smtp.oauth2.authorizationServerUrl"));
		setTokenServerUrl(clover.get("clover.smtp.oauth2.tokenServerUrl"));
		setRedirectUrl(clover.get("clover.smtp.oauth2.redirectUrl"));

		// Check if the connection is still authorized
		if (isAuthUrlAvailable()) {
			checkAuthorization();
		} else {
			connectionStatus = null;
		}
	}

	/**
	 * @return OAuth2 configuration as a Map of String-String pairs.
	 */
	Map<String, String> getConfigProperties() {
		Map<String, String> props = new LinkedHashMap<>();

		// provider is dereferenced without a null check, so this must only be called once a
		// provider is set; a null provider throws NullPointerException here.
		props.put("clover.smtp.oauth2.provider",        provider.toString());
		props.put("clover.smtp.oauth2.clientId",       clientId);
		props.put("clover.smtp.oauth2.clientSecret",   clientSecret);
		props.put("clover.smtp.oauth2.scopes",          scopes);
		props.put("clover.smtp.oauth2.usePKCE",        Boolean.toString(usePKCE));
		props.put("clover.smtp.oauth2.promptConsent",  Boolean.toString(promptConsent));

		// The tenant ID is stored only for Azure, so switching to another provider drops a
		// leftover tenant ID from the saved configuration.
		if (provider == OAuth2Utils.OAuth2Provider.AZURE && !UnicodeBlanks.isBlank(tenantId)) {
			props.put("clover.smtp.oauth2.tenantId",   tenantId);
		}
		if (!UnicodeBlanks.isBlank(authorizationServerUrl)) {
			props.put("clover.smtp.oauth2.authorizationServerUrl",   authorizationServerUrl);
		}
		if (!UnicodeBlanks.isBlank(tokenServerUrl)) {
			props.put("clover.smtp.oauth2.tokenServerUrl",        tokenServerUrl);
		}
		if (!UnicodeBlanks.isBlank(redirectUrl)) {
			props.put("clover.smtp.oauth2.redirectUrl",        redirectUrl);
		}

		return props;
	}

	/**
	 * Returns the current configuration (possibly unsaved) in the form of
	 * Properties object (String-Object pairs).
	 *
	 * @return OAuth2 configuration properties
	 */
	private Properties buildOAuth2Properties() {
		Properties props = new Properties();

		props.put("provider",   provider.name());
		props.put("clientId",       clientId);
		props.put("clientSecret",   clientSecret);
		props.put("scopes",          scopes);
		props.put("usePKCE",        Boolean.toString(usePKCE));
		props.put("promptConsent",  Boolean.toString(promptConsent));

		// Unlike the saved configuration, this puts tenantId for Azure even when blank; Properties
		// rejects null values, so a null tenantId here throws NullPointerException.
		if (provider == OAuth2Utils.OAuth2Provider.AZURE) {
			props.put("tenantId",   tenantId);
		}
		if (!UnicodeBlanks.isBlank(authorizationServerUrl)) {
			props.put("authorizationServerUrl",   authorizationServerUrl);
		}
		if (!UnicodeBlanks.isBlank(tokenServerUrl)) {
			props.put("tokenServerUrl",        tokenServerUrl);
		}
		if (!UnicodeBlanks.isBlank(redirectUrl)) {
			props.put("redirectUrl",        redirectUrl);
		}

		return props;
	}

	/**
	 * Validates OAuth2 fields.
	 *
	 * @param messages list of messages to add validation messages to
	 * @return true if the fields are valid, false otherwise
	 */
	public boolean validateFields(List<Message> messages) {

		Response resp = new OAuth2ConfigChecker.OAuth2ConfigBuilder()
				.setClientId(clientId)
				.setClientSecret(clientSecret)
				.setScopes(scopes)
				.setTenantId(tenantId)
				.build().checkConfig();

		if (resp.isOk()) {
			return true;
		} else {
			messages.addAll(resp.getMessages());
			return false;
		}
	}

	/**
	 * @return true if the provider is set and all required fields are non-empty,
	 *         false otherwise
	 */
	public boolean isAuthUrlAvailable() {
		if (provider == null) {
			return false;
		}

		// All three must be non-blank for every provider; the provider-specific requirements are
		// checked after this.
		if (UnicodeBlanks.isBlank(clientId) || UnicodeBlanks.isBlank(clientSecret) || UnicodeBlanks.isBlank(scopes)) {
				return false;
		}

		// Generic provider requires authorization server URL, Azure requires tenant ID
		if (provider == OAuth2Utils.OAuth2Provider.GENERIC && UnicodeBlanks.isBlank(authorizationServerUrl)) {
			return false;
		} else if (provider == OAuth2Utils.OAuth2Provider.AZURE && UnicodeBlanks.isBlank(tenantId)) {
			return false;
		}

		return true;
	}

	/**
	 * Checks the authorization status of the connection on the server side.
	 *
	 * @return true if the connection is already authorized, false otherwise
	 */
	private boolean checkAuthorization() {
		try {
			Response<OAuth2ConnectionStatus> resp = serverFacade.isOAuth2ConnectionAuthorized(
					loginController.getSessionToken(), "server://smtp", buildOAuth2Properties());
			if (resp.isOk()) {
				connectionStatus = resp.getBean();
				// A successful response replaces connectionStatus, so isOAuth2ConnectionAuthorized
				// reflects the latest server answer.
				return connectionStatus.isAuthorized();

			} else {
				connectionStatus = null;
				messagesBean.addMessages(resp.getMessages());
				return false;
			}
		} catch (RuntimeException e) {
			// Exceptions leave connectionStatus unchanged, so an earlier status stays visible
			// after a failed check.
			messagesBean.addMessage(e);
			return false;
		}
	}

	// --------------------------------------------------------------------------
	// Authorization functions:
	//   - Starting and stopping the authorization process
	//   - Polling the status of the authorization process
	// --------------------------------------------------------------------------

	/**
	 * @return true if the SMTP connection is already authorized, false otherwise
	 */
	public boolean isOAuth2ConnectionAuthorized() {
		return connectionStatus != null && connectionStatus.isAuthorized();
	}

	/**
	 * @return true if polling of the authorization status is active at the time of the call
	 */
	public boolean isOAuth2PollEnabled() {
		return pollActive;
	}

	/**
	 * Generates OAuth 2 authorization URL, opens it in a new browser window
	 * and starts polling for the authorization status.
	 */
	public void startOAuth2Authorization() {
		try {
			Response<String> resp = serverFacade.generateOAuth2AuthorizationUrl(
					loginController.getSessionToken(), "server://smtp", buildOAuth2Properties());

			if (resp.isOk()) {
				String url = resp.getBean();
				// Escape the URL so it cannot break out of the JavaScript string literal
				String escapedUrl = url == null ? null : url.replace("\\", "\\\\").replace("'", "\\'");

				// The start time is taken before enabling polling so
				// refreshOAuth2AuthorizationStatus never measures the timeout from a stale value.
				pollStartNanos = System.nanoTime();
				pollActive = true;
				// If the server returns a null URL, the script opens the literal text "null".
				PrimeFaces.current().executeScript("window.open('" + escapedUrl + "', '_blank')");

			} else {
				pollStartNanos = 0L;
				pollActive = false;
				messagesBean.addMessages(resp.getMessages());
			}
		} catch (RuntimeException e) {
			messagesBean.addMessage(e);
		}
	}

	/**
	 * Stops polling for the authorization status.
	 */
	public void stopOAuth2Authorization() {
		pollStartNanos = 0L;
		pollActive = false;
	}

	/**
	 * Checks the authorization status while polling is active. Polling stops
	 * after a timeout, when the configuration is incomplete, or when the
	 * connection gets authorized.
	 */
	public void refreshOAuth2AuthorizationStatus() {
		if (!pollActive) {
			return;
		}

		// nanoTime differences stay correct across wrap-around, so the elapsed time is measured
		// this way rather than with wall-clock time.
		long time = System.nanoTime() - pollStartNanos;
		// Polling gives up 10 minutes after the authorization window was opened.
		if (time > TimeUnit.MINUTES.toNanos(10)) {
			stopOAuth2Authorization();
			return;
		}

		// If the user edits the form into an incomplete state while polling, polling stops instead
		// of sending requests that cannot succeed.
		if (!isAuthUrlAvailable()) {
			stopOAuth2Authorization();
			return;
		}

		if (checkAuthorization()) {
			// Authorization was successful, stop polling for status
			stopOAuth2Authorization();
			// The SMTP category status is rechecked and reloaded so the setup page shows the new
			// authorized state without a manual reload.
			configurationManager.getCategory(ConfigurationCategoryType.SMTP).checkStatus();
			setupController.reloadCategoryStatus(ConfigurationCategoryType.SMTP);
		}
	}

	// --------------------------------------------------------------------------
	// Getters/setters
	// --------------------------------------------------------------------------

	public void setProvider(OAuth2Utils.OAuth2Provider provider) {
		this.provider = provider;
	}

	/**
	 * Called when provider is changed. Pre-fills the scopes on provider change,
	 * and checks OAuth configuration for completeness.
	 */
	public void onProviderChange() {
		// Set provider-specific default scope
		switch (provider) {
		case AZURE:
			if (UnicodeBlanks.isBlank(scopes)) {
				setScopes(OUTLOOK_SEND_SCOPE);
			}
			break;
		default:
			// Only the Outlook default is cleared when leaving Azure, so scopes the user typed are
			// kept.
			if (scopes != null && scopes.equals(OUTLOOK_SEND_SCOPE)) {
				setScopes(null);
			}
			break;
		}

		if (isAuthUrlAvailable()) {
			checkAuthorization();
		} else {
			connectionStatus = null;
		}
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getScopes() {
		return scopes;
	}

	public void setScopes(String scopes) {
		this.scopes = scopes;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public boolean isUsePKCE() {
		return usePKCE;
	}

	public void setUsePKCE(boolean usePKCE) {
		this.usePKCE = usePKCE;
	}

	public boolean isPromptConsent() {
		return promptConsent;
	}

	public void setPromptConsent(boolean promptConsent) {
		this.promptConsent = promptConsent;
	}

	public String getAuthorizationServerUrl() {
		return authorizationServerUrl;
	}

	public void setAuthorizationServerUrl(String authorizationServerUrl) {
		this.authorizationServerUrl = authorizationServerUrl;
	}

	public String getAuthorizationServerUrlPlaceholder() {
		// Non-generic providers get a default URL shown as a hint; the generic provider has no
		// default, so the field stays empty.
		if (!OAuth2Utils.isGenericProvider(provider)) {
			return OAuth2Utils.generateDefaultAuthorizationServerUrl(provider, tenantId);
		}
		return null;
	}

	public String getTokenServerUrl() {
		return tokenServerUrl;
	}

	public void setTokenServerUrl(String tokenServerUrl) {
		this.tokenServerUrl = tokenServerUrl;
	}

	public String getTokenServerUrlPlaceholder() {
		if (!OAuth2Utils.isGenericProvider(provider)) {
			return OAuth2Utils.generateDefaultTokenServerUrl(provider, tenantId);
		}
		return null;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	/**
	 * Called on each render of the field, so every call is a server request; failures show no
	 * placeholder rather than an error page.
	 */
	public String getRedirectUrlPlaceholder() {
		try {
			Response<String> resp = serverFacade.generateOAuth2DefaultRedirectUrl(loginController.getSessionToken());
			if (!resp.isOk()) {
				return null;
			}
			return resp.getBean();
		} catch (RuntimeException e) {
			messagesBean.addMessage(e);
			return null;
		}
	}

	// --------------------------------------------------------------------------
	// Dependency injection
	// --------------------------------------------------------------------------

	@Resource
	public void setConfigurationManager(ConfigurationService configurationManager) {
		this.configurationManager = configurationManager;
	}

	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	@Resource
	public void setSetupController(SetupController setupController) {
		this.setupController = setupController;
	}
}
