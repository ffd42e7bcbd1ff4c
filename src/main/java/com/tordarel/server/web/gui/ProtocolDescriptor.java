package com.tordarel.server.web.gui;

/**
 * A protocol of remote locations offered in the GUI: its label, its id and the template of its
 * URLs, fixed at construction, visible within the package.
 */
public class ProtocolDescriptor {
	final String id;
	final String label;
	final String templateUrl;

	public ProtocolDescriptor(String label, String id, String templateUrl) {
		super();
		this.id = id;
		this.label = label;
		this.templateUrl = templateUrl;
	}
}
