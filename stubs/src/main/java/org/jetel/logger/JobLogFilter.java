// Stand-in for the ETL engine's log filter that passes the events of one run: those logged while the thread's logging
// context carries its run id ("runId").
package org.jetel.logger;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;

public class JobLogFilter extends AbstractFilter {

	public static final String RUN_ID_KEY = "runId";

	private final String runId;

	public JobLogFilter(long runId) {
		super(Filter.Result.NEUTRAL, Filter.Result.DENY);
		this.runId = Long.toString(runId);
	}

	@Override
	public Filter.Result filter(LogEvent event) {
		String eventRunId = event.getContextData() == null ? null : event.getContextData().getValue(RUN_ID_KEY);
		return runId.equals(eventRunId) ? onMatch : onMismatch;
	}

	@Override
	public String toString() {
		return "JobLogFilter[runId=" + runId + "]";
	}
}
