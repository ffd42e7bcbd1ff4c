/*
 * Job event for graph runs: the constructor passes a GraphEventType up, getType narrows it back,
 * and createCopy builds a new instance carrying the copied job state.
 */
package com.tordarel.server.events.types;

import com.tordarel.server.persistent.enums.GraphEventType;

/**
 * Life-cycle event of a graph run.
 */
public class GraphServerEvent extends JobServerEvent {

	private static final long serialVersionUID = 7982843997423928025L;

	public GraphServerEvent(GraphEventType type) {
		super(type);
	}

	@Override
	public GraphEventType getType() {
		return (GraphEventType) super.getType();
	}

	@Override
	public GraphServerEvent createCopy() {
		return copyJobStateTo(new GraphServerEvent(getType()));
	}
}
