/*
 * Holds one trigger's health-check settings, copied from a HealthConfiguration, together with the
 * live state that checks produce: the current consecutive failure count, the current failure
 * percentage, the ratio window start, and whether each check is failing. The copied settings have
 * no setters, whereas the live fields and the minimum record count are written through setters by
 * callers. createCopy returns a shallow clone, so a snapshot of the state can be handed out while
 * the original keeps changing.
 */
package com.tordarel.server.healthmonitor;

import com.tordarel.server.persistent.CopySupport;
import com.tordarel.server.persistent.HealthConfiguration;

import java.io.Serializable;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

/**
 * An object that stores local information about the health of a particular trigger.
 */
public class HealthMonitorInfo implements CopySupport<HealthMonitorInfo>, Serializable {

	private static final long serialVersionUID = 1L;

	private final TriggerKey triggerKey;

	private boolean useConsecutiveFailures;
	private int consecutiveFailureCount;
	/**
	 * Starts at -1 rather than 0, so an instance no one has updated is distinguishable from one
	 * that recorded zero failures.
	 */
	private int currentConsecutiveFailureCount = -1;
	private boolean consecutiveFailing;

	private boolean useFailureRatio;
	private int failureRatio;
	private int failureRatioInterval;
	private TimeUnit failureRatioIntervalUnit;
	/**
	 * Starts at -1 for the same reason, so it differs from a measured 0 percent.
	 */
	private double currentFailurePercentage = -1;
	private Instant windowRatioDateFrom;
	private boolean failureRatioFailing;

	private HealthConfiguration.FailureDetectionStrategy failureDetectionStrategy;
	
	private int ratioWindowMinRecordCount; 
	
	public HealthMonitorInfo(TriggerKey triggerKey, int ratioWindowMinRecordCount) {
		this.triggerKey = triggerKey;
		this.ratioWindowMinRecordCount = ratioWindowMinRecordCount;
	}
	
	/**
	 * Creates local information object based on persistent configuration
	 * @param triggerKey
	 * @param config
	 */
	public HealthMonitorInfo(TriggerKey triggerKey, HealthConfiguration config, int ratioWindowMinRecordCount) {
		this(triggerKey, ratioWindowMinRecordCount);
		
		useConsecutiveFailures = config.isUseConsecutiveFailures();
		// Null config values are skipped, leaving the field at 0, because assigning a null Integer
		// to an int would throw a NullPointerException on unboxing.
		if (config.getConsecutiveFailureCount() != null) { 
			consecutiveFailureCount = config.getConsecutiveFailureCount();
		}
	
		useFailureRatio = config.isUseFailureRatio();
		if (config.getFailureRatioPercent() != null) {
			failureRatio = config.getFailureRatioPercent();
		}
		if (config.getFailureRatioInterval() != null) {
			failureRatioInterval = config.getFailureRatioInterval();
		}
		failureRatioIntervalUnit = config.getFailureRatioIntervalUnit();
		
		failureDetectionStrategy = config.getFailureDetectionStrategy();
	}
	
	@Override
	public HealthMonitorInfo createCopy() {
		try {
			// super.clone copies every field shallowly, including the final triggerKey reference;
			// a CloneNotSupportedException is rethrown as an unchecked RuntimeException.
			HealthMonitorInfo copy = (HealthMonitorInfo) super.clone();
			
			if (windowRatioDateFrom != null) {
				//Instant is immutable, no copy needed
				copy.setWindowRatioDateFrom(windowRatioDateFrom);
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	
	/* Gets */
	
	public TriggerKey getTriggerKey() {
		return triggerKey;
	}

	public HealthConfiguration.FailureDetectionStrategy getFailureDetectionStrategy() {
		return failureDetectionStrategy;
	}
	
	
	public boolean isUseConsecutiveFailures() {
		return useConsecutiveFailures;
	}

	public int getConsecutiveFailureCount() {
		return consecutiveFailureCount;
	}

	public int getCurrentConsecutiveFailureCount() {
		return currentConsecutiveFailureCount;
	}

	
	
	public boolean isUseFailureRatio() {
		return useFailureRatio;
	}

	public int getFailureRatio() {
		return failureRatio;
	}

	public int getFailureRatioInterval() {
		return failureRatioInterval;
	}

	public TimeUnit getFailureRatioIntervalUnit() {
		return failureRatioIntervalUnit;
	}

	public String getFailureRatioIntervalUnitLabel() {
		if (failureRatioIntervalUnit != null) {
			// Drops the last character of the enum name and lower-cases the rest, so MINUTES
			// becomes minute and HOURS becomes hour; a null unit yields null.
			return failureRatioIntervalUnit.name().substring(0, failureRatioIntervalUnit.name().length() - 1).toLowerCase(); //removing last letter 's'
		} else {
			return null;
		}
	}
	
	public double getCurrentFailurePercentage() {
		return currentFailurePercentage;
	}

	public Instant getWindowRatioDateFrom() {
		return windowRatioDateFrom;
	}
	
	public long getWindowRatioTimestampFrom() {
		// Returns the window start in epoch milliseconds, or 0 when no window start has been set,
		// so callers cannot tell an unset window from one starting at the epoch.
		if (windowRatioDateFrom != null) {
			return windowRatioDateFrom.toEpochMilli();
		} else {
			return 0;
		}
	}
	
	public boolean isConsecutiveFailing() {
		return consecutiveFailing;
	}
	
	public boolean isFailureRatioFailing() {
		return failureRatioFailing;
	}
	
	/* Sets */
	
	
	public void setCurrentConsecutiveFailureCount(int currentConsecutiveFailureCount) {
		this.currentConsecutiveFailureCount = currentConsecutiveFailureCount;
	}

	public void setCurrentFailurePercentage(double currentFailurePercentage) {
		this.currentFailurePercentage = currentFailurePercentage;
	}

	public void setWindowRatioDateFrom(Instant windowRatioDateFrom) {
		this.windowRatioDateFrom = windowRatioDateFrom;
	}

	public void setConsecutiveFailing(boolean consecutiveFailing) {
		this.consecutiveFailing = consecutiveFailing;
	}

	public void setFailureRatioFailing(boolean failureRatioFailing) {
		this.failureRatioFailing = failureRatioFailing;
	}

	public int getRatioWindowMinRecordCount() {
		return ratioWindowMinRecordCount;
	}

	public void setRatioWindowMinRecordCount(int ratioWindowMinRecordCount) {
		this.ratioWindowMinRecordCount = ratioWindowMinRecordCount;
	}

}
