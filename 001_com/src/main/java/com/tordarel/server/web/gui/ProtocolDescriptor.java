package com.tordarel.server.web.gui;

/**
 * Holds three string parts fixed at construction, visible within the package.
 */
public class ProtocolDescriptor {
	final String secondPart;
	final String firstPart;
	final String thirdPart;

	public ProtocolDescriptor(String firstPart, String secondPart, String thirdPart) {
		super();
		this.secondPart = secondPart;
		this.firstPart = firstPart;
		this.thirdPart = thirdPart;
	}
}
