/*
 * Target item holding a connector target, which getConnectorTarget recovers from the base class by
 * a cast.
 */
package com.tordarel.server.wrangler;

import org.jetel.wrangler.job.model.target.WConnectorTarget;

public class ConnectorTargetItem extends TargetItem {

	public ConnectorTargetItem(WConnectorTarget file, long lastModified) {
		super(file, lastModified);
	}
	
	public WConnectorTarget getConnectorTarget() {
		return (WConnectorTarget) getTarget();
	}

}
