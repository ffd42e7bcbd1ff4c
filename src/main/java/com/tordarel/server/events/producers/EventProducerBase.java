package com.tordarel.server.events.producers;

import com.tordarel.server.events.ServerEventCreator;
import com.tordarel.server.events.ServerEventNotificator;
import com.tordarel.server.license.ServerLicenseManager;

import javax.annotation.Resource;

/**
 * Services shared by the event producers of node dependent listeners (JMS, Kafka, file, Groovy):
 * the licence check, the creator of listener success/failure events and the notificator the
 * produced events are sent to.
 */
public abstract class EventProducerBase {

	protected ServerLicenseManager licenseBean;

	protected ServerEventCreator serverEventCreator;

	protected ServerEventNotificator serverEventNotificator;

	@Resource
	public void setLicenseBean(ServerLicenseManager licenseBean) {
		this.licenseBean = licenseBean;
	}

	@Resource
	public void setServerEventCreator(ServerEventCreator serverEventCreator) {
		this.serverEventCreator = serverEventCreator;
	}

	@Resource
	public void setServerEventNotificator(ServerEventNotificator serverEventNotificator) {
		this.serverEventNotificator = serverEventNotificator;
	}

	public ServerEventCreator getServerEventCreator() {
		return serverEventCreator;
	}

	public ServerEventNotificator getServerEventNotificator() {
		return serverEventNotificator;
	}
}
