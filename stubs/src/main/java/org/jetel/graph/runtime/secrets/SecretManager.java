// Stand-in for the ETL engine's secret manager: gives secrets by name.
package org.jetel.graph.runtime.secrets;

public interface SecretManager {

	/** The secret of the given name; null when the manager has none of that name. */
	Secret getSecret(String name);

	/** Checks the manager's settings; throws when they are not usable. */
	void validate();
}
