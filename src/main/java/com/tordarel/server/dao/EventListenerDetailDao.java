/*
 * Builds listener details in two steps: EventListenerDao fetches the page of listeners using the
 * detail order converted to its own order type, then for each listener with a task TaskLogDao
 * supplies that task's latest log, whose status decides the failed flag. This costs one extra log
 * query per listener that has a task.
 */
package com.tordarel.server.dao;

import com.tordarel.server.facade.api.listing.EventListenerDetailOrder;
import com.tordarel.server.facade.api.listing.EventListenerFilter;
import com.tordarel.server.facade.api.listing.EventListenerOrder;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.EventListenerDetail;
import com.tordarel.server.persistent.TaskLog;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

/**
 * Reads event listeners with their details (see {@link EventListenerDetail}).
 */
public class EventListenerDetailDao extends AbstractDao<AbstractEventListener> {

	private EventListenerDao eventListenerDao;
	private TaskLogDao taskLogDao;

	@Resource
	public void setEventListenerDao(EventListenerDao eventListenerDao) {
		this.eventListenerDao = eventListenerDao;
	}

	@Resource
	public void setTaskLogDao(TaskLogDao taskLogDao) {
		this.taskLogDao = taskLogDao;
	}

	public List<EventListenerDetail> findEventListenersDetail(EventListenerFilter filter, EventListenerDetailOrder order, int firstResult, int maxResults) {
		List<AbstractEventListener> listeners = eventListenerDao.findEventListeners(filter, toListenerOrder(order), firstResult, maxResults);
		List<EventListenerDetail> result = new ArrayList<>(listeners.size());
		for (AbstractEventListener listener : listeners) {
			boolean lastTaskFailed = false;
			if (listener.getTask() != null) {
				TaskLog last = taskLogDao.findLastByTaskId(listener.getTask().getId());
				// Failed means the latest log is ERROR or UNKNOWN; no log, or a listener without a
				// task, gives false.
				lastTaskFailed = last != null && (last.getStatus() == TaskLog.Status.ERROR || last.getStatus() == TaskLog.Status.UNKNOWN);
			}
			result.add(new EventListenerDetail(listener, lastTaskFailed));
		}
		return result;
	}

	private static EventListenerOrder toListenerOrder(EventListenerDetailOrder order) {
		if (order == null) {
			return null;
		}
		// Converts by enum constant name, recursing through the chain; a name missing from
		// EventListenerOrder.OrderBy makes valueOf throw IllegalArgumentException.
		EventListenerOrder result = new EventListenerOrder(EventListenerOrder.OrderBy.valueOf(order.getOrderBy().name()), order.isDescending());
		result.setNextOrder(toListenerOrder(order.getNextOrder()));
		return result;
	}
}
