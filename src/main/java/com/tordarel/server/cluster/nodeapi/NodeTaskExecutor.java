package com.tordarel.server.cluster.nodeapi;

import com.tordarel.server.cluster.ClusterCallExecutor;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

/**
 * Class responsible for executing cluster tasks and processing their responses.
 * 
 */
public class NodeTaskExecutor {

	private static final Logger LOGGER = Logger.getLogger(NodeTaskExecutor.class);

	private ClusterInfoGatherer clusterInfoGatherer;
	private ExecutorService executorService;
	private ClusterProxy clusterProxy;

	/**
	 * Submits a task to be executed.
	 * @param task handle of the invoked task, the callback is sent for it
	 * @param responseTask task to be executed, its result is processed as callback response
	 */
	public <T> void submit(final ClusterCallExecutor.InvocationHandle task, final ResponseTask<T> responseTask) {
		executorService.submit(new CallbackTask<T>(task, responseTask));
	}

	/**
	 * A task executed in {@link CallbackTask#run()} method.
	 */
	public static interface ResponseTask<T> {
		/**
		 * Executes this task
		 * @return result of the task execution
		 */
		public Response<T> execute();
	}
	
	private class CallbackTask<T> implements Runnable {
		private final ClusterCallExecutor.InvocationHandle task;
		private final ResponseTask<T> responseTask;
		
		public CallbackTask(ClusterCallExecutor.InvocationHandle task, ResponseTask<T> responseTask) {
			this.task = task;
			this.responseTask = responseTask;
		}
		
		@Override
		public void run() {
			// Starts as an empty response so that a failed execute still leaves a response to tag
			// and send.
			Response<?> response = new Response<Object>();
			String nodeId = clusterInfoGatherer.getNodeId();
			try {
				try {
					response = responseTask.execute();
				} catch (Exception e) {
					// catch exception to have at least some response, even if the execution fails
					String message = String.format("Failed to process task %s", this.task);
					LOGGER.error(message, e);
					response.addMessage(Message.createTextMsg(Response.MessageType.error, message, e));
				}
			} finally {
				// set this node's id to all response messages
				for (Message msg : response.getMessages()) {
					msg.setNodeId(nodeId);
				}
				// A failed callback is only logged; the caller node then receives no response for
				// this task.
				try {
					clusterProxy.processCallback(task.getCallbackNodeId(), task, response);
				} catch (Exception e) {
					LOGGER.error(String.format("Unable to send callback for task %s to node %s", task, task.getCallbackNodeId()), e);
				}
			}
		}
	}
	
	/**
	 * Sets the executor service (a thread pool) to be used for asynchronous job processing
	 * @param executorService
	 */
	@Resource(name="threadPool")
	public void setExecutor(ExecutorService executorService) {
		this.executorService = executorService;
	}
	
	/**
	 * Sets cluster proxy to be used for processing task callbacks
	 * @param clusterProxy
	 */
	@Resource
	public final void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}
	
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

}
