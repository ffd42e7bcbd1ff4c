/*
 * Holds the criteria for listing data service invocation records: a job id, run ids, a start-time
 * window given either as explicit dates or as a predefined Interval ending now, a failures-only
 * switch, a job file and a sandbox. getEffectiveDateFrom resolves the lower bound, and an explicit
 * dateFrom wins over interval. The Interval start is computed at call time, so the same filter
 * gives a later bound each time it is asked. createCopy makes a shallow clone.
 */
package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;
import com.tordarel.server.persistent.Sandbox;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Criteria for listing data service invocation records; null fields do not restrict.
 */
public final class HttpInvocationRecordFilter implements CopySupport<HttpInvocationRecordFilter>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private Long dataServiceJobId;
	private List<Long> runIds;
	private Date dateFrom;
	private Date dateTo;
	/** shortcut for dateFrom: the last interval */
	private Interval interval;
	/** only records with an error status code (400 and more) */
	private boolean failuresOnly;
	private Date createdFromExclusive;
	private Date startTimeBefore;
	private String jobFile;
	private Sandbox sandbox;

	public Long getDataServiceJobId() {
		return dataServiceJobId;
	}

	public void setDataServiceJobId(Long dataServiceJobId) {
		this.dataServiceJobId = dataServiceJobId;
	}

	public List<Long> getRunIds() {
		return runIds;
	}

	public void setRunIds(List<Long> runIds) {
		this.runIds = runIds;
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

	public Interval getInterval() {
		return interval;
	}

	public void setInterval(Interval interval) {
		this.interval = interval;
	}

	public boolean isFailuresOnly() {
		return failuresOnly;
	}

	public void setFailuresOnly(boolean failuresOnly) {
		this.failuresOnly = failuresOnly;
	}

	public Date getCreatedFromExclusive() {
		return createdFromExclusive;
	}

	public void setCreatedFromExclusive(Date createdFromExclusive) {
		this.createdFromExclusive = createdFromExclusive;
	}

	public Date getStartTimeBefore() {
		return startTimeBefore;
	}

	public void setStartTimeBefore(Date startTimeBefore) {
		this.startTimeBefore = startTimeBefore;
	}

	public String getJobFile() {
		return jobFile;
	}

	public void setJobFile(String jobFile) {
		this.jobFile = jobFile;
	}

	public Sandbox getSandbox() {
		return sandbox;
	}

	public void setSandbox(Sandbox sandbox) {
		this.sandbox = sandbox;
	}

	/**
	 * Epoch-millisecond overload that wraps the value in a new Date; e.g. 0 gives the start of
	 * 1970 UTC.
	 */
	public void setStartTimeBefore(long startTimeBefore) {
		this.startTimeBefore = new Date(startTimeBefore);
	}

	/**
	 * Predefined intervals back from now.
	 */
	public static enum Interval {
		/**
		 * HOUR is 3,600,000 ms, DAY 86,400,000, WEEK 604,800,000 and MONTH a fixed 30 days,
		 * 2,592,000,000. That last figure exceeds Integer.MAX_VALUE, so the leading 30L makes the
		 * whole product long.
		 */
		HOUR(3600_000L), DAY(24 * 3600_000L), WEEK(7 * 24 * 3600_000L), MONTH(30L * 24 * 3600_000L);

		private final long millis;

		private Interval(long millis) {
			this.millis = millis;
		}

		public long getMillis() {
			return millis;
		}

		/**
		 * @return the start of the interval ending now
		 */
		public Date getStart() {
			// Read fresh on each call; e.g. DAY asked at time T gives T minus 86,400,000 ms.
			return new Date(System.currentTimeMillis() - millis);
		}
	}

	/**
	 * @return the effective lower bound of the start time: dateFrom, or the start of the interval
	 */
	public Date getEffectiveDateFrom() {
		// An explicit dateFrom takes precedence even when interval is also set.
		if (dateFrom != null) {
			return dateFrom;
		}
		// Null when neither dateFrom nor interval is set.
		return interval == null ? null : interval.getStart();
	}

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public HttpInvocationRecordFilter createCopy() {
		// The Date fields and the runIds list are shared with the copy, and Date is mutable, so
		// setTime on one changes both.
		try {
			return (HttpInvocationRecordFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable; the checked exception is wrapped
			// only because clone declares it.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		// Shows the stored dateFrom and the interval name, not the bound that getEffectiveDateFrom
		// would compute.
		return "HttpInvocationRecordFilter[" + "dataServiceJobId=" + dataServiceJobId + ", " + "runIds=" + runIds + ", " + "dateFrom=" + dateFrom + ", " + "dateTo=" + dateTo + ", " + "interval=" + interval + ", " + "failuresOnly=" + failuresOnly + ", " + "createdFromExclusive=" + createdFromExclusive + ", " + "startTimeBefore=" + startTimeBefore + ", " + "jobFile=" + jobFile + ", " + "sandbox=" + sandbox + "]";
	}
}
