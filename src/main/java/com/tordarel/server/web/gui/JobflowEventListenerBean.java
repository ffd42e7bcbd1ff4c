/*
 * Adapts the shared event listener form to jobflow events. It reports jobflow as the event source,
 * limits sandbox file choice to the jobflow extension, offers every JobflowEventType value as an
 * event type, and creates new listeners set to JOBFLOW_FINISHED.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.JobflowEventListener;
import com.tordarel.server.persistent.enums.JobEventType;
import com.tordarel.server.persistent.enums.JobflowEventType;

import java.util.Arrays;
import java.util.List;

public class JobflowEventListenerBean extends EventListenerFormBase {

	private static final long serialVersionUID = 2625274463782221246L;

	private static final String JOBFLOW_LISTENER_NAME="JobflowEventListener";

	@Override
	String getSandboxFileType() {
		return SandboxItem.FILE_EXTENSION_JOBFLOW;
	}

	@Override
	AbstractEventListener createEventListener() {
		final JobflowEventListener newListener = new JobflowEventListener();
		initListener(newListener, JOBFLOW_LISTENER_NAME);
		newListener.setJobEventType(JobflowEventType.JOBFLOW_FINISHED);

		return newListener;
	}

	@Override
	public AbstractEventListener.EventSourceType getEventSourceType() {
		return AbstractEventListener.EventSourceType.jobflow;
	}

	@Override
	List<JobEventType> getEventTypes() {
		return Arrays.asList(JobflowEventType.values());
	}

}
