package com.tordarel.server.oauth2;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.jetel.oauth2.OAuth2Utils;
import org.jetel.oauth2.OAuth2Utils.OAuth2Provider;

/**
 * The client side settings of an OAuth2 connection, read from the connection's properties
 * (provider, clientId, clientSecret, scopes, tenantId, authorizationServerUrl, tokenServerUrl,
 * redirectUrl, usePKCE, promptConsent). The server URLs of a known provider default to the
 * provider's endpoints. Equal settings give equal configs, so a config is a cache key; the
 * authorization state (PKCE verifier of a running flow) takes no part in equality.
 */
public class OAuth2ClientConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private OAuth2Provider provider;
	private String clientId;
	private String clientSecret;
	private String scopes;
	private String tenantId;
	private String authorizationServerUrl;
	private String tokenServerUrl;
	private String redirectUrl;
	private boolean usePKCE;
	private boolean promptConsent;
	private String authorizationState;

	/**
	 * @param props the connection's properties
	 * @throws IllegalArgumentException for an unknown provider, or a generic provider without
	 *         server URLs
	 */
	public static OAuth2ClientConfig fromProperties(Properties props) {
		OAuth2ClientConfig config = new OAuth2ClientConfig();
		String providerText = props.getProperty("provider");
		// A missing or blank provider means GENERIC. An unrecognised label is rejected just below.
		OAuth2Provider provider = providerText == null || providerText.trim().isEmpty() ? OAuth2Provider.GENERIC
				: OAuth2Provider.valueOfLabel(providerText);
		if (provider == null) {
			throw new IllegalArgumentException("Unknown OAuth2 provider '" + providerText + "'");
		}
		config.provider = provider;
		config.clientId = trim(props.getProperty("clientId"));
		// Unlike the other values, the client secret is not trimmed, so surrounding spaces change
		// equality and the signature.
		config.clientSecret = props.getProperty("clientSecret");
		config.scopes = trim(props.getProperty("scopes"));
		config.tenantId = trim(props.getProperty("tenantId"));
		config.redirectUrl = trim(props.getProperty("redirectUrl"));
		// Only "true", in any case, enables PKCE; a missing value means false.
		config.usePKCE = Boolean.parseBoolean(trim(props.getProperty("usePKCE")));
		// promptConsent is on unless explicitly set to something other than "true".
		config.promptConsent = Boolean.parseBoolean(props.getProperty("promptConsent", "true").trim());
		config.authorizationServerUrl = trim(props.getProperty("authorizationServerUrl"));
		config.tokenServerUrl = trim(props.getProperty("tokenServerUrl"));
		// For a known provider, missing URLs are derived from the provider and the tenant; URLs
		// given explicitly are kept.
		if (!OAuth2Utils.isGenericProvider(provider)) {
			if (isEmpty(config.authorizationServerUrl)) {
				config.authorizationServerUrl = OAuth2Utils.generateDefaultAuthorizationServerUrl(provider, config.tenantId);
			}
			if (isEmpty(config.tokenServerUrl)) {
				config.tokenServerUrl = OAuth2Utils.generateDefaultTokenServerUrl(provider, config.tenantId);
			}
		} else if (isEmpty(config.authorizationServerUrl) || isEmpty(config.tokenServerUrl)) {
			throw new IllegalArgumentException("A generic OAuth2 provider needs the authorization server URL and the token server URL");
		}
		return config;
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * @return a digest of the settings that tokens depend on; tokens saved under another signature
	 *         belong to an older configuration
	 */
	public String buildSignature() {
		// Fields are joined by newlines, with null written as "null". Redirect URL, usePKCE and
		// promptConsent are left out, so changing them keeps the same signature.
		String text = String.join("\n", String.valueOf(provider), String.valueOf(clientId), String.valueOf(clientSecret),
				String.valueOf(scopes), String.valueOf(tenantId), String.valueOf(authorizationServerUrl), String.valueOf(tokenServerUrl));
		try {
			// The 32-byte SHA-256 digest always encodes to a 44-character Base64 string.
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support SHA-256, so this should not happen.
			throw new IllegalStateException(e);
		}
	}

	public OAuth2Provider getProvider() {
		return provider;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	/** @return the scopes, separated by spaces or commas in the properties */
	public List<String> getScopes() {
		List<String> result = new ArrayList<>();
		if (scopes != null) {
			// Example: ", openid,email  offline_access" gives [openid, email, offline_access]. The
			// empty element that split produces for a leading separator is skipped.
			for (String s : scopes.split("[\\s,]+")) {
				if (!s.isEmpty()) {
					result.add(s);
				}
			}
		}
		return result;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAuthorizationServerUrl() {
		return authorizationServerUrl;
	}

	public String getTokenServerUrl() {
		return tokenServerUrl;
	}

	/** @return the configured redirect URL, null for the server's default */
	public String getRedirectUrl() {
		return redirectUrl;
	}

	public boolean isUsePKCE() {
		return usePKCE;
	}

	public boolean isPromptConsent() {
		return promptConsent;
	}

	/** @return the PKCE verifier of the running authorization flow, or null */
	public String getAuthorizationState() {
		return authorizationState;
	}

	public void setAuthorizationState(String authorizationState) {
		this.authorizationState = authorizationState;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof OAuth2ClientConfig)) {
			return false;
		}
		OAuth2ClientConfig o = (OAuth2ClientConfig) obj;
		// Compares every setting except authorizationState. hashCode uses the same fields, so the
		// two must change together.
		return provider == o.provider && Objects.equals(clientId, o.clientId) && Objects.equals(clientSecret, o.clientSecret)
				&& Objects.equals(scopes, o.scopes) && Objects.equals(tenantId, o.tenantId)
				&& Objects.equals(authorizationServerUrl, o.authorizationServerUrl) && Objects.equals(tokenServerUrl, o.tokenServerUrl)
				&& Objects.equals(redirectUrl, o.redirectUrl) && usePKCE == o.usePKCE && promptConsent == o.promptConsent;
	}

	@Override
	public int hashCode() {
		return Objects.hash(provider, clientId, clientSecret, scopes, tenantId, authorizationServerUrl, tokenServerUrl, redirectUrl, usePKCE, promptConsent);
	}

	@Override
	public String toString() {
		// The client secret is not part of the text.
		return "OAuth2ClientConfig[" + provider + ", clientId=" + clientId + ", scopes=" + scopes + "]";
	}
}
