/*
 * Task that kills either the event source or a specific job, the choice held in a boolean flag.
 * With the flag set, setKillEventSource clears the sandbox and job file, so only the flag matters.
 * Otherwise the job path and sandbox, with its transient code, are kept the same way as in the
 * execute tasks. The identity check compares the flag first, then the job path and sandbox codes.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ToStringBuilder;

@Entity
@DiscriminatorValue("kill_job")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "taskKillJob")
public class TaskKillJob extends Task implements SandboxRelated, Serializable,
		Cloneable {

	private static final long serialVersionUID = -2505830571715577015L;

	@Column(name = "graph_id", length = 255)
	private String jobFile;

	@ManyToOne
	@JoinColumn(name = "sandbox_id", nullable = true, updatable = true)
	private Sandbox sandbox;

	@Transient
	private String sandboxCode;
	
	/**
	 * Kept in an INT column; it defaults to true, so a new task targets the event source until the
	 * flag is turned off.
	 */
	@Column(name = "kill_event_source", columnDefinition="INT")
	private boolean killEventSource = true;

	/**
	 * Prints "TaskKillJob#killSource" when the flag is set, otherwise the sandbox and job file
	 * joined by "$".
	 */
	@Override
	public String toString() {
		return "TaskKillJob#"+(killEventSource ? "killSource" : sandbox+"$"+jobFile);
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.kill_job;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@XmlElement
	public String getJobFile() {
		return jobFile;
	}
	/**
	 * Backslashes are turned into forward slashes, as in the execute tasks, so both store paths in
	 * one form.
	 */
	public void setJobFile(String jobFile) {
		if (jobFile != null) {
			jobFile = jobFile.replace('\\', '/');
		}
		this.jobFile = jobFile;
	}
	/**
	 * @deprecated use {@link #getJobFile()}
	 */
	@Deprecated
	@XmlTransient
	public String getGraphId() {
		return getJobFile();
	}
	/**
	 * @deprecated use {@link #setJobFile(String)}
	 */
	@Deprecated
	public void setGraphId(String graphId) {
		setJobFile(graphId);
	}

	/**
	 * The transient code, when set, takes precedence over the code of the linked sandbox.
	 */
	@XmlElement
	@Override
	public String getSandboxCode() {
		
		if (sandboxCode != null) {
			return sandboxCode;
		} else if (sandbox != null) {
			return sandbox.getCode();
		}
		
		return null;
	}
	@Override
	public void setSandboxCode(String sandboxCode) {
		this.sandboxCode = sandboxCode;
	}
	
	@XmlTransient
	@Override
	public Sandbox getSandbox() {
		return sandbox;
	}
	/**
	 * Also rewrites the transient code, to null or to the new sandbox's code.
	 */
	public void setSandbox(Sandbox sandbox) {

		this.sandbox = sandbox;
	
		if (sandbox == null ) {
			sandboxCode = null;
		} else {
			sandboxCode = sandbox.getCode();
		}
	}

	@XmlElement
	public boolean isKillEventSource() {
		return killEventSource;
	}

	/**
	 * Turning the flag on calls both setters with null, which also clears the transient sandbox
	 * code; turning it off leaves the existing fields in place.
	 */
	public void setKillEventSource(boolean killEventSource) {
		this.killEventSource = killEventSource;

		// if killing event source, reset sandbox and jobFile
		if (this.killEventSource) {
			this.setSandbox(null);
			this.setJobFile(null);
		}
	}
	
	@Override
	protected boolean isIdenticTask(Task other) {
		if (!(other instanceof TaskKillJob)) {
			return false;
		}
		
		TaskKillJob otherTaskKillJob = (TaskKillJob)other;
		
		// Checked first, since a source kill and a job kill differ whatever their other fields
		// hold.
		if (killEventSource != otherTaskKillJob.killEventSource) {
			return false;
		}
		
		if (!IdentitySupport.areIdentic(jobFile, otherTaskKillJob.jobFile)) {
			return false;
		}

		// Sandboxes are matched by code; two null sandboxes count as equal.
		if (sandbox == null) {
			if (otherTaskKillJob.sandbox != null) {
				return false;
			}
		} else {
			if (otherTaskKillJob.sandbox != null) {
				if (!IdentitySupport.areIdentic(sandbox.getCode(), otherTaskKillJob.sandbox.getCode()))
					return false;
			}
		}
	
		return true;
	}
	

	@Override
	public String toStringComplete() {
		return new ToStringBuilder(this)
		.appendSuper(super.toStringComplete())
		.append("jobFile", jobFile)
		.append("sandbox", sandbox)
		.append("killEventSource", killEventSource)
		.toString();
	}
}
