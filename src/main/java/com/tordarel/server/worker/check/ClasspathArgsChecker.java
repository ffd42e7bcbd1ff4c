package com.tordarel.server.worker.check;

import com.tordarel.server.config.ServerConfiguration;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.text.StrMatcher;
import org.apache.commons.lang3.text.StrTokenizer;
import org.jetel.util.string.StringUtils;

/**
 * Checks that no JVM classpath arguments like "-cp" or "-classpath" are set.
 * Additional classpath must be set using worker.classpath property.
 */
public class ClasspathArgsChecker extends AbstractWorkerChecker {

	private ServerConfiguration configuration;

	private static final String jvmArgsNotSupportedKey = "MSG_WORKER_CLASSPATH_JVM_ARGUMENTS_NOT_SUPPORTED";

	/**
	 * Compared by exact equality only. "-cp" or "-classpath" glued to a value in one token does
	 * not match.
	 */
	private final List<String> unsupportedArgs = Arrays.asList("-cp", "-classpath");

	@Override
	public void validateOnStartup() {
		checkClasspathArgs();
	}

	@Override
	public void onConfigChanged() {
		validateOnStartup();
	}

	/**
	 * Get all unsupported JVM args from string of JVM arguments.
	 *
	 * @param jvmOptions
	 * @return quoted unsupported JVM arguments separated by comma, or empty string if there are none
	 */
	String extractClasspathArgs(String jvmOptions) {
		final StrTokenizer tokenizer = new StrTokenizer(jvmOptions);
		// Quoted segments stay one token, so a quoted value containing spaces is not split into
		// separate arguments.
		tokenizer.setQuoteMatcher(StrMatcher.quoteMatcher());

		final StringBuilder classpathArgs = new StringBuilder();
		while (tokenizer.hasNext()) {
			final String arg = tokenizer.next();
			// add arguments equal to one of the unsupported arguments
			for (final String unsupportedArg : unsupportedArgs) {
				if (unsupportedArg.equals(arg)) {
					// Every occurrence is appended, so "-cp a -cp b" lists "-cp" twice.
					classpathArgs.append(", ").append('"').append(unsupportedArg).append('"');
				}
			}
		}

		return 0 == classpathArgs.length() ? "" : classpathArgs.substring(1);
	}

	private void checkClasspathArgs() {
		clearMessages(jvmArgsNotSupportedKey);
		// The result is passed as the message parameter; an empty result reports nothing.
		final String classpathJvmArgs = extractClasspathArgs(configuration.getProperty("worker.jvmOptions"));
		if (!StringUtils.isEmpty(classpathJvmArgs)) {
			reportMessage(jvmArgsNotSupportedKey, true, classpathJvmArgs);
		}
	}

	@Resource
	public void setConfiguration(final ServerConfiguration configuration) {
		this.configuration = configuration;
	}

}
