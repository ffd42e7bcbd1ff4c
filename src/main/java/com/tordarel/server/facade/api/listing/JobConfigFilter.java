/*
 * Holds three optional criteria for job configuration properties: a sandbox, a job file name and a
 * jobFileIsEmpty flag that may be left null. createCopy makes a shallow clone.
 */
package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;
import com.tordarel.server.persistent.Sandbox;

import java.io.Serializable;

/**
 * Criteria for job configuration properties; null fields do not restrict.
 */
public final class JobConfigFilter implements CopySupport<JobConfigFilter>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private Sandbox sandbox;
	private String jobFile;
	/**
	 * Boxed, so null (not set) is distinct from false.
	 */
	private Boolean jobFileIsEmpty;

	public Sandbox getSandbox() {
		return sandbox;
	}

	public void setSandbox(Sandbox sandbox) {
		this.sandbox = sandbox;
	}

	public String getJobFile() {
		return jobFile;
	}

	public void setJobFile(String jobFile) {
		this.jobFile = jobFile;
	}

	public Boolean getJobFileIsEmpty() {
		return jobFileIsEmpty;
	}

	public void setJobFileIsEmpty(Boolean jobFileIsEmpty) {
		this.jobFileIsEmpty = jobFileIsEmpty;
	}

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public JobConfigFilter createCopy() {
		try {
			// The copy shares the same Sandbox object; String and Boolean are immutable.
			return (JobConfigFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable; the checked exception is wrapped
			// only because clone declares it.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "JobConfigFilter[" + "sandbox=" + sandbox + ", " + "jobFile=" + jobFile + ", " + "jobFileIsEmpty=" + jobFileIsEmpty + "]";
	}
}
