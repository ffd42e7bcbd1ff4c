/*
 * Stand-in for the worker program's logging set-up: Log4j 2 is configured in code (the worker is
 * started with Spring Boot's logging system switched off) to write to standard output, which the
 * server reads and logs with the worker's name, in the layout the server passes; the same lines
 * also go to the in-memory log tail.
 */
package com.tordarel.server.worker.app;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.layout.PatternLayout;

public final class WorkerLogging {

	private WorkerLogging() {
	}

	/**
	 * Configures the logging of the worker JVM.
	 *
	 * @return the appender keeping the log tail
	 */
	public static LogTailAppender configure(WorkerSettings settings) {
		String pattern = settings.getLogPatternLayout();
		ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
		builder.setConfigurationName("worker");
		builder.setStatusLevel(Level.WARN);
		AppenderComponentBuilder console = builder.newAppender("stdout", "Console")
				.addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT);
		console.add(builder.newLayout("PatternLayout").addAttribute("pattern", pattern));
		builder.add(console);
		builder.add(builder.newRootLogger(Level.INFO).add(builder.newAppenderRef("stdout")));
		// the first use of Log4j, so it looks for no configuration file of its own
		BuiltConfiguration built = builder.build();
		LoggerContext context = Configurator.initialize(built);
		if (context == null) {
			context = (LoggerContext) LogManager.getContext(false);
		}
		if (context.getConfiguration() != built) {
			// Log4j was already in use with another configuration
			context.setConfiguration(built);
		}
		Configuration configuration = context.getConfiguration();
		LogTailAppender tail = new LogTailAppender("logTail",
				PatternLayout.newBuilder().withPattern(pattern).withConfiguration(configuration).build());
		tail.start();
		configuration.addAppender(tail);
		configuration.getRootLogger().addAppender(tail, null, null);
		context.updateLoggers();
		return tail;
	}
}
