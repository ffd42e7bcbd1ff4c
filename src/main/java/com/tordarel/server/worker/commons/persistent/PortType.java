package com.tordarel.server.worker.commons.persistent;

/**
 * Direction of a tracked component port.
 */
public enum PortType {
	/**
	 * Declaration order fixes ordinal() and compareTo(), so reordering changes both.
	 */
	INPUT, OUTPUT
}
