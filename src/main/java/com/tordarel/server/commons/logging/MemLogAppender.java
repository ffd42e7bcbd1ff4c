package com.tordarel.server.commons.logging;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Appender keeping the last log lines in memory, shown in the server's log views. The appender is
 * configured as a bean: its name, pattern, the number of lines kept, the logger it is attached to
 * (the root logger when blank) and its threshold level.
 */
public class MemLogAppender extends AbstractAppender {

	/** format of the "since" times of log tail requests */
	public static final DateTimeFormatter DEFAULT_LOG_DATE_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

	public static final String DEFAULT_PATTERN = "%d %-5p [%t] %c{1} - %m%n";

	public static final int DEFAULT_SIZE = 1000;

	private static final class Entry {
		final LocalDateTime time;
		final String text;

		Entry(LocalDateTime time, String text) {
			this.time = time;
			this.text = text;
		}
	}

	/**
	 * Lines are kept oldest first. Every access holds this deque's lock, which also guards changes
	 * made through setSize.
	 */
	private final Deque<Entry> entries = new ArrayDeque<>();

	/**
	 * This is read in trim() under the entries lock. A size of 0 keeps no lines, since each
	 * appended line is dropped at once.
	 */
	private int size = DEFAULT_SIZE;

	private String logger;

	private Level threshold = Level.ALL;

	public MemLogAppender(String name) {
		this(name, DEFAULT_PATTERN);
	}

	public MemLogAppender(String name, String pattern) {
		this(name, PatternLayout.newBuilder().withPattern(pattern != null ? pattern : DEFAULT_PATTERN).build());
	}

	public MemLogAppender(String name, Layout<? extends Serializable> layout) {
		// There is no filter of its own, so only the threshold check in append() selects events.
		// The true flag makes the appender ignore exceptions raised while appending.
		super(name, null, layout, true, Property.EMPTY_ARRAY);
	}

	@Override
	public void append(LogEvent event) {
		// isMoreSpecificThan is also true for an equal level, so events at the threshold itself
		// are kept. With ALL, every event passes.
		if (!event.getLevel().isMoreSpecificThan(threshold)) {
			return;
		}
		Serializable formatted = getLayout().toSerializable(event);
		// A layout may return something other than a String. In that case its string form is kept.
		String text = formatted instanceof String ? (String) formatted : String.valueOf(formatted);
		// The event time is converted to the system zone so that it compares with the local
		// "since" times given to getLogsAsString.
		LocalDateTime time = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(event.getTimeMillis()), ZoneId.systemDefault());
		synchronized (entries) {
			entries.addLast(new Entry(time, text));
			trim();
		}
	}

	private void trim() {
		while (entries.size() > size) {
			entries.removeFirst();
		}
	}

	/**
	 * @return the kept lines logged at or after the given time (all kept lines for null), joined
	 */
	public String getLogsAsString(LocalDateTime since) {
		StringBuilder sb = new StringBuilder();
		synchronized (entries) {
			for (Entry entry : entries) {
				// A line logged exactly at "since" is included. Lines come out in the order they
				// were appended.
				if (since == null || !entry.time.isBefore(since)) {
					sb.append(entry.text);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * @return maximum number of lines kept
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Sets the maximum number of lines kept; older lines are dropped at once.
	 */
	public void setSize(int size) {
		if (size < 0) {
			throw new IllegalArgumentException("size must not be negative: " + size);
		}
		synchronized (entries) {
			this.size = size;
			trim();
		}
	}

	/**
	 * @return name of the logger the appender is attached to, blank for the root logger
	 */
	public String getLogger() {
		return logger;
	}

	public void setLogger(String logger) {
		this.logger = logger;
	}

	public Level getThreshold() {
		return threshold;
	}

	public void setThreshold(Level threshold) {
		this.threshold = threshold != null ? threshold : Level.ALL;
	}

	/**
	 * Sets the threshold by level name, e.g. "INFO"; unknown names keep all levels.
	 */
	public void setThresholdName(String levelName) {
		setThreshold(Level.toLevel(levelName, Level.ALL));
	}
}
