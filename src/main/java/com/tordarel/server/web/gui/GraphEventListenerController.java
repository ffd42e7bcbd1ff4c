/*
 * Sets up graph event listeners for the form base. Job files are taken from the graph file
 * extension, the events offered are all GraphEventType values, and a new listener listens for a
 * finished graph by default.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.AbstractEventListener.EventSourceType;
import com.tordarel.server.persistent.GraphEventListener;
import com.tordarel.server.persistent.enums.GraphEventType;
import com.tordarel.server.persistent.enums.JobEventType;

import java.util.Arrays;
import java.util.List;

public class GraphEventListenerController extends EventListenerFormBase {

	private static final long serialVersionUID = -5371250058174258885L;
	private static final String GRAPH_LISTENER_NAME = "GraphEventListener";

	@Override
	String getSandboxFileType() {
		return SandboxItem.FILE_EXTENSION_GRAPH;
	}

	@Override
	List<JobEventType> getEventTypes() {
		// Graph event types are widened to JobEventType to match the signature inherited from the
		// form base.
		return Arrays.<JobEventType> asList(GraphEventType.values());
	}

	@Override
	AbstractEventListener createEventListener() {
		final GraphEventListener res = new GraphEventListener();
		// initListener sets the common defaults under the listener name; the event type is then
		// set to GRAPH_FINISHED.
		initListener(res, GRAPH_LISTENER_NAME);

		res.setJobEventType(GraphEventType.GRAPH_FINISHED);
		return res;
	}

	@Override
	public EventSourceType getEventSourceType() {
		return EventSourceType.graph;
	}

}
