/*
 * Attaches one file appender per job run to the Log4j 2 configuration and later removes it.
 * createAndBindAppender records the run's level, builds a JobFileAppender limited to that run by
 * JobLogFilter, and relaxes stricter loggers so job-level messages can reach it. It then attaches
 * the appender to the root logger and to registered non-additive loggers. releaseJobAppender
 * detaches and stops the appender and drops the run's level. levelProvider reads jobLogLevels from
 * logging threads, and configuration changes happen inside blocks synchronized on
 * LoggerUpdateMonitor.INSTANCE.
 */
package com.tordarel.server.commons.logging;

import com.tordarel.server.commons.logging.filter.ThresholdLevelFilter;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.CompositeFilter;
import org.apache.logging.log4j.core.filter.RegexFilter;
import org.apache.logging.log4j.util.ReadOnlyStringMap;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.logger.JobLogFilter;
import org.jetel.logger.SafeLogLayout;
import org.jetel.plugin.Extension;
import org.jetel.plugin.ExtensionParameter;
import org.jetel.plugin.PluginDescriptor;
import org.jetel.plugin.Plugins;
import org.jetel.util.LogUtils;

/**
 * Building blocks for job logging, related to log4j framework.
 *
 */
public class JobLoggingHelper {
	private static final Logger log = Logger.getLogger(JobLoggingHelper.class);
	/**
	 * Per-run levels keyed by run id; the map is concurrent because levelProvider reads it from
	 * whichever thread is logging while runs are added and released.
	 */
	private final Map<Long, Level> jobLogLevels = new ConcurrentHashMap<>();
	/**
	 * Loggers registered by addLoggerToAppend; the appender is attached to the non-additive ones
	 * and detached from all of them on release.
	 */
	private List<LoggerToAppend> loggersToAppend = new ArrayList<>();
	private final List<String> loggersToLog;
	private Set<String> pluginPackages;
	private final LogLevelProvider levelProvider = new LogLevelProvider() {

		@Override
		public Level getLevel(ReadOnlyStringMap data) {
			// Returns the stored level while the current thread's run is registered, OFF once its
			// entry has been removed, and null when the thread carries no run id.
			final Object runId = LogUtils.getRunId();
			if (runId != null) {
				final Level level = jobLogLevels.get(runId);
				return level != null ? level : Level.OFF; // If no level is set, it means job has been finished, we don't want any further logging in that case.
			} else {
				return null;
			}
		}
	};

	public JobLoggingHelper(final List<String> loggersToLog) {
		this.loggersToLog = Collections.unmodifiableList(new ArrayList<>(loggersToLog));
	}

	public JobLoggingHelper addLoggerToAppend(final String loggerName, final Filter... filters) {
		loggersToAppend.add(new LoggerToAppend(loggerName, filters));
		return this;
	}

	public Appender createAndBindAppender(final Level logLevel, final String logPath, final String logPattern, final Charset logEncoding, final long runId) {
		Appender appender = null;
		try {
			// Stored first so levelProvider already finds this run's level when the filters and
			// appender below become active.
			jobLogLevels.put(runId, logLevel);
			final SafeLogLayout layout = SafeLogLayout.newBuilder().withPattern(logPattern).withCharset(logEncoding).build();
			final JobLogFilter filter = new JobLogFilter(runId);
			// The name embeds the run id; releaseJobAppender later detaches the appender from
			// loggers by this name.
			appender = JobFileAppender.newBuilder().withName("com.tordarel.server.job.appender#" + runId).withFileName(logPath).withFilter(filter).withLayout(layout).build();
			appender.start();
			Set<String> loggerNames = new HashSet<String>(getPluginPackages());
			loggerNames.addAll(loggersToLog);

			synchronized (LoggerUpdateMonitor.INSTANCE) {
				final LoggerContext context = getLoggerContext();
				for (String loggerName: loggerNames) {
					Level loggerlevel = context.getLogger(loggerName).getLevel();
					// Only loggers strictly more severe than the job level are relaxed; e.g. a
					// logger at WARN with a job at DEBUG qualifies, while one at DEBUG or TRACE is
					// left as is.
					if (loggerlevel.isMoreSpecificThan(logLevel) && !loggerlevel.equals(logLevel)) {
						LoggerConfig config = context.getConfiguration().getLoggerConfig(loggerName);
						// getLoggerConfig returns the nearest configured ancestor, so a different
						// name means the logger has no config of its own, and one is created at
						// ALL, additive, with no appender references.
						if (!config.getName().equals(loggerName)) { // no particular logger configuration
							config = LoggerConfig.createLogger(true, Level.ALL, loggerName, null, new AppenderRef[0], null, context.getConfiguration(), null);
							context.getConfiguration().addLogger(loggerName, config);
						} else {
							config.setLevel(Level.ALL); // to allow filtering below by ThresholdLevelFilter
						}
						// The filter receives the logger's original level together with
						// levelProvider.
						config.addFilter(new ThresholdLevelFilter(loggerlevel, levelProvider));
					}
				}
				addAppender(appender, logLevel, context);
				// updateLoggers pushes the changed configuration to the live loggers; without it
				// the new configs, filters and appender would not take effect.
				context.updateLoggers();
			}
			return appender;
		} catch (final Exception e) {
			// On any failure, the release removes whatever was built (it accepts a null appender)
			// and the run's level, and the method returns null.
			releaseJobAppender(appender, runId);
			log.error("Job log appender initialization failed", e);
			return null;
		}
	}

	public Appender updateAppenderLogLevel(final Level logLevel, final long runId, final String logPath, final String logPattern, final Charset logEncoding, final Appender appender) {
		final Level currentLevel = jobLogLevels.get(runId);
		// Rebuilds only for a registered run whose level actually changes; otherwise it returns
		// null and the existing appender stays in use.
		if (currentLevel != null && !currentLevel.equals(logLevel)) {
			releaseJobAppender(appender, runId);
			return createAndBindAppender(logLevel, logPath, logPattern, logEncoding, runId);
		}
		return null;
	}

	/**
	 * The outer finally removes the run's level on every path, including a null appender; the
	 * inner finally stops the appender even when detaching failed.
	 */
	public void releaseJobAppender(final Appender appender, final long runId) {
		try {
			if (appender == null) {
				if (log.isDebugEnabled()) {
					log.debug("No job log appender to release");
				}
				return;
			}
			if (log.isDebugEnabled()) {
				log.debug("Releasing job log appender");
			}
			try {
				synchronized (LoggerUpdateMonitor.INSTANCE) {
					final LoggerContext context = getLoggerContext();
					final Configuration config = context.getConfiguration();
					config.getRootLogger().removeAppender(appender.getName());
					for (LoggerToAppend l: loggersToAppend) {
						LoggerConfig loggerConfig = config.getLoggerConfig(l.getLoggerName());
						loggerConfig.removeAppender(appender.getName());
					}
					context.updateLoggers();
				}
			} catch (final Exception e) {
				log.error("Could not release job log appender", e);
			} finally {
				try {
					appender.stop();
				} catch (final Exception e) {
					log.error("Could not stop job log appender", e);
				}
			}
		} finally {
			jobLogLevels.remove(runId);
		}
	}

	private LoggerContext getLoggerContext() {
		return (LoggerContext) LogManager.getContext(getClass().getClassLoader(), false);
	}

	private void addAppender(Appender appender, Level appenderLogLevel, LoggerContext context) {
		final Configuration config = context.getConfiguration();
		config.getRootLogger().addAppender(appender, appenderLogLevel, null);
		if (log.isTraceEnabled()) {
			log.trace("Appender " + appender + " added to the root logger");
		}
		for (LoggerToAppend l: loggersToAppend) {
			LoggerConfig loggerConfig = config.getLoggerConfig(l.getLoggerName());
			// Additive loggers already pass events on to the root logger's appenders, so only
			// non-additive ones get the appender directly, with the registered filter.
			if (!loggerConfig.isAdditive()) {
				loggerConfig.addAppender(appender, appenderLogLevel, l.getFilter());
				if (log.isTraceEnabled()) {
					log.trace("Appender " + appender + " added to logger " + loggerConfig);
				}
			} else {
				if (log.isTraceEnabled()) {
					log.trace("Appender " + appender + " not added to logger " + loggerConfig + " as it is an additive logger");
				}
			}
		}
	}

	/**
	 * Reduces each plugin extension's className parameter to its first two dot-separated segments,
	 * e.g. org.jetel.component.Foo becomes org.jetel; names with fewer than two dots, or starting
	 * with an already collected prefix, add nothing.
	 */
	private Set<String> getPluginPackages() {
		if (pluginPackages == null) {
			Set<String> collectedNames = new HashSet<>();
			for (PluginDescriptor descriptor: Plugins.getPluginDescriptors().values()) {
				for (Extension extension: descriptor.getExtensions()) {
					ExtensionParameter parameter = extension.getParameter("className");
					if (parameter != null && parameter.getString() != null) {
						String lookupName = parameter.getString();
						//first check whether the package name is already contained
						boolean lookupNameUsed = false;
						for (String collectedName: collectedNames) {
							if (lookupName.startsWith(collectedName)) {
								lookupNameUsed = true;
								break;
							}
						}
						if (lookupNameUsed) {
							continue; //no need to add our lookup name if already part of collected names
						}
						//keep the lookup name up to its second dot (its first two parts)
						int pos = -1;
						int dots = 0;
						for (int i = 0; i < lookupName.length(); i++) {
							if (lookupName.charAt(i) == '.') {
								dots++;
							}
							if (dots == 2) {
								pos = i;
								break;
							}
						}
						if (pos > 0) {
							collectedNames.add(lookupName.substring(0, pos));
						}
					}
				}
			}
			pluginPackages = collectedNames;
		}
		return pluginPackages;
	}
	
	public static RegexFilter createRegexFilter(String regEx) {
		try {
			// DOTALL lets the pattern span line breaks; a match against the raw message is denied,
			// and anything else passes as NEUTRAL.
			return RegexFilter.createFilter(regEx, new String[] { "DOTALL" }, true, Filter.Result.DENY, Filter.Result.NEUTRAL);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new JetelRuntimeException("Log4j RegexFilter cannot be created for expression: " + regEx);
		}
	}
	
	private static class LoggerToAppend {
		private final String loggerName;
		private final Filter[] filters;
		
		public LoggerToAppend(String loggerName, Filter... filters) {
			this.loggerName = loggerName;
			this.filters = filters;
		}

		public String getLoggerName() {
			return loggerName;
		}

		public Filter getFilter() {
			// No filters gives null, one is returned as is, and several are combined into a
			// CompositeFilter.
			if (filters.length == 0) {
				return null;
			} else if (filters.length == 1) {
				return filters[0];
			} else {
				return CompositeFilter.createFilters(filters);
			}
		}
	}
}
