// Stand-in for the ETL engine's job configuration keys (graph, sandbox and server level settings of a job run), each
// with its default value and the type its text parses to.
package org.jetel.jobconfig;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.logging.log4j.Level;

public enum PropertyKey {
	allow_suspended_node(ValueType.BOOLEAN, "false"),
	classloader_caching(ValueType.BOOLEAN, "false"),
	classpath(ValueType.STRING, ""),
	compile_classpath(ValueType.STRING, ""),
	data_service_base_path(ValueType.STRING, ""),
	debug_mode(ValueType.BOOLEAN, "false"),
	delete_obsolete_temp_files(ValueType.BOOLEAN, "false"),
	enqueue_executions(ValueType.BOOLEAN, "false"),
	jobflow_token_tracking(ValueType.BOOLEAN, "true"),
	locale(ValueType.STRING, Locale.getDefault().toString()),
	log_level(ValueType.LEVEL, "INFO"),
	max_running_concurrently(ValueType.INTEGER, ""),
	queueable(ValueType.BOOLEAN, "false"),
	skip_check_config(ValueType.BOOLEAN, "true"),
	time_zone(ValueType.STRING, TimeZone.getDefault().getID()),
	tracking_interval(ValueType.INTEGER, "2000"),
	use_local_context_url(ValueType.BOOLEAN, "false"),
	verbose_mode(ValueType.BOOLEAN, "false"),
	worker_execution(ValueType.BOOLEAN, "true");

	/** Keys that only the server configuration sets, never a sandbox or a graph. */
	public static final Set<PropertyKey> SERVER_ONLY_PROPERTIES = Collections.unmodifiableSet(EnumSet.of(delete_obsolete_temp_files));

	/** Keys that a sandbox sets for all its jobs, never a single graph. */
	public static final Set<PropertyKey> SANDBOX_ONLY_PROPERTIES = Collections.unmodifiableSet(EnumSet.of(data_service_base_path, classloader_caching));

	private enum ValueType {
		BOOLEAN, INTEGER, STRING, LEVEL
	}

	private final ValueType type;
	private final String defaultValue;

	PropertyKey(ValueType type, String defaultValue) {
		this.type = type;
		this.defaultValue = defaultValue;
	}

	public String defaultValue() {
		return defaultValue;
	}

	/**
	 * Parses the text of this key into its typed value (Boolean, Integer, String or log4j Level);
	 * blank text gives the parsed default, an empty default gives null. Text of the wrong form
	 * throws IllegalArgumentException.
	 */
	public Object parseValue(String value) {
		String text = value == null || value.trim().isEmpty() ? defaultValue : value.trim();
		if (text.isEmpty() && type != ValueType.STRING) {
			return null;
		}
		switch (type) {
		case BOOLEAN:
			if ("true".equalsIgnoreCase(text)) {
				return Boolean.TRUE;
			}
			if ("false".equalsIgnoreCase(text)) {
				return Boolean.FALSE;
			}
			throw new IllegalArgumentException("Value of " + name() + " is not a boolean: " + value);
		case INTEGER:
			try {
				return Integer.valueOf(text);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Value of " + name() + " is not a number: " + value, e);
			}
		case LEVEL:
			Level level = Level.getLevel(text.toUpperCase(Locale.ROOT));
			if (level == null) {
				throw new IllegalArgumentException("Value of " + name() + " is not a log level: " + value);
			}
			return level;
		default:
			return text;
		}
	}
}
