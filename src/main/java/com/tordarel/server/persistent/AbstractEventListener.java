/*
 * Persists every kind of event listener in the single event_listener table, with the
 * event_source_type column choosing the concrete subclass on load. Each listener owns one Task and
 * one HealthConfiguration through cascading one-to-one links. It records its owner as a transient
 * User, a persisted owner id and a username. It also keeps the health state that the Trigger
 * methods read and write. EventSourceType ties each listener kind to its entity class and to the
 * operations that guard it. Subclasses supply the source type, a description and the subtype part
 * of the content comparison in isIdentic, while equals and hashCode rely on the id alone.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.healthmonitor.TriggerKey;
import com.tordarel.server.worker.commons.facade.api.IToStringComplete;

import java.io.Serializable;
import java.time.Instant;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Type;

/**
 * Single-table mapping: the columns of all subclasses share event_listener, so subclass-only
 * columns must accept rows written by other kinds.
 */
@Entity
@javax.persistence.Table(name = "event_listener")
@javax.persistence.Inheritance(strategy = javax.persistence.InheritanceType.SINGLE_TABLE)
@javax.persistence.DiscriminatorColumn(name = "event_source_type", discriminatorType = DiscriminatorType.STRING, length = 32)
@XmlSeeAlso( { FileEventListener.class, GroovyEventListener.class, JmsEventListener.class, KafkaEventListener.class, AbstractJobEventListener.class, TaskEventListener.class })
@XmlTransient
public abstract class AbstractEventListener implements CopySupport<AbstractEventListener>, IdentitySupport.IdentityTestSupport, Trigger, IToStringComplete, Serializable {

	private static final long serialVersionUID = 3134580773068605547L;

	// Narrow view of a listener that exposes node ids as one String with a setter next to
	// read-only identity, type and enabled accessors.
	public static interface NodeDependentEventListener {
		public long getId();

		public EventSourceType getEventSourceType();

		public String getEventSourceDescription();

		public boolean isEnabled();

		public String getNodeIds();

		public void setNodeIds(String nodeIds);
	}

	// Generated by the persistence provider on insert; until then the primitive stays 0, which
	// matters for equals and hashCode below.
	@javax.persistence.Id
	@javax.persistence.GeneratedValue(strategy = javax.persistence.GenerationType.AUTO)
	protected long id;

	// Every listener must reference a task, and CascadeType.ALL persists, merges and removes the
	// task together with the listener; the join fetch loads it in the same query.
	@OneToOne(optional = false, cascade = CascadeType.ALL)
	@JoinColumn(name = "task_id", nullable = false)
	@Fetch(FetchMode.JOIN)
	private Task task;

	@XmlType(name = "eventSourceType", namespace = "http://tordarel.com/server/data")
	public static enum EventSourceType {
		jobflow(JobflowEventListener.class, Operation.event_listener_all, Operation.jobflow_listener_list_unlimited, Operation.jobflow_listener_list_limited, Operation.jobflow_listener_create, Operation.jobflow_listener_edit, Operation.jobflow_listener_delete),
		graph(GraphEventListener.class, Operation.event_listener_all, Operation.graph_listener_list_unlimited, Operation.graph_listener_list_limited, Operation.graph_listener_create, Operation.graph_listener_edit, Operation.graph_listener_delete),
		file(FileEventListener.class, Operation.event_listener_all, Operation.file_listener_list_unlimited, Operation.file_listener_list_limited, Operation.file_listener_create, Operation.file_listener_edit, Operation.file_listener_delete),
		jms(JmsEventListener.class, Operation.event_listener_all, Operation.jms_listener_list_unlimited, Operation.jms_listener_list_limited, Operation.jms_listener_create, Operation.jms_listener_edit, Operation.jms_listener_delete),
		kafka(KafkaEventListener.class, Operation.event_listener_all, Operation.kafka_listener_list_unlimited, Operation.kafka_listener_list_limited, Operation.kafka_listener_create, Operation.kafka_listener_edit, Operation.kafka_listener_delete),
		groovy(GroovyEventListener.class, Operation.event_listener_all, Operation.groovy_listener_list_unlimited, Operation.groovy_listener_list_limited, Operation.groovy_listener_create, Operation.groovy_listener_edit, Operation.groovy_listener_delete),
		task(TaskEventListener.class, Operation.event_listener_all, Operation.task_listener_list_unlimited, Operation.task_listener_list_limited, Operation.task_listener_create, Operation.task_listener_edit, Operation.task_listener_delete);

		private Class persistentClass;
		public Operation operationAll;
		public Operation operationListUnlimited;
		public Operation operationListLimited;
		public Operation operationCreate;
		public Operation operationEdit;
		public Operation operationDelete;

		private EventSourceType(Class persistentClass, Operation operationAll, Operation operationListUnlimited, Operation operationListLimited, Operation operationCreate, Operation operationEdit, Operation operationDelete) {
			this.persistentClass = persistentClass;
			this.operationAll = operationAll;
			this.operationListUnlimited = operationListUnlimited;
			this.operationListLimited = operationListLimited;
			this.operationCreate = operationCreate;
			this.operationEdit = operationEdit;
			this.operationDelete = operationDelete;
		}

		public Class getPersistentClass() {
			return persistentClass;
		}
	}

	// Stored as an INT column; new listeners start enabled.
	@Column(name = "enabled_switch", columnDefinition = "INT", nullable = false)
	private boolean enabled = true;

	// Excluded from both the database and Java serialization; only ownerId reaches the table, and
	// ownerUsername survives serialization and XML.
	@javax.persistence.Transient
	private transient User owner;

	@javax.persistence.Transient
	private String ownerUsername;

	@Column(name = "owner_id", nullable = true, updatable = true)
	private Long ownerId;

	// Long text column; setData rejects strings of 256000 characters or more, so stored values
	// stay below the declared length.
	@Lob
	@Column(name = "listener_data", nullable = true, length = 256000)
	@org.hibernate.annotations.Type(type = "org.hibernate.type.TextType")
	protected String data;

	// Read-only copy of the discriminator column: insertable and updatable are false, so only the
	// provider writes it, from the subclass.
	@Column(name = "event_source_type", updatable = false, insertable = false)
	protected String eventSourceType;

	@Column(name = "name", nullable = false, length = 255)
	protected String name;

	// Defaults to 1 for new listeners, but setNumberOfExecutors(null) stores 0, not 1.
	@Column(name = "number_of_executors", nullable = false)
	private int numberOfExecutors = 1;

	// A non-null value while the state is WORKING makes hasWarning return true.
	@Column(name = "change_to_failure")
	protected Instant changeToFailure;

	@Column(name = "change_to_success")
	protected Instant changeToSuccess;

	@Column(name = "reset_time")
	private Instant resetTime;

	// Starts as WORKING; setState refuses null, so the column's not-null rule holds.
	@Column(name = "state", nullable = false)
	@Enumerated(EnumType.STRING)
	protected State state = State.WORKING;

	// Written on insert only; updates through this mapping leave the stored column unchanged,
	// whatever the field holds.
	@Column(name = "optlock", insertable = true, updatable = false)
	protected long version;

	// With orphanRemoval, replacing or clearing this reference deletes the previous configuration
	// row when the listener is flushed.
	@OneToOne(optional = false, cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	@JoinColumn(name = "health_configuration_id", nullable = false)
	protected HealthConfiguration healthConfiguration;

	// Inverse side of Monitor.listeners, so the join rows are written from the Monitor side, not
	// from changes to this set.
	@ManyToMany(mappedBy = "listeners")
	private Set<Monitor> monitors;

	// New listeners start at MEDIUM; setAlertLevel refuses null.
	@Column(name = "alert_level", nullable = false)
	@Enumerated(EnumType.STRING)
	private AlertLevel alertLevel = AlertLevel.MEDIUM;

	@XmlTransient
	public abstract EventSourceType getEventSourceType();

	@XmlTransient
	public abstract String getEventSourceDescription();

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("EventListener#");
		builder.append(getEventSourceType());
		builder.append("#");
		builder.append(id);

		if (task != null) {
			builder.append(" taskId=");
			builder.append(task.getId());
		}
		return builder.toString();

	}

	@Override
	public String toStringComplete() {
		// Unlike toString, this includes the enabled flag, the executor count and the task's own
		// full description.
		return new ToStringBuilder(this).append("id", id).append("enabled", enabled).append("task", task != null ? task.toStringComplete() : null)
				.append("numberOfExecutors", numberOfExecutors).toString();
	}

	@Override
	@XmlTransient
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@XmlTransient
	public Long getLongId() {
		return id;
	}

	public void setLongId(Long longId) {
		// Ignores null, so the current id stays in place rather than failing on unboxing.
		if (longId != null) {
			this.id = longId;
		}
	}

	@XmlElement
	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	@Override
	@XmlAttribute
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return user, which created this event listener
	 */
	@XmlTransient
	public User getOwner() {
		return owner;
	}

	/**
	 * @param owner
	 *            user, which creates this event listener
	 */
	public void setOwner(User owner) {
		this.owner = owner;
		if (owner != null) {
			if (owner.getId() > 0)
				this.ownerId = owner.getId();
			this.ownerUsername = owner.getUsername();
		} else {
			this.ownerId = null;
			this.ownerUsername = null;
		}
	}

	@XmlElement
	public String getOwnerUsername() {
		if (ownerUsername != null)
			return ownerUsername;
		if (owner != null)
			return owner.getUsername();
		return null;
	}

	public void setOwnerUsername(String ownerUsername) {
		this.ownerUsername = ownerUsername;
	}

	/**
	 * @return user id, which created this event listener
	 */
	@XmlTransient
	public Long getOwnerId() {
		if (ownerId != null)
			return ownerId;
		if (owner != null && owner.getId() > 0)
			return owner.getId();
		return null;
	}

	/**
	 * @param ownerId
	 *            user id, which creates this event listener
	 */
	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * @return non-significant data of event listener
	 */
	@XmlTransient
	public String getData() {
		return data;
	}

	/**
	 * @param data
	 *            non-significant data of event listener
	 */
	public void setData(String data) {
		// Rejects 256000 characters or more with IllegalArgumentException before assigning, so the
		// field keeps its old value on failure.
		if (data != null && data.length() >= 256000)
			throw new IllegalArgumentException("Data cannot be stored in DB. Unsupported size:" + data.length());
		this.data = data;
	}

	@Override
	@XmlElement
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement
	public Integer getNumberOfExecutors() {
		return numberOfExecutors;
	}

	// Null maps to 0 rather than the field default of 1.
	public void setNumberOfExecutors(Integer integer) {
		if (integer == null)
			numberOfExecutors = 0;
		else
			numberOfExecutors = integer;
	}

	@Override
	public TriggerKey getTriggerKey() {
		// The key is derived from the id alone, so listeners not yet saved, all with id 0, share a
		// key.
		return TriggerKey.createListener(id);
	}

	@Override
	@XmlTransient
	public Instant getChangeToFailure() {
		return changeToFailure;
	}

	@Override
	public void setChangeToFailure(Instant changeToFailure) {
		this.changeToFailure = changeToFailure;
	}

	@Override
	@XmlTransient
	public Instant getChangeToSuccess() {
		return changeToSuccess;
	}

	@Override
	public void setChangeToSuccess(Instant changeToSuccess) {
		this.changeToSuccess = changeToSuccess;
	}

	@Override
	@XmlTransient
	public Instant getResetTime() {
		return resetTime;
	}

	@Override
	public void setResetTime(Instant resetTime) {
		this.resetTime = resetTime;
	}

	@Override
	@XmlTransient
	public State getState() {
		return state;
	}

	@Override
	public void setState(State state) {
		Objects.requireNonNull(state, "Health state cannot be null.");
		this.state = state;
	}

	@Override
	@XmlElement
	public HealthConfiguration getHealthConfiguration() {
		return healthConfiguration;
	}

	@Override
	public void setHealthConfiguration(HealthConfiguration healthConfiguration) {
		this.healthConfiguration = healthConfiguration;
	}

	@XmlTransient
	public boolean isFailing() {
		return isEnabled() && State.FAILING == getState();
	}

	@Override
	@XmlTransient
	public long getVersion() {
		return version;
	}

	@Override
	public void setVersion(long version) {
		this.version = version;
	}

	@Override
	@XmlTransient
	public boolean isTaskInExecutionHistory() {
		if (getTask() instanceof TaskExecute && ((TaskExecute) getTask()).getSaveRunRecord()) {
			return true;
		}
		return false;
	}

	@Override
	@XmlTransient
	public Set<Monitor> getMonitors() {
		if (monitors == null) {
			monitors = new HashSet<>();
		}
		return monitors;
	}

	@Override
	public boolean hasWarning() {
		return State.WORKING == getState() && getChangeToFailure() != null;
	}

	public void setMonitors(Set<Monitor> monitors) {
		this.monitors = monitors;
	}

	@Override
	public Optional<Sandbox> getSandboxOfTask() {
		// Calls getTask() without a null check, so it requires a task; only a missing sandbox
		// yields an empty Optional.
		return Optional.ofNullable(getTask().getSandbox());
	}

	@Override
	@XmlElement
	public AlertLevel getAlertLevel() {
		return alertLevel;
	}

	@Override
	public void setAlertLevel(AlertLevel alertLevel) {
		Objects.requireNonNull(alertLevel, "Alert level cannot be null.");
		this.alertLevel = alertLevel;
	}

	@Override
	public AbstractEventListener createCopy() {
		try {
			AbstractEventListener listener = (AbstractEventListener) super.clone();
			if (task != null) {
				listener.setTask(task.createCopy());
			}
			listener.monitors = CopyUtil.copySet(monitors);
			return listener;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int hashCode() {
		// Same fold of the 64-bit id as Long.hashCode; for id 5 the result is 31 * 1 + 5 = 36.
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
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
		AbstractEventListener other = (AbstractEventListener) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport otherObj) {
		if (!(otherObj instanceof AbstractEventListener)) {
			return false;
		}
		AbstractEventListener other = (AbstractEventListener) otherObj;
		if (enabled != other.enabled) {
			return false;
		}
		if (getEventSourceType() != other.getEventSourceType()) {
			return false;
		}
		if (!IdentitySupport.areIdentic(this.name, other.name)) {
			return false;
		}
		// Usernames are compared only when both owners are set; if this listener has no owner, the
		// other must have none either.
		if (owner == null) {
			if (other.owner != null) {
				return false;
			}
		} else {
			if (other.owner != null) {
				if (!IdentitySupport.areIdentic(this.owner.getUsername(), other.owner.getUsername())) {
					return false;
				}
			}
		}
		if (!isIdenticListener(other)) {
			return false;
		}
		if (!IdentitySupport.areIdentic(this.task, other.task)) {
			return false;
		}
		return true;
	}

	// Hook for subclass-specific fields, reached only after the common fields have matched.
	protected abstract boolean isIdenticListener(AbstractEventListener other);
}
