/*
 * Base type for tasks that run a job file in a sandbox, holding the job path, the sandbox
 * reference and a flag for saving a run record. The getters and setters feed both JPA persistence
 * and JAXB XML binding. The sandbox code is kept in a transient field that setSandbox refreshes,
 * while getSandboxCode falls back to the linked entity. isIdenticTask compares the job, sandbox
 * code and flag, and subclasses first narrow it to their own concrete type.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.builder.ToStringBuilder;

@Entity
@XmlAccessorType(XmlAccessType.NONE)
@XmlSeeAlso({TaskExecuteGraph.class, TaskExecuteJobflow.class, TaskExecuteProfilerJob.class, TaskHealthCheck.class})
public abstract class TaskExecute extends Task implements SandboxRelated, Serializable, Cloneable {
// common implementation for multiple execute job types
	
	private static final long serialVersionUID = -5825326599027515108L;

	// Stored in the graph_id column; the deprecated graphId accessors below read and write this
	// same value.
	@Column(name="graph_id", length=255)
	private String jobFile;

	@ManyToOne 
	@JoinColumn(name="sandbox_id", nullable=true, updatable=true)
	private Sandbox sandbox;
	// Not persisted; it lets XML input carry a sandbox code before any Sandbox entity is attached.
	@Transient
	private String sandboxCode;
	
	// Defaults to true for new tasks, but setSaveRunRecord(null) turns it off.
	@Column(name = "save_run_record")
	private boolean saveRunRecord = true;
	
	@XmlElement
	public String getJobFile() {
		return jobFile;
	}
	// Backslashes become forward slashes, so "jobs\\a.grf" is stored as "jobs/a.grf"; null is
	// stored as is.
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

	// An explicitly set code wins over the linked sandbox's code, and null comes back only when
	// both are absent.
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
	// Keeps the transient code in step with the entity, so a later getSandboxCode reports the new
	// sandbox, or null after clearing it.
	public void setSandbox(Sandbox sandbox) {

		this.sandbox = sandbox;
	
		if (sandbox == null ) {
			sandboxCode = null;
		} else {
			sandboxCode = sandbox.getCode();
		}
	}
	
	@XmlElement
	public Boolean getSaveRunRecord() {
		return saveRunRecord;
	}
	// A missing XML value maps to false, not to the field's default of true.
	public void setSaveRunRecord(Boolean value) {
		if (value == null)
			this.saveRunRecord = false;
		else
			this.saveRunRecord = value;
	}
	
	// Sandboxes are compared by code, not by entity identity, and two null sandboxes count as
	// matching.
	@Override
	protected boolean isIdenticTask(Task other) {
		if (!(other instanceof TaskExecute)) {
			return false;
		}
		TaskExecute otherTaskExecute = (TaskExecute)other;

		if (!IdentitySupport.areIdentic(jobFile, otherTaskExecute.jobFile)) {
			return false;
		}

		if (sandbox == null) {
			if (otherTaskExecute.sandbox != null) {
				return false;
			}
		} else {
			if (otherTaskExecute.sandbox != null) {
				if (!IdentitySupport.areIdentic(sandbox.getCode(), otherTaskExecute.sandbox.getCode()))
					return false;
			}
		}
		
		if (saveRunRecord != otherTaskExecute.saveRunRecord) {
			return false;
		}
	
		return true;
	}


	@Override
	public String toStringComplete() {
		return new ToStringBuilder(this)
		.appendSuper(super.toStringComplete())
		.append("jobFile", jobFile)
		.append("sandbox", sandbox)
		.append("saveRunRecord", saveRunRecord)
		.toString();
	}
}
