/*
 * Runs a server task for an event, on this node or on another cluster node. It first checks the
 * license module, then builds the candidate node list with the local node first. It persists a
 * RUNNING task log and registers a TaskCallback with the event's listeners. It then tries nodes
 * one at a time until one yields a response; a remote socket timeout leaves the callback pending
 * for a later processTaskCallback. Logs are saved in several updates with size-limited text, and
 * listeners hear of registration, failure, completion and end of event.
 */
package com.tordarel.server.events;

import com.tordarel.commons.collections.TemporaryContainer;
import com.tordarel.server.Msg;
import com.tordarel.server.archivator.EventListener;
import com.tordarel.server.archivator.TaskCallback;
import com.tordarel.server.archivator.TaskProcessor;
import com.tordarel.server.cache.Cache;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.events.listener.EventProcessingContext;
import com.tordarel.server.events.listener.ListenerEventProcessor;
import com.tordarel.server.events.listener.TaskLogFactory;
import com.tordarel.server.events.types.AbstractServerEvent;
import com.tordarel.server.facade.api.exceptions.CloverLicenseException;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.security.LicenseModules;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetel.util.ExceptionUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.dao.NonTransientDataAccessException;

public class EventsHelper {

	public static final String BEAN_NAME = "eventsHelper";
	private static Logger log = Logger.getLogger(EventsHelper.class);

	private ClusterInfoGatherer clusterInfoGatherer;
	private ClusterProxy clusterProxy;
	private ServerLicenseManager li;
	private PersistenceService persistenceService;
	private ServerEventCreator serverEventCreator;
	private Cache cache;
	
	/**
	 * Keyed by Task.TaskType name(), so keys must match the enum constant names exactly. A missing
	 * key gives a null processor, and executeTask then fails inside its catch-all, which records
	 * an ERROR log.
	 */
	protected Map<String, TaskProcessor> taskProcessors;
	/**
	 * Holds each callback registered by processOnNodes, together with the event's listeners, until
	 * processTaskCallback or the failure path removes it. It is created with one day expressed in
	 * milliseconds.
	 */
	private TemporaryContainer<TaskCallback, CallbackElement> callbacks = new TemporaryContainer<TaskCallback, CallbackElement>(TimeUnit.DAYS.toMillis(1));

	private static final char NEWLINE_CHAR = '\n';
	/**
	 * Message keys below are resolved through Msg.getMsg or passed as keys to
	 * Message.createKeyMsg; some take parameters such as node lists or the task result.
	 */
	private static final String TASK_PROCESSED_MSG = "MSG_TASK_PROCESSED";
	private static final String TASK_PROCESSING_FAILED_MSG = "MSG_TASK_PROCESSING_FAILED";
	private static final String NO_NODE_TO_PROCESS_TASK_MSG = "MSG_NO_NODE_TO_PROCESS_TASK";
	private static final String NODES_FAILED_TO_PROCESS_TASK_MSG = "MSG_NODES_FAILED_TO_PROCESS_TASK";
	private static final String SERVER_FAILED_TO_PROCESS_TASK_MSG = "MSG_SERVER_FAILED_TO_PROCESS_TASK";
	private static final String SKIPPED_NODES_MSG = "MSG_SKIPPED_NODES";
	private static final String FAILED_NODES_MSG = "MSG_FAILED_NODES";
	private static final String TASK_TIMEOUT_MSG = "MSG_TASK_TIMEOUT";
	
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}
	
	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}

	@Resource
	public void setLi(ServerLicenseManager li) {
		this.li = li;
	}
	@Resource(name="persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	public void setTaskProcessors(Map<String, TaskProcessor> taskProcessors) {
		log.info("TaskProcessors dictionary map:"+taskProcessors);
		this.taskProcessors = taskProcessors;
	}

	@Resource
	public void setServerEventCreator(ServerEventCreator serverEventCreator) {
		this.serverEventCreator = serverEventCreator;
	}
	
	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}
	
	private TaskProcessor getTaskProcessor(Task.TaskType taskType) {
		return taskProcessors.get(taskType.name());
	}

	/**
	 * Creates and persists a new RUNNING log first, so the processor always works on a log row
	 * that already has an id.
	 */
	public Response<TaskLog> processTaskLocally(IServerEvent event, Task task) {
		TaskLog taskLog = createRunningTaskLog(event, task);
		return executeTask(event, task, taskLog);
	}
	
	/**
	 * Reuses the log the delegating node already created, found by the callback's log id, instead
	 * of creating a second one. The callback must therefore refer to an existing log.
	 */
	public Response<TaskLog> processTaskLocally(IServerEvent event, Task task, TaskCallback callback) {
		TaskLog taskLog = persistenceService.findTaskLog(callback.getTaskLogId());
		return executeTask(event, task, taskLog);
	}
	
	/**
	 * The description is captured before processing because a processor may replace it. The
	 * finally block merges the two, stamps this node and the finish time, and saves. Both the
	 * success path and the failure path end with the saved log as the response bean.
	 */
	protected Response<TaskLog> executeTask(IServerEvent event, Task task, TaskLog taskLog) {
		Response<TaskLog> response = new Response<>();
		String taskLogDescription = taskLog.getResultDescription();
		try {
			TaskProcessor taskProcessor = getTaskProcessor(task.getTaskType());
			// A listener wrapper is unwrapped so the processor sees the underlying event.
			IServerEvent eventCopy = event;
			if (eventCopy instanceof ListenerEventProcessor.WrappedEvent) {
				eventCopy = ((ListenerEventProcessor.WrappedEvent)eventCopy).getWrappedEvent();
			}
			taskLog = taskProcessor.process(eventCopy, task, taskLog);
			// The result message severity follows the log: error when the processor set ERROR,
			// info for any other status.
			MessageType messageType = TaskLog.Status.ERROR.equals(taskLog.getStatus()) ? MessageType.error : MessageType.info;
			response.addMessage(Message.createKeyMsg(messageType, TASK_PROCESSED_MSG).addParam(taskLog.getResult()));
		} catch (Throwable t) {
			// The catch returns early, but the finally block still runs afterwards and sets the
			// bean on this same response.
			log.error(String.format("Error processing task %s #%d", task.getTaskType(), taskLog.getId()), t); //this should never happen (error during executing taskProcessor.process)!!! 
			//mark as error - set result to exception message
			taskLog.setStatus(TaskLog.Status.ERROR);
			taskLog.setResult(task.getTaskType() + ": " + t.getMessage());
			taskLog.setResultDescription(Utils.stackTraceToString(t));
			Message msg = Message.createKeyMsg(MessageType.error, TASK_PROCESSING_FAILED_MSG, t).addParam(taskLog.getResult());
			response.addMessage(msg);
			return response;
		} finally {
			try {
				//restore original and not persisted description
				if (!UnicodeBlanks.isBlank(taskLogDescription)) {
					if (!UnicodeBlanks.isBlank(taskLog.getResultDescription()) && !taskLog.getResultDescription().equals(taskLogDescription)) {
						taskLog.setResultDescription(joinDescriptions(joinDescriptions(taskLogDescription, "info: Successfully delegated to cluster node \"" + taskLog.getNodeId() + "\""), NEWLINE_CHAR + taskLog.getResultDescription()));
					} else {
						taskLog.setResultDescription(taskLogDescription);
					}
				}
				taskLog.setNodeId(clusterInfoGatherer.getNodeId());
				taskLog.setFinished(DateUtils.getCurrentTime());
				//update task log in steps, so that a too large result or description does not prevent saving the rest
				taskLog = saveTaskLog(taskLog);
			} catch (Throwable e) {
				log.warn(e); //ignore it - cannot be solved at all
			}
			response.setBean(taskLog);
		}
		return response;
	}

	/**
	 * Saves in up to three updates. The first writes the result cut to 63 bytes with no
	 * description, so the row is stored even if the full values are rejected. The second writes
	 * the result cut to 255 bytes. The third writes the description cut to 4000 bytes. A rejected
	 * result is only logged. A rejected description is replaced by a message about the failure.
	 * Each update's return value replaces the local reference.
	 */
	private TaskLog saveTaskLog(TaskLog taskLog) {
		// The snapshot keeps the full texts because the fields on the log are overwritten between
		// updates.
		TaskLogSnapshot taskLogSnapshot = new TaskLogSnapshot(taskLog);
		taskLog.setResult(taskLogSnapshot.previewResult());
		taskLog.setResultDescription(null);
		taskLog = persistenceService.updateTaskLog(taskLog);
		try {
			taskLog.setResult(taskLogSnapshot.fitResultToDb());
			taskLog = persistenceService.updateTaskLog(taskLog);
		} catch (NonTransientDataAccessException e1) {
			log.error(String.format("Result of task %s #%d could not be saved:", taskLog.getTaskType(), taskLog.getId()) + NEWLINE_CHAR + taskLog.getResult());
		}
		if (taskLogSnapshot.getResultDescription() != null) {
			try {
				taskLog.setResultDescription(taskLogSnapshot.fitResultDescriptionToDb());
				taskLog = persistenceService.updateTaskLog(taskLog);
			} catch (NonTransientDataAccessException e1) {
				String message = String.format("Result description of task %s #%d could not be saved:", taskLog.getTaskType(), taskLog.getId());
				log.error(message + NEWLINE_CHAR + taskLog.getResultDescription()); //try to save info about error
				taskLog.setResultDescription(ExceptionUtils.getMessage(message, e1));
				taskLog = persistenceService.updateTaskLog(taskLog);
			}
		}
		return taskLog;
	}
	
	/**
	 * Listener onEventDone runs in finally, so it runs once per call even after an early return or
	 * an exception from the processing steps.
	 */
	public EventProcessingContext processTask(LicenseModules module, IServerEvent event, Task task) {
		try {
			return doProcessTask(module, event, task);
		} finally {
			notifyEventDone(event); //this must be called only after the current execution sequence was fully finished
		}
	}
	
	/**
	 * The steps run in order: license check, then the no-usable-node check, then execution. The
	 * first step that returns a context ends processing.
	 */
	private EventProcessingContext doProcessTask(LicenseModules module, IServerEvent event, Task task) {
		if (log.isDebugEnabled()) {
			log.debug("Processing task:" + task);
		}
		EventProcessingContext result;
		// do licence check
		result = checkLicenseModules(module, event, task);
		if (result != null) {
			return result;
		}
		NodeInfoProvider nodeInfoProvider = new NodeInfoProvider(task.getNodeIds());
		result = createNoNodesResult(event, task, nodeInfoProvider);
		if (result != null) {
			return result;
		}
		return processOnNodes(event, task, nodeInfoProvider);
	}

	/**
	 * Returns null when the node list is not empty. Otherwise it builds an ERROR log, persisted
	 * only for a positive task id, and a context whose single result is keyed by the local node
	 * id.
	 */
	private EventProcessingContext createNoNodesResult(IServerEvent event, Task task, NodeInfoProvider nodeInfoProvider) {
		if (!nodeInfoProvider.isNodesAvailable()) {
			EventProcessingContext result = new EventProcessingContext(event);
			TaskLog taskLog = persistErrorTaskLog(event, task, clusterInfoGatherer.getNodeId(), Msg.getMsg(NO_NODE_TO_PROCESS_TASK_MSG, task.getNodeIds()), null);
			Response<TaskLog> response = new Response<>();
			result.addResult(clusterInfoGatherer.getNodeId(), response);
			result.setPrimaryResult(response);
			response.setBean(taskLog);
			Message msg = Message.createKeyMsg(MessageType.error, NO_NODE_TO_PROCESS_TASK_MSG).addParam(task.getNodeIds());
			response.addMessage(msg);
			return result;
		}
		return null;
	}

	/**
	 * A null module skips the check. A license exception becomes an ERROR log and a context
	 * carrying the exception text as its error message.
	 */
	private EventProcessingContext checkLicenseModules(LicenseModules module, IServerEvent event, Task task) {
		if (module != null) {
			try {
				li.checkLicenseModule(module);
			} catch (CloverLicenseException e) {
				EventProcessingContext result = new EventProcessingContext(event);
				log.error(e.getMessage());
				TaskLog taskLog = persistErrorTaskLog(event, task, clusterInfoGatherer.getNodeId(), e.getMessage(), null);
				Response<TaskLog> response = new Response<>();
				result.addResult(clusterInfoGatherer.getNodeId(), response);
				result.setPrimaryResult(response);
				response.setBean(taskLog);
				Message msg = Message.createTextMsg(MessageType.error, e.getMessage());
				response.addMessage(msg);
				return result;
			}
		}
		return null;
	}
	
	/**
	 * Execution stops at the first node that sets processedTaskResult. Local execution always sets
	 * it. A remote success or timeout sets it, while any other remote failure leaves it null so
	 * the next node is tried. Because refreshNodes puts the local node first, remote nodes are
	 * reached only when the local node is filtered out, invalid or suspended, or not listed.
	 */
	private EventProcessingContext processOnNodes(IServerEvent event, Task task, NodeInfoProvider nodeInfoProvider) {
		IntermediateResult intermediateResult = new IntermediateResult(event);
		// persist task log
		TaskLog taskLog = createRunningTaskLog(event, task);
		intermediateResult.setTaskLog(taskLog);
		// create & register task callback
		TaskCallback callbackId = new TaskCallback(this.clusterInfoGatherer.getNodeId(), task.getTaskType(), this.clusterInfoGatherer.getNodeRun().getId(), taskLog.getId());
		intermediateResult.setCallbackId(callbackId);
		// Registered before any node is tried. processTaskCallback ignores callbacks it cannot
		// find, so a callback that arrives during the remote call still finds its entry.
		callbacks.put(callbackId, new CallbackElement(event.getListeners()));
		//notify task listeners
		notifyTaskRegistered(event);
		// A manually triggered event may also run on suspended nodes; see hasNextNode.
		boolean manuallyTriggered = event.isManuallyTriggered();
		//execute
		while (intermediateResult.getProcessedTaskResult() == null && nodeInfoProvider.hasNextNode(manuallyTriggered)) {
			String node = nodeInfoProvider.nextNode().getNodeId();
			Task whichRun = copyTaskForNode(task, node);
			if (node.equals(this.clusterInfoGatherer.getNodeId())) {
				//LOCAL processing
				processLocally(event, task, intermediateResult, whichRun);
			} else {
				//REMOTE processing
				processOnRemoteNode(event, task, intermediateResult, node, whichRun);
			}
		}
		EventProcessingContext result;
		if ((intermediateResult.getProcessedTaskResult() != null)) {
			// With no pending callback the final response is already here. Calling
			// processTaskCallback at this point finishes the log and notifies the listeners. A
			// pending callback is left registered for a later call.
			if (intermediateResult.getPendingCallback() == null) {
				//task not pending on a remote node - we have the final response
				processTaskCallback(intermediateResult.getCallbackId(), intermediateResult.getProcessedTaskResult());
			}
			result = createResult(intermediateResult);
		} else {
			//task processing failed
			log.error(String.format("Failed to process task %s", task.toString()));
			// notify task listeners
			notifyTaskFailed(event);
			// unregistered callback 
			callbacks.remove(intermediateResult.getCallbackId());
			// build final result
			result = createFailureResult(event, task, intermediateResult, nodeInfoProvider);
		}
		return result;
	}
	
	private void processLocally(IServerEvent event, Task task, IntermediateResult intermediateResult, Task whichRun) {
		Response<TaskLog> response = executeTask(event, whichRun, intermediateResult.getTaskLog());
		// task processed
		intermediateResult.setProcessedTaskResult(response);
	}
	
	/**
	 * On a socket timeout an empty response with an info message ends the node loop, and the
	 * callback is marked pending so buildResult omits the bean. Any other failure adds a warning,
	 * appends it to the log description and saves it, and records the node in failures, leaving
	 * the result null so the loop moves on.
	 */
	private void processOnRemoteNode(IServerEvent event, Task task, IntermediateResult intermediateResult, String node, Task whichRun) {
		Response<TaskLog> response = null;
		try {
			response = clusterProxy.processTask(node, event, whichRun, intermediateResult.getCallbackId());
			// task processed
			intermediateResult.setProcessedTaskResult(response);
		} catch (Exception e) {
			if (com.tordarel.commons.utils.ExceptionUtils.isCausedBy(e, SocketTimeoutException.class)) {
				// Timeout from this node to the remote node
				if (log.isTraceEnabled()) {
					log.trace("Task " + task + " processing timeout on node " + node + ", relying on callback from the node", e);
				}
				response = new Response<>();
				intermediateResult.setProcessedTaskResult(response);
				Message message = Message.createTextMsg(MessageType.info, Msg.getMsg(TASK_TIMEOUT_MSG, task, node));
				response.addMessage(message);
				//task is pending. Wait for completion
				intermediateResult.setPendingCallback(intermediateResult.getCallbackId());
			} else {
				// Any other remote processing failure
				log.error("Error during task processing " + whichRun + " on " + node, e);
				String msg = "Task delegation from cluster node '" + clusterInfoGatherer.getNodeId() + "' to cluster node '" + node + "' failed. Delegating to another node.";
				Message message = Message.createTextMsg(MessageType.warn, ExceptionUtils.getMessage(msg, e), e);
				message.setNodeId(clusterInfoGatherer.getNodeId());
				intermediateResult.addMessage(message);
				appendDescription(intermediateResult.getTaskLog(), "warning: " + msg);
				// The exception text starts with a space. joinDescriptions puts it on a new line
				// after the warning, so it appears as an indented second line.
				appendAndUpdateLog(intermediateResult.getTaskLog(), " " + ExceptionUtils.getMessage(e));
				intermediateResult.addFailure(node, Utils.stackTraceToString(e));
			}
		}
	}

	private void appendAndUpdateLog(TaskLog taskLog, String description) {
		appendDescription(taskLog, description);
		persistenceService.updateTaskLog(taskLog);
	}

	/**
	 * Only the finish time is set. The status stays whatever the log already holds.
	 */
	private void markFinished(TaskLog taskLog) {
		taskLog.setFinished(DateUtils.getCurrentTime());
		persistenceService.updateTaskLog(taskLog);
	}

	/**
	 * In cluster mode the text lists every candidate node from the latest refresh, then the failed
	 * nodes in the order they failed, then the nodes never tried. Example: candidates [A, B], B
	 * failed, A invalid gives the NODES_FAILED text with "[A, B]", then ", " plus FAILED_NODES
	 * with [B], then ", " plus SKIPPED_NODES with [A]. Without a cluster a single fixed message is
	 * used.
	 */
	private EventProcessingContext createFailureResult(IServerEvent event, Task task, IntermediateResult intermediateResult, NodeInfoProvider nodeInfoProvider) {
		String errorMsg;
		if (clusterInfoGatherer.isClusterEnabled()) {
			List<String> selectedNodes = nodeInfoProvider.nodesToProccess();
			StringBuilder sb = new StringBuilder();
			sb.append(Msg.getMsg(NODES_FAILED_TO_PROCESS_TASK_MSG, selectedNodes.toString()));
			if (!intermediateResult.getFailures().isEmpty()) {
				Set<String> failedNodes = intermediateResult.getFailures().keySet();
				sb.append(", ").append(Msg.getMsg(FAILED_NODES_MSG, failedNodes));
			}
			if (!nodeInfoProvider.getUnusedNodes().isEmpty()) {
				List<String> unused = nodeInfoProvider.getUnusedNodes().stream().map(n -> n.getNodeId()).collect(Collectors.toList());
				sb.append(", ").append(Msg.getMsg(SKIPPED_NODES_MSG, unused));
			}
			errorMsg = sb.toString();
		} else {
			errorMsg = Msg.getMsg(SERVER_FAILED_TO_PROCESS_TASK_MSG);
		}
		
		// The shared running log becomes the error log, with finish time and ERROR status saved.
		// It is stored as the processed result so buildResult can take its bean.
		TaskLog taskLog = intermediateResult.getTaskLog();
		taskLog.setResult(errorMsg);
		taskLog = markAsError(taskLog);
		Response<TaskLog> response = new Response<>();
		response.setBean(taskLog);
		intermediateResult.setProcessedTaskResult(response);
		
		// Per-node delegation warnings come first and the final error comes last.
		List<Message> messages = new ArrayList<>();
		messages.addAll(intermediateResult.getMessages());
		Message errMessage = Message.createTextMsg(MessageType.error, errorMsg);
		messages.add(errMessage);
		
		return buildResult(intermediateResult, messages);
	}
	
	private EventProcessingContext createResult(IntermediateResult intermediateResult) {
		Response<TaskLog> response = intermediateResult.getProcessedTaskResult();
		
		List<Message> messages = new ArrayList<>();
		// Warnings from nodes that failed before the successful one come first, followed by the
		// successful response's own messages.
		messages.addAll(intermediateResult.getMessages());
		messages.addAll(response.getMessages());
		
		return buildResult(intermediateResult, messages);
	}

	private EventProcessingContext buildResult(IntermediateResult intermediateResult, List<Message> messages) {
		Response<TaskLog> response = intermediateResult.getProcessedTaskResult();
		Response<TaskLog> result = new Response<>();
		
		result.addMessages(messages);
		
		// While a callback is pending no log bean is returned; the caller gets the pending
		// callback in the context instead.
		if (intermediateResult.getPendingCallback() == null) {
			result.setBean(response.getBean());
		}
		
		EventProcessingContext epContext = new EventProcessingContext(intermediateResult.getEvent());
		epContext.setPrimaryResult(result);
		epContext.setPendingCallback(intermediateResult.getPendingCallback());
		return epContext;
	}

	/**
	 * Blank text is ignored, so the description is not touched.
	 */
	private void appendDescription(TaskLog taskLog, String msg) {
		if (!UnicodeBlanks.isBlank(msg)) {
			taskLog.setResultDescription(joinDescriptions(taskLog.getResultDescription(), msg));
		}
	}

	/**
	 * When the task names nodes, the copy is pinned to the chosen node, e.g. "A, B" run on B gives
	 * nodeIds "B". Otherwise the copy has no node restriction.
	 */
	private Task copyTaskForNode(Task task, String node) {
		Task whichRun = task.createCopy();
		if (!UnicodeBlanks.isBlank(task.getNodeIds())) {
			whichRun.setNodeIds(node);
		} else {
			whichRun.setNodeIds(null);
		}
		return whichRun;
	}

	/**
	 * Joins two texts with one newline unless the first already ends with one. Blank parts are
	 * dropped. Examples: ("a", "b") gives "a\nb", ("a\n", "b") gives "a\nb", and (null, " ") gives
	 * null back unchanged.
	 */
	private String joinDescriptions(String taskLogDescription, String msgDescription) {
		StringBuilder builder = new StringBuilder();
		if (!UnicodeBlanks.isBlank(taskLogDescription)) {
			builder.append(taskLogDescription);
		}
		if (!UnicodeBlanks.isBlank(msgDescription)) {
			if (builder.length() > 0 && builder.charAt(builder.length()-1) != NEWLINE_CHAR) {
				builder.append(NEWLINE_CHAR);
			}
			builder.append(msgDescription);
		}
		if (builder.length() > 0) {
			return builder.toString();
		} else {
			return taskLogDescription;
		}
	}
	
	private void notifyTaskRegistered(IServerEvent event) {
        // Every listener is called even if an earlier one throws. The throwable goes to
        // handleThreadDeath before it is logged.
        for (EventListener listener : event.getListeners()) {
            try {
                listener.onTaskRegistered();
            } catch (Throwable t) {
                com.tordarel.commons.utils.ExceptionUtils.handleThreadDeath(t);
                log.error("Unhandled error in task listener", t);
            }
        }
    }
	
	private void notifyTaskFailed(IServerEvent event) {
		for (EventListener listener : event.getListeners()) {
			try {
				listener.onTaskFailed();
			} catch (Throwable t) {
				com.tordarel.commons.utils.ExceptionUtils.handleThreadDeath(t);
				log.error("Unhandled error in task listener", t);
			}
		}
	}
	
	private void notifyEventDone(IServerEvent event) {
		for (EventListener listener : event.getListeners()) {
			try {
				listener.onEventDone();
			} catch (Throwable t) {
				com.tordarel.commons.utils.ExceptionUtils.handleThreadDeath(t);
				log.error("Unhandled error in task listener", t);
			}
		}
	}
	
	/**
	 * Removing the entry first means a callback is handled at most once. An unknown, already
	 * handled or removed callback does nothing. The remote log gets its finish time and is saved,
	 * and listeners are told of completion. Then, for a FINISHED_OK log tied to a task id, a
	 * cached event listener that is not node-dependent starts a task-success event.
	 */
	public void processTaskCallback(TaskCallback callback, Response<TaskLog> remoteResponse) {
		CallbackElement callbackElement = callbacks.remove(callback);
		if (callbackElement != null) {
			TaskLog taskLog = remoteResponse.getBean();
			if (taskLog != null) {
				//mark task as finished
				markFinished(taskLog);
			}
			List<EventListener> listeners = callbackElement.getListeners();
	        if (listeners != null && !listeners.isEmpty()) {
	            for (EventListener listener : listeners) {
	            	try {
	            		listener.onTaskCompleted(callback, remoteResponse);
	            	} catch (Throwable t) {
	            		com.tordarel.commons.utils.ExceptionUtils.handleThreadDeath(t);
	            		log.error("Unhandled error in task listener", t);
	            	}
	            }
	        }
	        if (taskLog != null 
	        		&& taskLog.getStatus() == TaskLog.Status.FINISHED_OK
	        		&& taskLog.getTaskId() != null) {
	        	AbstractEventListener registredEvent = cache.getEventListenerByTaskId(taskLog.getTaskId());
	        	if (registredEvent != null && !(registredEvent instanceof AbstractEventListener.NodeDependentEventListener)) {
	        		serverEventCreator.startTaskSuccessEvent(registredEvent);
	        	}
	        }
		}
	}

	private TaskLog persistErrorTaskLog(IServerEvent event, Task task, String nodeId, String errorMsg, String errorDescription) {
		TaskLog taskLog = buildErrorTaskLog(event, task, nodeId, errorMsg, errorDescription);
		try {
			// Only tasks with a positive id get a stored log. An insert failure is logged, and the
			// unsaved log is still returned.
			if (task.getId() > 0) {
				taskLog = persistenceService.createTaskLog(taskLog);
			}
		} catch (Exception e) {
			log.warn("Could not insert task log", e);
		}
		return taskLog;
	}

	/**
	 * The task id and user id are set only when positive. The persisted instance is returned,
	 * since its id is needed for the callback.
	 */
	private TaskLog createRunningTaskLog(IServerEvent event, Task task) {
		Date start = DateUtils.getCurrentTime();
		TaskLog taskLog = TaskLogFactory.create(event);
		taskLog.setNodeRunId(clusterInfoGatherer.getNodeRun().getId());
		if (task.getId() > 0) {
			taskLog.setTaskId(task.getId());
		}
		taskLog.setTaskType(task.getTaskType());
		taskLog.setStarted(start);
		taskLog.setStatus(TaskLog.Status.RUNNING);
		taskLog.setNodeId(clusterInfoGatherer.getNodeId()); 
		if (event.getUserId() != null && event.getUserId() > 0) {
			taskLog.setUserId(event.getUserId());
		}
		taskLog.setEventSourceDescription(event.getSourceDescription());
		return persistenceService.createTaskLog(taskLog);
	}
	
	private TaskLog markAsError(TaskLog taskLog) {
		Date finish = DateUtils.getCurrentTime();
		taskLog.setStatus(TaskLog.Status.ERROR);
		taskLog.setFinished(finish); 
		return persistenceService.updateTaskLog(taskLog);
	}
	
	private TaskLog buildErrorTaskLog(IServerEvent event, Task task, String nodeId, String errorMsg, String errorDescription) {
		Date now = DateUtils.getCurrentTime();
		TaskLog taskLog = TaskLogFactory.create(event);
		if (task.getId() > 0) {
			taskLog.setTaskId(task.getId());
		}
		taskLog.setNodeId(nodeId);
		taskLog.setStatus(TaskLog.Status.ERROR);
		taskLog.setResult(errorMsg); 
		taskLog.setTaskType(task.getTaskType());
		taskLog.setEventSourceDescription(event.getSourceDescription());
		taskLog.setUser(event.getUser());
		taskLog.setUserId(event.getUserId());
		// The start time comes from the event's date when the event is an AbstractServerEvent with
		// a date, otherwise from now. The finish time is always now.
		if (event instanceof AbstractServerEvent) {
			taskLog.setStarted(((AbstractServerEvent)event).getDate());
		} 
		if (taskLog.getStarted() == null) {
			taskLog.setStarted(now);
		}
		taskLog.setFinished(now);
		taskLog.setResultDescription(errorDescription);
		return taskLog;
	}

	public void solveUnresolvedTaskLogs() {
		try {
			// Errors are logged here and rethrown, so the caller still sees the failure.
			persistenceService.solveUnresolvedTaskLogs(clusterInfoGatherer.getNodeId());
		} catch (RuntimeException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Holds the full result and description while saveTaskLog overwrites them with shortened
	 * values between database updates.
	 */
	protected static class TaskLogSnapshot {
		private final String result;
		private final String resultDescription;

		TaskLogSnapshot(TaskLog taskLog) {
			this.result = taskLog.getResult();
			this.resultDescription = taskLog.getResultDescription();
		}

		public String getResult() {
			return result;
		}

		public String getResultDescription() {
			return resultDescription;
		}

		public String previewResult() {
			return truncate(result, 63);
		}

		public String fitResultToDb() {
			return truncate(result, 255);
		}

		public String fitResultDescriptionToDb() {
			return truncate(resultDescription, 4000);
		}

		/**
		 * Truncates to the byte limit minus three, leaving room for the ellipsis. The ellipsis is
		 * added only when characters were dropped. Example: a 100-character ASCII result with
		 * limit 63 keeps 60 characters and adds "...", giving 63 bytes.
		 */
		private String truncate(String source, int maxBytes) {
			String destination = com.tordarel.commons.utils.StringUtils.truncateToMaxBytes(
					source, maxBytes - "...".length(), StandardCharsets.UTF_8);
			if (destination.length() < source.length()) {
				destination += "...";
			}
			return destination;
		}
	}

	/**
	 * Stores the listeners to notify when the registered callback is processed.
	 */
	private static class CallbackElement {
		private final List<EventListener> listeners;
		
		public CallbackElement(List<EventListener> listeners) {
			this.listeners = listeners;
		}

		public List<EventListener> getListeners() {
			return listeners;
		}
	}
	
	/**
	 * Working state for one processOnNodes call. A non-null processedTaskResult ends the node
	 * loop, and a non-null pendingCallback means the final log will come through a later callback.
	 */
	private static class IntermediateResult {
		private final IServerEvent event;
		
		private TaskCallback pendingCallback;
		private TaskCallback callbackId;
		private final List<Message> messages = new ArrayList<>();
		private Response<TaskLog> processedTaskResult;
		/**
		 * A LinkedHashMap keeps failed nodes in the order they failed, which is the order shown in
		 * the failure message.
		 */
		private final Map<String, String> failures = new LinkedHashMap<>();
		private TaskLog taskLog;
		
		public IntermediateResult(IServerEvent event) {
			this.event = event;
		}
		
		public IServerEvent getEvent() {
			return event;
		}
		
		public Map<String, String> getFailures() {
			return failures;
		}
		
		public void addFailure(String node, String errorDescription) {
			failures.put(node, errorDescription);
		}
		
		public Response<TaskLog> getProcessedTaskResult() {
			return processedTaskResult;
		}
		
		public void setProcessedTaskResult(Response<TaskLog> processedTaskResult) {
			this.processedTaskResult = processedTaskResult;
		}
		
		public TaskCallback getPendingCallback() {
			return pendingCallback;
		}
		
		public void setPendingCallback(TaskCallback pendingCallback) {
			this.pendingCallback = pendingCallback;
		}
		
		public TaskCallback getCallbackId() {
			return callbackId;
		}
		
		public void setCallbackId(TaskCallback callbackId) {
			this.callbackId = callbackId;
		}
		
		public void addMessage(Message message) {
			this.messages.add(message);
		}
		
		public List<Message> getMessages() {
			return messages;
		}
		
		public TaskLog getTaskLog() {
			return taskLog;
		}
		
		public void setTaskLog(TaskLog taskLog) {
			this.taskLog = taskLog;
		}
	}
	
	/**
	 * Declared as an inner class so it can read clusterInfoGatherer. It hands out each candidate
	 * node at most once.
	 */
	private class NodeInfoProvider {
		private final List<String> nodeIdFilter;
		private final Set<String> usedNodeIds = new HashSet<>();
		private List<NodeInfo> nodes;
		private NodeInfo nextNodeInfo;
		private boolean firstCall;

		public NodeInfoProvider(String nodeIds) {
			if (!UnicodeBlanks.isBlank(nodeIds)) {
				// For example "A, B" becomes the filter [A, B]; a blank string means no filter.
				this.nodeIdFilter = Arrays.asList(StringUtils.stripAll(StringUtils.split(nodeIds, ',')));
			} else {
				this.nodeIdFilter = null;
			}
			refreshNodes();
			// Set so that the first hasNextNode call reuses the list loaded above instead of
			// refreshing it again.
			this.firstCall = true;
		}

		public boolean isNodesAvailable() {
			return !nodes.isEmpty();
		}

		public List<String> nodesToProccess() {
			List<String> result = new ArrayList<>();
			for (NodeInfo node : nodes) {
				result.add(node.getNodeId());
			}
			return result;
		}

		/**
		 * Every call after the first reloads the nodes, so validity and suspension are checked
		 * again before each try. It picks the first node in list order that is unused, not
		 * invalid, and not suspended unless the event was triggered manually.
		 */
		public boolean hasNextNode(boolean manuallyTriggered) {
			if (firstCall) {
				firstCall = false;
			} else {
				// per request - i.e. reevaluating valid/enabled nodes
				refreshNodes();
			}
			
			for (NodeInfo node : nodes) {
				if (!usedNodeIds.contains(node.getNodeId()) 
						&& !node.isInvalidNode() 
						&& (!node.isSuspendedNode() || manuallyTriggered)) {
					nextNodeInfo = node;
					break;
				}
			}
			
			return nextNodeInfo != null;
		}

		public NodeInfo nextNode() {
			// Needs a preceding true from hasNextNode, since it dereferences nextNodeInfo. It
			// marks the node used and clears the choice.
			NodeInfo next = nextNodeInfo;
			usedNodeIds.add(nextNodeInfo.getNodeId());
			nextNodeInfo = null;
			return next;
		}

		//return list of nodes which was not used for processing
		public List<NodeInfo> getUnusedNodes() {
			// Uses the latest refreshed list, so nodes passed over as invalid or suspended are
			// included, while nodes that dropped out of the list are not.
			List<NodeInfo> result = new ArrayList<>();
			for (NodeInfo node : nodes) {
				if (!usedNodeIds.contains(node.getNodeId())) {
					result.add(node);
				}
			}
			return result;
		}

		/**
		 * Without a cluster only the local node is listed and the filter is ignored. In a cluster,
		 * nodes are kept in list order, restricted to the filter if there is one, and the local
		 * node is moved to the front. Example: nodes [B, A(local), C] with filter "C, A" give [A,
		 * C].
		 */
		private void refreshNodes() {
			String localNodeId = clusterInfoGatherer.getNodeInfo().getNodeId();
			List<NodeInfo> tmp = new ArrayList<>();
			if (!clusterInfoGatherer.isClusterEnabled()) {
				tmp.add(clusterInfoGatherer.getNodeInfo());
			} else {
				List<NodeInfo> nodesList = clusterInfoGatherer.getNodesInfoList();
				if (nodeIdFilter != null) {
					for (NodeInfo node : nodesList) {
						if (nodeIdFilter.contains(node.getNodeId())) {
							if (localNodeId.equals(node.getNodeId())) {
								tmp.add(0, node);
							} else {
								tmp.add(node);
							}
						}
					}
				} else {
					for (NodeInfo node : nodesList) {
						if (localNodeId.equals(node.getNodeId())) {
							tmp.add(0, node);
						} else {
							tmp.add(node);
						}
					}
				}
			}
			nodes = tmp;
		}
		
	}
	
}
