package com.tordarel.server.cluster.nodeapi;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import javax.annotation.Resource;

/**
 * Class for parallel call of remote cluster methods
 * 
 * @see #invoke(Collection)
 * 
 */
public class ParallelClusterInvoker {
	
	public static final String BEAN_NAME = "parallelClusterInvoker";

	private static class RemoteInvocationTask implements Runnable {

		private ClusterProxy clusterProxy;
		@SuppressWarnings("rawtypes")
		private NodeApiCall nodeApiCall;
		private CountDownLatch latch;

		public RemoteInvocationTask(NodeApiCall<?> nodeApiCall, ClusterProxy clusterProxy, CountDownLatch latch) {
			this.clusterProxy = clusterProxy;
			this.nodeApiCall = nodeApiCall;
			this.latch = latch;
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public void run() {
			try {
				// The response is set before the latch is released, so after invoke returns every
				// call has a non-null response.
				nodeApiCall.setResponse(nodeApiCall.execute(clusterProxy));
			} catch (Throwable e) {
				// ExceptionUtils.handleThreadDeath runs first so ThreadDeath is not turned into an
				// error response.
				ExceptionUtils.handleThreadDeath(e);
				
				// Any failure becomes an error response instead of escaping, so callers read
				// errors from getResponse rather than catching them.
				Response response = new Response();
				response.addMessage(Message.createTextMsg(Response.MessageType.error, "Remote invocation failed", e));
				nodeApiCall.setResponse(response);
			} finally {
				// Counting down in finally guarantees invoke does not wait forever when a call
				// throws.
				latch.countDown();
			}
		}
	}
	
	private Executor executor;
	private ClusterProxy clusterProxy;
	
	/**
	 * Processes given cluster calls and returns after all of them has been 
	 * processed. The order and execution time of the tasks is unspecified, but 
	 * it should be parallelized if possible.
	 * @param remoteCalls Node API calls to invoke.
	 * @throws InterruptedException if the calling thread is {@link Thread#interrupt() interrupted}
	 */
	public <T> void invoke(Collection<? extends NodeApiCall<T>> remoteCalls) throws InterruptedException {
		// The latch counts one per call, so an empty collection returns at once; each task counts
		// down exactly once, even on failure.
		CountDownLatch latch = new CountDownLatch(remoteCalls.size());
		
		for (NodeApiCall<?> nodeApiCall : remoteCalls) {
			RemoteInvocationTask task = new RemoteInvocationTask(nodeApiCall, clusterProxy, latch);
			// If the executor rejects a task, the latch never reaches zero for it and the
			// exception escapes before await.
			executor.execute(task);
		}

		// Blocks until every task has finished; an interrupt here leaves tasks running and
		// responses possibly unset.
		latch.await();
	}
	
	@Resource(name="threadPool")
	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}

}
