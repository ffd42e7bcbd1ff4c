/*
 * Base for listeners that react to runs of a job file held in a sandbox. It adds the job file
 * path, an optional sandbox reference and a timeout kept as whole seconds, with float helpers for
 * minutes and hours. Subclasses supply the job event type, which feeds the description and the
 * content comparison. The XML property order is fixed here for all job listeners.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.persistent.enums.JobEventType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ToStringBuilder;

@Entity
@javax.xml.bind.annotation.XmlSeeAlso( { GraphEventListener.class, JobflowEventListener.class })
@javax.xml.bind.annotation.XmlType(propOrder = { "longId", "name", "ownerUsername", "task", "numberOfExecutors", "sandboxCode", "jobFile", "timeout", "healthConfiguration", "alertLevel" })
public abstract class AbstractJobEventListener extends AbstractEventListener implements SandboxRelated, Serializable, Cloneable {

	private static final long serialVersionUID = 4858851369568056988L;

	@Column(name = "graph_id", length = 255, nullable = true)
	private String jobFile;

	@ManyToOne(optional = true)
	@JoinColumn(name = "sandbox_id", nullable = true)
	private Sandbox sandbox;

	// Not persisted; getSandboxCode prefers it to the code of the sandbox entity.
	@Transient
	private String sandboxCode;

	// Whole seconds, as the converters below multiply minutes by 60 and hours by 3600.
	@Column(name = "timeout", nullable = false)
	private int timeout = 0;

	@Override
	@XmlElement(name = "id")
	public Long getLongId() {
		return id;
	}

	@XmlTransient
	public Sandbox getSandbox() {
		return sandbox;
	}

	public void setSandbox(Sandbox sandbox) {
		this.sandbox = sandbox;
	}

	@Override
	@XmlElement
	public String getSandboxCode() {
		if (sandboxCode != null) {
			return sandboxCode;
		}
		return sandbox != null ? sandbox.getCode() : null;
	}

	@Override
	public void setSandboxCode(String sandboxCode) {
		this.sandboxCode = sandboxCode;
	}

	@XmlTransient
	public abstract JobEventType getJobEventType();

	public abstract void setJobEventType(JobEventType jobEventType);

	@XmlElement
	public String getJobFile() {
		return jobFile;
	}

	public void setJobFile(String jobFile) {
		// Normalizes separators, so "dir\job" is stored as "dir/job"; null stays null.
		this.jobFile = jobFile != null ? jobFile.replace('\\', '/') : jobFile;
	}

	@XmlElement
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setTimeoutMinutes(float timeoutMinutes) {
		// Truncates toward zero: 1.5 minutes gives 90 seconds, and 0.01 minutes gives 0.
		this.timeout = (int) (timeoutMinutes * 60);
	}

	@XmlTransient
	public float getTimeoutMinutes() {
		// Float division keeps fractions, so 90 seconds gives 1.5.
		return timeout / 60f;
	}

	public void setTimeoutHours(float timeoutHours) {
		// For example, 2.5 hours gives 9000 seconds, with any fraction of a second dropped.
		this.timeout = (int) (timeoutHours * 60 * 60);
	}

	@XmlTransient
	public float getTimeoutHours() {
		return timeout / 3600f;
	}

	@Override
	public AbstractJobEventListener createCopy() {
		try {
			// Uses clone() directly instead of the base createCopy, so the copy shares the task
			// and the monitors set with the original.
			return (AbstractJobEventListener) this.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	@XmlTransient
	public String getEventSourceDescription() {
		// Produces "<type> <sandbox code> <job file>", leaving out each part that is null.
		String description = getJobEventType().name();
		if (sandbox != null) {
			description += " " + sandbox.getCode();
		}
		if (jobFile != null) {
			description += " " + jobFile;
		}
		return description;
	}

	@Override
	public String toStringComplete() {
		return new ToStringBuilder(this).appendSuper(super.toStringComplete())
				.append("jobFile", jobFile)
				.append("sandbox", sandbox)
				.append("timeout", timeout)
				.toString();
	}

	@Override
	protected boolean isIdenticListener(AbstractEventListener listener) {
		if (!(listener instanceof AbstractJobEventListener)) {
			return false;
		}
		AbstractJobEventListener other = (AbstractJobEventListener) listener;
		if (timeout != other.timeout) {
			return false;
		}
		if (getJobEventType() != other.getJobEventType()) {
			return false;
		}
		if (!IdentitySupport.areIdentic(jobFile, other.jobFile)) {
			return false;
		}
		// Sandboxes are compared by code only when both are present; if this one has none, the
		// other must have none either.
		if (sandbox == null) {
			if (other.sandbox != null) {
				return false;
			}
		} else {
			if (other.sandbox != null) {
				if (!IdentitySupport.areIdentic(sandbox.getCode(), other.sandbox.getCode())) {
					return false;
				}
			}
		}
		return true;
	}

}
