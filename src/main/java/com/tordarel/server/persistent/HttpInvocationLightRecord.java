/*
 * Read-only entity over the http_invocation_record table that loads only the columns the health
 * monitor needs from a data service call. @Immutable and insertable = false, updatable = false
 * mean Hibernate never writes rows through it. The trigger key and the failure flag are transient
 * and live only in memory while records are evaluated. Equality and hashing use only the id.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.healthmonitor.TriggerKey;

import java.io.Serializable;
import java.time.Instant;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.Immutable;

/**
 * Read-only light view of a data service invocation ({@link HttpInvocationRecord}, same table)
 * carrying only what the health monitor evaluates.
 */
@Entity
@Immutable
@Table(name = "http_invocation_record")
public class HttpInvocationLightRecord implements InvocationRecord, Serializable {

	private static final long serialVersionUID = -4031872201931590813L;

	@Id
	@Column(name = "id")
	private long id;

	/**
	 * Like every mapped column here, it is excluded from inserts and updates.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "start_time", insertable = false, updatable = false)
	private Date startTime;

	@Column(name = "status_code", insertable = false, updatable = false)
	private Integer statusCode;

	@Column(name = "client_ip", insertable = false, updatable = false)
	private String clientIP;

	@Column(name = "data_service_job_id", insertable = false, updatable = false)
	private Long dataServiceJobId;

	@Column(name = "run_record_id", insertable = false, updatable = false)
	private Long runId;

	/**
	 * Neither transient field is persisted; both are lost when the record is loaded again.
	 */
	@Transient
	private TriggerKey triggerKey;

	@Transient
	private boolean failure;

	@Override
	public long getId() {
		return id;
	}

	public Date getStartTime() {
		return startTime;
	}

	@Override
	public Instant getCreated() {
		// A missing start time stays null rather than failing.
		return startTime == null ? null : startTime.toInstant();
	}

	@Override
	public Instant getTimestamp() {
		// The timestamp is the start time, so InvocationRecord.compareTo orders these records by
		// start time, then by id.
		return getCreated();
	}

	/**
	 * @return the HTTP status code, 0 when none was recorded
	 */
	@Override
	public short getStatusCode() {
		// A null status code becomes 0; for example, 404 stays 404.
		return statusCode == null ? 0 : statusCode.shortValue();
	}

	@Override
	public String getIp() {
		return clientIP;
	}

	public Long getDataServiceJobId() {
		return dataServiceJobId;
	}

	@Override
	public Long getRunId() {
		return runId;
	}

	/**
	 * @return the trigger key; the data service job's key unless another was set
	 */
	@Override
	public TriggerKey getTriggerKey() {
		// The key is derived once from the data service job id and cached. It stays null when
		// neither a key was set nor a job id was loaded.
		if (triggerKey == null && dataServiceJobId != null) {
			triggerKey = TriggerKey.createDataService(dataServiceJobId);
		}
		return triggerKey;
	}

	@Override
	public void setTriggerKey(TriggerKey triggerKey) {
		this.triggerKey = triggerKey;
	}

	@Override
	public boolean isFailure() {
		return failure;
	}

	@Override
	public void setFailure(boolean failure) {
		this.failure = failure;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: two instances loaded separately for the same row are equal and
		// hash alike.
		return Long.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof HttpInvocationLightRecord && ((HttpInvocationLightRecord) obj).id == id;
	}

	@Override
	public String toString() {
		return "HttpInvocationLightRecord#" + id + "#" + statusCode;
	}
}
