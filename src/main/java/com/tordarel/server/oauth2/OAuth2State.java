package com.tordarel.server.oauth2;

import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.security.SecureParamEncryptorManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * The "state" of an OAuth2 authorization request: the connection reference and the redirect URL,
 * with a random nonce, encrypted so the authorization server hands back something only this
 * server can read. The text is URL-safe.
 */
public final class OAuth2State {

	private static final char SEPARATOR = '\n';

	private final String state;
	private final String redirectUrl;

	private OAuth2State(String state, String redirectUrl) {
		this.state = state;
		this.redirectUrl = redirectUrl;
	}

	/**
	 * @param connectionReference the connection being authorized
	 * @return the encrypted, URL-safe state text
	 */
	public static String create(String connectionReference, String redirectUrl, SecureParamEncryptorManager encryptor) {
		// The random UUID in front makes each state unique, even for the same connection and URL.
		// load splits at the first two newlines, so the connection reference must hold no newline;
		// the redirect URL may hold some, as it takes the rest.
		String plain = UUID.randomUUID() + String.valueOf(SEPARATOR) + connectionReference + SEPARATOR + redirectUrl;
		String encrypted = encryptor.encrypt(plain);
		// The encrypted text is Base64-encoded, URL-safe and without padding, so it can go into a
		// query parameter as is.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(encrypted.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @throws CloverServerException when the text is not a state made by this server
	 */
	public static OAuth2State load(String stateText, SecureParamEncryptorManager encryptor) {
		String plain;
		try {
			plain = encryptor.decrypt(new String(Base64.getUrlDecoder().decode(stateText), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			throw new CloverServerException("Invalid OAuth2 state", e);
		}
		int first = plain.indexOf(SEPARATOR);
		int second = first < 0 ? -1 : plain.indexOf(SEPARATOR, first + 1);
		// Fewer than two separators means the text was not made by create.
		if (second < 0) {
			throw new CloverServerException("Invalid OAuth2 state");
		}
		// The nonce before the first separator is dropped.
		return new OAuth2State(plain.substring(first + 1, second), plain.substring(second + 1));
	}

	/** @return the connection reference */
	public String getState() {
		return state;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}
}
