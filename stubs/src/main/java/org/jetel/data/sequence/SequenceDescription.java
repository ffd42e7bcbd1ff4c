// Stand-in for the ETL engine's description of a sequence type contributed by a plugin.
package org.jetel.data.sequence;

import org.jetel.plugin.Extension;
import org.jetel.plugin.PluginElementDescription;

public class SequenceDescription extends PluginElementDescription {

	public SequenceDescription(Extension extension) {
		super(extension);
	}
}
