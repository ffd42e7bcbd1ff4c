package com.tordarel.server.dao;

import com.tordarel.server.persistent.SmtpOAuth2Tokens;

import java.util.Date;
import java.util.List;

/**
 * DAO of the OAuth2 tokens of the SMTP server; there is at most one row.
 */
public class SmtpOAuth2TokensDao extends AbstractDao<SmtpOAuth2Tokens> {

	/**
	 * @return the stored tokens, or null when there are none
	 */
	public SmtpOAuth2Tokens load() {
		// If several rows exist, the one with the lowest id is returned.
		List<SmtpOAuth2Tokens> result = list("SELECT t FROM SmtpOAuth2Tokens t ORDER BY t.id", null, -1, 1);
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * Stores the tokens, replacing the stored ones.
	 * @return the stored tokens
	 */
	public SmtpOAuth2Tokens save(SmtpOAuth2Tokens tokens) {
		// The time is set on the passed object first, so it reaches both a created row and an
		// updated one.
		tokens.setUpdated(new Date());
		SmtpOAuth2Tokens stored = load();
		if (stored == null) {
			return create(tokens);
		}
		// Values are copied onto the stored row so that it keeps its id. The passed object is only
		// persisted when no row exists.
		stored.setAccessToken(tokens.getAccessToken());
		stored.setRefreshToken(tokens.getRefreshToken());
		stored.setExpiresAt(tokens.getExpiresAt());
		stored.setUpdated(tokens.getUpdated());
		return update(stored);
	}
}
