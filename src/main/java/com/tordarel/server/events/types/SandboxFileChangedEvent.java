package com.tordarel.server.events.types;

import java.util.Properties;

/**
 * Event about a file of a sandbox updated or deleted through the server.
 */
public class SandboxFileChangedEvent extends AbstractServerEvent {

	private static final long serialVersionUID = 7245857777682932846L;

	public enum SandboxFileChangedEventType {
		UPDATE, DELETED
	}

	public static final String EVENT_SANDBOX = "EVENT_SANDBOX";
	public static final String EVENT_FILE_PATH = "EVENT_FILE_PATH";
	public static final String EVENT_FILE_CHANGE_TYPE = "EVENT_FILE_CHANGE_TYPE";

	private final String sandboxCode;

	/** path of the file relative to the sandbox root */
	private final String jobId;

	private final SandboxFileChangedEventType type;

	public SandboxFileChangedEvent(String sandboxCode, String relativeFilePath, SandboxFileChangedEventType type) {
		this.sandboxCode = sandboxCode;
		// The relative path is stored in jobId and is published under EVENT_FILE_PATH.
		this.jobId = relativeFilePath;
		this.type = type;
	}

	public String getSandboxCode() {
		return sandboxCode;
	}

	/**
	 * @return path of the changed file relative to its sandbox
	 */
	public String getJobId() {
		return jobId;
	}

	public SandboxFileChangedEventType getType() {
		return type;
	}

	@Override
	public Properties getProperties() {
		Properties props = super.getProperties();
		// Each of the three keys is left out when its value is null.
		if (sandboxCode != null) {
			props.setProperty(EVENT_SANDBOX, sandboxCode);
		}
		if (jobId != null) {
			props.setProperty(EVENT_FILE_PATH, jobId);
		}
		if (type != null) {
			props.setProperty(EVENT_FILE_CHANGE_TYPE, type.name());
		}
		return props;
	}

	@Override
	public String getSourceDescription() {
		// For example, "Sandbox file UPDATE: demo/data/in.csv". Null parts print as "null".
		return "Sandbox file " + type + ": " + sandboxCode + "/" + jobId;
	}
}
