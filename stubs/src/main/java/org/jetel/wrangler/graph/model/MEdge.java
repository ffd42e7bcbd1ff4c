/*
 * Stand-in for the ETL engine's MEdge: an edge of the wrangler's in-memory graph model, from an
 * output port of one component to an input port of another, with the metadata of its records.
 */
package org.jetel.wrangler.graph.model;

import org.jetel.enums.EdgeDebugMode;

public class MEdge {

	private final String id;
	private final MComponent from;
	private final int fromPort;
	private final MComponent to;
	private final int toPort;
	private final String metadataId;
	private EdgeDebugMode debugMode = EdgeDebugMode.OFF;

	public MEdge(String id, MComponent from, int fromPort, MComponent to, int toPort, String metadataId) {
		this.id = id;
		this.from = from;
		this.fromPort = fromPort;
		this.to = to;
		this.toPort = toPort;
		this.metadataId = metadataId;
	}

	public String getId() {
		return id;
	}

	public MComponent getFrom() {
		return from;
	}

	public int getFromPort() {
		return fromPort;
	}

	public MComponent getTo() {
		return to;
	}

	public int getToPort() {
		return toPort;
	}

	public String getMetadataId() {
		return metadataId;
	}

	public EdgeDebugMode getDebugMode() {
		return debugMode;
	}

	public void setDebugMode(EdgeDebugMode debugMode) {
		this.debugMode = debugMode != null ? debugMode : EdgeDebugMode.OFF;
	}
}
