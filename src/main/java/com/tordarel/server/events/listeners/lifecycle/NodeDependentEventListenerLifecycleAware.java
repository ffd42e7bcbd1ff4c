/*
 * Keeps event listeners that are bound to cluster nodes running on this node. Each enabled
 * listener gets an EventProducer, stored by listener id and sometimes guarded by a cluster-wide
 * lock. Initialization runs on a fresh daemon thread and the caller waits for it up to a
 * configured timeout. Operations on a single id run under a token lock keyed by that id, and each
 * first checks that no earlier timed-out init thread for the id is still alive. The executor of a
 * cancelled init that would not stop is kept and later cleaned up, either on the next operation
 * for that id or during checkActiveListeners.
 */
package com.tordarel.server.events.listeners.lifecycle;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.commons.utils.TokenLock;
import com.tordarel.commons.utils.UncheckedCallable;
import com.tordarel.server.cluster.synchronizer.Lock;
import com.tordarel.server.cluster.synchronizer.LockableResource;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.events.producers.EventProducer;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.ServerResourceLockedException;
import com.tordarel.server.facade.api.listing.EventListenerFilter;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.AbstractEventListener.NodeDependentEventListener;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;
import com.tordarel.server.worker.commons.utils.ExecUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

/**
 * The type bound makes every listener both an AbstractEventListener and a
 * NodeDependentEventListener, so each one carries an id, an enabled flag, an event source type and
 * node ids.
 */
public abstract class NodeDependentEventListenerLifecycleAware<T extends AbstractEventListener & NodeDependentEventListener> extends GenericEventListenerLifecycleAware<T> {
    /**
     * Message keys passed to Message.createKeyMsg when responses are built.
     * validationSpecifyIntervalKey is protected so that subclasses can use it.
     */
    private final static String listenerClassNotFoundKey = "MSG_LISTENER_CLASS_NOT_FOUND";
    private final static String listenerErrorKey = "MSG_LISTENER_ERROR";
    private final static String listenerInitializedKey = "MSG_LISTENER_INITIALIZED";
    private final static String listenerAlreadyLockedKey = "MSG_LISTENER_ALREADY_LOCKED";
    private final static String listenerLockSuccessKey = "MSG_LISTENER_LOCK_SUCCESS";
    private final static String listenerReleasedKey = "MSG_LISTENER_RELEASED";
	protected final static String validationSpecifyIntervalKey = "MSG_LISTENER_VALIDATION_SPECIFY_INTERVAL";
	private final static String initializationRunningKey = "MSG_LISTENER_INITIALIZATION_RUNNING";

	
	private static Logger log = Logger.getLogger(NodeDependentEventListenerLifecycleAware.class);
	
	/**
	 * Name of the configuration property read by getInitTimeout. Its value is used as
	 * milliseconds.
	 */
	private static final String initTimeoutProperty = "eventlistener.init.timeout"; 

	/**
	 * A present entry is what isLoaded treats as the listener being initialized on this node.
	 * Compound updates to it are made under mapLock.
	 */
	protected final Map<Long, EventProducer<T>> eventProducers = new ConcurrentHashMap<>();
	/**
	 * Guards eventProducers and locks together, so that a producer and its cluster lock are stored
	 * and removed as a pair.
	 */
	private final Object mapLock = new Object();
	/**
	 * Cluster locks taken by listeners that needed one. destroyById releases them.
	 */
	private final Map<Long, Lock> locks = Collections.synchronizedMap(new HashMap<Long, Lock>());
	/**
	 * Executors whose init was cancelled after a timeout and did not terminate within one second.
	 * While such an entry is not yet terminated, every guarded operation on that id is refused.
	 */
	private final Map<Long, ExecutorService> initServices = new ConcurrentHashMap<Long, ExecutorService>();
	/**
	 * Per-id mutual exclusion. Every acquirer releases it with safeUnlock in a finally block, and
	 * lock(id) can throw InterruptedException.
	 */
	private final TokenLock<Long> tokenLock = new TokenLock<>();
	/**
	 * Null until the first call to getInitTimeout, which then caches the value.
	 */
	private Long initTimeout;
	
	/**
	 * When a listener names no nodes, this decides whether it runs on every node or on only one
	 * node guarded by a cluster lock. requiresLock reads it.
	 */
	protected enum DefaultDistributionType {
		/** Default distribution type */
		ALL_CLUSTER_NODES,
		ANY_CLUSTER_NODE
	}

	/**
	 * The listeners that startup and checkActiveListeners iterate over.
	 */
	abstract List<T> getListeners();
	
	protected ServerConfiguration configuration;

	@Resource
	public void setCloverConfiguration(final ServerConfiguration configuration) {
		this.configuration = configuration;
	}
	
	@Override
	public Response<Object> startup() {
		final Response<Object> response = new Response<Object>();
		final List<T> listeners = getListeners();
		for (final AbstractEventListener currentListener : listeners) {
			// active listeners should be initialized on current node
			if (!currentListener.isEnabled()) {
				continue;
			}
			@SuppressWarnings("unchecked")
            final T listener = (T) currentListener;

			response.addMessages(init(listener));
		}
		return response;
	}

	@Override
	@SuppressFBWarnings("WMI_WRONG_MAP_ITERATOR")
	public Response<Object> shutdown() {
		final Response<Object> response = new Response<Object>();

		final List<EventProducer<T>> producers;
		// The values are copied first because destroy removes entries from eventProducers.
		// Iterating a snapshot keeps that removal from affecting the loop.
		synchronized (mapLock) {
			producers = new ArrayList<EventProducer<T>>(eventProducers.values());
		}
		for (final EventProducer<T> eventProducer : producers) {
			response.addMessages(destroy(eventProducer));
		}
		return response;
	}

	@Override
	public Response<Object> resume() {
		return startup();
	}

	@Override
	public Response<Object> suspend() {
		return shutdown();
	}

	@Override
	protected Response<Object> init(final T listener) {
		return initAsync(listener);
	}

	@Override
	public Response<Object> updated(final T listener) {
		// Runs the parent's update under the id's token lock. It is skipped while an earlier init
		// of the same id is still running.
		return runLocked(listener, () -> super.updated(listener));
	}

	@Override
	public Response<Object> created(final T listener) {
		return runLocked(listener, () -> super.created(listener));
	}

	/**
	 * A null listener gives an empty response. If a leftover init thread for the id is still
	 * alive, the callable is not run and the response carries the still-running error. An
	 * interrupt while waiting for the token is logged, and the callable is not run.
	 */
	private Response<Object> runLocked(final T listener, final UncheckedCallable<Response<Object>> callable) {
		Response<Object> response = new Response<Object>();

		if (listener == null) {
			return response;
		}

		final Long id = listener.getId();
		try {
			tokenLock.lock(id);
			if (!isInitTaskDone(response, id)) { //still running
				return response;
			}

			response.addMessages(callable.call());
		} catch (InterruptedException e) {
			log.error("Interrupted while awaiting event listener lock for #" + id, e);
			return response;
		} finally {
			tokenLock.safeUnlock(id);
		}
		return response;
	}

	/**
	 * Called once for each initialization attempt, so a re-init always gets a fresh producer.
	 */
	abstract EventProducer<T> createEventProducer();

	@Override
	public List<Long> getActiveEventListeners() {
		// Returns a copy of the key set, so callers cannot change the producer map through it.
		final List<Long> result = new ArrayList<Long>();
		result.addAll(eventProducers.keySet());
		return result;
	}

	@Override
	public Response<Object> checkActiveListeners(final List<NodeInfo> nodesInfo) {
		final Response<Object> response = new Response<Object>();

		final List<T> listeners = getListeners();
		for (final AbstractEventListener currentListener : listeners) {
			try {
				// active listeners should be initialized on current node
				if (!currentListener.isEnabled()) {
					continue;
				}

				// skip listeners already initialized by another node
				if (isElActiveSomewhere(nodesInfo, (NodeDependentEventListener) currentListener)) {
					continue;
				}

				@SuppressWarnings("unchecked")
                final T listener = (T) currentListener;
				response.addMessages(initIfAbsent(listener));

			} catch (Throwable t) {
				ExceptionUtils.handleThreadDeath(t);
				log.error("Cannot init event listener " + currentListener, t);
			}
		}
		
		// The cleanup has its own try block, so a failure there does not lose the init messages
		// already collected.
		try {
			cleanupTerminatedInits();
		} catch (Exception e) {
			log.error("Periodic cleanup job failed", e);
		}

		return response;
	}

	/**
	 * This method returns true in case that given event listener is active and/or initialized on any of cluster nodes. After that is possible to
	 * check other nodes to avoid double initialization of one event listener.
	 * 
	 * @return true if event listener is initialized on any of cluster nodes. False will be returned in situation that event listener is not initialized on
	 *         any cluster node and so it is expected to be intialized on current node (the node where startup method is invoked).
	 */
	public static boolean isElActiveSomewhere(final List<NodeInfo> nodesInfo, final NodeDependentEventListener eventListener) {
        if (log.isTraceEnabled()) log.trace("EL check; EL to check: " + eventListener + " Nodes to check: " + nodesInfo);

		// check all cluster nodes
		for (NodeInfo nodeInfo : nodesInfo) {
			// A node matches only if its map, under this listener's source type, lists this
			// listener's id. For example, if a node lists ids 5 and 7 under that type, listener 7
			// is found. If nodesInfo is empty, the result is false.
			final Map<AbstractEventListener.EventSourceType, List<Long>> activesElMap = nodeInfo.getActiveEventListenersMap();
			// there are no defined active listeners for this node => this node can run supervision
			// but other nodes still can have running supervision
			if (activesElMap == null) {
				continue;
			}
			final List<Long> nodeActiveElList = activesElMap.get(eventListener.getEventSourceType());
			// no active event listeners of given type was found on that node
			if (nodeActiveElList == null) {
				continue;
			}
			if (nodeActiveElList.contains(eventListener.getId())) {
		        if (log.isDebugEnabled()) log.debug("EL check; found active EL; " + eventListener + " active at node " + nodeInfo);
				// given supervision is already active at node
				return true;
			}
		}

        if (log.isTraceEnabled()) log.trace("EL check; no active EL found; " + eventListener + " active at node ");
		// given supervision is not active at any node
		return false;
	}

	/**
	 * Initializes the listener if it is not already initialized on this node.
	 */
	private Response<Object> initIfAbsent(final T listener) {
		// Unlike init, this does nothing if a producer already exists for the id. The check and
		// the init happen under the same token lock, so two concurrent calls cannot both start an
		// init.
		Response<Object> response = new Response<Object>();

		if (listener == null) {
			return response;
		}

		final long id = listener.getId();
		try {
			tokenLock.lock(id);
			if (!isInitTaskDone(response, id)) { //still running
				return response;
			}
		
			if (!isLoaded(id)) {
				response.addMessages(init(listener)); //init local instance of listener
			}
		} catch (InterruptedException e) {
			log.error("Interrupted while awaiting event listener lock for #" + id, e);
			return response;
		} finally {
			tokenLock.safeUnlock(id);
		}
		return response;
	}
	
	/**
	 * Returns false whenever the cleanup response for the id is not ok, and the still-running
	 * error is one such case. If no leftover executor exists, the cleanup response is empty and
	 * the result is true.
	 */
	private boolean isInitTaskDone(final Response<?> response, final long id) {
		final Response<?> cleanupResponse = cleanupInitTask(id);
		response.addMessages(cleanupResponse);
		final boolean ok = cleanupResponse.isOk();
		if (!ok) {
			log.error("Listener #" + id + " initialization task is still running");
		}
		return ok;
	}
	
	private boolean isLoaded(final long id) {
		final boolean loaded;
		
		// The read is done under mapLock so that it agrees with the paired writes in initialize
		// and destroyById.
		synchronized (mapLock) {
			loaded = eventProducers.get(id) != null;
		}
		
		return loaded;
	}

	/**
	 * Runs on the executor thread started by initAsync. call never lets a Throwable escape; every
	 * failure becomes an error message in the response.
	 */
	private class ListenerInitializer implements Callable<Response<Object>> {
		private final T listener;

		public ListenerInitializer(final T eventListener) {
			this.listener = eventListener;
		}

		@Override
		public Response<Object> call() throws Exception {
			Response<Object> response;

			try {
				response = initialize(listener);
			} catch (Throwable t) {
				ExceptionUtils.handleThreadDeath(t);
				log.error("Startup listener error " + listener);
				log.error(t.getMessage(), t);
				response = new Response<Object>();
				response.addMessage(Message.createTextMsg(MessageType.error, "Startup error", t));
			}

			return response;
		}

		/**
		 * Steps, in order: destroy any existing producer, stop if disabled, stop if the listener
		 * is not meant for this node, stop if the node is suspended, lock if needed, then create
		 * and initialize the producer. The finally block undoes the producer and lock on an error
		 * response and stores them otherwise. The early returns that are not errors store nothing,
		 * because nothing was created yet.
		 */
		private Response<Object> initialize(final T eventListener) {
			final Response<Object> response = new Response<Object>();
			final long id = eventListener.getId();
			
			if (isLoaded(id)) {
				// Destroying the existing producer first means a re-init replaces the running
				// instance instead of adding a second one.
				response.addMessages(destroyById(id));//cleanup
			}

			// active listeners should be initialized on current node
			if (!eventListener.isEnabled()) {
				return response;
			}

			Lock listenerLock = null;
			EventProducer<T> eventProducer = null;
			try {
				// An empty list means that every node may run the listener, as
				// isConfiguredForThisNode shows.
				final List<String> nodeIdsList = Utils.getNodeIdsList(eventListener.getNodeIds());
				// skip all listeners not configured for given node
				if (!isConfiguredForThisNode(nodeIdsList)) {
					log.info("Skipping init of listener " + eventListener + ", which is configured for nodes:"+eventListener.getNodeIds());
					return response;
				}
				if (clusterInfoGatherer.isClusterEnabled()) {
					response.addMessage(Message.createTextMsg(Response.MessageType.info, "Initializing on node " + clusterInfoGatherer.getNodeId() + " ... "));
				}
				if (suspensionManager.isSuspendedNode()) {
					response.addMessage(Message.createTextMsg(Response.MessageType.warn, "Node suspended, listener cannot be initialized"));
					return response;
				}

				// lock the listener if needed
				if (requiresLock(nodeIdsList)) {
					final Response<Lock> lockingResponse = lockListener(eventListener);
					listenerLock = lockingResponse.getBean();

					response.addMessages(lockingResponse.getMessages());
					// If another node holds the lock, the response gets only an info message and
					// the bean is null. The method returns without an error, so nothing is stored
					// and the listener stays inactive here.
					if ((ResponseType.ok != lockingResponse.getType()) || (listenerLock == null)) {
						return response;
					}
				}

				// initialize existing eventListener
				try {
					log.info("NodeDependent listener, initializing ... "
							+ eventListener.getEventSourceType() + " " 
							+ eventListener.getEventSourceDescription());
					eventProducer = createEventProducer();
					// The owner is loaded before init, because the producer may need it.
					resolveOwner(eventListener);
					Response<?> initResponse = eventProducer.init(eventListener);
					response.addMessages(initResponse);
					// An error here turns the whole response into an error. The finally block then
					// destroys the new producer and releases the lock.
					if (initResponse.getType() == ResponseType.error) {
						response.addMessage(Message.createKeyMsg(MessageType.error, listenerErrorKey));
					} else {
						response.addMessage(Message.createKeyMsg(MessageType.info, listenerInitializedKey))
								.addParams(eventListener.getEventSourceType().name().toUpperCase(), eventListener.getEventSourceDescription());
						log.info("NodeDependent listener, initialized "
								+ eventListener);
					}
				} catch (LinkageError e) {
					log.warn("NodeDependent listener, cannot initialize the listener "
							+ eventListener + " Incomplete classpath; " + e.getClass() + " " + e.getMessage());
					log.debug(e.getMessage(), e);
					response.addMessage(Message.createKeyMsg(MessageType.error, listenerClassNotFoundKey, e));
					return response;
				} catch (Throwable t) {
					ExceptionUtils.handleThreadDeath(t);
					log.warn("NodeDependent listener, cannot initialize the listener "
							+ eventListener + " " + t.getClass() + " " + t.getMessage());
					log.debug(t.getMessage(), t);
					response.addMessage(Message.createKeyMsg(MessageType.error, listenerErrorKey, t));
					return response;
				}

			} finally {
				if (ResponseType.error == response.getType()) {
					// release all created resources
					if (eventProducer != null) {
						try {
							// If destroying the producer throws, that is recorded as well, and the
							// lock below is still released.
							response.addMessages(eventProducer.destroy().getMessages());
						} catch (Throwable t) {
							ExceptionUtils.handleThreadDeath(t);
							response.addMessage(Message.createKeyMsg(MessageType.error, listenerErrorKey, t));
						}
					}
					if (listenerLock != null) {
						synchronizer.release(listenerLock);
					}
				} else {
					// store all created resources into internal fields
					synchronized (mapLock) {
						if (eventProducer != null) {
							eventProducers.put(id, eventProducer);
						}
						if (listenerLock != null) {
							locks.put(id, listenerLock);
						}
					}
				}
			}

			return response;
		}
	}
	
	/**
	 * Each call starts a new single-thread daemon executor named after the listener and waits for
	 * up to getInitTimeout milliseconds. For example, with a timeout of 5000, a hung init returns
	 * an error after about 5 s. The task is then cancelled with an interrupt and waited on for up
	 * to 1 more second. If it is still alive after that, its executor goes into initServices.
	 */
	private Response<Object> initAsync(final T listener) {
		Response<Object> response = new Response<Object>();
		
		if (listener == null) {
			return response;
		}
		final Long id = listener.getId();
		ExecutorService executor = null;
		Future<Response<Object>> future = null;
		try {
			tokenLock.lock(id);
			if (!isInitTaskDone(response, id)) { //still running
				return response;
			}
			executor = Executors.newSingleThreadExecutor(new ExecUtils.DaemonThreadFactory() {
				@Override
				public Thread newThread(final Runnable r) {
					final Thread thread = super.newThread(r);
					thread.setName("ListenerInitializer " + listener);
					return thread;
				}
			});
			try {
				final Callable<Response<Object>> callable = new ListenerInitializer(listener);
				try {
					future = executor.submit(callable);
					// An interrupt during this wait is caught by the Exception handler below as a
					// startup error, not by the outer InterruptedException handler.
					response.addMessages(future.get(getInitTimeout(), TimeUnit.MILLISECONDS));
				} catch (TimeoutException e) {
					log.error("Initialization timeout expired for listener " + listener);
					response.addMessage(Message.createTextMsg(MessageType.error, "Initialization timeout expired for listener " + listener));
					if (future != null) {
						future.cancel(true);
					}
				} catch(Exception e) {
					response.addMessage(Message.createTextMsg(MessageType.error, "Startup error", e));
				}
			} finally {
				// shutdownNow interrupts a still-running task. After a normal completion it only
				// ends the idle thread.
				executor.shutdownNow();//this will try to interrupt running thread
			}
		} catch(InterruptedException e) {
			log.error("Interrupted while awaiting event listener lock for #" + id, e);
			return response;
		} finally {
			try {
				// Only timed-out, cancelled tasks are waited for and possibly kept. If the lock
				// wait was interrupted, future is null and this step is skipped.
				if ((future != null) && future.isCancelled()) {
					if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {//wait for termination
						initServices.put(id, executor);//keep for cleanup
					}
				}
			} catch (InterruptedException e) {
				log.error("Interrupted while awaiting thread termination #" + id, e);
			}
			tokenLock.safeUnlock(id);
		}
		return response;
	}
	
	/**
	 * For a leftover executor that has terminated, the late init may still have stored a producer.
	 * In that case the listener is re-read from persistence, and the producer is destroyed if the
	 * listener is gone or disabled. The executor entry is then dropped. An executor still running
	 * yields the initialization-running error, and a missing entry yields an empty response.
	 */
	private Response<Object> cleanupInitTask(final Long id) {
		Response<Object> response = new Response<Object>();
		
		try {
			tokenLock.lock(id);
			final ExecutorService service = initServices.get(id);
			if (service != null) {
				if (service.isTerminated()) {
					if (isLoaded(id)) {
						AbstractEventListener listener = null;
						final EventListenerFilter filter = new EventListenerFilter();
						filter.setIds(id);
						// Looks up at most one listener (offset 0, count 1) matching this id.
						final List<AbstractEventListener> result = persistenceService.findEventListeners(filter, 0, 1);
						if (result != null && !result.isEmpty()) {
							listener = result.get(0);
						}
						if ((listener == null) || !listener.isEnabled()) {
							response.addMessages(destroyById(id));
						}
					}
					initServices.remove(id);
				} else {
					response.addMessage(Message.createKeyMsg(MessageType.error, initializationRunningKey)
							.addParam(id));
				}
			}
		} catch(InterruptedException e) {
			log.error("Interrupted while awaiting event listener lock for #" + id, e);
			return response;
		} finally {
			tokenLock.safeUnlock(id);
		}
		
		return response;
	}
	
	private void cleanupTerminatedInits() {
		// The iterator of a ConcurrentHashMap is weakly consistent, so cleanupInitTask can remove
		// entries during this loop without causing a ConcurrentModificationException.
		for (Map.Entry<Long, ExecutorService> entry : initServices.entrySet()) {
			if (entry.getValue().isTerminated()) {
				cleanupInitTask(entry.getKey());
			}
		}
	}
	
	private long getInitTimeout() {
		// The property is read from configuration only once, and the cached value is reused
		// afterwards.
		if (initTimeout == null) {
			initTimeout = configuration.getLongProperty(initTimeoutProperty);
		}
		return initTimeout;
	}
	
	private void resolveOwner(final NodeDependentEventListener eventListener) {
		if (eventListener instanceof AbstractEventListener) {
			final AbstractEventListener listener = (AbstractEventListener)eventListener;
			// The owner is filled in from the cache by owner id only when it is not already set.
			if (listener.getOwner() == null) {
				listener.setOwner(cache.getUserById(listener.getOwnerId()));
			}
		}
	}

	@Override
	public Response<Object> destroy(final T listener) {
		// Every destroy overload funnels into destroy(long), which takes the token lock.
		return destroy(listener.getId());
	}

	public Response<Object> destroy(final EventProducer<T> eventProducer) {
		return destroy(eventProducer.getEventListener().getId());
	}

	/**
	 * Refuses to destroy while a leftover init for the id is still running. Unlike the other entry
	 * points, an interrupt here is rethrown as a CloverServerException instead of being logged.
	 */
	public Response<Object> destroy(final long id) {
		try {
			tokenLock.lock(id);
			final Response<Object> response = new Response<Object>();
			if (!isInitTaskDone(response, id)) { //still running
				return response;
			}
			
			return destroyById(id);
		} catch(InterruptedException e) {
			throw new CloverServerException("Interrupted while awaiting event listener lock for #" + id, e);
		} finally {
			tokenLock.safeUnlock(id);
		}
	}
	
	/**
	 * Removes the producer and its lock. The cluster lock is released in the finally block even if
	 * destroying the producer throws, and also when no producer was stored. This method does not
	 * check for a running init task.
	 */
	private Response<Object> destroyById(final long id) {
		final Response<Object> response = new Response<Object>();
		
		try {
			EventProducer<T> eventProducer = null;
			synchronized (mapLock) {
				eventProducer = eventProducers.remove(id);
			}
			if (eventProducer != null) {
				if (clusterInfoGatherer.isClusterEnabled()) {
					response.addMessage(Message.createTextMsg(Response.MessageType.info, "Releasing on node " + clusterInfoGatherer.getNodeId() + " ... "));
				}
				response.addMessages(eventProducer.destroy());
				
				// The source type and description in the message come from the listener held by
				// the producer.
				final NodeDependentEventListener eventListener = (NodeDependentEventListener) eventProducer.getEventListener();
				// log message that the listener is closed
				response.addMessage(Message.createKeyMsg(MessageType.info, listenerReleasedKey).addParams(
						eventListener.getEventSourceType().name().toUpperCase(), eventListener.getEventSourceDescription()));
			}
		} finally {
			Lock lock;
			synchronized (mapLock) {
				lock = locks.remove(id);
			}
			if (lock != null) {
				synchronizer.release(lock);
			}
		}
	
		return response;
	}

	/** Tells if given listener is configured to run on current node within cluster. In case of single node installation this method always returns true. */
	protected boolean isConfiguredForThisNode(final List<String> nodeIdsList) {
		if (!clusterInfoGatherer.isClusterEnabled()) {
			return true;
		}

		// empty list of nodes means that the listener runs on all nodes of cluster
		if (nodeIdsList.size() == 0) {
			return true;
		}

		// For example, with the cluster on and node ids n1 and n2, node n2 returns true and node
		// n3 returns false.
		if (nodeIdsList.contains(clusterInfoGatherer.getNodeId())) {
			return true;
		}

		// it is not configured for the node
		return false;
	}

	/** Tells if it is necessary to lock the listener when running in cluster environment. */
	private boolean requiresLock(final List<String> nodeIdsList) {
		// With no nodes listed and the default ALL_CLUSTER_NODES, no lock is taken, so every node
		// runs its own instance. A subclass returning ANY_CLUSTER_NODE makes the nodes compete for
		// one lock. The result does not depend on whether the cluster is enabled.
		if (nodeIdsList.isEmpty()) {
			// no nodes specified, the default distribution type decides
			switch (getDefaultDistributionType()) {
			case ALL_CLUSTER_NODES:
				// when execution on all nodes is requested, there is no need to lock the listener
				return false;
			case ANY_CLUSTER_NODE:
				// execution on first free node of cluster is requested, locking is needed to grant single node execution
				return true;
			default:
				throw new IllegalArgumentException("Unexpected value: " + getDefaultDistributionType());
			}
		} else {
			// explicit nodes specified, locking grants a single active instance
			return true;
		}
	}

	/** Tries to lock the listener in cluster environment. */
	private Response<Lock> lockListener(final NodeDependentEventListener eventListener) {
		final Response<Lock> response = new Response<Lock>();
		Lock lock = null;
		// The resource name is built only from the source type and id, so every node contends for
		// the same lock for a given listener.
		final LockableResource resourceToLock = new LockableResource("Listener_" + eventListener.getEventSourceType() + "_" + eventListener.getId());
		try {
			lock = synchronizer.lock(resourceToLock);
			log.info("Listener " + resourceToLock + " successfully locked");
			response.addMessage(Message.createKeyMsg(MessageType.info, listenerLockSuccessKey).addParams(
					eventListener.getEventSourceDescription(), lock.getOwnerNodeId()));
		} catch (ServerResourceLockedException e) {
			log.debug("Listener " + resourceToLock + " is already locked");
			response.addMessage(Message.createKeyMsg(MessageType.info, listenerAlreadyLockedKey).addParams(
					eventListener.getEventSourceDescription(), e.getExistingLock() != null ? e.getExistingLock().
							getOwnerNodeId() : "<unknown>"));
		} catch(Throwable t) {
			ExceptionUtils.handleThreadDeath(t);
			log.error("Can't lock resource " + resourceToLock, t);
			response.addMessage(Message.createTextMsg(MessageType.error, "Can't lock resource " + resourceToLock, t));
		} finally {
			// prepare the bean with result for the API response
			response.setBean(lock);
		}
		return response;
	}
	
	/**
	 * Subclasses override this to choose single-node execution for listeners with no nodes listed.
	 */
	protected DefaultDistributionType getDefaultDistributionType() {
		return DefaultDistributionType.ALL_CLUSTER_NODES;
	}
}
