/*
 * Builds the HealthStatistics shown in a health notification from a trigger (or a REST job
 * wrapping one), its health configuration, an optional run record and a list of state transitions.
 * The trigger overload sets name and state, then applies configuration thresholds, run-record
 * error details and each transition in list order; the job overload then adds job-level fields. A
 * transition without a type takes the detail path, while typed ones go to first-failure,
 * consecutive and percentage handlers that each return early unless the type matches. All helpers
 * write into one shared statistics object, so later transitions overwrite scalar fields while the
 * two result lists keep growing.
 */
package com.tordarel.server.healthmonitor;

import com.tordarel.server.dataservice.RestJobConfiguration;
import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.persistent.InvocationRecord;
import com.tordarel.server.persistent.RestJobParameterRecord;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.utils.HttpStatusUtils;
import com.tordarel.server.utils.dataservicejob.DataServiceJobUtils;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;

/**
 * Factory to create HealthStatistics object from a list of state transitions.
 */
public class HealthStatisticsFactory {
	/**
	 * Short subject-time pattern (hour:minute, then abbreviated month and day), always formatted
	 * with Locale.ENGLISH so month names don't follow the default locale.
	 */
	private static final String DATE_PATTERN = "HH:mm, MMM dd";

	/**
	 * @param job for which statistics are calculated
	 * @param invocationRecords state transitions used in calculation
	 * @param healthConfiguration of the job or it's failure transition
	 * @param runRecord information about more specific error in the failure transition
	 * @return health statistics calculated from input parameters
	 */
	public static HealthStatistics calculateHealthStatistics(RestJobConfiguration job, List<StateTransition> invocationRecords, HealthConfiguration healthConfiguration,
			RunRecord runRecord) {
		// The trigger overload runs first and applyJobConfiguration runs last, so the resolved job
		// name replaces the trigger name.
		return applyJobConfiguration(
				calculateHealthStatistics(job.getJob(), invocationRecords, healthConfiguration, runRecord),
				job);
	}

	/**
	 * @param trigger for which statistics are calculated
	 * @param invocationRecords state transitions used in calculation
	 * @param healthConfiguration of the job or it's failure transition
	 * @param runRecord information about more specific error in the failure transition
	 * @return health statistics calculated from input parameters
	 */
	public static HealthStatistics calculateHealthStatistics(Trigger trigger, List<StateTransition> invocationRecords, HealthConfiguration healthConfiguration,
			RunRecord runRecord) {
		HealthStatistics statistics = new HealthStatistics();

		statistics.setName(trigger.getName());
		statistics.setState(trigger.getState());

		// Configuration must come before the transitions: applyConsecutiveFailures later
		// overwrites consecutiveFailureCount with the event's own count, and reversing the order
		// would lose that.
		applyHealthConfiguration(statistics, healthConfiguration);
		applyRunRecord(statistics, runRecord);
		applyStateTransitions(statistics, trigger, invocationRecords);

		return statistics;
	}

	/**
	 * Applies name, url path, sandbox code and enabled flag of the job configuration.
	 */
	private static HealthStatistics applyJobConfiguration(HealthStatistics statistics, RestJobConfiguration job) {
		statistics.setName(DataServiceJobUtils.resolveJobName(job.getJob(), job.getSettings()));
		statistics.setUrlPath(job.getSettings().getUrlPath());
		statistics.setSandboxCode(job.getJob().getSandboxCode());
		statistics.setEndpointEnabled(job.getJob().isEnabled());

		return statistics;
	}

	/**
	 * @return statistics with applied information from healthConfiguration
	 */
	private static HealthStatistics applyHealthConfiguration(HealthStatistics statistics, HealthConfiguration healthConfiguration) {
		// With no configuration the threshold fields stay null, and
		// getFailurePercentageIntervalUnitLabel then yields an empty label.
		if (healthConfiguration == null) return statistics;

		statistics.setFailurePercentageThreshold(healthConfiguration.getFailureRatioPercent());
		statistics.setFailurePercentageInterval(healthConfiguration.getFailureRatioInterval());
		statistics.setFailurePercentageIntervalUnit(healthConfiguration.getFailureRatioIntervalUnit());
		statistics.setConsecutiveFailureCount(healthConfiguration.getConsecutiveFailureCount());

		return statistics;
	}

	/**
	 * @return statistics with applied error information from runRecord if present
	 */
	private static HealthStatistics applyRunRecord(HealthStatistics statistics, RunRecord runRecord) {
		// Without a run record all runRecord* fields stay null.
		if (runRecord == null) return statistics;

		statistics.setRunRecordErrorMessage(runRecord.getErrMessage());
		statistics.setRunRecordException(runRecord.getErrException());
		if (runRecord.getHttpContextRecord() != null) {
			statistics.setRunRecordHttpMethod(runRecord.getHttpContextRecord().getMethod());
			// If two parameter records share a name, the later one's content replaces the earlier.
			Map<String, String> httpParamsMap = new HashMap<>();
			for (RestJobParameterRecord httpParam : runRecord.getHttpContextRecord().getRestJobParameterRecord()) {
				httpParamsMap.put(httpParam.getName(), httpParam.getContent());
			}
			statistics.setRunRecordHttpParamsMap(httpParamsMap);
		}

		return statistics;
	}

	/**
	 * Applies information from all state transitions to the statistics.
	 */
	private static void applyStateTransitions(HealthStatistics statistics, Trigger trigger, List<StateTransition> invocationRecords) {
		// The notification time is the moment these statistics are built, not a time taken from
		// any transition.
		statistics.setNotificationSent(formatDate(new Date()));
		for (StateTransition invocationRecord : invocationRecords) {
			// An untyped transition carries manual-reset details; its duration is measured from
			// the trigger's change to failure up to the last failure.
			if (invocationRecord.getType() == null) {
				statistics.setManualReset(invocationRecord.isManualReset());
				statistics.setUserName(invocationRecord.getUserName());
				applyTransitionDetails(statistics, invocationRecord, DateUtils.instantToDate(trigger.getChangeToFailure()));
			} else {
				applyTransition(statistics, invocationRecord);
			}

			// Descending natural order of the results; sorted after every transition because each
			// one may have added entries.
			Collections.sort(statistics.getCallsByResults(), Collections.reverseOrder());
			Collections.sort(statistics.getFailureCalls(), Collections.reverseOrder());
		}
	}

	/**
	 * Applies information from a state transition without a type.
	 */
	private static void applyTransitionDetails(HealthStatistics statistics, StateTransition eventRecord, Date changeToFailure) {
		if (eventRecord.getLastSuccess() != null) {
			Date lastSuccess = DateUtils.instantToDate(eventRecord.getLastSuccess().getTimestamp());
			statistics.setSubjectTime(new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH).format(lastSuccess));
			
			statistics.setLastSuccess(formatDate(lastSuccess));
		} else {
			// With no recorded last success the subject time falls back to the current time.
			statistics.setSubjectTime(new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH).format(new Date()));
		}

		InvocationRecord lastFailure = eventRecord.getLastFailure();
		statistics.setLastFailureCode(lastFailure != null ? lastFailure.getStatusCode() : null);
		// Null when there is no last failure, which makes applyDuration skip and leaves hours,
		// minutes and seconds untouched.
		Date lastFailureDate = lastFailure != null ? new Date(lastFailure.getTimestamp().toEpochMilli()) : null;
		statistics.setLastFailure(formatDate(lastFailureDate));

		SortedMap<?, CallResultCountFactory> callsByResultInterval = eventRecord.getIntervalHttpCounter();
		// Counts must be set before results are built, because each getResult call receives
		// statistics.getRuns() as its total; e.g. three results of 10 calls each give runs = 30
		// for every one.
		applyCallCounts(statistics, callsByResultInterval != null ? callsByResultInterval.values() : null);

		if (callsByResultInterval != null) {
			for (CallResultCountFactory callResult : eventRecord.getIntervalHttpCounter().values()) {
				statistics.getCallsByResults().add(callResult.getResult(statistics.getRuns()));
			}
		}

		applyDuration(statistics, changeToFailure, lastFailureDate);
		normalizePercentages(statistics.getCallsByResults());
	}

	/**
	 * Applies details of a typed failure transition.
	 */
	private static void applyTransition(HealthStatistics statistics, StateTransition eventRecord) {
		// Only set when present, so a value from an earlier transition survives otherwise.
		InvocationRecord lastSuccess = eventRecord.getLastSuccessBeforeFailure();
		if (lastSuccess != null) {
			statistics.setLastSuccess(formatDate(DateUtils.instantToDate(lastSuccess.getTimestamp())));
		}
		InvocationRecord lastFailure = eventRecord.getLastFailure();
		Date lastFailureDate = null;
		if (lastFailure != null) {
			lastFailureDate = new Date(lastFailure.getTimestamp().toEpochMilli());
			statistics.setLastFailure(formatDate(lastFailureDate));
			statistics.setLastFailureCode(lastFailure.getStatusCode());
		}
		statistics.setSubjectTime(new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH).format(lastFailureDate));

		// Each handler checks the type itself: SINGLE_FAILURE, or CONSECUTIVE_FAILURE with count
		// 1, takes the first-failure path; CONSECUTIVE_FAILURE with any other count takes the
		// consecutive path; PERCENTAGE_FAILURE takes the percentage path.
		applyFirstFailure(statistics, eventRecord);
		applyConsecutiveFailures(statistics, eventRecord);
		applyPercentageFailures(statistics, eventRecord);

		// Codes below 100, including the default 0 when no first failure was applied, get no
		// status text.
		if (statistics.getFirstRecordCode() >= 100)
			statistics.setFirstFailureCodeText(HttpStatusUtils.getStatusText(statistics.getFirstRecordCode()));

		if (statistics.getLastFailureCode() >= 100)
			statistics.setLastFailureCodeText(HttpStatusUtils.getStatusText(statistics.getLastFailureCode()));
	}

	private static void applyFirstFailure(HealthStatistics statistics, StateTransition event) {
		// Continues only for SINGLE_FAILURE, or CONSECUTIVE_FAILURE whose count is exactly 1; in
		// both cases the last failure is also the first one, so its code, time and IP become the
		// first record.
		if (event.getType() != StateTransition.TransitionType.SINGLE_FAILURE
				&& (event.getType() != StateTransition.TransitionType.CONSECUTIVE_FAILURE || event.getConsecutiveFailureCount() != 1))
			return;

		statistics.setFirstRecordCode(event.getLastFailure().getStatusCode());
		statistics.setFirstRecord(formatDate(DateUtils.instantToDate(event.getLastFailure().getTimestamp())));
		statistics.setFirstRecordIp(event.getLastFailure().getIp());
	}

	private static void applyConsecutiveFailures(HealthStatistics statistics, StateTransition event) {
		if (event.getType() != StateTransition.TransitionType.CONSECUTIVE_FAILURE
				|| event.getConsecutiveFailureCount() == 1)
			return;

		statistics.setConsecutive(true);
		statistics.setFirstRecord(formatDate(DateUtils.instantToDate(event.getFirstRecord().getTimestamp())));
		statistics.setFirstRecordCode(event.getFirstRecord().getStatusCode());
		statistics.setConsecutiveFailureCount(event.getConsecutiveFailureCount());
		// Run, failure and success counts cover the whole interval counter; only the result
		// percentages use the consecutive count, and they go to failureCalls rather than
		// callsByResults.
		applyCallCounts(statistics, event.getIntervalHttpCounter().values());
		// consecutive failure only for consecutiveCount number of runs not for the full interval
		for (CallResultCountFactory callResult : event.getIntervalHttpCounter().values()) {
			statistics.getFailureCalls().add(callResult.getResult(statistics.getConsecutiveFailureCount()));
		}
		normalizePercentages(statistics.getFailureCalls());
		// Duration spans from the first failing record to the last failure of this transition.
		applyDuration(statistics, new Date(event.getFirstRecord().getTimestamp().toEpochMilli()), new Date(event.getLastFailure().getTimestamp().toEpochMilli()));
	}

	private static void applyPercentageFailures(HealthStatistics statistics, StateTransition event) {
		if (event.getType() != StateTransition.TransitionType.PERCENTAGE_FAILURE) return;

		statistics.setThreshold(true);
		// The ratio is a fraction and the cast truncates, e.g. 0.257 gives 25.7 and then 25.
		statistics.setFailurePercentage((int) (event.getFailureRatio() * 100.0));
		applyCallCounts(statistics, event.getIntervalHttpCounter().values());
		for (CallResultCountFactory callResult : event.getIntervalHttpCounter().values()) {
			statistics.getCallsByResults().add(callResult.getResult(statistics.getRuns()));
		}
		normalizePercentages(statistics.getCallsByResults());
		applyDuration(statistics, new Date(event.getFirstRecord().getTimestamp().toEpochMilli()), new Date(event.getLastFailure().getTimestamp().toEpochMilli()));
	}

	/**
	 * A null collection resets runs and both counts to zero rather than leaving earlier values.
	 */
	private static void applyCallCounts(HealthStatistics statistics, Collection<CallResultCountFactory> callsByResults) {
		int runs = 0;
		int failureCount = 0;
		int successCount = 0;
		if (callsByResults != null) {
			for (CallResultCountFactory callResult : callsByResults) {
				runs += callResult.getSize();

				// Status 400 and above counts as a failure, the same boundary noFailedCalls uses.
				if (callResult.getStatusCode() >= 400) {
					failureCount += callResult.getSize();
				} else {
					successCount += callResult.getSize();
				}
			}
		}

		statistics.setRuns(runs);
		statistics.setFailureCount(failureCount);
		statistics.setSuccessCount(successCount);
	}

	private static void applyDuration(HealthStatistics statistics, Date from, Date to) {
		if (from == null || to == null) return;

		// Worked example: 3725 seconds gives hours 1, minutes 62 - 60 = 2, seconds 3725 - 3600 -
		// 120 = 5, so each field holds only its own remainder.
		Duration duration = new Duration(from.getTime(), to.getTime());
		long hours = duration.getStandardHours();
		long minutes = duration.getStandardMinutes() - TimeUnit.HOURS.toMinutes(hours);
		long sec = duration.getStandardSeconds() - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

		statistics.setHours(hours);
		statistics.setMinutes(minutes);
		statistics.setSeconds(sec);
	}

	private static String formatDate(Date date) {
		if (date == null) return null;
		// Formatted in the JVM default time zone; the literal 'UTC' is followed by the numeric
		// offset from Z, e.g. "UTC+0000". A new formatter per call means no SimpleDateFormat
		// instance is shared between callers.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'Z").format(date);
	}

	/**
	 * Adds the difference to 100 percent to the last item, both for the results and their IP counts.
	 * @param callsByResults to normalize
	 */
	private static void normalizePercentages(List<CallResultCount> callsByResults) {
		// The last item absorbs the rounding gap so totals read 100: percentages 33, 33, 33 sum to
		// 99 and the last becomes 34; a sum of 101 lowers the last by 1. The same is done for each
		// result's IP percentages, and an empty list is left unchanged.
		int totalPercent = 0;
		for (Iterator<CallResultCount> iterator = callsByResults.iterator(); iterator.hasNext();) {
			CallResultCount call = iterator.next();

			int totalIpPercent = 0;
			for (Iterator<IPInvocationCount> ipIterator = call.getInvocationList().iterator(); ipIterator.hasNext();) {
				IPInvocationCount ipCount = ipIterator.next();
				totalIpPercent += ipCount.getPercent();
				if (!ipIterator.hasNext() && totalIpPercent != 100) {
					ipCount.setPercent(ipCount.getPercent() + 100 - totalIpPercent);
				}
			}

			totalPercent += call.getPercentage();
			if (!iterator.hasNext() && totalPercent != 100) {
				call.setPercentage(call.getPercentage() + 100 - totalPercent);
			}
		}
	}
}
