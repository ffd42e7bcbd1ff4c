// Stand-in for the ETL engine's secret read from a secret manager: name, value, whether it is enabled and when it expires.
package org.jetel.graph.runtime.secrets;

import java.io.Serializable;
import java.time.Instant;
import java.util.Optional;

public class Secret implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;
	private final boolean enabled;
	private final Instant expiresOn;

	public Secret(String name, String value, boolean enabled, Instant expiresOn) {
		this.name = name;
		this.value = value;
		this.enabled = enabled;
		this.expiresOn = expiresOn;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Optional<Instant> getExpiresOn() {
		return Optional.ofNullable(expiresOn);
	}

	/** Enabled and not expired. */
	public boolean isValid() {
		return enabled && (expiresOn == null || Instant.now().isBefore(expiresOn));
	}

	@Override
	public String toString() {
		return "Secret[" + name + "]";
	}
}
