/*
 * Routes server events to registered listeners on a thread pool, choosing listeners by the event
 * class names each one registered for. Registrations fill a concurrent map from listener to a
 * copy-on-write list of names. notifyListeners walks that map, resolves the names through a class
 * cache, applies each listener's filter and submits one NotifyListenerTask carrying the whole
 * batch. Job command listeners that report isReadyToRelease are unregistered both while matching
 * and after each delivered event. The thread pool must be set before a matching listener is
 * notified.
 */
package com.tordarel.server.events;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.events.types.AbstractServerEvent;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.misc.AbstractJobCommandEventListener;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.utils.LogUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.core.task.TaskExecutor;

public class ServerEventNotificator {

	private static Logger log = Logger.getLogger(ServerEventNotificator.class);

	/**
	 * Maps each listener to the canonical event class names it accepts; a ConcurrentHashMap so
	 * that tasks can remove listeners while notifyListeners is iterating it.
	 */
	private Map<ServerEventListener, List<String>> listenerClassNames = new ConcurrentHashMap<>();
	private TaskExecutor threadPool;
	
	private Map<String, Class<?>> classCache = new ConcurrentHashMap<>();

	/**
	 * Delivers the events to one listener in array order; a failure on one event is logged and the
	 * next event is still delivered.
	 */
	private class NotifyListenerTask implements Runnable {
		private final ServerEventListener listener;
		private final IServerEvent[] events;

		public NotifyListenerTask(ServerEventListener listener, IServerEvent[] events) {
			this.events = events;
			this.listener = listener;
		}

		@Override
		public void run() {
			for (IServerEvent event : events) {
				try {
					if (log.isTraceEnabled()) {
						log.trace("Notifying: " + listener + " " + event);
					}
					listener.notifyListener(event);
				} catch (Throwable t) {
					ExceptionUtils.handleThreadDeath(t);
					log.error("Notification error; listener: "+listener + " event: " + event + " " + t.getClass() + " " + t.getMessage(), t);
				}
				finally {
					// This is checked after every event, so a listener that becomes releasable
					// mid-batch is unregistered but still gets the rest of this batch.
					if(listener instanceof AbstractJobCommandEventListener) {
						AbstractJobCommandEventListener castListener = (AbstractJobCommandEventListener)listener;
						if (castListener.isReadyToRelease()) {
							removeListener(listener);
						}
					}
				}
			}
		}
	};

	/**
	 * Matching uses only the class of events[0]; a matching listener gets all the events in one
	 * task if its filter accepts any of them. Null or empty input does nothing. Once a listener is
	 * handled (task submitted or filter refused), its remaining class names are skipped. Other
	 * failures become CloverServerException and stop notification of the remaining listeners.
	 */
	public void notifyListeners(AbstractServerEvent... events) {
		if (events == null || events.length == 0) {
			return;
		}
		try {
			AbstractServerEvent event = events[0];
			if (log.isDebugEnabled()) {
				log.debug("Event " + event + " # " + event.hashCode());
			}

			listenersLoop:
			for (Map.Entry<ServerEventListener, List<String>> entry: listenerClassNames.entrySet()) {
				List<String> classNames = entry.getValue();
				ServerEventListener listener = entry.getKey();
				
				for (String className : classNames) {
					Class<?> eventClass = null;
					try {
						eventClass = loadEventClass(className);
					} catch(ClassNotFoundException e) {
						log.error("Cannot process event of class name: " + className, e);
						// An unresolvable class name is skipped; other class names and listeners
						// are still checked.
						continue;
					}

					if(listener instanceof AbstractJobCommandEventListener) {
						AbstractJobCommandEventListener castListener = (AbstractJobCommandEventListener)listener;
						if (castListener.isReadyToRelease()) {
							removeListener(listener);
							continue; //to next class name
						}
					}
					
					// isAssignableFrom lets a listener registered for a supertype or interface
					// also match events of its subclasses.
					if (eventClass.isAssignableFrom(event.getClass())) {
						if (log.isDebugEnabled()) {
							log.debug("notify listener of events: " + Arrays.asList(events) + " listener: " + listener);
						}
						try {
							if (passesFilter(listener, events)) {
								if (log.isTraceEnabled()) {
									log.trace("Filter approved notification: " + listener);
								}
								NotifyListenerTask task = new NotifyListenerTask(listener, events);
								try {
									threadPool.execute(task);
									break;
								} catch(OutOfMemoryError e) {
									// Retries without limit on a new daemon thread, first sleeping
									// 5 s plus 1 s per attempt (6 s, then 7 s, and so on). Success
									// moves on to the next listener, and another OutOfMemoryError
									// just starts the next round.
									int retry = 0;
									while(true) {
										try {
											++retry;
											String memoryStatus = LogUtils.getMemoryStatus();
											log.warn("Cannot notify listener with event due to OutOfMemory. Memory status: \n" + memoryStatus);
											log.trace("Sleeping...");
											Thread.sleep(5*1000 + 1000 * retry); //5 sec + n sec * retry
											log.info("Cannot notify listener with event due to OutOfMemory. Re-try num: " + retry + "...");
											Thread newThread = new Thread(task);
											newThread.setDaemon(true);
											newThread.setName("NotifyListeners-Default" + newThread.getName());
											log.info("Using new thread: " + newThread.getName());
											newThread.start();
											log.info("New thread started");
											continue listenersLoop;
										} catch(OutOfMemoryError eOOM) {
											log.trace("Re-try num " + retry + " failed; ", eOOM);
											//give up and wait for next try
										}
									}
								} catch(RejectedExecutionException re) {
									// The pool refused the task, so a thread dump is taken and the
									// task runs on a new daemon thread instead; the dump is listed
									// in full only at debug level.
									ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
									ThreadInfo[] threadDump = threadBean.getThreadInfo(threadBean.getAllThreadIds(), true, true);
									if (log.isDebugEnabled()) {
										log.debug(re.getMessage(), re);
										StringBuilder sb = new StringBuilder();
										sb.append("Threads dump\ncount: " + threadDump.length + " \n");
										for (ThreadInfo ti : threadDump) {
											sb.append("\n" + ti);
										}
										log.debug(sb.toString());
									}
									log.warn("Cannot notify listeners in pooled thread; threads count: " + threadDump.length +  " " + event);
									Thread newThread = new Thread(task);
									newThread.setDaemon(true);
									newThread.setName("NotifyListeners-Default" + newThread.getName());
									log.info("Using new thread: " + newThread.getName());
									newThread.start();
									break;
								}
							}
							else {
								if (log.isTraceEnabled()) {
									log.trace("Filter refused notification: " + listener);
								}
								break;
							}
						} catch (Exception e) {
							log.error("Thread pool error; pool:" + threadPool +" listener: " + listener + " event: " + event, e);
							throw new CloverServerException("Cannot notify event listeners", e);
						}
					}
				}
			}
		} catch(CloverServerException e) {
			// Rethrown unchanged so that it is not wrapped a second time by the catch below.
			throw e;
		} catch(Throwable t) {
			ExceptionUtils.handleThreadDeath(t);
			log.error("Cannot notify event listeners; event: " + Arrays.toString(events), t);
			throw new CloverServerException("Cannot notify event listeners", t);
		}
	}
	
	/**
	 * A miss loads the class and caches it. On ClassNotFoundException nothing is cached, so the
	 * name is looked up again on every later notification.
	 */
	private Class<?> loadEventClass(String className) throws ClassNotFoundException {
		Class<?> eventClass = classCache.get(className);
		if(eventClass != null) {
			return eventClass;
		}
		
		eventClass = Class.forName(className);
		classCache.put(className, eventClass);
		
		return eventClass;
	}

	/**
	 * A null filter passes everything; otherwise one accepted event is enough. For example, [A, B]
	 * with only B accepted still delivers both A and B.
	 */
	private boolean passesFilter(ServerEventListener listener, IServerEvent[] events) {
		NotificationFilter filter = listener.getNotificationFilter();
		if (filter == null) {
			return true;
		}
		boolean pass = false;
		for (IServerEvent event : events) {
			if (filter.canNotify(event)) {
				pass = true;
				break;
			}
		}
		return pass;
	}

	/**
	 * putIfAbsent makes concurrent registrations of one listener share a single list, and the
	 * contains check keeps names from being added twice.
	 */
	public void addServerEventListener(Class<?> eventType, ServerEventListener listener) {
		String className = eventType.getCanonicalName();
		List<String> newClassList = new CopyOnWriteArrayList<>();
		List<String> classList = listenerClassNames.putIfAbsent(listener, newClassList);
		
		if(classList == null) {
			classList = newClassList;
		}
		
		if(!classList.contains(className)) {
			classList.add(className);
		}
	}

	/**
	 * Null is ignored; tasks that were already submitted still deliver their events.
	 */
	public void removeListener(ServerEventListener listener) {
		if (listener == null) {
			return;
		}
		if(log.isDebugEnabled()) {
			log.debug("Removing listener: "+listener);
		}
		this.listenerClassNames.remove(listener);
	}

	@Resource
	public void setThreadPool(TaskExecutor threadPool) {
		this.threadPool = threadPool;
	}

	/**
	 * Merges the entries into the existing map, then replaces every non-null list, existing ones
	 * included, with a CopyOnWriteArrayList copy so that names can be appended while
	 * notifyListeners iterates. setValue on these entries writes through to the map.
	 */
	public void setEventListeners(Map<ServerEventListener, List<String>> runtimeEventListeners) {
		this.listenerClassNames.putAll(runtimeEventListeners);
		for(Map.Entry<ServerEventListener, List<String>> entry: listenerClassNames.entrySet()) {
			if(entry.getValue() != null) {
				entry.setValue(new CopyOnWriteArrayList<>(entry.getValue()));
			}
		}
	}
	
}
