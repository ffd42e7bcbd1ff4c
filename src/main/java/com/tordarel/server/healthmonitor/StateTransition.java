/*
 * Serializable value object describing one health state transition: its type, the invocation
 * records around the failure, failure ratio or consecutive count, the user and manual-reset flag,
 * and HTTP result counters. Values are filled through setters or copied from a
 * HealthHistoryCounter. HealthStatusChangedHandler reads the type and consecutive count to pick a
 * template, and reads the last failure's run id.
 */
package com.tordarel.server.healthmonitor;

import com.tordarel.server.persistent.InvocationRecord;

import java.io.Serializable;
import java.time.Instant;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Encapsulates the data related to a single state transition.
 */
public class StateTransition implements Serializable {
    
	private static final long serialVersionUID = 1L;

	/**
	 * The handler tests the type by identity. SINGLE_FAILURE and a consecutive count of 1 both
	 * mean a first failure, and PERCENTAGE_FAILURE always means a threshold failure.
	 */
	public enum TransitionType { SINGLE_FAILURE, CONSECUTIVE_FAILURE, PERCENTAGE_FAILURE };
	
    private TransitionType type;
    private InvocationRecord firstRecord;
    private InvocationRecord lastFailure;
    private InvocationRecord lastSuccessBeforeFailure;
    private InvocationRecord lastSuccess;
    /**
     * Both -1 defaults mean "not set". A consecutive count of -1 is neither 1 nor above 1, so the
     * handler's failure tests ignore such a transition.
     */
    private double failureRatio = -1;
    private Instant windowRatioStartDate;
    private int consecutiveFailureCount = -1;
    private String userName;
    private boolean manualReset;
    
    /** Invocation result counters, sorted by key */
	private SortedMap<Short, CallResultCountFactory> intervalHttpCounter;
	
	/**
	 * Returns the internal map itself, so changes made by the caller change this object. It stays
	 * null until a setter runs.
	 */
	public SortedMap<Short, CallResultCountFactory> getIntervalHttpCounter() {
		return intervalHttpCounter;
	}


	/**
	 * Always installs a fresh TreeMap, so a null argument leaves an empty map rather than null.
	 * Entries are re-sorted by their Short key, whatever the order of the given map.
	 */
	public void setIntervalHttpCounter(Map<Short, CallResultCountFactory> intervalHttpCounter) {
		this.intervalHttpCounter = new TreeMap<Short, CallResultCountFactory>();
		if (intervalHttpCounter == null) {
			return;
		}
		for (Map.Entry<Short, CallResultCountFactory> entry : intervalHttpCounter.entrySet()) {
			this.intervalHttpCounter.put(entry.getKey(), entry.getValue());
		}
	}

	
	/**
	 * Copies the counters and the invocation records from the given HealthHistoryCounter
	 * to this object.
	 */
	public void setHealthHistoryHttpCounter(HealthHistoryCounter healthHistoryCounter) {
		// The argument must not be null. The counter map goes through setIntervalHttpCounter and
		// gets the same copy and sort, while the four records are assigned directly.
		setIntervalHttpCounter(healthHistoryCounter.getMap());
		this.firstRecord = healthHistoryCounter.getFirstRecord();
		this.lastFailure = healthHistoryCounter.getLastFailure();
		this.lastSuccess = healthHistoryCounter.getLastSuccess();
		this.lastSuccessBeforeFailure = healthHistoryCounter.getLastSuccessBeforeFailure();
	}


	public StateTransition() {
    }
    
    public TransitionType getType() {
        return type;
    }

    public void setType(TransitionType type) {
        this.type = type;
    }

    /**
     * The state transition first invocation record
     */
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

    public InvocationRecord getLastSuccessBeforeFailure() {
        return lastSuccessBeforeFailure;
    }

    public void setLastSuccessBeforeFailure(InvocationRecord lastSuccessBeforeFailure) {
        this.lastSuccessBeforeFailure = lastSuccessBeforeFailure;
    }

    public InvocationRecord getLastSuccess() {
        return lastSuccess;
    }

    public void setLastSuccess(InvocationRecord lastSuccess) {
        this.lastSuccess = lastSuccess;
    }

    public double getFailureRatio() {
        return failureRatio;
    }

    public void setFailureRatio(double failureRatio) {
        this.failureRatio = failureRatio;
    }

    public Instant getWindowRatioStartDate() {
        return windowRatioStartDate;
    }

    public void setWindowRatioStartDate(Instant windowRatioStartDate) {
        this.windowRatioStartDate = windowRatioStartDate;
    }

    public int getConsecutiveFailureCount() {
        return consecutiveFailureCount;
    }

    public void setConsecutiveFailureCount(int consecutiveFailureCount) {
        this.consecutiveFailureCount = consecutiveFailureCount;
    }
    
	public boolean isManualReset() {
		return manualReset;
	}

	public void setManualReset(boolean manualReset) {
		this.manualReset = manualReset;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
