/*
 * JPA entity for table node_status that is also bound to XML through its getter/setter pairs,
 * holding one status record for a node: a Status with optional StatusReason and description, when
 * and by which node it was updated, two node-accessibility strings and nullable autoresume/worker
 * flags. Persistence and XML read and write the fields only through the accessors. createCopy
 * gives a shallow clone that owns its own Date. nodeRun is marked transient, so it is not stored
 * and must be set separately after loading.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@Entity
@Table(name = "node_status")
@XmlRootElement(name="nodeStatus")
@XmlType(name="nodeStatus")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class NodeStatus implements CopySupport<NodeStatus>, Serializable {
	private static final long serialVersionUID = 7894463431078760647L;

	@XmlType(name="nodeStatusType", namespace="http://tordarel.com/server/data")
	public static enum Status {
		/**
		 * Each constant carries a fixed running flag: READY, FORCED_SUSPEND, FORCED_RESUME,
		 * SUSPENDED and INVALID report running; STARTING, STOPPED, FORCED_STOP and UNKNOWN do not.
		 * Constants are stored by name, so renaming one leaves existing rows unreadable as this
		 * enum.
		 */
		STARTING(false), 
		READY(true), 
		STOPPED(false),
		FORCED_STOP(false),
		UNKNOWN(false),
		FORCED_SUSPEND(true),
		FORCED_RESUME(true),
		SUSPENDED(true),
		INVALID(true);

		private final boolean running;

		private Status(boolean running) {
			this.running = running;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Assigned by the persistence provider on insert; it holds the primitive default 0 until then.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;
	
	@XmlType(name="statusReasonType", namespace="http://tordarel.com/server/data")
	public static enum StatusReason {
		NETWORK_INACCESSIBILITY,
		DATABASE_INACTIVITY, DATABASE_INACCESSIBILITY, DATABASE_ACCESSIBILITY,
		SANDBOXES_HOME_INACCESSIBILITY, SANDBOXES_HOME_ACCESSIBILITY;
	}
	
	/**
	 * Marked not updatable, so JPA writes this column only on insert; later setter calls are not
	 * written by updates. The same holds for nodeId, updatedByNodeId and dbTimeshift.
	 */
	@Column(name="node_run_id", nullable=true, updatable=false)
	private Long nodeRunId = null;
	
	@Column(name = "node_id", updatable=false, length = 64)
	private String nodeId;
	/**
	 * Stored as the constant name, within the column's 32 characters; it may not be null when the
	 * row is written.
	 */
	@Column(name = "status", length = 32, nullable=false)
	@Enumerated(EnumType.STRING)
	private Status status;
	/**
	 * Nullable and stored by name; a status may have no reason.
	 */
	@Column(name = "status_reason", length = 32, nullable=true)
	@Enumerated(EnumType.STRING)
	private StatusReason statusReason;
	@Column(name = "status_description", length = 32000)
	private String statusDescription;
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "update_time")
	private Date updateTime;
	@Column(name = "updated_by_node_id", updatable=false, length = 64)
	private String updatedByNodeId;
	
	@Column(name="db_timeshift", nullable=true, updatable=false)
	private Long dbTimeshift = null;
	
	@Column(name = "sync_accessible_nodes", length = 1024)
	private String syncAccessibleNodes;

	@Column(name = "async_accessible_nodes", length = 1024)
	private String asyncAccessibleNodes;
	
	@Column(name="autoresume_enabled")
	private Boolean autoresumeEnabled;
	
	@Column(name="worker_available")
	private Boolean workerAvailable;
	
	@Transient
	private NodeRun nodeRun = null;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Long getNodeRunId() {
		return nodeRunId;
	}
	
	public void setNodeRunId(Long nodeRunId) {
		this.nodeRunId = nodeRunId;
	}
	
	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public StatusReason getStatusReason() {
		return statusReason;
	}
	
	public void setStatusReason(StatusReason statusReason) {
		this.statusReason = statusReason;
	}
	
	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public String getUpdatedByNodeId() {
		return updatedByNodeId;
	}
	
	public void setUpdatedByNodeId(String updatedByNodeId) {
		this.updatedByNodeId = updatedByNodeId;
	}

	public Long getDbTimeshift() {
		return dbTimeshift;
	}
	
	public void setDbTimeshift(Long dbTimeshift) {
		this.dbTimeshift = dbTimeshift;
	}
	
	public String getSyncAccessibleNodes() {
		return syncAccessibleNodes;
	}
	
	public void setSyncAccessibleNodes(String syncAccessibleNodes) {
		this.syncAccessibleNodes = syncAccessibleNodes;
	}
	
	public String getAsyncAccessibleNodes() {
		return asyncAccessibleNodes;
	}
	
	public void setAsyncAccessibleNodes(String asyncAccessibleNodes) {
		this.asyncAccessibleNodes = asyncAccessibleNodes;
	}
	
	public Boolean getAutoresumeEnabled() {
		return autoresumeEnabled;
	}
	
	public void setAutoresumeEnabled(Boolean autoresumeEnabled) {
		this.autoresumeEnabled = autoresumeEnabled;
	}

	public Boolean getWorkerAvailable() {
		return workerAvailable;
	}

	public void setWorkerAvailable(Boolean workerAvailable) {
		this.workerAvailable = workerAvailable;
	}

	/**
	 * Treats a missing flag as true, so only an explicit FALSE yields false: null gives true, TRUE
	 * gives true, FALSE gives false. The null check runs first, which keeps the unboxing of
	 * workerAvailable from throwing.
	 */
	public boolean getWorkerRunningOrDisabled() {
		return workerAvailable == null || workerAvailable;
	}


	@Override
	public String toString() {
		// Null fields print as "null". The reason is added after a colon only when set, e.g.
		// "READY:DATABASE_ACCESSIBILITY". updateTime, dbTimeshift and both accessible-node strings
		// are left out.
		final StringBuilder builder = new StringBuilder("NodeStatus[#");
		builder.append(id);
		
		builder.append(" nodeRun: ");
		builder.append(nodeRunId);
		builder.append(' ');
		
		builder.append(nodeId);
		builder.append(' ');
		builder.append(status);
		if (statusReason != null) {
			builder.append(':');
			builder.append(statusReason);
		}
		builder.append(' ');
		builder.append(statusDescription);
		
		builder.append(" updater: ");
		builder.append(updatedByNodeId);
		
		builder.append(" autoresumeEnabled: ");
		builder.append(autoresumeEnabled);
		
		builder.append(" workerAvailable: ");
		builder.append(workerAvailable);
		
		builder.append(']');
		return builder.toString();
	}
	
	@Override
	public NodeStatus createCopy() {
		try {
			// Object.clone copies every field by reference; strings, enums and boxed values are
			// immutable, so sharing them is harmless, but the copy shares the same nodeRun object
			// as the original.
			NodeStatus copy = (NodeStatus)super.clone();
			// Date is mutable, so it is replaced with the CopyUtil.copyDate result to keep changes
			// to one object's time from showing in the other.
			copy.setUpdateTime(CopyUtil.copyDate(updateTime));
			
			return copy;
		} catch (CloneNotSupportedException e) {
			// A failing clone is rethrown unchecked, keeping the original message and cause.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public NodeRun getNodeRun() {
		return nodeRun;
	}

	public void setNodeRun(NodeRun nodeRun) {
		this.nodeRun = nodeRun;
	}

}
