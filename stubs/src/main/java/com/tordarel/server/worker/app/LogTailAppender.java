/*
 * Stand-in for the worker program's log tail: a Log4j 2 appender keeping the last formatted log
 * lines of the worker in memory, so the server can show them (BaseWorkerApi.getLogTail).
 */
package com.tordarel.server.worker.app;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

public class LogTailAppender extends AbstractAppender {

	public static final int DEFAULT_TAIL_SIZE = 1000;

	private static final class Line {
		final long timeMillis;
		final String text;

		Line(long timeMillis, String text) {
			this.timeMillis = timeMillis;
			this.text = text;
		}
	}

	private final Deque<Line> lines = new ArrayDeque<>();
	private int maxLines = DEFAULT_TAIL_SIZE;

	public LogTailAppender(String name, Layout<? extends Serializable> layout) {
		super(name, null, layout, true, Property.EMPTY_ARRAY);
	}

	@Override
	public void append(LogEvent event) {
		String text = getLayout().toSerializable(event).toString();
		synchronized (lines) {
			lines.addLast(new Line(event.getTimeMillis(), text));
			while (lines.size() > maxLines) {
				lines.removeFirst();
			}
		}
	}

	/**
	 * The kept lines logged at or after the given time (all kept lines when it is null), oldest
	 * first.
	 */
	public String getTail(LocalDateTime windowStart) {
		long since = windowStart == null ? Long.MIN_VALUE : windowStart.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		StringBuilder sb = new StringBuilder();
		synchronized (lines) {
			for (Line line : lines) {
				if (line.timeMillis >= since) {
					sb.append(line.text);
				}
			}
		}
		return sb.toString();
	}

	/** Sets how many lines are kept; the oldest ones beyond the new size are dropped. */
	public void setMaxLines(int maxLines) {
		if (maxLines < 0) {
			throw new IllegalArgumentException("Log tail size must not be negative: " + maxLines);
		}
		synchronized (lines) {
			this.maxLines = maxLines;
			while (lines.size() > maxLines) {
				lines.removeFirst();
			}
		}
	}

	public int getMaxLines() {
		synchronized (lines) {
			return maxLines;
		}
	}
}
