// Stand-in for the ETL engine's secret manager settings.
package org.jetel.graph.runtime.secrets;

public final class SecretManagerUtils {

	private SecretManagerUtils() {
	}

	/** Settings of secret managers; encrypted ones hold credentials and are stored encrypted. */
	public enum PropertyKey {
		VAULT_URL(false),
		TENANT_ID(false),
		CLIENT_ID(false),
		CLIENT_SECRET(true),
		REGION(false),
		ACCESS_KEY_ID(false),
		SECRET_ACCESS_KEY(true);

		private final boolean encrypted;

		PropertyKey(boolean encrypted) {
			this.encrypted = encrypted;
		}

		public boolean isEncrypted() {
			return encrypted;
		}
	}
}
