/*
 * Executes a job file from a sandbox in response to a server event and records the outcome in the
 * task log. doProcess validates the task and turns the event's additional data into dictionary
 * values. It then chooses which graph and event parameters to pass, based on event type and a
 * configuration flag, and runs an execution command synchronously through the job executor. A
 * listener on the command writes the run id into the log and persists it as soon as the job
 * reports that it started. The returned run record decides between FINISHED_OK and ERROR.
 */
package com.tordarel.server.archivator;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.Msg;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.events.types.JobServerEvent;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.misc.AbstractJobCommandEventListener;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskExecute;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.TaskLog.Status;
import com.tordarel.server.persistent.enums.GraphEventType;
import com.tordarel.server.persistent.enums.JobflowEventType;
import com.tordarel.server.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.collections4.MapUtils;
import org.apache.log4j.Logger;
import org.jetel.graph.Result;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.util.ExceptionUtils;
import org.jetel.util.string.UnicodeBlanks;

public class GraphTaskProcessor extends TaskProcessor<TaskExecute> {

	/**
	 * Configuration flag; when true, even job events fall back to passing all event parameters and
	 * all task parameters.
	 */
	private static final String passEventParamsOldStyleKey = "graph.pass_event_params_to_graph_in_old_style";
	
	/**
	 * Joined with the task type to form the message key for the runtime message that describes the
	 * event source.
	 */
	protected static final String msgExecSourceTaskPrefix = "MSG_EXEC_SOURCE_TASK_";

	private static Logger log = Logger.getLogger(GraphTaskProcessor.class);
	
	/**
	 * Passes the sandbox and job file so suspension can be checked for this specific job, unlike
	 * the base check, which only looks at manual triggering.
	 */
	@Override
	public void checkNotSuspended(IServerEvent event, TaskExecute task) throws CloverServerException {
		suspensionManager.checkExecution(event.isManuallyTriggered(), task.getSandboxCode(), task.getJobFile(), event.getUser());
	}

	@Override
	public void doProcess(IServerEvent event, TaskExecute task, TaskLog taskLog) throws Exception {
		// The result is built up in steps: task type now, sandbox/job path after validation, then
		// the execution outcome. This way an early failure still leaves the prefix in the message.
		taskLog.setResult(task.getTaskType() + ": ");
		try {
			// Thrown inside the try, so an incomplete definition ends up as an ERROR log entry
			// rather than an exception out of process.
			if (task.getSandbox() == null || task.getJobFile() == null) {
				throw new IllegalArgumentException("incomplete task definition");
			} else {
				log.info("Processing task to execute job " + task.getSandbox().getCode() + "/" + task.getJobFile());
				taskLog.setResult(taskLog.getResult() + task.getSandbox().getCode() + "/" + task.getJobFile());
			}
			
			DictionaryValuesContainer params = null;
			// params stays null when there is no additional data, so the command then gets no
			// dictionary values.
			if (!MapUtils.isEmpty(event.getAdditionalData())) { //event's content corresponds to the graph dictionary content
				params = DictionaryValuesContainer.fromMap(event.getAdditionalData());
			}

			boolean passEventParamsWholeBlock = configuration.getBooleanProperty(passEventParamsOldStyleKey);

			// graph parameters
			Properties graphParameters;
			
			Properties eventParameters;
			// Selective passing applies only to job events with the old-style flag off; every
			// other event type takes the pass-everything path whatever the flag says.
			if (event instanceof JobServerEvent && !passEventParamsWholeBlock) {
				// new approach - event passes parameters from task configuration and selected graph parameters
				
				JobServerEvent jobEvent = (JobServerEvent) event;
				graphParameters = selectTaskProperties(jobEvent.getEventSourceGraphProperties(), task.getTaskProperties());
				eventParameters = jobEvent.getEventProperties();
				
				log.info("Pass only selected event source graph parameters to the graph");
			} else {
				// old approach - pass all parameters from event and all parameters from task
				
				eventParameters = event.getProperties();
				graphParameters = task.getPropertiesData();

				// create copy of event's parameters with truncated values for logging
				Properties truncated = new Properties();
				// The copy only feeds the log line below; the untruncated eventParameters are what
				// reach the job. A value over 100 characters is cut to 100 UTF-8 bytes plus a
				// note, so a 250-character value logs its start and "original length = 250
				// characters".
				for (Object key : eventParameters.keySet()) {
					if (key instanceof String) {
						String value = eventParameters.getProperty((String)key);
						if (value != null) {
							int length = value.length();
							if (length > 100) {
								value = StringUtils.truncateToMaxBytes(value, 100, StandardCharsets.UTF_8) + "... (truncated, original length = " + length + " characters)";
							}
							truncated.setProperty((String)key, value);
						}
					}
				}

				log.info("Pass all event parameters to the graph " + truncated);
			}
	
			
	
			String runtimeMessage = Msg.getMsg(msgExecSourceTaskPrefix + task.getTaskType(), event.getSourceDescription());

			// A single node id pins execution to that node. A comma-separated list, or a blank
			// value, leaves nodeId null.
			String nodeId = null;
			if (!UnicodeBlanks.isBlank(task.getNodeIds())) {
				nodeId = task.getNodeIds();
				if (nodeId.contains(",")) {
					nodeId = null;
				}
			}
			
			GraphExecutionCommand command = new GraphExecutionCommand(runtimeMessage, nodeId, task.getSandbox().getCode(), task.getJobFile(), null, null, task.getSaveRunRecord(), graphParameters, eventParameters, null);
			// Only manually triggered runs are allowed onto a suspended node.
			command.setAllowSuspendedNode(event.isManuallyTriggered());
			command.setDictionaryValues(params);
			command.setTriggeredByName(event.getTriggeredByName());
			command.addJobEventListener(new AbstractJobCommandEventListener() {
				
				@Override
				protected void processJobEvent(JobServerEvent startedEvent) {
					// Only graph or jobflow start events are handled. A positive run id is stored
					// and persisted right away, so the log links to the run while it is still
					// executing, not only after executeJobSync returns.
					if (GraphEventType.GRAPH_STARTED.equals(startedEvent.getType()) || JobflowEventType.JOBFLOW_STARTED.equals(startedEvent.getType())) {
						// set run id to task log as soon as possible
						if (startedEvent.getRunId() > 0) {
							taskLog.setRunId(startedEvent.getRunId());

							persistenceService.updateTaskLogAfterStart(taskLog);
						}
					}
				}
				
			});
			
			// Blocks until the job ends; the record obtained from the response may be null, which
			// is handled below.
			RunRecord runRecord = jobExecutor.executeJobSync(event.getUser(), command).getBean();
	
			if (runRecord == null) {
				taskLog.setStatus(Status.ERROR);
				taskLog.setResult(taskLog.getResult() + "; missing run record");
			} else {
				// Sets the run id again in case no start event with a positive id reached the
				// listener.
				if (runRecord.getId() > 0) {
					taskLog.setRunId(runRecord.getId());
				}
				
				// Any status other than FINISHED_OK becomes ERROR, with the status, then the error
				// message and exception text when present, added to the log.
				if (runRecord.getStatus() == Result.FINISHED_OK) {
					taskLog.setStatus(Status.FINISHED_OK);
					taskLog.setResult(taskLog.getResult() + " executed");
				} else {
					taskLog.setStatus(Status.ERROR);
					taskLog.setResult(taskLog.getResult() + " executed with status "
							+ runRecord.getStatus());
					if (runRecord.getErrMessage() != null) {
						taskLog.setResult(taskLog.getResult() + ", with error: " + runRecord.getErrMessage());
					}
					if (runRecord.getErrException() != null) {
						taskLog.setResultDescription(runRecord.getErrException());
					}
				}
			}
		} catch (Exception e) {
			// Covers validation, setup and execution failures alike; the message is appended to
			// whatever result prefix was already built, e.g. "<type>: sb/job not executed;
			// <message>".
			log.error("Cannot execute graph", e);
			taskLog.setStatus(Status.ERROR);
			taskLog.setResult(taskLog.getResult() + " not executed; " + e.getMessage());
			taskLog.setResultDescription(ExceptionUtils.getMessage(null, e) + "\n" + Utils.stackTraceToString(e));
		}
	}

	/**
	 * Collects relevant graph properties to pass to the executed graph.
	 * Additionally the given task properties can define additional parameters.
	 * @param graphProperties parameters of the graph that triggered the event
	 * @param taskProperties parameters configured in the executed task
	 * @return collected graph properties to pass
	 */
	private Properties selectTaskProperties(Properties graphProperties, Task.TaskProperties taskProperties) {
		// With no task properties, nothing is passed, even if the triggering graph has parameters.
		Properties selected = new Properties();
		
		if (taskProperties == null) {
			return selected;
		}
		
		// add properties defined directly in the task
		for (Map.Entry<?, ?> value : taskProperties.getProperties().entrySet()) {
			selected.setProperty((String) value.getKey(), (String) value.getValue());
		}
		
		// filter graph parameters to pass
		for (String key : taskProperties.getPassedProperties()) {
			// Passed names that the triggering graph lacks are skipped rather than set to an empty
			// value.
			String value = graphProperties.getProperty(key);
			if (value != null) {
				selected.setProperty(key, value);
			}
		}

		return selected;
	}

	/**
	 * Used by the start listener to persist the run id before the job finishes.
	 */
	private PersistenceService persistenceService;
	
	@Resource (name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
}
