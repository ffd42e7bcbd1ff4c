// Stand-in for the ETL engine's description of a lookup table type contributed by a plugin.
package org.jetel.data.lookup;

import org.jetel.plugin.Extension;
import org.jetel.plugin.PluginElementDescription;

public class LookupTableDescription extends PluginElementDescription {

	public LookupTableDescription(Extension extension) {
		super(extension);
	}
}
