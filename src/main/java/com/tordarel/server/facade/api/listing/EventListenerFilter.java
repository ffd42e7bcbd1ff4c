/*
 * Carries the optional criteria for an event listener listing as mutable fields, each written
 * through its own setter. The id criterion has three setters (a list, varargs and a single id)
 * that all write the same ids field, so the last call wins. Several fields come in pairs: jobFile
 * with jobFileIsEmpty, sandbox with sandboxIsEmpty, ids with idsNotIn, and included with excluded
 * source types. Collections, the map and sandboxes are stored by reference, and createCopy makes a
 * shallow clone that shares them.
 */
package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.AbstractEventListener.EventSourceType;
import com.tordarel.server.persistent.CopySupport;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.Trigger;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Criteria for listing event listeners; null fields do not restrict.
 */
public final class EventListenerFilter implements CopySupport<EventListenerFilter>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** the kind of listeners; also selects the entity queried */
	private EventSourceType eventSourceType;
	/** the listener with this id */
	private Long dataSourceId;
	private String name;
	/**
	 * Boxed, so null (not set) can be told apart from false.
	 */
	private Boolean enabled;
	/** sandbox of the listener's task */
	private Sandbox taskSandbox;
	/** sandbox of the (job) listener */
	private Sandbox sandbox;
	/**
	 * Boxed like enabled; a value of null is distinct from false.
	 */
	private Boolean sandboxIsEmpty;
	/** sandbox of either the listener or its task */
	private Sandbox exportSandbox;
	private String jobFile;
	/**
	 * Boxed like sandboxIsEmpty; it sits beside jobFile as a separate criterion.
	 */
	private Boolean jobFileIsEmpty;
	private Integer timeout;
	/**
	 * Written by setIds(List), setIds(Long...) and setId alike; e.g. setId(5L) followed by
	 * setIds() leaves this null again.
	 */
	private List<Long> ids;
	private List<Long> idsNotIn;
	/** for each kind, the sandboxes whose listeners may be listed */
	private Map<EventSourceType, List<Sandbox>> eventSourceTypePerm;
	/** task listeners triggered by this listener */
	private Long eventSourceListenerId;
	private Task.TaskType taskType;
	/**
	 * Kept as the caller's collection, not a copy, like includedSourceTypes.
	 */
	private Collection<EventSourceType> excludedSourceTypes;
	private Collection<EventSourceType> includedSourceTypes;
	private Trigger.State state;
	private String fullText;

	public EventSourceType getEventSourceType() {
		return eventSourceType;
	}

	public void setEventSourceType(EventSourceType eventSourceType) {
		this.eventSourceType = eventSourceType;
	}

	public Long getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(Long dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Sandbox getTaskSandbox() {
		return taskSandbox;
	}

	public void setTaskSandbox(Sandbox taskSandbox) {
		this.taskSandbox = taskSandbox;
	}

	public Sandbox getSandbox() {
		return sandbox;
	}

	public void setSandbox(Sandbox sandbox) {
		this.sandbox = sandbox;
	}

	public Boolean getSandboxIsEmpty() {
		return sandboxIsEmpty;
	}

	public void setSandboxIsEmpty(Boolean sandboxIsEmpty) {
		this.sandboxIsEmpty = sandboxIsEmpty;
	}

	public Sandbox getExportSandbox() {
		return exportSandbox;
	}

	public void setExportSandbox(Sandbox exportSandbox) {
		this.exportSandbox = exportSandbox;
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

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public List<Long> getIds() {
		return ids;
	}

	/**
	 * Keeps the caller's list itself, so changes made to it afterwards are seen by this filter. A
	 * bare null argument matches both this and the varargs overload and does not compile without a
	 * cast.
	 */
	public void setIds(List<Long> ids) {
		this.ids = ids;
	}

	public List<Long> getIdsNotIn() {
		return idsNotIn;
	}

	public void setIdsNotIn(List<Long> idsNotIn) {
		this.idsNotIn = idsNotIn;
	}

	public Map<EventSourceType, List<Sandbox>> getEventSourceTypePerm() {
		return eventSourceTypePerm;
	}

	public void setEventSourceTypePerm(Map<EventSourceType, List<Sandbox>> eventSourceTypePerm) {
		this.eventSourceTypePerm = eventSourceTypePerm;
	}

	public Long getEventSourceListenerId() {
		return eventSourceListenerId;
	}

	public void setEventSourceListenerId(Long eventSourceListenerId) {
		this.eventSourceListenerId = eventSourceListenerId;
	}

	public Task.TaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(Task.TaskType taskType) {
		this.taskType = taskType;
	}

	public Collection<EventSourceType> getExcludedSourceTypes() {
		return excludedSourceTypes;
	}

	public void setExcludedSourceTypes(Collection<EventSourceType> excludedSourceTypes) {
		this.excludedSourceTypes = excludedSourceTypes;
	}

	public Collection<EventSourceType> getIncludedSourceTypes() {
		return includedSourceTypes;
	}

	public void setIncludedSourceTypes(Collection<EventSourceType> includedSourceTypes) {
		this.includedSourceTypes = includedSourceTypes;
	}

	public Trigger.State getState() {
		return state;
	}

	public void setState(Trigger.State state) {
		this.state = state;
	}

	public String getFullText() {
		return fullText;
	}

	public void setFullText(String fullText) {
		this.fullText = fullText;
	}

	/**
	 * Restricts to the listeners with the ids; no ids (or null) removes the restriction.
	 */
	public void setIds(Long... ids) {
		// Arrays.asList wraps the varargs array itself, so the list is fixed-size and add or
		// remove throw UnsupportedOperationException. setIds() with no arguments has length 0 and
		// stores null, not an empty list.
		this.ids = ids == null || ids.length == 0 ? null : Arrays.asList(ids);
	}

	/**
	 * Restricts to the listener with the id; null removes the restriction.
	 */
	public void setId(Long id) {
		// Collections.singletonList gives an immutable one-element list; e.g. setId(7L) stores
		// [7], and any attempt to change that list throws.
		this.ids = id == null ? null : Collections.singletonList(id);
	}

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public EventListenerFilter createCopy() {
		try {
			// Setting a new value on the copy leaves the original alone, but changing the elements
			// of a shared list or map changes both.
			return (EventListenerFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable; the checked exception is wrapped
			// only because clone declares it.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		// Prints all twenty fields in declaration order; lists and the map appear through their
		// own toString.
		return "EventListenerFilter[" + "eventSourceType=" + eventSourceType + ", " + "dataSourceId=" + dataSourceId + ", " + "name=" + name + ", " + "enabled=" + enabled + ", " + "taskSandbox=" + taskSandbox + ", " + "sandbox=" + sandbox + ", " + "sandboxIsEmpty=" + sandboxIsEmpty + ", " + "exportSandbox=" + exportSandbox + ", " + "jobFile=" + jobFile + ", " + "jobFileIsEmpty=" + jobFileIsEmpty + ", " + "timeout=" + timeout + ", " + "ids=" + ids + ", " + "idsNotIn=" + idsNotIn + ", " + "eventSourceTypePerm=" + eventSourceTypePerm + ", " + "eventSourceListenerId=" + eventSourceListenerId + ", " + "taskType=" + taskType + ", " + "excludedSourceTypes=" + excludedSourceTypes + ", " + "includedSourceTypes=" + includedSourceTypes + ", " + "state=" + state + ", " + "fullText=" + fullText + "]";
	}
}
