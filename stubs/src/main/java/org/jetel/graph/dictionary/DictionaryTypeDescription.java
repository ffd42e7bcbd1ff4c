// Stand-in for the ETL engine's description of a dictionary entry type contributed by a plugin.
package org.jetel.graph.dictionary;

import org.jetel.plugin.Extension;
import org.jetel.plugin.PluginElementDescription;

public class DictionaryTypeDescription extends PluginElementDescription {

	public DictionaryTypeDescription(Extension extension) {
		super(extension);
	}
}
