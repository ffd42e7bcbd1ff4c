package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;
import com.tordarel.server.persistent.Sandbox;

import java.io.Serializable;
import java.util.Arrays;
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
	private Boolean failingOrInvalid = Boolean.FALSE;
	private Date historyDateFrom;
	private Boolean historyFailuresOnly;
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

	public Date getHistoryDateFrom() {
		return historyDateFrom;
	}

	public void setHistoryDateFrom(Date historyDateFrom) {
		this.historyDateFrom = historyDateFrom;
	}

	public Boolean getHistoryFailuresOnly() {
		return historyFailuresOnly;
	}

	public void setHistoryFailuresOnly(Boolean historyFailuresOnly) {
		this.historyFailuresOnly = historyFailuresOnly;
	}

	public List<Sandbox> getSandboxesPerm() {
		return sandboxesPerm;
	}

	public void setSandboxesPerm(List<Sandbox> sandboxesPerm) {
		this.sandboxesPerm = sandboxesPerm;
	}

	public void setSandboxesPerm(Sandbox... sandboxes) {
		this.sandboxesPerm = sandboxes == null ? null : Arrays.asList(sandboxes);
	}

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public DataServiceJobFilter createCopy() {
		try {
			return (DataServiceJobFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "DataServiceJobFilter[" + "id=" + id + ", " + "fullText=" + fullText + ", " + "sandbox=" + sandbox + ", " + "jobFile=" + jobFile + ", " + "jobFileIsEmpty=" + jobFileIsEmpty + ", " + "ownerId=" + ownerId + ", " + "published=" + published + ", " + "sslConfigurationId=" + sslConfigurationId + ", " + "sslConfigurationIdNull=" + sslConfigurationIdNull + ", " + "failingOrInvalid=" + failingOrInvalid + ", " + "historyDateFrom=" + historyDateFrom + ", " + "historyFailuresOnly=" + historyFailuresOnly + ", " + "sandboxesPerm=" + sandboxesPerm + "]";
	}
}
