/*
 * Once initialized and while the node is not stopped, has the injected Groovy event listener check
 * its active listeners on each run. Any throwable is logged as an error.
 */
package com.tordarel.server.timing;

import com.tordarel.server.events.listeners.lifecycle.GroovyEventListenerLifecycleAware;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

public class GroovyEventsJob extends AbstractTimingJob {
	
	public static final String BEAN_NAME = "groovyEventsJob";

	/**
	 * Hides the base class's log field, so messages go to the GroovyEventsJob category.
	 */
	Logger log = Logger.getLogger(GroovyEventsJob.class);
	
	private GroovyEventListenerLifecycleAware groovyEventListener;

	@Override
	public void run() {
		try {
			if (isStopped()) {
				log.debug("GroovyEventsJob STOPPED");
			} else if (isInitialized()) {
				log.debug("GroovyEventsJob checking...");
				groovyEventListener.checkActiveListeners();
				log.debug("GroovyEventsJob done");
			} else {
				log.debug("GroovyEventsJob still not enabled");
			}
		} catch (Throwable e) {
			log.error("GroovyEvents job error:"+e.getMessage(),e);
		}
	}

	@Override
	public void setInitialized() {
		log.debug("GroovyEventsJob enabled");
		super.setInitialized();
	}

	@Resource
	public void setGroovyElLifecycleAwareBean(GroovyEventListenerLifecycleAware groovyEventListener) {
		this.groovyEventListener = groovyEventListener;
	}
}
