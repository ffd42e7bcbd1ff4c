package com.tordarel.server.init;

import com.tordarel.server.commons.logging.LoggerUpdateMonitor;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.logging.PatternLayoutFactoryBean;
import com.tordarel.server.resource.MessageBundle;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;

/**
 * Process-wide singleton that holds initialization log lines in memory and tracks the current
 * phase and its rounded progress.
 */
public class InitializationLogger {
	
	private static final String APPENDER_NAME = "cloverInitializationAppender";

	private static final String LOG_PATTERN = "%d{yyyy-MM-dd HH:mm:ss,SSS}[%15.15t] %-5p %-3X{runId} %m%n";

	private static InitializationLogger instance;
	
	private MemLogAppender appender;
	
	private InitStep lastInitStep;
	
	/**
	 * Sized by the sum of all phase weights, so progress reaches 100 only after every weighted
	 * phase has been switched through.
	 */
	private ProgressCounter progressCounter = new ProgressCounter(InitPhase.getWeightsSum());
	
	private InitPhase phase;

	/**
	 * Must run before getInstance is used; calling it again replaces the instance without stopping
	 * the appender of the old one.
	 */
	public static synchronized void init() {
		try {
			instance = new InitializationLogger();
			instance.start();
		} catch (Exception exc) {
			throw new CloverServerException(exc);
		}
	}
	
	/**
	 * Throws NullPointerException if init was never called.
	 */
	public static synchronized void dispose() {
		instance.stop();
	}
	
	public static synchronized InitializationLogger getInstance() {
		return instance;
	}

	/**
	 * This class is singleton. Only static methods can access the single instance.
	 */
	private InitializationLogger() {
	}
	
	public void start() throws Exception {
		configureAppender();
		switchPhase(InitPhase.STARTING);
	}
	
	private void configureAppender() throws Exception {
		final PatternLayoutFactoryBean layoutFactory = new PatternLayoutFactoryBean();

		layoutFactory.setPattern(LOG_PATTERN);
		layoutFactory.setCharset("UTF-8");

		appender = new MemLogAppender(APPENDER_NAME, layoutFactory.getObject());
		
		LoggerContext context = (LoggerContext) LogManager.getContext(getClass().getClassLoader(), false);

		// Changes to the shared logger configuration are done under a common monitor so they
		// cannot interleave with other such changes.
		synchronized (LoggerUpdateMonitor.INSTANCE) {
			appender.start();
			// The appender is attached at INFO to the root logger, so it records every INFO or
			// higher event from any logger in this context.
			context.getConfiguration().getRootLogger().addAppender(appender, appender.getThreshold(), null);
			context.updateLoggers();
		}
	}
	
	public void stop() {
		LoggerContext context = (LoggerContext) LogManager.getContext(getClass().getClassLoader(), false);
		synchronized (LoggerUpdateMonitor.INSTANCE) {
			appender.stop();
			
			context.getConfiguration().getRootLogger().removeAppender(APPENDER_NAME);
			context.updateLoggers();
		}
		// The stored lines are cleared only after the appender is detached, so no line can come in
		// after the clear.
		appender.clearLogs();
	}
	
	public List<String> getLogs() {
		return appender.getLogs(0);
	}
	
	/**
	 * skip lets a poller fetch only the lines added since its last read.
	 */
	public List<String> getLogs(int skip) {
		return appender.getLogs(skip);
	}
	
	public InitStep getLastInitStep() {
		return lastInitStep;
	}

	/**
	 * Switches phase to given and sets its name according to bundle key.
	 *
	 * @param phase the phase to switch to
     */
	public void switchPhase(InitPhase phase) {
		switchPhase(phase, (String) null);
	}

	/**
	 * Switches phase to given and sets provided phase name. If phase name is null, phase name is read from bundle
	 * keys.
	 *
	 * @param phase the phase to switch to
	 * @param phaseName the name of the phase, may be null
     */
	public void switchPhase(InitPhase phase, String phaseName) {
		// The progress recorded is the start of the new phase, because the sub-step index is reset
		// to -1 and no steps were set.
		setPhase(phase, 0);
		recordStep(phaseName != null ? phaseName : getPhasePrefix(), progressCounter.getProgress());
	}

	/**
	 * Switches phase to given. Phase will be divided to such number of
	 * subsections that each one will have equal size.
	 *
	 * @param phase the phase to switch to
	 * @param steps number of sub phases when progress updates
     */
	public void switchPhase(InitPhase phase, int steps) {
		// Unlike the other overloads this records no step, so getLastInitStep keeps showing the
		// previous step until a sub-step is added.
		setPhase(phase, steps);
	}

	/**
	 * Adds new sub phase (according to phases defined by {@link #switchPhase(InitPhase, int)} or {@link #switchPhase(InitPhase)})
	 * which name is prefixed by current phase name.
	 *
	 * @param stepName the name of the sub phase
     */
	public void addSubStepWithPhasePrefix(String stepName) {
		addSubStep(String.format("%s %s", getPhasePrefix(), stepName));
	}

	/**
	 * Adds new sub phase (according to phases defined by {@link #switchPhase(InitPhase, int)} or {@link #switchPhase(InitPhase)}).
	 *
	 * @param stepText the text of the sub phase
     */
	public void addSubStep(String stepText) {
		recordStep(stepText, progressCounter.switchSubStep());
	}

	private void setPhase(InitPhase phase, int steps) {
		progressCounter.switchPhase(phase.getWeight(), steps);
		this.phase = phase;
	}
	
	private void recordStep(String text, double progress) {
		lastInitStep = new InitStep(text, Math.round(progress));
	}

	private String getPhasePrefix() {
		// Falls back to an empty prefix when the bundle entry is missing or is not a String.
		final Object value = MessageBundle.getInstance().getObject("INITIALIZATION_PHASES_" + phase.name());
		return value instanceof String ? (String) value : "";
	}

	private static class MemLogAppender extends AbstractAppender {

		/**
		 * Copy-on-write so logging threads can append while readers stream a snapshot.
		 */
		private List<String> messages = new CopyOnWriteArrayList<String>();

		public MemLogAppender(String name, Layout<? extends Serializable> layout) {
			// The given name is ignored and the fixed APPENDER_NAME is always used, which lets
			// stop remove the appender by that name.
			super(APPENDER_NAME, null, layout);
		}

		@Override
		public void append(LogEvent event) {
			Object msg = getLayout().toSerializable(event);
			if (msg instanceof String) {
				messages.add((String) msg);
			}
		}
		
		public List<String> getLogs(int skip) {
			return messages.stream().skip(skip).collect(Collectors.toList());
		}
		
		public Level getThreshold() {
			return Level.INFO;
		}
		
		public void clearLogs() {
			messages.clear();
		}
	}
}
