// Stand-in for the ETL engine's description of one configurable property of a plugin element (connection, sequence,
// lookup table, dictionary type) as declared by its plugin.
package org.jetel.data;

public interface IPluginProperty {

	String getName();

	String getDisplayName();

	String getDefaultValue();

	boolean isSecret();

	boolean isConfigPath();
}
