package com.tordarel.server.events.types;

import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.enums.JobEventType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jetel.graph.dictionary.DictionaryValuesContainer;

/**
 * Event of a job's life cycle (started, phase finished, finished, error, aborted, timeout, status
 * unknown). It carries the run record of the job, the command that started it, the properties of
 * the source job and its final dictionary. The concrete class tells the kind of job.
 */
public abstract class JobServerEvent extends AbstractServerEvent {

	/**
	 * Keep this value unless serialized form compatibility is meant to break; events serialized
	 * under a different value fail to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = -3380106316522244616L;

	public static final String EVENT_RUN_SANDBOX = "EVENT_RUN_SANDBOX";
	public static final String EVENT_JOB_FILE = "EVENT_JOB_FILE";
	public static final String EVENT_RUN_RESULT = "EVENT_RUN_RESULT";
	public static final String EVENT_RUN_ID = "EVENT_RUN_ID";
	public static final String EVENT_RUN_PARENT_ID = "EVENT_RUN_PARENT_ID";
	public static final String EVENT_RUN_NODE_ID = "EVENT_RUN_NODE_ID";
	public static final String EVENT_USERNAME = "EVENT_USERNAME";
	public static final String EVENT_USER_ID = "EVENT_USER_ID";
	public static final String EVENT_JOB_EVENT_TYPE = "EVENT_JOB_EVENT_TYPE";
	public static final String EVENT_JOB_EXECUTION_TYPE = "EVENT_JOB_EXECUTION_TYPE";
	public static final String EVENT_TIMEOUT = "EVENT_TIMEOUT";
	public static final String EVENT_PHASE_NUM = "EVENT_PHASE_NUM";
	public static final String EVENT_RUN_ERR_MESSAGE = "EVENT_RUN_ERR_MESSAGE";

	/**
	 * Names of the properties every job event passes to the tasks it triggers (see
	 * {@link #getEventProperties()}).
	 */
	public static final List<String> JOB_EVENT_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			EVENT_RUN_SANDBOX, EVENT_JOB_FILE, EVENT_RUN_RESULT, EVENT_RUN_ID, EVENT_RUN_PARENT_ID,
			EVENT_RUN_NODE_ID, EVENT_USERNAME, EVENT_USER_ID, EVENT_JOB_EVENT_TYPE, EVENT_JOB_EXECUTION_TYPE,
			EVENT_TIMEOUT, EVENT_PHASE_NUM, EVENT_RUN_ERR_MESSAGE));

	private final JobEventType type;

	/**
	 * These four are set after construction and may stay null; every getter and property builder
	 * below tolerates a missing run record.
	 */
	private RunRecord runRecord;

	private JobExecutionCommand jobExecutionCommand;

	private Properties propertiesOfSourceGraph;

	private DictionaryValuesContainer dictionaryContent;

	/** timeout in milliseconds for timeout events, -1 otherwise */
	private int timeout = -1;

	/** number of the finished phase for phase events, -1 otherwise */
	private int phaseNum = -1;

	/**
	 * Rejecting a null type here lets getEventProperties(), getSourceDescription() and toString()
	 * call type.name() without a null check.
	 */
	protected JobServerEvent(JobEventType type) {
		if (type == null) {
			throw new NullPointerException("type");
		}
		this.type = type;
	}

	public JobEventType getType() {
		return type;
	}

	/**
	 * @return a shallow copy of this event of the same class, with the same run record, command,
	 *         properties and dictionary; the copy's fields can be replaced without affecting this
	 *         event
	 */
	public abstract JobServerEvent createCopy();

	/**
	 * Copies the job specific state into the given event of the same kind.
	 */
	protected <E extends JobServerEvent> E copyJobStateTo(E copy) {
		copyCommonStateTo(copy);
		// The copy shares these references rather than cloning them, so changes made inside the
		// shared run record, command, properties or dictionary show in both events.
		copy.setRunRecord(runRecord);
		copy.setJobExecutionCommand(jobExecutionCommand);
		copy.setPropertiesOfSourceGraph(propertiesOfSourceGraph);
		copy.setDictionaryContent(dictionaryContent);
		copy.setTimeout(timeout);
		copy.setPhaseNum(phaseNum);
		return copy;
	}

	public RunRecord getRunRecord() {
		return runRecord;
	}

	public void setRunRecord(RunRecord runRecord) {
		this.runRecord = runRecord;
	}

	/**
	 * @return ID of the job run, 0 when the event carries no run record
	 */
	public long getRunId() {
		return runRecord != null ? runRecord.getId() : 0;
	}

	/**
	 * @return ID of the parent run, {@code null} for top-level runs or without run record
	 */
	public Long getParentRunId() {
		return runRecord != null ? runRecord.getParentRunId() : null;
	}

	/**
	 * @return execution type of the run, {@code null} without run record
	 */
	public RunRecord.ExecutionType getExecutionType() {
		return runRecord != null ? runRecord.getExecutionType() : null;
	}

	public JobExecutionCommand getJobExecutionCommand() {
		return jobExecutionCommand;
	}

	public void setJobExecutionCommand(JobExecutionCommand jobExecutionCommand) {
		this.jobExecutionCommand = jobExecutionCommand;
	}

	/**
	 * Sets the properties (parameters) of the job which fired the event.
	 */
	public void setPropertiesOfSourceGraph(Properties propertiesOfSourceGraph) {
		this.propertiesOfSourceGraph = propertiesOfSourceGraph;
	}

	/**
	 * @return a copy of the properties of the job which fired the event, never {@code null}
	 */
	public Properties getEventSourceGraphProperties() {
		// A fresh Properties is built on each call, so callers can change the result freely.
		// putAll copies only the entries held directly, so values reachable only through the
		// source's defaults are not carried over.
		Properties result = new Properties();
		if (propertiesOfSourceGraph != null) {
			result.putAll(propertiesOfSourceGraph);
		}
		return result;
	}

	public DictionaryValuesContainer getDictionaryContent() {
		return dictionaryContent;
	}

	public void setDictionaryContent(DictionaryValuesContainer dictionaryContent) {
		this.dictionaryContent = dictionaryContent;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getPhaseNum() {
		return phaseNum;
	}

	public void setPhaseNum(int phaseNum) {
		this.phaseNum = phaseNum;
	}

	/**
	 * @return the properties describing the event itself (run, job file, result, user, ...), see
	 *         {@link #JOB_EVENT_PROPERTIES}; values that are not known are left out
	 */
	public Properties getEventProperties() {
		// This must call super.getProperties(), not getProperties(). The override below calls this
		// method, so calling the own getProperties() here would recurse without end.
		Properties props = super.getProperties();
		put(props, EVENT_JOB_EVENT_TYPE, type.name());
		// The value -1 marks an unset timeout or phase and leaves the key out, while 0 is
		// published. For example, a timeout of 0 gives "0", and -1 gives no EVENT_TIMEOUT at all.
		put(props, EVENT_TIMEOUT, timeout >= 0 ? String.valueOf(timeout) : null);
		put(props, EVENT_PHASE_NUM, phaseNum >= 0 ? String.valueOf(phaseNum) : null);
		if (getUser() != null) {
			put(props, EVENT_USERNAME, getUser().getUsername());
			put(props, EVENT_USER_ID, String.valueOf(getUser().getId()));
		}
		if (runRecord != null) {
			Sandbox sandbox = runRecord.getSandbox();
			put(props, EVENT_RUN_SANDBOX, sandbox != null ? sandbox.getCode() : null);
			put(props, EVENT_JOB_FILE, runRecord.getJobFile());
			put(props, EVENT_RUN_RESULT, runRecord.getStatus() != null ? runRecord.getStatus().name() : null);
			put(props, EVENT_RUN_ID, String.valueOf(runRecord.getId()));
			// Top-level runs have no parent id, so for them EVENT_RUN_PARENT_ID is left out
			// instead of being set to an empty value.
			put(props, EVENT_RUN_PARENT_ID, runRecord.getParentRunId() != null ? String.valueOf(runRecord.getParentRunId()) : null);
			put(props, EVENT_RUN_NODE_ID, runRecord.getNodeId());
			put(props, EVENT_JOB_EXECUTION_TYPE, runRecord.getExecutionType() != null ? runRecord.getExecutionType().name() : null);
			put(props, EVENT_RUN_ERR_MESSAGE, runRecord.getErrMessage());
		}
		return props;
	}

	/**
	 * Properties of the source job overlaid with the event properties.
	 */
	@Override
	public Properties getProperties() {
		// Order matters here. Source job properties go in first and event properties are put over
		// them, so a job parameter named like an EVENT_* key never hides the event's own value.
		Properties props = getEventSourceGraphProperties();
		props.putAll(getEventProperties());
		return props;
	}

	/**
	 * Properties is a Hashtable and throws NullPointerException on a null value, so unknown values
	 * are skipped instead.
	 */
	private static void put(Properties props, String key, String value) {
		if (value != null) {
			props.setProperty(key, value);
		}
	}

	@Override
	public String getSourceDescription() {
		// For run 42 in a sandbox with code "demo" and job file "graph/a.grf", this gives
		// "<class>#<TYPE> run 42 demo:graph/a.grf". Without a sandbox it gives "... run 42
		// graph/a.grf".
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		sb.append("#").append(type.name());
		if (runRecord != null) {
			sb.append(" run ").append(runRecord.getId());
			if (runRecord.getSandbox() != null) {
				sb.append(" ").append(runRecord.getSandbox().getCode()).append(":");
			} else {
				sb.append(" ");
			}
			sb.append(runRecord.getJobFile());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[type=" + type.name() + ", runId=" + getRunId() + ", parentRunId="
				+ getParentRunId() + ", command=" + (jobExecutionCommand != null ? jobExecutionCommand.getCommandId() : null) + "]";
	}
}
