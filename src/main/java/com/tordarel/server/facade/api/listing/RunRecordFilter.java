package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.commons.facade.api.IToStringComplete;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetel.graph.Result;

/**
 * This class represents a filter which is used when fetching run records.
 * 
 * Technically, the class itself is just a bunch of set/get methods. Check whichever you need and put values into it.
 */
public final class RunRecordFilter implements CopySupport<RunRecordFilter>, IToStringComplete, Serializable {
	
	/**
	 * serial version UID
	 */
	private static final long serialVersionUID = -8056364093349136797L;

	/**
	 * cached default filter argument if needed
	 */
	public static final List<RunRecord.ExecutionType> DEFAULT_EXEC_TYPE_FILTER = new ArrayList<RunRecord.ExecutionType>();
	/**
	 * Holds the same types as DEFAULT_EXEC_TYPE_FILTER, MASTER and STANDALONE, but is a separate
	 * instance, so changing one list does not change the other.
	 */
	public static final List<RunRecord.ExecutionType> GRAPH_EXEC_TYPE_FILTER;
	static {
		DEFAULT_EXEC_TYPE_FILTER.add(RunRecord.ExecutionType.MASTER);
		DEFAULT_EXEC_TYPE_FILTER.add(RunRecord.ExecutionType.STANDALONE);
		
		GRAPH_EXEC_TYPE_FILTER = new ArrayList<RunRecord.ExecutionType>();
		GRAPH_EXEC_TYPE_FILTER.add(RunRecord.ExecutionType.MASTER);
		GRAPH_EXEC_TYPE_FILTER.add(RunRecord.ExecutionType.STANDALONE);
	}
	
	/**
	 * Null means no filter on the run ID; when set, runIdRelation decides how it is compared.
	 */
	private Long runId;
	private Relation runIdRelation = Relation.EQUALS;
	private String jobFile;
	/**
	 * Unlike jobFile, this holds the path for an exact match; both setters normalize separators
	 * the same way.
	 */
	private String jobFileEquals; // exact match of the job file
	private Date dateFrom;
	private Date dateTo;
	private Date stopDateFrom;
	private Date stopDateTo;
	private Result status;
	private Result notStatus;
	/**
	 * Transient, so a deserialized filter has no executedBy and no longer filters by user.
	 */
	private transient User executedBy;
	private String nodeId;
	private List<RunRecord.ExecutionType> executionTypeList;
	private List<Result> statusList;
	private List<Result> notStatusList;
	private List<Long> runIdList;
	private Long parentRunId;
	private Long rootRunId;
	private Long notRootRunId;
	private Boolean hasParent;
	private Long sandboxId;
	private String sandboxName;
	private String errorMessage;
	private Long scheduleId;
	private Long eventListenerId;
	/**
	 * Defaults to true, so relations are loaded unless a caller turns this off.
	 */
	private boolean loadRelations = true;
	
	private List<Sandbox> sandboxesPerm;
	
	// data format of yyyy-dd-MM-HH-mm-ss
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-dd-MM-HH-mm-ss");
	
	public Relation getRunIdRelation() {
		return runIdRelation;
	}
	
	public void setRunIdRelation(Relation runIdRelation) {
		this.runIdRelation = runIdRelation;
	}
	
	public Long getRunId() {
		return runId;
	}

	public void setRunId(Long runId) {
		// A run ID of 0 is treated as "not set" and stored as null, so no filter is applied on the
		// run ID.
		if (runId != null && runId == 0L) {
			this.runId = null;
		} else {
			this.runId = runId;
		}
	}

	/**
	 * Set schedule ID for filter query
	 * @param scheduleId
	 */
	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}
	
	/**
	 * @return schedule ID for filter query
	 */
	public Long getScheduleId() {
		return scheduleId;
	}
	
	/**
	 * Set eventListener ID for filter query
	 * @param eventListenerId
	 */
	public void setEventListenerId(Long eventListenerId) {
		this.eventListenerId = eventListenerId;
	}
	
	/**
	 * @return eventListener ID for filter query
	 */
	public Long getEventListenerId() {
		return eventListenerId;
	}
	
	public String getJobFile() {
		return jobFile;
	}
	
	public void setJobFile(String jobFile) {
		// Backslashes become slashes, so a Windows-style path matches the stored form; see
		// prepareJobFile.
		this.jobFile = prepareJobFile(jobFile);
	}
	
	public String getJobFileEquals() {
		return jobFileEquals;
	}
	
	public void setJobFileEquals(String jobFileEquals) {
		this.jobFileEquals = prepareJobFile(jobFileEquals);
	}
	
	public Date getDateFrom() {
		return dateFrom;
	}
	
	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}
	
	public Date getDateTo() {
		return dateTo;
	}
	
	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}
	
	public void setRunDateFrom(String date) {
		try {
			// An unparsable string is ignored and leaves the previous dateFrom in place, so a
			// caller cannot tell whether the filter was applied.
			setDateFrom(dateFormat.parse(date));
		} catch (ParseException e) {
			// the date is not a legal argument
		}
	}
	
	public void setRunDateTo(String date) {
		try {
			// As with setRunDateFrom, an unparsable string leaves the previous dateTo unchanged.
			setDateTo(dateFormat.parse(date));
		} catch (ParseException e) {
			// the date is not a legal argument
		}
	}
	
	public Date getStopDateFrom() {
		return stopDateFrom;
	}

	public void setStopDateFrom(Date stopDateFrom) {
		this.stopDateFrom = stopDateFrom;
	}

	public Date getStopDateTo() {
		return stopDateTo;
	}

	public void setStopDateTo(Date stopDateTo) {
		this.stopDateTo = stopDateTo;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeId() {
		return nodeId;
	}

	/**
	 * @return the status
	 */
	public Result getStatus() {
		return status;
	}
	
	/**
	 * @param status the status to set
	 */
	public void setStatus(Result status) {
		this.status = status;
	}
	
	/**
	 * @return the user who executed the run record
	 */
	public User getExecutedBy() {
		return executedBy;
	}

	/**
	 * @param executedBy the user who executed the run record
	 */
	public void setExecutedBy(User executedBy) {
		this.executedBy = executedBy;
	}
	
	public Result getNotStatus() {
		return notStatus;
	}

	public void setNotStatus(Result notStatus) {
		this.notStatus = notStatus;
	}

	/**
	 * Gets the <b>instance</b> of {@link List} containing all statuses that 
	 * the run record must not have 
	 * @return the notStatusList
	 */
	public List<Result> getNotStatusList() {
		return notStatusList;
	}

	/**
	 * Gets <b>instance</b> of {@link List} containing the allowed run record execution statuses.
	 * @return the statusList
	 */
	public List<Result> getStatusList() {
		return statusList;
	}
	
	/**
	 * @return statusList in string format separated by comma
	 */
	public String getStatusesString() {
		// For statusList [ERROR, FINISHED_ERROR] this returns "ERROR,FINISHED_ERROR"; an empty
		// list gives "". A null statusList, possible until a setter runs, makes the loop throw
		// NullPointerException.
		final StringBuilder statusString = new StringBuilder();
		boolean first = true;
		for (Result result : statusList) {
			if (!first) {
				statusString.append(",");
			}
			statusString.append(result.toString());
			first = false;
		}
		return statusString.toString();
	}
	
	@Override
	public RunRecordFilter createCopy() {
		try {
			// The clone is shallow: the dates and lists are replaced by copies below, while
			// executedBy and the other fields stay shared with this filter.
			RunRecordFilter filter = (RunRecordFilter) super.clone();
			filter.setDateFrom(CopyUtil.copyDate(dateFrom));
			filter.setDateTo(CopyUtil.copyDate(dateTo));
			filter.setStopDateFrom(CopyUtil.copyDate(stopDateFrom));
			filter.setStopDateTo(CopyUtil.copyDate(stopDateTo));
			// Going through the setters means a null list in this filter becomes an empty list in
			// the copy, so the copy can differ from the original in equals.
			filter.setExecutionTypeList(CopyUtil.copyList(executionTypeList));
			filter.setRunIdList(CopyUtil.copyList(runIdList));
			filter.setNotStatusList(CopyUtil.copyList(notStatusList));
			filter.setStatusList(CopyUtil.copyList(statusList));
			filter.setSandboxesPerm(CopyUtil.copyList(sandboxesPerm));
			return filter;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gets an <b>instance</b> of {@link List} containing all allowed execution types.
	 * So that the given instance of {@link List} will be <b>changed</b> if you add/remove
	 * any item from the list.
	 * @return the executionTypeList
	 */
	public List<RunRecord.ExecutionType> getExecutionTypeList() {
		return executionTypeList;
	}

	/**
	 * Sets the list of all allowed execution types.
	 * A null list is replaced by an empty one; a list that is not {@link Serializable}
	 * is copied to a <b>new instance</b> before it is set.
	 * @see #getExecutionTypeList()
	 * @param executionTypeList the executionTypeList to set
	 */
	public void setExecutionTypeList(List<RunRecord.ExecutionType> executionTypeList) {
		// A null list is stored as an empty list, so a filter set to null no longer equals one
		// that was never set.
		if (executionTypeList == null) {
			this.executionTypeList = new ArrayList<>();
		} else if (!(executionTypeList instanceof Serializable)) {
			// A list that is not Serializable is copied so that the filter itself stays
			// serializable. A serializable list is kept as given, so the caller's later changes
			// show up in the filter.
			this.executionTypeList = new ArrayList<>(executionTypeList);
		} else {
			// serializable lists are kept as they are
			this.executionTypeList = executionTypeList;
		}
	}
	
	/**
	 * @see #setExecutionTypeList(List)
	 * @param types
	 */
	public void setExecutionTypeList(RunRecord.ExecutionType... types) {
		// Arrays.asList gives a fixed-size list backed by the array. Add or remove on the list
		// returned by getExecutionTypeList then throws UnsupportedOperationException, and no copy
		// is made.
		this.executionTypeList = Arrays.asList(types);
	}

	/**
	 * Gets an <b>instance</b> of {@link List} containing all run IDs of allowed run records.
	 * So that the given instance of {@link List} will be <b>changed</b> if you add/remove
	 * any item from the list.
	 * @return the runIdList
	 */
	public List<Long> getRunIdList() {
		return runIdList;
	}
	
	public Long getParentRunId() {
		return parentRunId;
	}
	
	/**
	 * Sets a filter on the parent run ID of run records.
	 */
	public void setParentRunId(Long parentId) {
		this.parentRunId = parentId;
	}

	/**
	 * @return ID of a root job: please see {@link #setRootRunId(Long)}
	 */
	public Long getRootRunId() {
		return rootRunId;
	}

	/**
	 * Sets a filter on the root run ID of run records.
	 */
	public void setRootRunId(Long rootRunId) {
		this.rootRunId = rootRunId;
	}	
	
	public Long getNotRootRunId() {
		return notRootRunId;
	}

	public void setNotRootRunId(Long notRootRunId) {
		this.notRootRunId = notRootRunId;
	}
	
	/**
	 * @return filter on parent/child jobs, <code>null</code> if not set
	 */
	public Boolean getHasParent() {
		return hasParent;
	}

	/**
	 * Sets a filter on parent/child jobs.
	 * @param hasParent
	 */
	public void setHasParent(Boolean hasParent) {
		this.hasParent = hasParent;
	}

	/**
	 * Sets the list to given instance of {@link List} returned by {@link #getStatusList()}.
	 * A null list is replaced by an empty one; a list that is not {@link Serializable} is copied.
	 * @param statusList the statusList to set
	 */
	public void setStatusList(List<Result> statusList) {
		// Same null and Serializable handling as setExecutionTypeList.
		if (statusList == null) {
			this.statusList = new ArrayList<>();
		} else if (!(statusList instanceof Serializable)) {
			this.statusList = new ArrayList<>(statusList);
		} else {
			// serializable lists are kept as they are
			this.statusList = statusList;
		}
	}
	
	/**
	 * @see #setStatusList(List)
	 * @param results
	 */
	public void setStatusList(Result... results) {
		// Fixed-size list backed by the varargs array; add or remove through getStatusList throws
		// UnsupportedOperationException.
		this.statusList = Arrays.asList(results);
	}
	
	/**
	 * Set filter with the given string of execution statuses
	 * (comma-separated, e.g. ERROR,FINISHED_ERROR)
	 * @param statuses
	 */
	public void setExecutionStatus(String statuses) {
		// Names are not trimmed, so "ERROR, FINISHED_ERROR" fails on " FINISHED_ERROR". An empty
		// string splits to one empty name. An unknown name makes Result.valueOf throw
		// IllegalArgumentException, and a null argument throws NullPointerException.
		String[] statusesArray = statuses.split(",");
		
		List<Result> list = new ArrayList<>();
		for (String status : statusesArray) {
			list.add(Result.valueOf(status));
		}
		
		// Replaces any earlier statusList completely rather than adding to it.
		this.statusList = list;
	}

	/**
	 * Set given instance of {@link List} for {@link #getNotStatusList()}.
	 * The given instance of {@link List} is <b>not copied</b> if it is {@link Serializable}.
	 * @see #setStatusList(List)
	 * @param notStatusList the notStatusList to set
	 */
	public void setNotStatusList(List<Result> notStatusList) {
		if (notStatusList == null) {
			this.notStatusList = new ArrayList<>();
		} else if (!(notStatusList instanceof Serializable)) {
			this.notStatusList = new ArrayList<>(notStatusList);
		} else {
			// serializable lists are kept as they are
			this.notStatusList = notStatusList;
		}
	}
	
	/**
	 * Set given instance of {@link List} for {@link #getNotStatusList()}.
	 * @see #setNotStatusList(List)
	 * @param results
	 */
	public void setNotStatusList(Result... results) {
		// Fixed-size list backed by the varargs array, with no null handling, unlike the List
		// overload.
		this.notStatusList = Arrays.asList(results);
	}
	
	/**
	 * Set given instance of {@link List} for {@link #getRunIdList()}.
	 * The given instance of {@link List} is <b>not copied</b> if it is {@link Serializable}.
	 * @see #setStatusList(List)
	 * @param runIdList the runIdList to set
	 */
	public void setRunIdList(List<Long> runIdList) {
		// Same null and Serializable handling as setStatusList.
		if (runIdList == null) {
			this.runIdList = new ArrayList<>();
		} else if (!(runIdList instanceof Serializable)) {
			this.runIdList = new ArrayList<>(runIdList);
		} else {
			// serializable lists are kept as they are
			this.runIdList = runIdList;
		}
	}

	/**
	 * @return sandboxId Id of the sandbox connected to the run job
	 */
	public Long getSandboxId() {
		return sandboxId;
	}

	/**
	 * @param sandboxId Id of the sandbox connected to the run job to set
	 */
	public void setSandboxId(Long sandboxId) {
		this.sandboxId = sandboxId;
	}

	/**
	 * @return sandboxName name of the sandbox connected to the run job
	 */
	public String getSandboxName() {
		return sandboxName;
	}

	/**
	 * @param sandboxName name of the sandbox connected to the run job
	 */
	public void setSandboxName(String sandboxName) {
		this.sandboxName = sandboxName;
	}
	
	/**
	 * @return list of sandboxes used as the permission filter
	 */
	public List<Sandbox> getSandboxesPerm() {
		return sandboxesPerm;
	}
	
	/**
	 * Set filter for user's permissions to the sandboxes of graphs within the run records
	 * @param sandboxesPerm
	 */
	public void setSandboxesPerm(List<Sandbox> sandboxesPerm) {
		// Stored as given, with no null replacement or copy, unlike the other list setters.
		this.sandboxesPerm = sandboxesPerm;
	}
	
	/**
	 * @return error message for the run record
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param errorMessage error message for the run record
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	/**
	 * @return true if relations of the run records should be loaded
	 */
	public boolean isLoadRelations() {
		return loadRelations;
	}

	/**
	 * @param loadRelations true if relations of the run records should be loaded
	 */
	public void setLoadRelations(boolean loadRelations) {
		this.loadRelations = loadRelations;
	}
	

	@Override
	public String toStringComplete() {
		// Reflection includes every field, including dateFormat and the transient executedBy.
		return ToStringBuilder.reflectionToString(this);
	}
	
	@Override
	public int hashCode() {
		// executedBy, jobFileEquals, scheduleId, eventListenerId and dateFormat do not take part
		// in the hash. This matches equals, which ignores the same fields.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((dateFrom == null) ? 0 : dateFrom.hashCode());
		result = prime * result + ((dateTo == null) ? 0 : dateTo.hashCode());
		result = prime * result + ((errorMessage == null) ? 0 : errorMessage.hashCode());
		result = prime
				* result
				+ ((executionTypeList == null) ? 0 : executionTypeList
						.hashCode());
		result = prime * result
				+ ((hasParent == null) ? 0 : hasParent.hashCode());
		result = prime * result + ((jobFile == null) ? 0 : jobFile.hashCode());
		result = prime * result + ((nodeId == null) ? 0 : nodeId.hashCode());
		result = prime * result
				+ ((notRootRunId == null) ? 0 : notRootRunId.hashCode());
		result = prime * result
				+ ((notStatus == null) ? 0 : notStatus.hashCode());
		result = prime * result
				+ ((notStatusList == null) ? 0 : notStatusList.hashCode());
		result = prime * result
				+ ((parentRunId == null) ? 0 : parentRunId.hashCode());
		result = prime * result
				+ ((rootRunId == null) ? 0 : rootRunId.hashCode());
		result = prime * result + ((runId == null) ? 0 : runId.hashCode());
		result = prime * result
				+ ((runIdList == null) ? 0 : runIdList.hashCode());
		result = prime * result
				+ ((runIdRelation == null) ? 0 : runIdRelation.hashCode());
		result = prime * result
				+ ((sandboxId == null) ? 0 : sandboxId.hashCode());
		result = prime * result
				+ ((sandboxName == null) ? 0 : sandboxName.hashCode());
		result = prime * result +
				((sandboxesPerm == null) ? 0 : sandboxesPerm.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result
				+ ((statusList == null) ? 0 : statusList.hashCode());
		result = prime * result
				+ ((stopDateFrom == null) ? 0 : stopDateFrom.hashCode());
		result = prime * result
				+ ((stopDateTo == null) ? 0 : stopDateTo.hashCode());
		// Distinct non-zero constants keep true and false contributing different values.
		result = prime * result + (loadRelations ? 3 : 13);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RunRecordFilter other = (RunRecordFilter) obj;
		if (dateFrom == null) {
			if (other.dateFrom != null)
				return false;
		} else if (!dateFrom.equals(other.dateFrom))
			return false;
		if (dateTo == null) {
			if (other.dateTo != null)
				return false;
		} else if (!dateTo.equals(other.dateTo))
			return false;
		if (errorMessage == null) {
			if (other.errorMessage != null) {
				return false;
			}
		} else if (!errorMessage.equals(other.errorMessage)) {
			return false;
		}
		if (executionTypeList == null) {
			if (other.executionTypeList != null)
				return false;
		} else if (!executionTypeList.equals(other.executionTypeList))
			return false;
		if (hasParent == null) {
			if (other.hasParent != null)
				return false;
		} else if (!hasParent.equals(other.hasParent))
			return false;
		if (jobFile == null) {
			if (other.jobFile != null)
				return false;
		} else if (!jobFile.equals(other.jobFile))
			return false;
		if (nodeId == null) {
			if (other.nodeId != null)
				return false;
		} else if (!nodeId.equals(other.nodeId))
			return false;
		if (notRootRunId == null) {
			if (other.notRootRunId != null)
				return false;
		} else if (!notRootRunId.equals(other.notRootRunId))
			return false;
		// Result is compared by identity, which matches equals for enum constants.
		if (notStatus != other.notStatus)
			return false;
		if (notStatusList == null) {
			if (other.notStatusList != null)
				return false;
		} else if (!notStatusList.equals(other.notStatusList))
			return false;
		if (parentRunId == null) {
			if (other.parentRunId != null)
				return false;
		} else if (!parentRunId.equals(other.parentRunId))
			return false;
		if (rootRunId == null) {
			if (other.rootRunId != null)
				return false;
		} else if (!rootRunId.equals(other.rootRunId))
			return false;
		if (runId == null) {
			if (other.runId != null)
				return false;
		} else if (!runId.equals(other.runId))
			return false;
		if (runIdList == null) {
			if (other.runIdList != null)
				return false;
		} else if (!runIdList.equals(other.runIdList))
			return false;
		if (runIdRelation != other.runIdRelation)
			return false;
		if (sandboxId == null) {
			if (other.sandboxId != null)
				return false;
		} else if (!sandboxId.equals(other.sandboxId))
			return false;
		if (sandboxName == null) {
			if (other.sandboxName != null)
				return false;
		} else if (!sandboxName.equals(other.sandboxName))
			return false;
		if (sandboxesPerm == null) {
			if (other.sandboxesPerm != null)
				return false;
		} else if (!sandboxesPerm.equals(other.sandboxesPerm))
			return false;
		if (status != other.status)
			return false;
		if (statusList == null) {
			if (other.statusList != null)
				return false;
		} else if (!statusList.equals(other.statusList))
			return false;
		if (stopDateFrom == null) {
			if (other.stopDateFrom != null)
				return false;
		} else if (!stopDateFrom.equals(other.stopDateFrom))
			return false;
		if (stopDateTo == null) {
			if (other.stopDateTo != null)
				return false;
		} else if (!stopDateTo.equals(other.stopDateTo))
			return false;
		// Filters differing only in executedBy, jobFileEquals, scheduleId or eventListenerId still
		// compare equal.
		if (other.loadRelations != loadRelations)
			return false;
		return true;
	}

	/**
	 * @param jobFile path to job file to normalize
	 *  
	 * @return job file path with backslashes replaced by slashes
	 */
	private String prepareJobFile(String jobFile) {
		// For example, "data\\graph\\a.grf" becomes "data/graph/a.grf". Null is returned
		// unchanged, meaning no filter.
		if (jobFile != null) {
			return jobFile.replace('\\', '/');
		}
		return jobFile;
	}
	
}
