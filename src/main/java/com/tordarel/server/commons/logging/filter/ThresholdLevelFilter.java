package com.tordarel.server.commons.logging.filter;

import com.tordarel.server.commons.logging.LogLevelProvider;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/**
 * Filter of a logger whose own level has been opened (to ALL) for the jobs logging with a finer
 * level: an event passes when it is at least as severe as the level of the job it belongs to, as
 * told by the level provider from the event's context data, or - outside jobs - as the logger's
 * original threshold.
 */
public class ThresholdLevelFilter extends AbstractFilter {

	private final Level threshold;

	private final LogLevelProvider levelProvider;

	/**
	 * @param threshold the original level of the logger
	 * @param levelProvider provider of the level applying to an event, may be null
	 */
	public ThresholdLevelFilter(Level threshold, LogLevelProvider levelProvider) {
		// A matching event stays NEUTRAL, so later filters and the logger still decide on it. Only
		// a mismatch is denied.
		super(Filter.Result.NEUTRAL, Filter.Result.DENY);
		this.threshold = threshold;
		this.levelProvider = levelProvider;
	}

	@Override
	public Result filter(LogEvent event) {
		Level level = null;
		if (levelProvider != null) {
			level = levelProvider.getLevel(event.getContextData());
		}
		// The provider gave no level, either because there is none or because the event belongs to
		// no job. The logger's original level then applies.
		if (level == null) {
			level = threshold;
		}
		// With neither a job level nor an original threshold, every event passes.
		return level == null || event.getLevel().isMoreSpecificThan(level) ? onMatch : onMismatch;
	}

	public Level getThreshold() {
		return threshold;
	}

	@Override
	public String toString() {
		return "ThresholdLevelFilter[" + threshold + "]";
	}
}
