// Stand-in for the ETL engine's OAuth2 helpers: well-known providers and their endpoints, and PKCE (RFC 7636) values.
package org.jetel.oauth2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

public final class OAuth2Utils {

	private static final SecureRandom RANDOM = new SecureRandom();

	public enum OAuth2Provider {
		GENERIC("Generic", null, null, false),
		GOOGLE("Google", "https://accounts.google.com/o/oauth2/v2/auth", "https://oauth2.googleapis.com/token", false),
		AZURE("Azure", "https://login.microsoftonline.com/{tenant}/oauth2/v2.0/authorize",
				"https://login.microsoftonline.com/{tenant}/oauth2/v2.0/token", false),
		DROPBOX("Dropbox", "https://www.dropbox.com/oauth2/authorize", "https://api.dropboxapi.com/oauth2/token", true);

		private final String label;
		private final String authorizationServerUrl;
		private final String tokenServerUrl;
		private final boolean basicAuthentication;

		OAuth2Provider(String label, String authorizationServerUrl, String tokenServerUrl, boolean basicAuthentication) {
			this.label = label;
			this.authorizationServerUrl = authorizationServerUrl;
			this.tokenServerUrl = tokenServerUrl;
			this.basicAuthentication = basicAuthentication;
		}

		public String getLabel() {
			return label;
		}

		/** The provider of a label (or name), ignoring case; null when none matches. */
		public static OAuth2Provider valueOfLabel(String label) {
			if (label == null) {
				return null;
			}
			for (OAuth2Provider provider : values()) {
				if (provider.label.equalsIgnoreCase(label.trim()) || provider.name().equalsIgnoreCase(label.trim())) {
					return provider;
				}
			}
			return null;
		}
	}

	private OAuth2Utils() {
	}

	public static boolean isGenericProvider(OAuth2Provider provider) {
		return provider == null || provider == OAuth2Provider.GENERIC;
	}

	/** Whether the token endpoint expects the client credentials as HTTP Basic authentication. */
	public static boolean useBasicAuthentication(OAuth2Provider provider) {
		return provider != null && provider.basicAuthentication;
	}

	private static String endpoint(String template, OAuth2Provider provider, String tenantId) {
		if (template == null) {
			throw new IllegalArgumentException("Provider " + provider + " has no default endpoint");
		}
		String tenant = tenantId == null || tenantId.trim().isEmpty() ? "common" : tenantId.trim();
		return template.replace("{tenant}", tenant);
	}

	public static String generateDefaultAuthorizationServerUrl(OAuth2Provider provider, String tenantId) {
		return endpoint(provider.authorizationServerUrl, provider, tenantId);
	}

	public static String generateDefaultTokenServerUrl(OAuth2Provider provider, String tenantId) {
		return endpoint(provider.tokenServerUrl, provider, tenantId);
	}

	/** A random PKCE code verifier: 64 characters of URL-safe Base64. */
	public static String generatePKCEVerifier() {
		byte[] bytes = new byte[48];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/** The S256 code challenge of a verifier: BASE64URL(SHA-256(verifier)). */
	public static String generatePKCEChallenge(String verifier) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}
}
