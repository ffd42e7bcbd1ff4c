package com.tordarel.server;

import java.net.URI;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * Log4j 2 configuration used in the embedded runtime mode: when the system property
 * {@code runtime.embedded.log.file} names a file, every log record of the server goes to that one
 * file instead of the log files the regular configuration sets up. Errors are copied to the
 * standard error stream so that the embedding application sees them too.
 */
public class RuntimeLoggingConfigurationFactory extends ConfigurationFactory {

	/**
	 * Date, level padded to five characters, thread name, last segment of the logger name, then
	 * the message and a line separator.
	 */
	private static final String PATTERN = "%d %-5p [%t] %c{1} - %m%n";
	private static final String FILE_APPENDER = "RuntimeLogFile";
	private static final String STDERR_APPENDER = "RuntimeStdErr";

	private final String logFile;

	public RuntimeLoggingConfigurationFactory(String logFile) {
		// Blank names are rejected as well; a valid name is stored as given, without trimming.
		if (logFile == null || logFile.trim().isEmpty()) {
			throw new IllegalArgumentException("Log file for the embedded runtime is not specified");
		}
		this.logFile = logFile;
	}

	public String getLogFile() {
		return logFile;
	}

	@Override
	protected String[] getSupportedTypes() {
		// any configuration source is replaced by the runtime configuration
		return new String[] { "*" };
	}

	@Override
	public Configuration getConfiguration(LoggerContext loggerContext, ConfigurationSource source) {
		// Whatever source Log4j offers, the result is the same configuration; the source only
		// supplies its name.
		return createConfiguration(source != null ? source.toString() : FILE_APPENDER);
	}

	@Override
	public Configuration getConfiguration(LoggerContext loggerContext, String name, URI configLocation) {
		return createConfiguration(name != null ? name : FILE_APPENDER);
	}

	private Configuration createConfiguration(String name) {
		ConfigurationBuilder<BuiltConfiguration> builder = newConfigurationBuilder();
		builder.setConfigurationName(name);
		// Log4j's own status messages below WARN are not printed.
		builder.setStatusLevel(Level.WARN);

		LayoutComponentBuilder layout = builder.newLayout("PatternLayout").addAttribute("pattern", PATTERN);

		// The file is appended to, so its earlier content survives a restart.
		AppenderComponentBuilder file = builder.newAppender(FILE_APPENDER, "File")
				.addAttribute("fileName", logFile)
				.addAttribute("append", true)
				.add(layout);
		builder.add(file);

		// The threshold filter accepts ERROR and above and denies the rest, so only errors reach
		// standard error.
		AppenderComponentBuilder stderr = builder.newAppender(STDERR_APPENDER, "Console")
				.addAttribute("target", ConsoleAppender.Target.SYSTEM_ERR)
				.add(builder.newLayout("PatternLayout").addAttribute("pattern", PATTERN))
				.add(builder.newFilter("ThresholdFilter", org.apache.logging.log4j.core.Filter.Result.ACCEPT,
						org.apache.logging.log4j.core.Filter.Result.DENY).addAttribute("level", Level.ERROR));
		builder.add(stderr);

		// With the root at INFO, DEBUG and TRACE records reach neither appender, and INFO and WARN
		// go only to the file.
		builder.add(builder.newRootLogger(Level.INFO)
				.add(builder.newAppenderRef(FILE_APPENDER))
				.add(builder.newAppenderRef(STDERR_APPENDER)));

		return builder.build();
	}

}
