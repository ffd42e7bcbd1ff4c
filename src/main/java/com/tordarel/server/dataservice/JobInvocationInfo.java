package com.tordarel.server.dataservice;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * Aggregate of the HTTP invocations of a Data Service job over a period: how many there were,
 * how many failed and when the last one came.
 */
public class JobInvocationInfo implements Serializable {

	/**
	 * A fixed serial version keeps stored or transferred instances readable for as long as the
	 * three fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private int count;
	private int failedCount;
	private Date lastInvocation;

	/**
	 * Leaves both counts at 0 and the last invocation null until the setters fill them in.
	 */
	public JobInvocationInfo() {
	}

	/**
	 * Nothing here keeps failedCount at or below count.
	 */
	public JobInvocationInfo(int count, int failedCount, Date lastInvocation) {
		this.count = count;
		this.failedCount = failedCount;
		this.lastInvocation = lastInvocation;
	}

	/** Number of invocations. */
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/** Number of invocations that ended with an error. */
	public int getFailedCount() {
		return failedCount;
	}

	public void setFailedCount(int failedCount) {
		this.failedCount = failedCount;
	}

	public Date getLastInvocation() {
		return lastInvocation;
	}

	public void setLastInvocation(Date lastInvocation) {
		this.lastInvocation = lastInvocation;
	}

	/**
	 * Uses instanceof, so a subclass instance can compare equal. A null lastInvocation equals only
	 * another null one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof JobInvocationInfo)) {
			return false;
		}
		JobInvocationInfo other = (JobInvocationInfo) obj;
		return count == other.count && failedCount == other.failedCount && Objects.equals(lastInvocation, other.lastInvocation);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal objects get equal hashes.
		return Objects.hash(count, failedCount, lastInvocation);
	}
}
