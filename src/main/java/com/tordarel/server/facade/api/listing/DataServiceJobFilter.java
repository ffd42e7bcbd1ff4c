/*
 * Holds optional criteria for data service jobs and applies them in memory. filter walks the REST
 * job configurations and keeps those whose job passes every set check in matches. Null fields
 * never restrict, and failingOrInvalid and sslConfigurationIdNull restrict only when TRUE.
 * createCopy returns a field-by-field clone.
 */
package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;
import com.tordarel.server.persistent.Sandbox;

import java.io.Serializable;
import com.tordarel.server.dataservice.RestJobConfiguration;
import com.tordarel.server.persistent.DataServiceJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Date;
import java.util.List;

/**
 * Criteria for listing data service jobs; null fields do not restrict.
 */
public class DataServiceJobFilter implements CopySupport<DataServiceJobFilter>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String fullText;
	private Sandbox sandbox;
	private String jobFile;
	private Boolean jobFileIsEmpty;
	private Long ownerId;
	private Boolean published;
	private Long sslConfigurationId;
	private Boolean sslConfigurationIdNull;
	/**
	 * Defaults to FALSE, which restricts nothing, just as null does; only TRUE narrows the result
	 * to failing or invalid jobs.
	 */
	private Boolean failingOrInvalid = Boolean.FALSE;
	private List<Sandbox> sandboxesPerm;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getFullText() {
		return fullText;
	}

	public void setFullText(String fullText) {
		this.fullText = fullText;
	}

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

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public Boolean getPublished() {
		return published;
	}

	public void setPublished(Boolean published) {
		this.published = published;
	}

	public Long getSslConfigurationId() {
		return sslConfigurationId;
	}

	public void setSslConfigurationId(Long sslConfigurationId) {
		this.sslConfigurationId = sslConfigurationId;
	}

	public Boolean getSslConfigurationIdNull() {
		return sslConfigurationIdNull;
	}

	public void setSslConfigurationIdNull(Boolean sslConfigurationIdNull) {
		this.sslConfigurationIdNull = sslConfigurationIdNull;
	}

	public Boolean getFailingOrInvalid() {
		return failingOrInvalid;
	}

	public void setFailingOrInvalid(Boolean failingOrInvalid) {
		this.failingOrInvalid = failingOrInvalid;
	}

	public List<Sandbox> getSandboxesPerm() {
		return sandboxesPerm;
	}

	public void setSandboxesPerm(List<Sandbox> sandboxesPerm) {
		this.sandboxesPerm = sandboxesPerm;
	}

	/**
	 * A null array removes the restriction. An empty array matches no job, because noneMatch over
	 * an empty list is true.
	 */
	public void setSandboxesPerm(Sandbox... sandboxes) {
		this.sandboxesPerm = sandboxes == null ? null : Arrays.asList(sandboxes);
	}

	/**
	 * @return the configurations whose data service jobs match the filter, in the given order
	 */
	public List<RestJobConfiguration> filter(Collection<RestJobConfiguration> configurations) {
		// Keeps the iteration order of the input; an empty collection yields an empty list.
		List<RestJobConfiguration> result = new ArrayList<>();
		for (RestJobConfiguration configuration : configurations) {
			if (matches(configuration)) {
				result.add(configuration);
			}
		}
		return result;
	}

	private boolean matches(RestJobConfiguration configuration) {
		DataServiceJob job = configuration.getJob();
		// A configuration without a job never matches.
		if (job == null) {
			return false;
		}
		if (id != null && job.getId() != id) {
			return false;
		}
		// Sandboxes are compared by code, so a different Sandbox instance with the same code still
		// matches.
		if (sandbox != null && !Objects.equals(sandbox.getCode(), job.getSandboxCode())) {
			return false;
		}
		if (jobFile != null && !jobFile.equals(job.getJobFile())) {
			return false;
		}
		// A null job file and an empty one both count as empty. For example, TRUE keeps a job
		// whose file is "" and drops one whose file is "a.grf".
		if (jobFileIsEmpty != null && jobFileIsEmpty != (job.getJobFile() == null || job.getJobFile().isEmpty())) {
			return false;
		}
		if (ownerId != null && !ownerId.equals(job.getOwnerId())) {
			return false;
		}
		// The published criterion is checked against the job's enabled flag.
		if (published != null && published != job.isEnabled()) {
			return false;
		}
		if (sslConfigurationId != null && !sslConfigurationId.equals(job.getSslConfigId())) {
			return false;
		}
		// TRUE keeps only jobs without an SSL configuration; FALSE does not require one to be
		// present.
		if (Boolean.TRUE.equals(sslConfigurationIdNull) && job.getSslConfigId() != null) {
			return false;
		}
		// With TRUE, a job passes when it is failing or when its configuration is invalid. A job
		// that is not failing and has a valid configuration is dropped.
		if (Boolean.TRUE.equals(failingOrInvalid) && !(job.isFailing() || !configuration.isValid())) {
			return false;
		}
		// A job is kept only when its sandbox code equals the code of one of the listed sandboxes.
		if (sandboxesPerm != null && sandboxesPerm.stream().noneMatch(s -> Objects.equals(s.getCode(), job.getSandboxCode()))) {
			return false;
		}
		// Blank text restricts nothing. Otherwise the trimmed, lower-cased text must occur in
		// "sandboxCode jobFile". For example, " ORDERS " matches job file "load_orders.grf" in any
		// sandbox.
		if (fullText != null && !fullText.trim().isEmpty()) {
			String text = fullText.trim().toLowerCase();
			String haystack = (job.getSandboxCode() + " " + job.getJobFile()).toLowerCase();
			if (!haystack.contains(text)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public DataServiceJobFilter createCopy() {
		try {
			// Object.clone copies the fields, so the copy shares the Sandbox and the sandboxesPerm
			// list with this filter. The class implements Cloneable, so the catch is there only
			// because Object.clone declares the exception.
			return (DataServiceJobFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "DataServiceJobFilter[" + "id=" + id + ", " + "fullText=" + fullText + ", " + "sandbox=" + sandbox + ", " + "jobFile=" + jobFile + ", " + "jobFileIsEmpty=" + jobFileIsEmpty + ", " + "ownerId=" + ownerId + ", " + "published=" + published + ", " + "sslConfigurationId=" + sslConfigurationId + ", " + "sslConfigurationIdNull=" + sslConfigurationIdNull + ", " + "failingOrInvalid=" + failingOrInvalid + ", " + "sandboxesPerm=" + sandboxesPerm + "]";
	}
}
