/*
 * Holds one row of call statistics: a status code, its call count, its share of all calls as a
 * whole percent, and a per-IP breakdown list.
 */
package com.tordarel.server.healthmonitor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * Represents a single line in Health Status table
 *
 *
 */
@SuppressFBWarnings("EQ_COMPARETO_USE_OBJECT_EQUALS")
public class CallResultCount implements Comparable<CallResultCount> {
	
	private int statusCode;
	private int totalCalls;
	private int percentage; // The call count as a percentage of the total
						   // declared service calls over current monitored
						   // period
	private List<IPInvocationCount> invocationList;

	public CallResultCount(int statusCode, int totalCalls, int percentage, List<IPInvocationCount> invocationList) {
		super();
		this.statusCode = statusCode;
		this.totalCalls = totalCalls;
		this.percentage = percentage;
		this.invocationList = invocationList;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public int getTotalCalls() {
		return totalCalls;
	}
	
	public List<IPInvocationCount> getInvocationList() {
		return invocationList;
	}
	
	public int getPercentage() {
		return percentage;
	}
	
	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}
	
	@Override
	public int compareTo(CallResultCount o) {
		// Orders by call count and breaks ties by status code, so with equal counts of 5, code 200
		// sorts before 500; percentage and the IP list never affect the order.
		if (totalCalls == o.totalCalls) {
			return Integer.compare(this.statusCode, o.statusCode);
		} else {
			return Integer.compare(this.totalCalls, o.totalCalls);
		}
	}

}
