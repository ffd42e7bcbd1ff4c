/*
 * Once initialized and while the node is not stopped, has the injected file event listener check
 * files for its active listeners on each run. Any throwable is logged as an error rather than
 * thrown.
 */
package com.tordarel.server.timing;

import com.tordarel.server.events.listeners.lifecycle.FileEventListenerLifecycleAware;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

public class FileEventsJob extends AbstractTimingJob {
	
	public static final String BEAN_NAME = "fileEventsJob";

	/**
	 * This field hides the base class's package-private log field, so the logging in this class
	 * goes to the FileEventsJob category.
	 */
	Logger log = Logger.getLogger(FileEventsJob.class);
	
	private FileEventListenerLifecycleAware fileEventListener;

	@Override
	public void run() {
		try {
			if (isStopped()) {
				log.debug("EventsJob STOPPED");
			} else if (isInitialized()) {
				log.debug("EventsJob checking...");
				fileEventListener.checkFilesForActiveListeners();
				log.debug("EventsJob done");
			} else {
				log.debug("EventsJob still not enabled");
			}
		} catch (Throwable e) {
			log.error("FileEvents job error:"+e.getMessage(),e);
		}
	}

	@Override
	public void setInitialized() {
		log.debug("EventsJob enabled");
		super.setInitialized();
	}
	
	@Resource
	public void setFileElLifecycleAwareBean(FileEventListenerLifecycleAware fileEventListener) {
		this.fileEventListener = fileEventListener;
	}
}
