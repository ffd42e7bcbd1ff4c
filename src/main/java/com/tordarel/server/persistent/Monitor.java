/*
 * Persists a monitor that groups schedules, event listeners and data service jobs through three
 * many-to-many join tables and belongs to one dashboard, and shows them to XML as flat item lists
 * instead of the linked entities. Each item list is built lazily from the matching entity set on
 * first read and then cached. Health is not stored: callers must run recomputeState() before any
 * state or count getter, or those getters throw IllegalStateException. Equality and hashing use
 * the id only, while isIdentic compares the name and the linked sets.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.worker.commons.facade.api.IToStringComplete;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Represents a single monitor. Basically a combination of
 * existing types: {@link Schedule}, {@link AbstractEventListener} and {@link DataServiceJob}.
 */
@Entity
@Table(name = "monitor")
@XmlRootElement(name = "monitor")
@XmlType(name = "monitor", propOrder = { "id", "name", "scheduleItems", "listenerItems", "dataServiceItems" })
@XmlAccessorType(value = XmlAccessType.NONE)
public class Monitor implements CopySupport<Monitor>, IdentitySupport.IdentityTestSupport, IToStringComplete, Serializable {

	private static final long serialVersionUID = 4670062593723887391L;

	// OK means no enabled trigger is in error, so warnings and disabled triggers still leave a
	// monitor OK (see MonitorState.getState()).
	public enum State {
		OK,
		FAIL;
	}

	/**
	 * Represents an element of the schedule item list.
	 */
	@XmlRootElement(name = "scheduleItem")
	@XmlType(name = "scheduleItem", namespace = "http://tordarel.com/server/data", propOrder = { "id", "description" })
	@XmlAccessorType(value = XmlAccessType.NONE)
	public static class ScheduleItem implements Serializable {

		private static final long serialVersionUID = 527225459981523717L;

		private long id = 0;
		private String description = null;

		public ScheduleItem() {}

		public ScheduleItem(long id, String description) {
			this.id = id;
			this.description = description;
		}

		@XmlElement(name = "id")
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}

		@XmlElement(name = "description")
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
	}

	/**
	 * Represents an element of the listener item list.
	 */
	@XmlRootElement(name = "listenerItem")
	@XmlType(name = "listenerItem", namespace = "http://tordarel.com/server/data", propOrder = { "id", "name" })
	@XmlAccessorType(value = XmlAccessType.NONE)
	public static class ListenerItem implements Serializable {

		private static final long serialVersionUID = -3215673057301525990L;

		private long id = 0;
		private String name = null;

		public ListenerItem() {}

		public ListenerItem(long id, String name) {
			this.id = id;
			this.name = name;
		}

		@XmlElement(name = "id")
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}

		@XmlElement(name = "name")
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Represents an element of the data service item list.
	 */
	@XmlRootElement(name = "dataServiceItem")
	@XmlType(name = "dataServiceItem", namespace = "http://tordarel.com/server/data", propOrder = { "id", "sandboxCode", "jobFile" })
	@XmlAccessorType(value = XmlAccessType.NONE)
	public static class DataServiceItem implements Serializable {

		private static final long serialVersionUID = -1969500906058323488L;

		private long id = 0;
		private String sandboxCode = null;
		private String jobFile = null;

		public DataServiceItem() {}

		public DataServiceItem(long id, String sandboxCode, String jobFile) {
			this.id = id;
			this.sandboxCode = sandboxCode;
			this.jobFile = jobFile;
		}

		@XmlElement(name = "id")
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}

		@XmlElement(name = "sandboxCode")
		public String getSandboxCode() {
			return sandboxCode;
		}
		public void setSandboxCode(String sandboxCode) {
			this.sandboxCode = sandboxCode;
		}

		@XmlElement(name = "jobFile")
		public String getJobFile() {
			return jobFile;
		}
		public void setJobFile(String jobFile) {
			this.jobFile = jobFile;
		}
	}

	// Immutable snapshot of trigger counts made by recomputeState(); its fields are final, so the
	// one instance that createCopy shares between a monitor and its copy cannot change under
	// either.
	private static class MonitorState implements Serializable {

		private static final long serialVersionUID = -2039313671372522942L;

		private final int pasingCount;
		private final int errorCount;
		private final int disabledCount;
		private final int warningCount;

		public MonitorState(int pasingCount, int errorCount, int disabledCount, int warningCount) {
			this.pasingCount = pasingCount;
			this.errorCount = errorCount;
			this.disabledCount = disabledCount;
			this.warningCount = warningCount;
		}

		public State getState() {
			// Only errors decide the result: 5 passing, 0 error and 2 warning give OK, while 1
			// error with any other counts gives FAIL.
			return errorCount == 0 ? State.OK : State.FAIL;
		}
		public int getPassingCount() {
			return pasingCount;
		}
		public int getErrorCount() {
			return errorCount;
		}
		public int getDisabledCount() {
			return disabledCount;
		}
		public int getWarningCount() {
			return warningCount;
		}
	}

	// Stays 0 until the JPA provider assigns a generated value; equals and hashCode depend on it
	// alone.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	@Column(name = "name")
	private String name;

	// Not persisted, so it is null after construction or loading, and the state getters throw
	// until it is filled.
	@Transient
	private MonitorState state; // computed by recomputeState()

	// optional=false makes the dashboard reference required for the JPA provider.
	@ManyToOne(optional = false)
	@JoinColumn(name = "operations_dashboard_id")
	private Dashboard dashboard;

	// Package-private and null until set; the getters below replace null with an empty set, so
	// callers never see null through them.
	@ManyToMany
	@JoinTable(name = "monitor_schedule_mapping", joinColumns = {
		@JoinColumn(name = "monitor_id") }, inverseJoinColumns = {
			@JoinColumn(name = "schedule_id") })
	Set<Schedule> schedules;

	@ManyToMany
	@JoinTable(name = "monitor_listener_mapping", joinColumns = {
		@JoinColumn(name = "monitor_id") }, inverseJoinColumns = {
			@JoinColumn(name = "listener_id") })
	Set<AbstractEventListener> listeners;

	@ManyToMany
	@JoinTable(name = "monitor_data_service_mapping", joinColumns = {
		@JoinColumn(name = "monitor_id") }, inverseJoinColumns = {
			@JoinColumn(name = "data_service_job_id") })
	Set<DataServiceJob> dataServices;

	// XML views of the three relation sets; transient, so the database never stores them and each
	// instance builds its own.
	@Transient
	private List<ScheduleItem> scheduleItems;

	@Transient
	private List<ListenerItem> listenerItems;

	@Transient
	private List<DataServiceItem> dataServiceItems;

	@XmlElement
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@XmlElement
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// Shared guard for every state getter; the exception means recomputeState() has not run on
	// this instance.
	private MonitorState getMonitorState() {
		if (state == null) {
			throw new IllegalStateException("State is not initialized");
		}
		return state;
	}

	/**
	 * Returns current state of this monitor.
	 * 
	 * Throws {@link IllegalStateException} if state is not set by the {@link #recomputeState()}.
	 */
	@XmlTransient
	public State getState() {
		return getMonitorState().getState();
	}

	/**
	 * Returns a number of passing monitored components.
	 */
	@XmlTransient
	public int getPassingCount() {
		return getMonitorState().getPassingCount();
	}

	/**
	 * Returns a number of monitored components in error.
	 */
	@XmlTransient
	public int getErrorCount() {
		return getMonitorState().getErrorCount();
	}

	/**
	 * Returns a number of monitored components with warnings.
	 */
	@XmlTransient
	public int getWarningCount() {
		return getMonitorState().getWarningCount();
	}

	/**
	 * Returns a number of disabled monitored components.
	 */
	@XmlTransient
	public int getDisabledCount() {
		return getMonitorState().getDisabledCount();
	}

	public void setDashboard(Dashboard dashboard) {
		this.dashboard = dashboard;
	}

	// Has no XML annotation, so with XmlAccessType.NONE the dashboard is not marshalled.
	public Dashboard getDashboard() {
		return dashboard;
	}

	@XmlTransient
	public Set<Schedule> getSchedules() {
		// Created lazily and kept in the field, so callers can add to the returned set and the
		// mapped relation sees the change.
		if (schedules == null) {
			schedules = new HashSet<Schedule>();
		}
		return schedules;
	}

	public void setSchedules(Set<Schedule> schedules) {
		this.schedules = schedules;
	}

	@XmlElement(name = "scheduleItem")
	@XmlElementWrapper(name = "scheduleItemsList")
	public List<ScheduleItem> getScheduleItems() {
		// Built once from the current schedules and then cached, so schedules added later do not
		// appear until setScheduleItems(null) clears the cache or a copy is made; item order
		// follows the set's iteration order.
		if (scheduleItems == null) {
			scheduleItems = new ArrayList<ScheduleItem>();
			for (Schedule schedule : getSchedules()) {
				scheduleItems.add(new ScheduleItem(schedule.getId(), schedule.getDescription()));
			}
		}
		return scheduleItems;
	}

	// Only replaces the cached list; nothing here writes its contents back into the schedules set.
	public void setScheduleItems(List<ScheduleItem> scheduleItems) {
		this.scheduleItems = scheduleItems;
	}

	@XmlTransient
	public Set<AbstractEventListener> getListeners() {
		if (listeners == null) {
			listeners = new HashSet<AbstractEventListener>();
		}
		return listeners;
	}

	public void setListeners(Set<AbstractEventListener> listeners) {
		this.listeners = listeners;
	}

	@XmlElement(name = "listenerItem")
	@XmlElementWrapper(name = "listenerItemsList")
	public List<ListenerItem> getListenerItems() {
		// Same build-once-and-cache scheme as getScheduleItems(), taking the id and name from each
		// listener.
		if (listenerItems == null) {
			listenerItems = new ArrayList<ListenerItem>();
			for (AbstractEventListener listener : getListeners()) {
				listenerItems.add(new ListenerItem(listener.getId(), listener.getName()));
			}
		}
		return listenerItems;
	}

	public void setListenerItems(List<ListenerItem> listenerItems) {
		this.listenerItems = listenerItems;
	}

	@XmlTransient
	public Set<DataServiceJob> getDataServices() {
		if (dataServices == null) {
			dataServices = new HashSet<DataServiceJob>();
		}
		return dataServices;
	}

	public void setDataServices(Set<DataServiceJob> dataServices) {
		this.dataServices = dataServices;
	}

	@XmlElement(name = "dataServiceItem")
	@XmlElementWrapper(name = "dataServiceItemsList")
	public List<DataServiceItem> getDataServiceItems() {
		// Same build-once-and-cache scheme, taking id, sandbox code and job file from each data
		// service job.
		if (dataServiceItems == null) {
			dataServiceItems = new ArrayList<DataServiceItem>();
			for (DataServiceJob job : getDataServices()) {
				dataServiceItems.add(new DataServiceItem(job.getId(), job.getSandboxCode(), job.getJobFile()));
			}
		}
		return dataServiceItems;
	}

	public void setDataServiceItems(List<DataServiceItem> dataServiceItems) {
		this.dataServiceItems = dataServiceItems;
	}

	/**
	 * Recomputes state of this monitor.
	 */
	public void recomputeState() {
		// Sorts each distinct trigger into one count: disabled if not enabled; otherwise error
		// unless WORKING; WORKING ones count as warning or passing. Example: one disabled
		// schedule, one WORKING listener with a warning and one failed job give passing 0, error
		// 1, disabled 1, warning 1, so the state is FAIL; with no triggers all counts are 0 and
		// the state is OK.
		int passingCount = 0;
		int errorCount = 0;
		int disabledCount = 0;
		int warningCount = 0;
		// A single HashSet counts an element equal to one already added only once, even if it sits
		// in more than one relation; all three entity types must be Trigger for the addAll calls
		// to compile.
		Set<Trigger> triggers = new HashSet<>();
		triggers.addAll(getDataServices());
		triggers.addAll(getSchedules());
		triggers.addAll(getListeners());
		for (Trigger trigger : triggers) {
			if (trigger.isEnabled()) {
				if (trigger.getState() == Trigger.State.WORKING) {
					if (trigger.hasWarning()) {
						warningCount++;
					} else {
						passingCount++;
					}
				} else {
					errorCount++;
				}
			} else {
				disabledCount++;
			}
		}
		// The snapshot does not follow later changes to the triggers; calling this again refreshes
		// it.
		state = new MonitorState(passingCount, errorCount, disabledCount, warningCount);
	}

	@Override
	public String toStringComplete() {
		ToStringBuilder builder = new ToStringBuilder(this)
				.append("id", id)
				.append("name", name);
		// Skips the counts rather than letting getState() throw; okCount joins passing and
		// warning, so 3 passing and 2 warning print okCount=5.
		if (state != null) {
			builder.append("state", getState())
					.append("okCount", getPassingCount() + getWarningCount())
					.append("errorCount", getErrorCount())
					.append("disabledCount", getDisabledCount());
		}
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the high 32 bits into the low ones before the cast: id 5 gives 31 * 1 + 5 = 36,
		// and id 2^32 folds to 1, giving 32.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Monitor other = (Monitor) obj;
		// Only the id is compared, so monitors with different names but the same id are equal, and
		// monitors not yet given an id all share 0 and compare equal.
		if (id != other.id) {
			return false;
		}
		return true;
	}

	@Override
	public Monitor createCopy() {
		try {
			// Field-by-field copy, so id, name, dashboard and the immutable state snapshot are
			// shared with the original.
			final Monitor copy = (Monitor) super.clone();
			// The three relation sets are reassigned from CopyUtil.copySet rather than kept as the
			// references that super.clone() copied.
			copy.schedules = CopyUtil.copySet(schedules);
			copy.listeners = CopyUtil.copySet(listeners);
			copy.dataServices = CopyUtil.copySet(dataServices);
			// Cleared so that on first read the copy rebuilds its item lists from its own sets
			// instead of reusing the original's cached lists.
			copy.scheduleItems = null;
			copy.listenerItems = null;
			copy.dataServiceItems = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e); // should never happen
		}
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport other) {
		// Compares content, not identity: the name and the three linked sets must match per
		// IdentitySupport.areIdentic, while id, dashboard, state and item lists are ignored; a
		// null or non-Monitor argument gives false.
		if (!(other instanceof Monitor)) {
			return false;
		}
		final Monitor o = (Monitor) other;
		if (!IdentitySupport.areIdentic(this.name, o.name)) {
			return false;
		}
		if (!IdentitySupport.areIdentic(this.schedules, o.schedules)) {
			return false;
		}
		if (!IdentitySupport.areIdentic(this.listeners, o.listeners)) {
			return false;
		}
		if (!IdentitySupport.areIdentic(this.dataServices, o.dataServices)) {
			return false;
		}
		return true;
	}
}
