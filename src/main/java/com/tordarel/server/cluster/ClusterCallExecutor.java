package com.tordarel.server.cluster;

import com.tordarel.server.cluster.nodeapi.NodeTaskDispatcher;
import com.tordarel.server.cluster.nodeapi.NodeTaskDispatcher.NodeAction;
import com.tordarel.server.cluster.nodeapi.NodeTaskDispatcher.NodeFilter;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.io.Serializable;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

/**
 * This class executes tasks on cluster nodes and processes the responses of invoked nodes.
 * 
 *
 */
public class ClusterCallExecutor {

	private static final Logger LOG = Logger.getLogger(ClusterCallExecutor.class);
	
	/**
	 * A cluster related task that requests an ID for callbacks. 
	 * 
	 *
	 * @param <T> The type the task returns.
	 */
	public abstract static class CallbackTask<T> implements NodeAction<T> {
		
		/**
		 * Shared by every CallbackTask in the JVM, so IDs are unique per JVM and start at 1. The
		 * ID is the key of the pending call in ClusterCallExecutor.
		 */
		private static final AtomicLong counter = new AtomicLong();

		private final Long id;
		
		public CallbackTask() {
			// The ID is fixed at construction. Nodes must echo it as the handle's executionId, or
			// deliverResponse cannot find the pending call and drops the callback.
			this.id = CallbackTask.counter.incrementAndGet();
		}

		public Long getId() {
			return id;
		}
		
	};
	
	
	/**
	 * The handle is returned to the callee node in the synchronous call and instantiates a callback for asynchronous processing. 
	 * Callbacks are matched with pending on the callee's node. 
	 * 
	 *
	 */
	public static class InvocationHandle implements Serializable {

		private static final long serialVersionUID = 1L;
		
		private final String nodeId;
		/** The ID of the execution. */
		private final long executionId;
		/** The ID of the callback destination. */
		private final String callbackNodeId;

		public InvocationHandle(String nodeId, long executionId, String callbackNodeId) {
			this.nodeId = nodeId;
			this.executionId = executionId;
			this.callbackNodeId = callbackNodeId;
		}

		/**
		 * @return the nodeId
		 */
		public String getNodeId() {
			return nodeId;
		}
		
		/**
		 * @return the executionId
		 */
		public long getExecutionId() {
			return executionId;
		}

		/**
		 * @return the callbackNodeId
		 */
		public String getCallbackNodeId() {
			return callbackNodeId;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result 
					+ ((callbackNodeId == null) ? 0 : callbackNodeId.hashCode());
			result = prime * result + (int) (executionId ^ (executionId >>> 32));
			result = prime * result + ((nodeId == null) ? 0 : nodeId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			InvocationHandle other = (InvocationHandle) obj;
			if (callbackNodeId == null) {
				if (other.callbackNodeId != null)
					return false;
			} else if (!callbackNodeId.equals(other.callbackNodeId))
				return false;
			if (executionId != other.executionId)
				return false;
			if (nodeId == null) {
				if (other.nodeId != null)
					return false;
			} else if (!nodeId.equals(other.nodeId))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "InvocationHandle [nodeId=" + nodeId + ", executionId="
					+ executionId + ", callbackNodeId=" + callbackNodeId + "]";
		}
		
		
		
	}
	
	/** Collects the callback responses of one cluster call. */
	private static class ResponseCollector<T> {

		private final Lock lock = new ReentrantLock();
		private final Condition allReceived = lock.newCondition();
		
		/** The maximum length of time the main thread waits for the callbacks. */
		private long timeout = 1;
		private ChronoUnit timeoutUnit = ChronoUnit.DAYS;
		
		private Set<InvocationHandle> expectedNodeIds;
		
		/**
		 * Keyed by handle, so a repeated callback from the same handle overwrites the earlier one
		 * and is counted once.
		 */
		private Map<InvocationHandle, Response<T>> responses = new HashMap<>();
		
		public void storeResponse(InvocationHandle invocationHandle, Response<T> response) {
			lock.lock();
			try {
				responses.put(invocationHandle, response);
				allReceived.signalAll();
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Checks whether responses of all expected nodes have been received.

		 * @return The status of pending callbacks.
		 */
		private boolean allResponsesReceived() {
			// Compares counts only. With no expected handles and no stored responses this is true
			// at once, so awaitResponses does not wait.
			return expectedNodeIds.size() == responses.size();
		}
		
		private Response<Map<String, Response<T>>> awaitResponses(List<InvocationHandle> nodes) {
			setExpectedNodeIds(nodes);
			// The deadline is computed once, so repeated wake-ups do not extend the total wait.
			Date timeoutAt = Date.from(Instant.now().plus(timeout, timeoutUnit));

			Response<Map<String, Response<T>>> callResponse = new Response<>();

			lock.lock();
			try {
				// Re-checked after every wake-up, because storeResponse signals on each single
				// response and awaitUntil may also wake spuriously.
				while (! allResponsesReceived()) {
					try {
						// A false result means the deadline passed. The message lists all expected
						// nodes, not only the silent ones. Responses already received are still
						// returned below.
						if (! allReceived.awaitUntil(timeoutAt)) {
							String timeoutMsg = String.format("Timeout expired for nodes %s", 
									getNodeIds(expectedNodeIds));
							LOG.warn(timeoutMsg);
							callResponse.addMessage(Message.createTextMsg(MessageType.error, timeoutMsg));
							break;
						}
					} catch (InterruptedException e) {
						throw new CloverServerException("Processing of callbacks has been interrupted.", e);
					}
				}
				// Collect the results and convert InvocationHandle to node ID.
				Map<String, Response<T>> results = new HashMap<>();
				for (Map.Entry<InvocationHandle, Response<T>> entry : responses.entrySet()) {
					// Two handles with the same node ID collapse into one entry, and the surviving
					// one depends on map iteration order.
					results.put(entry.getKey().getNodeId(), entry.getValue());
				}
				callResponse.setBean(results);
				return callResponse;
			} finally {
				lock.unlock();
			}
		}

		private List<String> getNodeIds(Collection<InvocationHandle> handles) {
			if (handles != null) {
				List<String> nodes = new ArrayList<>(handles.size());
				for (InvocationHandle handle : handles) {
					nodes.add(handle.getNodeId());
				}
				return nodes;
			} else {
				return Collections.emptyList();
			}
		}

		private void setExpectedNodeIds(List<InvocationHandle> nodes) {
			// Copied into a set, so duplicate handles are expected only once.
			this.expectedNodeIds = new HashSet<>(nodes);
		}
		
		
	}

	private NodeTaskDispatcher clusterDispatcher;
	private final Map<Long, ResponseCollector<?>> pendingCalls = new ConcurrentHashMap<>();
	
	/**
	 * Runs the preprocess task in all nodes. 
	 * It waits for the callbacks of all nodes that accepted the task.
	 * 
	 * @param task The synchronous task to obtain execution ID and schedule the execution on the executor.
	 * @param nodeFilter A filter to decide to which nodes the task should be executed.
	 */
	public <T> Response<Map<String, Response<T>>> invokeOnNodes(CallbackTask<Response<InvocationHandle>> task, NodeFilter nodeFilter) {
		Response<Map<String, Response<T>>> callResponse = new Response<>();
		ResponseCollector<T> collector = new ResponseCollector<>();
		// Registered before dispatch so that callbacks arriving before awaitResponses starts are
		// already stored, not dropped.
		pendingCalls.put(task.getId(), collector);
		
		try {
			Response<List<Response<InvocationHandle>>> submitResponse =
					collectFutureResults(task, nodeFilter);
			callResponse.addMessages(submitResponse);
			
			if (submitResponse.getBean() != null) {
				List<InvocationHandle> waitingNodes = new ArrayList<>();
				for (Response<InvocationHandle> nodeResponse: submitResponse.getBean()) {
					// Nodes that failed the synchronous step only add their messages and are not
					// waited for.
					if (nodeResponse.isOk()) {
						waitingNodes.add(nodeResponse.getBean());
					} else {
						callResponse.addMessages(nodeResponse);
					}
				}
				
				Response<Map<String, Response<T>>> dispatchResponse = collector.awaitResponses(waitingNodes);
				callResponse.addMessages(dispatchResponse);
				callResponse.setBean(dispatchResponse.getBean());
			}
			
			return callResponse;
		} finally {
			// Removed on every exit path, so callbacks arriving after return, timeout or exception
			// are ignored by deliverResponse.
			pendingCalls.remove(task.getId());
		}
	}

	
	/**
	 * Dispatches the given task and collects the results of its futures.
	 * 
	 * @param task The synchronous task to obtain execution ID and schedule the execution on the executor.
	 * @param nodeFilter A filter to decide to which nodes the task should be executed.
	 * @return The response bean contains the results of the nodes that completed the task in time.
	 */
	private <T> Response<List<T>> collectFutureResults(NodeAction<T> task, NodeFilter nodeFilter)  {

		Response<List<T>> collectorResponse = new Response<>();
		List<T> results = new ArrayList<>();
		collectorResponse.setBean(results);

		Map<?, Future<T>> futures = clusterDispatcher.dispatch(task, nodeFilter);
		
		// Despite the name this is 5000 ms in nanoseconds (5,000,000,000). It is one shared
		// deadline for all futures: 5 s in total, not 5 s per node.
		final long millis = TimeUnit.MILLISECONDS.toNanos(5000);
		long deadline = System.nanoTime() + millis;

		for (Map.Entry<?, Future<T>> executionFuture : futures.entrySet()) {
			try {
				T result;
				long timeout = deadline - System.nanoTime();
				if (timeout > 0) {
					result = executionFuture.getValue().get(timeout, TimeUnit.NANOSECONDS);
				} else {
					// Once the deadline has passed, a finished future still yields its result. An
					// unfinished one throws TimeoutException and lands in the catch below.
					result = executionFuture.getValue().get(0, TimeUnit.NANOSECONDS); 
				}
				results.add(result);
			} catch (Exception e) {
				String msg = String.format("Failed to execute task %s on node %s", task.toString(), executionFuture.getKey());
				LOG.error(msg, e);
				collectorResponse.addMessage(Message.createTextMsg(MessageType.error, msg, e));
			}
		}
		
		return collectorResponse;
	}
	
	/**
	 * The callback for the cluster invocation results.
	 * 
	 * @param invocationHandle handle identifying the pending call and the responding node
	 * @param callbackResponse the response of the node
	 */
	public <T> void deliverResponse(InvocationHandle invocationHandle, Response<T> callbackResponse) {
		// Unchecked cast: T must match the type used by the matching invokeOnNodes call. Unknown
		// or finished execution IDs are dropped silently.
		ResponseCollector<T> collector = (ResponseCollector<T>) pendingCalls.get(invocationHandle.getExecutionId());
		if (collector != null) {
			collector.storeResponse(invocationHandle, callbackResponse);
		}
	}

	
	@Resource
	public void setClusterDispatcher(NodeTaskDispatcher clusterDispatcher) {
		this.clusterDispatcher = clusterDispatcher;
	}
	
	
}
