package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.Date;
import java.util.List;

/**
 * Criteria for the invocation statistics of data service jobs.
 */
public final class HttpInvocationInfoFilter implements CopySupport<HttpInvocationInfoFilter>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private List<Long> jobIdList;
	private Date dateFrom;

	public List<Long> getJobIdList() {
		return jobIdList;
	}

	public void setJobIdList(List<Long> jobIdList) {
		this.jobIdList = jobIdList;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	/**
	 * Sets dateFrom the given amount of calendar units back from now.
	 *
	 * @param amount how many units
	 * @param unit the unit of the amount
	 */
	public void setDateFrom(int amount, TimeUnit unit) {
		// The moment is fixed when this is called, not when the query runs. For example, (2,
		// TimeUnit.HOURS) subtracts 7,200,000 ms. A negative amount puts dateFrom in the future.
		this.dateFrom = new Date(System.currentTimeMillis() - unit.toMillis(amount));
	}

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public HttpInvocationInfoFilter createCopy() {
		try {
			// Works because the class implements Cloneable; the catch is reached only if that
			// interface were removed.
			return (HttpInvocationInfoFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "HttpInvocationInfoFilter[" + "jobIdList=" + jobIdList + ", " + "dateFrom=" + dateFrom + "]";
	}
}
