/*
 * Source item holding a connector source, which getConnectorSource recovers from the base class by
 * a cast.
 */
package com.tordarel.server.wrangler;

import org.jetel.wrangler.job.model.source.WConnectorSource;

public class ConnectorSourceItem extends SourceItem {

	public ConnectorSourceItem(WConnectorSource file, long lastModified) {
		super(file, lastModified);
	}
	
	public WConnectorSource getConnectorSource() {
		return (WConnectorSource) getSource();
	}
}
