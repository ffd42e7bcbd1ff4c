// Stand-in for the ETL engine's authorisation state of an OAuth2 connection.
package org.jetel.exception;

import java.io.Serializable;
import java.time.Instant;

public class OAuth2ConnectionStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean authorized;
	private Instant expirationTime;
	private boolean refreshTokenAvailable;

	public boolean isAuthorized() {
		return authorized;
	}

	public void setAuthorized(boolean authorized) {
		this.authorized = authorized;
	}

	public Instant getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(Instant expirationTime) {
		this.expirationTime = expirationTime;
	}

	public boolean isRefreshTokenAvailable() {
		return refreshTokenAvailable;
	}

	public void setRefreshTokenAvailable(boolean refreshTokenAvailable) {
		this.refreshTokenAvailable = refreshTokenAvailable;
	}
}
