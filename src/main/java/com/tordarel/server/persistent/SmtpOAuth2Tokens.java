/*
 * Persists the SMTP OAuth2 access and refresh tokens with their expiry and update times. Equals
 * and hashCode follow the generated id, isIdentic compares all four values, and toString shows
 * only the id, so the tokens stay out of its text.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * OAuth2 tokens of the SMTP server used for sending e-mail; there is at most one row.
 */
@Entity
@Table(name = "smtp_oauth2_tokens")
public class SmtpOAuth2Tokens implements CopySupport<SmtpOAuth2Tokens>, IdentitySupport.IdentityTestSupport, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	/**
	 * Each token column holds up to 4000 characters.
	 */
	@Column(name = "access_token", length = 4000)
	private String accessToken;

	@Column(name = "refresh_token", length = 4000)
	private String refreshToken;

	/**
	 * Stored as a full timestamp, date and time.
	 */
	@Column(name = "expires_at")
	@Temporal(TemporalType.TIMESTAMP)
	private Date expiresAt;

	@Column(name = "updated")
	@Temporal(TemporalType.TIMESTAMP)
	private Date updated;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public Date getExpiresAt() {
		return expiresAt;
	}

	public void setExpiresAt(Date expiresAt) {
		this.expiresAt = expiresAt;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	@Override
	public SmtpOAuth2Tokens createCopy() {
		try {
			// Shallow clone: the strings are immutable, but expiresAt and updated are shared Date
			// objects, so changing one in place changes both instances.
			return (SmtpOAuth2Tokens) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof SmtpOAuth2Tokens)) {
			return false;
		}
		SmtpOAuth2Tokens other = (SmtpOAuth2Tokens) obj;
		// Includes both dates, so the same tokens with a newer update time no longer match.
		return IdentitySupport.areIdentic(accessToken, other.accessToken)
				&& IdentitySupport.areIdentic(refreshToken, other.refreshToken)
				&& IdentitySupport.areIdentic(expiresAt, other.expiresAt)
				&& IdentitySupport.areIdentic(updated, other.updated);
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		// Two unsaved rows both have id 0 and compare equal.
		return id == ((SmtpOAuth2Tokens) obj).id;
	}

	@Override
	public String toString() {
		return "SmtpOAuth2Tokens#" + id;
	}
}
