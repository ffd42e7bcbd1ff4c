package com.tordarel.server.healthmonitor;

import com.tordarel.server.persistent.Trigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Statistics used in notification template.
 */
public class HealthStatistics {
	/**
	 * Name of the run Trigger or DataService.
	 */
	private String name;
	/**
	 * Sandbox code of the run Trigger or DataService.
	 */
	private String sandboxCode;
	/**
	 * Url path of the DataService.
	 */
	private String urlPath;
	/**
	 * Status of the endpoint.
	 */
	private boolean endpointEnabled;
	/**
	 * Type of the trigger.
	 */
	private String triggerType;
	/**
	 * Notification sent time.
	 */
	private String notificationSent;
	/**
	 * Counter how many jobs are running.
	 */
	private int runningJobs;
	/**
	 * User taken from the manual state transition.
	 */
	private String userName;
	/**
	 * Percentage threshold that must be exceeded to enter the FAILED state.
	 */
	private Integer failurePercentageThreshold;
	/**
	 * Number of units comprising the percentage threshold interval.
	 */
	private Integer failurePercentageInterval;
	/**
	 * Units comprising of the percentage threshold interval.
	 */
	private TimeUnit failurePercentageIntervalUnit;
	/**
	 * Flag if failure state was caused by Consecutive policy of health management.
	 */
	private boolean consecutive;
	/**
	 * Flag if failure state was caused by Threshold policy of health management.
	 */
	private boolean threshold;
	/**
	 * Hours of the interval upon which failure state was caused.
	 */
	private long hours;
	/**
	 * Minutes of the interval upon which failure state was caused.
	 */
	private long minutes;
	/**
	 * Seconds of the interval upon which failure state was caused.
	 */
	private long seconds;
	/**
	 * Subject time among with the trigger subject.
	 */
	private String subjectTime;
	/**
	 * Http method of the failed  request.
	 */
	private String runRecordHttpMethod;
	/**
	 * Map of request params of the failed request.
	 */
	private Map<String, String> runRecordHttpParamsMap;
	/**
	 * Error message of the failed request.
	 */
	private String runRecordErrorMessage;
	/**
	 * Exception message of the failed request.
	 */
	private String runRecordException;
	/**
	 * Number of runs within the Threshold policy interval.
	 */
	private int runs;
	/**
	 * If consecutive threshold is used, this attribute stand for the number of consecutive failures before trigger dissabling.
	 */
	private Integer consecutiveFailureCount;
	/**
	 * Number of failed invocations.
	 */
	private int failureCount;
	/**
	 * NUmber of successful invocations before transition.
	 */
	private int successCount;
	/**
	 * Failure ratio of the transition in percentages.
	 */
	private int failurePercentage;
	/**
	 * State of the trigger.
	 */
	private Trigger.State state;
	/**
	 * Flag if the trigger was manually reset.
	 */
	private boolean manualReset;
	/**
	 * Last success invocation of the DataService in email format.
	 */
	private String lastSuccess;
	/**
	 * Last failure invocation of the DataService in email format.
	 */
	private String lastFailure;
	/**
	 * Http code from the last failure record.
	 */
	private Short lastFailureCode;
	/**
	 * Http code text from the last failure record.
	 */
	private String lastFailureCodeText;
	/**
	 * Time of the first failure record in email format.
	 */
	private String firstRecord;
	/**
	 * Http code from the first failure record.
	 */
	private short firstRecordCode;
	/**
	 * Http code text from the first failure record.
	 */
	private String firstFailureCodeText;
	/**
	 * IP address of the first failure record.
	 */
	private String firstRecordIp;
	/**
	 * HTTP calls results from time interval before transition.
	 */
	private final List<CallResultCount> callsByResults = new ArrayList<>();
	/**
	 * HTTP calls results from failure invocations.
	 */
	private final List<CallResultCount> failureCalls = new ArrayList<>();

	/**
	 * @return True if all results of callsByResults have status code < 400. Otherwise false.
	 */
	public boolean noFailedCalls() {
		// Any single entry with a code of 400 or more counts as failed, so an empty list yields
		// true.
		for (CallResultCount call : callsByResults) {
			if (call.getStatusCode() >= 400)
				return false;
		}
		return true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrlPath() {
		return urlPath;
	}

	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}
	
	public String getSandboxCode() {
		return sandboxCode;
	}

	public void setSandboxCode(String sandboxCode) {
		this.sandboxCode = sandboxCode;
	}

	public String getNotificationSent() {
		return notificationSent;
	}

	public void setNotificationSent(String notificationSent) {
		this.notificationSent = notificationSent;
	}

	public int getRunningJobs() {
		return runningJobs;
	}
	
	public void setRunningJobs(int runningJobs) {
		this.runningJobs = runningJobs;
	}

	public Integer getFailurePercentageThreshold() {
		return failurePercentageThreshold;
	}

	public void setFailurePercentageThreshold(Integer failurePercentageThreshold) {
		this.failurePercentageThreshold = failurePercentageThreshold;
	}

	public Integer getFailurePercentageInterval() {
		return failurePercentageInterval;
	}

	public void setFailurePercentageInterval(Integer failurePercentageInterval) {
		this.failurePercentageInterval = failurePercentageInterval;
	}

	public TimeUnit getFailurePercentageIntervalUnit() {
		return failurePercentageIntervalUnit;
	}

	public void setFailurePercentageIntervalUnit(TimeUnit failurePercentageIntervalUnit) {
		this.failurePercentageIntervalUnit = failurePercentageIntervalUnit;
	}
	
	/**
	 * Builds a lower-case unit label for the notification from the TimeUnit name, e.g. MINUTES
	 * gives "minutes".
	 */
	public String getFailurePercentageIntervalUnitLabel() {
		String unit = "";
		if (failurePercentageIntervalUnit != null) {
			// An unset unit leaves the label as the empty string.
			unit = failurePercentageIntervalUnit.toString().toLowerCase();
		}
		// For an interval of exactly 1 the trailing character is dropped to make the singular,
		// e.g. "minutes" becomes "minute". If the unit is unset while the interval is 1, substring
		// on the empty string throws StringIndexOutOfBoundsException.
		if (failurePercentageInterval != null && failurePercentageInterval == 1) {
			unit = unit.substring(0, unit.length() - 1);
		}
		return unit;
	}

	public boolean isConsecutive() {
		return consecutive;
	}

	public void setConsecutive(boolean consecutive) {
		this.consecutive = consecutive;
	}

	public boolean isThreshold() {
		return threshold;
	}

	public void setThreshold(boolean threshold) {
		this.threshold = threshold;
	}

	/**
	 * Hours, minutes and seconds together split one interval, so minutes and seconds stay below 60
	 * when set by the factory.
	 */
	public long getHours() {
		return hours;
	}

	public void setHours(long hours) {
		this.hours = hours;
	}

	public long getMinutes() {
		return minutes;
	}

	public void setMinutes(long minutes) {
		this.minutes = minutes;
	}

	public long getSeconds() {
		return seconds;
	}

	public void setSeconds(long seconds) {
		this.seconds = seconds;
	}

	public int getRuns() {
		return runs;
	}

	public void setRuns(int runs) {
		this.runs = runs;
	}

	public int getFailureCount() {
		return failureCount;
	}

	public void setFailureCount(int failureCount) {
		this.failureCount = failureCount;
	}
	
	public int getSuccessCount() {
		return successCount;
	}
	
	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}

	public Integer getConsecutiveFailureCount() {
		return consecutiveFailureCount;
	}

	public void setConsecutiveFailureCount(Integer consecutiveFailureCount) {
		this.consecutiveFailureCount = consecutiveFailureCount;
	}

	/**
	 * A whole percent, truncated from the failure ratio.
	 */
	public int getFailurePercentage() {
		return failurePercentage;
	}

	public void setFailurePercentage(int failurePercentage) {
		this.failurePercentage = failurePercentage;
	}

	public Trigger.State getState() {
		return state;
	}

	public void setState(Trigger.State state) {
		this.state = state;
	}

	public String getLastSuccess() {
		return lastSuccess;
	}

	public void setLastSuccess(String lastSuccess) {
		this.lastSuccess = lastSuccess;
	}

	public String getLastFailure() {
		return lastFailure;
	}

	public void setLastFailure(String lastFailure) {
		this.lastFailure = lastFailure;
	}

	/**
	 * May be null when no last failure was recorded, unlike the primitive first record code.
	 */
	public Short getLastFailureCode() {
		return lastFailureCode;
	}

	public void setLastFailureCode(Short lastFailureCode) {
		this.lastFailureCode = lastFailureCode;
	}

	public String getFirstRecord() {
		return firstRecord;
	}

	public void setFirstRecord(String firstRecord) {
		this.firstRecord = firstRecord;
	}

	/**
	 * Stays 0 unless a first failure was applied; the factory only looks up status text when this
	 * is at least 100.
	 */
	public short getFirstRecordCode() {
		return firstRecordCode;
	}

	public void setFirstRecordCode(short firstRecordCode) {
		this.firstRecordCode = firstRecordCode;
	}
	
	public String getFirstRecordIp() {
		return firstRecordIp;
	}

	public void setFirstRecordIp(String firstRecordIp) {
		this.firstRecordIp = firstRecordIp;
	}

	/**
	 * Returns the live list rather than a copy; the factory adds to it and sorts it in place.
	 */
	public List<CallResultCount> getCallsByResults() {
		return callsByResults;
	}

	/**
	 * Returns the live list, filled in place by the factory for consecutive failures.
	 */
	public List<CallResultCount> getFailureCalls() {
		return failureCalls;
	}

	public String getSubjectTime() {
		return subjectTime;
	}

	public void setSubjectTime(String subjectTime) {
		this.subjectTime = subjectTime;
	}

	public boolean isEndpointEnabled() {
		return endpointEnabled;
	}

	public void setEndpointEnabled(boolean endpointEnabled) {
		this.endpointEnabled = endpointEnabled;
	}

	public String getRunRecordHttpMethod() {
		return runRecordHttpMethod;
	}

	public void setRunRecordHttpMethod(String runRecordHttpMethod) {
		this.runRecordHttpMethod = runRecordHttpMethod;
	}

	/**
	 * Null unless the run record carried an HTTP context.
	 */
	public Map<String, String> getRunRecordHttpParamsMap() {
		return runRecordHttpParamsMap;
	}

	public void setRunRecordHttpParamsMap(Map<String, String> runRecordHttpParamsMap) {
		this.runRecordHttpParamsMap = runRecordHttpParamsMap;
	}

	public String getRunRecordErrorMessage() {
		return runRecordErrorMessage;
	}

	public void setRunRecordErrorMessage(String runRecordErrorMessage) {
		this.runRecordErrorMessage = runRecordErrorMessage;
	}

	public String getRunRecordException() {
		return runRecordException;
	}

	public void setRunRecordException(String runRecordException) {
		this.runRecordException = runRecordException;
	}

	public String getLastFailureCodeText() {
		return lastFailureCodeText;
	}

	public void setLastFailureCodeText(String lastFailureCodeText) {
		this.lastFailureCodeText = lastFailureCodeText;
	}

	public String getFirstFailureCodeText() {
		return firstFailureCodeText;
	}

	public void setFirstFailureCodeText(String firstFailureCodeText) {
		this.firstFailureCodeText = firstFailureCodeText;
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
	
	public String getTriggerType() {
		return triggerType;
	}
	
	public void setTriggerType(String triggerType) {
		this.triggerType = triggerType;
	}

	
	
}
