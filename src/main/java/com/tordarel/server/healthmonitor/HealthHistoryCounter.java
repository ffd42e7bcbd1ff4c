/*
 * Tallies invocation records into one CallResultCountFactory per status code, each of which counts
 * those records per IP. Four marker records (first, last failure, last success, last success
 * before a failure) are kept beside the tallies and set directly by callers. reset clears the
 * tallies and the markers so one instance can be reused for another window.
 */
package com.tordarel.server.healthmonitor;

import com.tordarel.server.persistent.InvocationRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * A facade representing a group of {@link CallResultCountFactory}
 * that are used for counting the same group of HTTP invocation records
 */
public class HealthHistoryCounter {
	
	private Map<Short, CallResultCountFactory> factoriesByStatusCode;
	private InvocationRecord firstRecord;
	private InvocationRecord lastFailure;
	private InvocationRecord lastSuccess;
	private InvocationRecord lastSuccessBeforeFailure;
	
	public HealthHistoryCounter() {
		factoriesByStatusCode = new HashMap<Short, CallResultCountFactory>();
	}
	
	public Map<Short, CallResultCountFactory> getMap() {
		return factoriesByStatusCode;
	}
	
	public void updateCounter(InvocationRecord rec) {
		// The factory for a status code is created on its first record, then the record's IP is
		// counted. For example, two 200 records from one IP and one 500 record leave two factories
		// with sizes 2 and 1.
		CallResultCountFactory factory = factoriesByStatusCode.get(rec.getStatusCode());
		if (factory == null) {
			factory = new CallResultCountFactory(rec.getStatusCode());
			factoriesByStatusCode.put(rec.getStatusCode(), factory);
		}
		factory.countRecord(rec.getIp());
	}
	
	public void reset() {
		factoriesByStatusCode.clear();
		firstRecord = null;
		lastFailure = null;
		lastSuccess = null;
		lastSuccessBeforeFailure = null;
	}

	public InvocationRecord getFirstRecord() {
		return firstRecord;
	}

	public void setFirstRecord(InvocationRecord firstRecord) {
		this.firstRecord = firstRecord;
	}

	public InvocationRecord getLastFailure() {
		return lastFailure;
	}

	public void setLastFailure(InvocationRecord lastFailure) {
		this.lastFailure = lastFailure;
	}

	public InvocationRecord getLastSuccess() {
		return lastSuccess;
	}

	public void setLastSuccess(InvocationRecord lastSuccess) {
		this.lastSuccess = lastSuccess;
	}

	public InvocationRecord getLastSuccessBeforeFailure() {
		return lastSuccessBeforeFailure;
	}

	public void setLastSuccessBeforeFailure(InvocationRecord lastSuccessBeforeFailure) {
		this.lastSuccessBeforeFailure = lastSuccessBeforeFailure;
	}

}
