/*
 * Stand-in for the ETL engine's EdgeDebugUtils: names of the files holding the records captured
 * on a debugged edge. A name carries the writer's run id, the reader's run id and the unique id
 * of the edge: "edgedebug_<writerRunId>_<readerRunId>_<uniqueEdgeId>.dbg".
 */
package org.jetel.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EdgeDebugUtils {

	private static final String PREFIX = "edgedebug_";
	private static final String SUFFIX = ".dbg";
	private static final Pattern NAME = Pattern.compile(Pattern.quote(PREFIX) + "(-?\\d+)_(-?\\d+)_(.+)" + Pattern.quote(SUFFIX));

	private EdgeDebugUtils() {
	}

	public static String getDebugFileName(long writerRunId, long readerRunId, String uniqueEdgeId) {
		return PREFIX + writerRunId + "_" + readerRunId + "_" + uniqueEdgeId + SUFFIX;
	}

	/**
	 * Whether the name is a debug file of the reader run. A non-blank edge id prefix limits it to
	 * edges whose unique id equals the prefix or starts with it.
	 */
	public static boolean isDebugFileName(String fileName, long readerRunId, String edgeIdPrefix) {
		Matcher m = match(fileName);
		if (m == null || Long.parseLong(m.group(2)) != readerRunId) {
			return false;
		}
		return edgeIdPrefix == null || edgeIdPrefix.trim().isEmpty() || m.group(3).startsWith(edgeIdPrefix);
	}

	/** The writer's run id of a debug file name. */
	public static long extractWriterRunId(String fileName) {
		return Long.parseLong(require(fileName).group(1));
	}

	/** The unique edge id of a debug file name. */
	public static String extractUniqueEdgeId(String fileName) {
		return require(fileName).group(3);
	}

	private static Matcher match(String fileName) {
		if (fileName == null) {
			return null;
		}
		Matcher m = NAME.matcher(fileName);
		return m.matches() ? m : null;
	}

	private static Matcher require(String fileName) {
		Matcher m = match(fileName);
		if (m == null) {
			throw new IllegalArgumentException("Not an edge debug file name: " + fileName);
		}
		return m;
	}
}
