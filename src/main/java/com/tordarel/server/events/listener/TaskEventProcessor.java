/*
 * Reacts to ListenerTaskEvent by checking every cached TaskEventListener whose trigger matches the
 * event. A matching error event fires the listener through the shared pipeline, subject to an
 * optional per-listener limit tracked in eventCounters. A matching non-error event clears that
 * listener's counter, so the limit counts error events since the last such reset. The counters are
 * held in memory, keyed by listener id, in a ConcurrentHashMap.
 */
package com.tordarel.server.events.listener;

import com.tordarel.server.events.types.ListenerTaskEvent;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.ListenerEventTrigger;
import com.tordarel.server.persistent.TaskEventListener;
import com.tordarel.server.security.LicenseModules;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Processes events raised by TordaRel jobs
 * 
 *
 */
public class TaskEventProcessor extends ListenerEventProcessor {

	public static final String BEAN_NAME = "taskEventProcessor";
	
	private static Logger log = Logger.getLogger(TaskEventProcessor.class);

	/**
	 * Maps a listener id to the number of error events counted since its last reset; a missing
	 * entry means no errors have been counted.
	 */
	private Map<Long, Integer> eventCounters = new ConcurrentHashMap<Long, Integer>();
	
	
	@Override
	public void notifyListener(IServerEvent event) {
        if (event instanceof ListenerTaskEvent) {
        	processTaskEvent((ListenerTaskEvent) event);
        }
	}
	
    /**
     * A null id is ignored; removing an id that has no entry does nothing.
     */
    public void resetEventCounter(Long listenerId) {
        if (listenerId != null) {
        	eventCounters.remove(listenerId);
        }
    }
    
    /**
     * Clears the counters of cached listeners whose ListenerEventTrigger is triggered by the given
     * listener; a null listener does nothing.
     */
    public void resetEventCounterForListeningListeners(AbstractEventListener listener) {
    	if (listener != null) {
	        List<TaskEventListener> listensEventList = cache.getTaskEventListeners();
	        for (TaskEventListener listensEvent : listensEventList) {
	            if (listensEvent.getEventTrigger() instanceof ListenerEventTrigger && ((ListenerEventTrigger) listensEvent.getEventTrigger()).isTriggeredBy(listener)) {
	                resetEventCounter(listensEvent.getId());
	            }
	        }
    	}
    	
    }

    /**
     * If the given event was raised by a job associated with one of the existing TaskEventListeners
     * we will notify this listener.
     * @param taskEvent
     */
    private void processTaskEvent(ListenerTaskEvent taskEvent) {
    	if (log.isDebugEnabled()) {
    		log.debug("processing task event:" + taskEvent);
    	}

		List<TaskEventListener> listens = cache.getTaskEventListeners();
		for (TaskEventListener listener : listens) {
			// Listeners with no trigger, or whose trigger does not match this event, are skipped
			// and their counters are left unchanged.
			if(listener.getEventTrigger() == null || !listener.getEventTrigger().isTriggeredBy(taskEvent)) continue;

			if (taskEvent.isError()) {
				if (checkTriggerLimit(listener)) {
					try {
						processListenerEvent(LicenseModules.taskEventsListener, taskEvent, listener);
					} catch (Exception e){
						log.error("error processing listener " + listener.getId(), e);
					}
				} else {
					log.debug("Received " + taskEvent + " but associated listener " + listener + " exceeded firing limit");
				}
			} else {
				// A matching non-error event starts that listener's error count over from zero.
				resetEventCounter(listener.getLongId());
            }
		}
	}

    /**
     * @param listener
     * @return true if this listener may be notified (because its limit was not yet exceeded).
     */
    private boolean checkTriggerLimit(TaskEventListener listener) {
        // A null limit means the listener always fires, and nothing is counted for it.
        Integer limit = listener.getTriggerLimit();
        if (limit == null) {
            return true;
        }
        Long id = listener.getLongId();
        // The count is incremented before it is compared, even when the limit is already exceeded.
        // With limit 2, the first and second errors give counts 1 and 2 and both fire; the third
        // gives 3, is refused and is logged; further errors keep raising the count until a reset.
        Integer count = eventCounters.get(id);
        if (count == null) {
            count = 1;
        } else {
            count = count + 1;
        }
        eventCounters.put(id, count);
        
        return (count <= limit);
    }
}
