// Stand-in for the ETL engine's description of a connection type contributed by a plugin.
package org.jetel.database;

import org.jetel.plugin.Extension;
import org.jetel.plugin.PluginElementDescription;

public class ConnectionDescription extends PluginElementDescription {

	public ConnectionDescription(Extension extension) {
		super(extension);
	}
}
