/*
 * Entity row that ties a job id to one run record. The unique job_id column allows at most one row
 * per job id. The run record link is optional, so a row may hold none.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * The latest run of a wrangler job, keyed by the job id (the job file).
 */
@Entity
@Table(name = "wrangler_job_last_run")
public class WranglerJobLastRun implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	@Column(name = "job_id", length = 1024, nullable = false, unique = true)
	private String jobId;

	/**
	 * Many rows may point at one run record, and no cascade is set, so the run record must already
	 * be persisted when this row is saved.
	 */
	@ManyToOne(optional = true)
	@JoinColumn(name = "run_record_id", nullable = true)
	private RunRecord runRecord;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public RunRecord getRunRecord() {
		return runRecord;
	}

	public void setRunRecord(RunRecord runRecord) {
		this.runRecord = runRecord;
	}

	/**
	 * Hash and equality use only the generated id, so all unsaved rows (id 0) equal each other and
	 * collide in sets and maps.
	 */
	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return id == ((WranglerJobLastRun) obj).id;
	}

	@Override
	public String toString() {
		return "WranglerJobLastRun#" + id;
	}
}
