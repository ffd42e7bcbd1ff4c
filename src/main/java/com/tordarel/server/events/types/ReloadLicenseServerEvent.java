package com.tordarel.server.events.types;

/**
 * Event telling that the licenses have changed and must be re-read by their users (worker, data
 * services).
 */
public class ReloadLicenseServerEvent extends AbstractServerEvent {

	private static final long serialVersionUID = 5044321726470378923L;

	@Override
	public String getSourceDescription() {
		// This event carries no data of its own, only the fixed description.
		return "License reload";
	}
}
