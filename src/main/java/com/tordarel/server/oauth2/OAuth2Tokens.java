package com.tordarel.server.oauth2;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.tordarel.server.facade.api.exceptions.OAuth2TokensNotFoundException;
import com.tordarel.server.persistent.SmtpOAuth2Tokens;
import com.tordarel.server.security.SecureParamEncryptorManager;

import java.io.Serializable;
import java.time.Instant;
import java.util.Date;
import java.util.Properties;

/**
 * The tokens of an authorized OAuth2 connection: access and refresh token, expiry, and the
 * signature of the client configuration they were issued for. Stored in a sandbox file
 * (properties) or, for SMTP, in the database; the tokens are stored encrypted.
 */
public class OAuth2Tokens implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ACCESS_TOKEN = "accessToken";
	private static final String REFRESH_TOKEN = "refreshToken";
	private static final String EXPIRE_TIME = "expireTime";
	private static final String SIGNATURE = "connectionSignature";

	private final String accessToken;
	private final String refreshToken;
	private final Instant expireTime;
	private final String connectionSignature;

	public OAuth2Tokens(String accessToken, String refreshToken, Instant expireTime, String connectionSignature) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		// A null expiry becomes Instant.MAX, which means the token never expires.
		this.expireTime = expireTime != null ? expireTime : Instant.MAX;
		this.connectionSignature = connectionSignature;
	}

	/**
	 * @return the tokens of a token server's answer; without expires_in the token never expires
	 */
	public static OAuth2Tokens fromTokenResponse(TokenResponse response, OAuth2ClientConfig clientConfig) {
		Long expiresIn = response.getExpiresInSeconds();
		// For example, expires_in 3600 gives an expiry one hour from now.
		Instant expire = expiresIn == null ? Instant.MAX : Instant.now().plusSeconds(expiresIn);
		return new OAuth2Tokens(response.getAccessToken(), response.getRefreshToken(), expire, clientConfig.buildSignature());
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public Instant getExpireTime() {
		return expireTime;
	}

	public String getConnectionSignature() {
		return connectionSignature;
	}

	/** @return the tokens as properties, tokens encrypted */
	public Properties toProperties(SecureParamEncryptorManager encryptor) {
		Properties props = new Properties();
		if (accessToken != null) {
			props.setProperty(ACCESS_TOKEN, encryptor.encrypt(accessToken));
		}
		if (refreshToken != null) {
			props.setProperty(REFRESH_TOKEN, encryptor.encrypt(refreshToken));
		}
		// Written with Instant.toString so that fromProperties can read it back with
		// Instant.parse. Instant.MAX is written like any other expiry.
		props.setProperty(EXPIRE_TIME, expireTime.toString());
		if (connectionSignature != null) {
			props.setProperty(SIGNATURE, connectionSignature);
		}
		return props;
	}

	/**
	 * @throws OAuth2TokensNotFoundException when the properties hold no access token
	 */
	public static OAuth2Tokens fromProperties(Properties props, SecureParamEncryptorManager encryptor) throws OAuth2TokensNotFoundException {
		String access = props.getProperty(ACCESS_TOKEN);
		// Without an access token there are no usable tokens. A missing refresh token or expiry is
		// allowed.
		if (access == null) {
			throw new OAuth2TokensNotFoundException("The token file holds no access token");
		}
		String refresh = props.getProperty(REFRESH_TOKEN);
		String expire = props.getProperty(EXPIRE_TIME);
		return new OAuth2Tokens(encryptor.decrypt(access), refresh == null ? null : encryptor.decrypt(refresh),
				expire == null ? Instant.MAX : Instant.parse(expire), props.getProperty(SIGNATURE));
	}

	/**
	 * @return the database record of the SMTP connection's tokens; the record has no column for
	 *         the configuration signature, so it is kept with the access token, in front of it on a
	 *         line of its own, and both are encrypted together
	 */
	public SmtpOAuth2Tokens toSmtpOAuth2Tokens(SecureParamEncryptorManager encryptor) {
		SmtpOAuth2Tokens entity = new SmtpOAuth2Tokens();
		String signature = connectionSignature == null ? "" : connectionSignature;
		// Example: signature "s1" and token "t1" are encrypted together as "s1\nt1". The reader
		// splits at the first newline, so the signature must hold none. A null signature or token
		// comes back as an empty string, not as null.
		entity.setAccessToken(encryptor.encrypt(signature + "\n" + (accessToken == null ? "" : accessToken)));
		entity.setRefreshToken(refreshToken == null ? null : encryptor.encrypt(refreshToken));
		// Date.from throws for Instant.MAX because it is too large for a Date, so a token that
		// never expires is stored as a null column.
		entity.setExpiresAt(expireTime.equals(Instant.MAX) ? null : Date.from(expireTime));
		entity.setUpdated(new Date());
		return entity;
	}

	/** Reads a record written by toSmtpOAuth2Tokens. */
	public static OAuth2Tokens fromSmtpOAuth2Tokens(SmtpOAuth2Tokens entity, SecureParamEncryptorManager encryptor) {
		String signature = null;
		String access = null;
		if (entity.getAccessToken() != null) {
			String combined = encryptor.decrypt(entity.getAccessToken());
			int nl = combined.indexOf('\n');
			// Without a newline the whole text is the access token and there is no signature.
			signature = nl < 0 ? null : combined.substring(0, nl);
			access = nl < 0 ? combined : combined.substring(nl + 1);
		}
		return new OAuth2Tokens(access, entity.getRefreshToken() == null ? null : encryptor.decrypt(entity.getRefreshToken()),
				entity.getExpiresAt() == null ? Instant.MAX : entity.getExpiresAt().toInstant(), signature);
	}

	@Override
	public String toString() {
		// Token values are left out; only the expiry and whether a refresh token exists are shown.
		return "OAuth2Tokens[expires " + expireTime + ", refresh token " + (refreshToken != null) + "]";
	}
}
