/*
 * Runs listener notifications on the shared thread pool, so the caller does not wait for the
 * listener to be processed. notifyListenerAsync packs the module, event and listener into a
 * NotifyTask and submits it. A failure at submission is logged and rethrown as
 * CloverServerException. A failure later on the worker thread is only logged, because no caller is
 * waiting for it.
 */
package com.tordarel.server.events.listener;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.events.types.AbstractServerEvent;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.security.LicenseModules;

import org.apache.log4j.Logger;

/**
 * Enables asynchronous processing of server events.
 * 
 *
 */
public abstract class AsyncEventNotifier extends ListenerEventProcessor {
	
	private static Logger log = Logger.getLogger(AsyncEventNotifier.class);

	protected void notifyListenerAsync(LicenseModules module, AbstractServerEvent event, AbstractEventListener listener) {
		NotifyTask notifyTask = new NotifyTask(module, event, listener);
		try {
			threadPool.execute(notifyTask);
		} catch (Exception e) {
			log.error("Thread pool error; pool:" + threadPool + " listener: " + listener + " event: " + event, e);
			throw new CloverServerException("Cannot notify job listeners", e);
		}
	}

    /**
     * Captures its arguments in final fields, so the worker thread sees the values that were set
     * when the task was created.
     */
    private class NotifyTask implements Runnable {
    	
    	private final LicenseModules licenseModules;
    	
		private final AbstractServerEvent event;
    	
    	private final AbstractEventListener listener;
        
        public NotifyTask(LicenseModules modules, AbstractServerEvent event, AbstractEventListener listener) {
        	this.licenseModules = modules;
            this.event = event;
            this.listener = listener;
        }

        @Override
        public void run() {
			try {
				processListenerEvent(licenseModules, event, listener);
        	} catch (Throwable e) { 
        		ExceptionUtils.handleThreadDeath(e);
        		// log here only!
        		log.error("Async job listener notification error; listener: " + listener + " event: " + event, e);
        	}
        }
    }
}
