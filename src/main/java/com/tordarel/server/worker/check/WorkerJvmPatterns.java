package com.tordarel.server.worker.check;

import com.tordarel.server.config.ServerConfiguration;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.lang3.math.NumberUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.util.unit.DataSize;

/**
 * Checks that embedded worker's memory settings are valid and there are no duplications between attributes of the configuration.
 */
public class WorkerJvmPatterns extends AbstractWorkerChecker {

	public static final String memoryNotSetKey = "MSG_MEMORY_CHECKER_MEMORY_IS_NOT_SET";
	private ServerConfiguration configuration;

	private static final String invalidInitialHeapKey = "MSG_WORKER_INVALID_INITIAL_HEAP_SIZE";
	private static final String duplicateInitialHeapKey = "MSG_WORKER_DUPLICATE_INITIAL_HEAP_SIZE";

	private static final String invalidMaxHeapKey = "MSG_WORKER_INVALID_MAXIMUM_HEAP_SIZE";
	private static final String duplicateMaxHeapKey = "MSG_WORKER_DUPLICATE_MAXIMUM_HEAP_SIZE";

	private static final String smallerThanServerKey = "MSG_MEMORY_CHECKER_MEMORY_IS_SMALLER_THAN_SERVER";

	/**
	 * The leading greedy ".*" makes the groups capture the last matching option. Group 1 is the
	 * whole option and group 3 its value. DOTALL lets the options span lines.
	 */
	public static final Pattern initialHeapPattern = Pattern.compile(".*((-Xms|-XX:InitialHeapSize=)(\\d+\\S*)).*", Pattern.DOTALL);
	public static final Pattern maxHeapPattern = Pattern.compile(".*((-Xmx|-XX:MaxHeapSize=)(\\d+\\S*)).*", Pattern.DOTALL);

	private MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

	@Override
	public void validateOnStartup() {
		checkMemorySettings();
	}

	@Override
	public void onConfigChanged() {
		validateOnStartup();
	}

	private void checkMemorySettings() {
		// All keys are cleared on every check, so only problems found in this run stay visible.
		clearMessages(invalidInitialHeapKey, duplicateInitialHeapKey, invalidMaxHeapKey, duplicateMaxHeapKey, memoryNotSetKey, smallerThanServerKey);

		boolean valuesValid = true;

		// validate initial heap size
		final String initHeapSize = configuration.getProperty("worker.initHeapSize");
		if (!UnicodeBlanks.isBlank(initHeapSize) && !isValidHeapSize(initHeapSize)) {
			reportMessage(invalidInitialHeapKey, true);
			valuesValid = false;
		}

		// validate maximum heap size
		final String maxHeapSize = configuration.getProperty("worker.maxHeapSize");
		if (!UnicodeBlanks.isBlank(maxHeapSize) && !isValidHeapSize(maxHeapSize)) {
			reportMessage(invalidMaxHeapKey, true);
			valuesValid = false;
		}

		// Later steps parse these properties as numbers, so they are skipped once either value is
		// invalid.
		if (!valuesValid) {
			// invalid values - stop checking memory settings
			return;
		}

		// check if the heap is set in multiple places
		final String jvmOptions = configuration.getProperty("worker.jvmOptions");
		if (!UnicodeBlanks.isBlank(jvmOptions)) {
			final Matcher initialHeapMatcher = initialHeapPattern.matcher(jvmOptions);
			// A value of 0 or blank counts as not set, so only an explicit positive size together
			// with a JVM option is reported as a duplicate.
			if (NumberUtils.toInt(initHeapSize) > 0 && initialHeapMatcher.matches()) {
				reportMessage(duplicateInitialHeapKey, true, initialHeapMatcher.group(1));
			}

			final Matcher maxHeapMatcher = maxHeapPattern.matcher(jvmOptions);
			if (NumberUtils.toInt(maxHeapSize) > 0 && maxHeapMatcher.matches()) {
				reportMessage(duplicateMaxHeapKey, true, maxHeapMatcher.group(1));
			}
		}

		// The property is in megabytes, e.g. 2048 * 1048576 = 2147483648 bytes. The int is widened
		// to long by the long operand, so this does not overflow.
		long serverWorkerHeapSize = configuration.getIntProperty("worker.maxHeapSize") * DataSize.ofMegabytes(1).toBytes();

		// heap size is not set in the structured configuration -> look at last -Xmx in worker.jvmOptions
		if (serverWorkerHeapSize == 0) {
			serverWorkerHeapSize = parseMaxHeapFromJvmOptions(configuration.getProperty("worker.jvmOptions"));
		}

		// Neither the property nor an -Xmx/-XX:MaxHeapSize option yields a size. Less-than covers
		// a non-positive parsed value.
		if (serverWorkerHeapSize <= 0) {
			reportMessage(memoryNotSetKey, true);
			return;
		}

		// get max heap for TordaRel Server
		long rtMaxMemory = memoryBean.getHeapMemoryUsage().getMax();

		// compare max heap for TordaRel Server against heap for embedded worker
		if (rtMaxMemory != 0 && serverWorkerHeapSize != 0 && rtMaxMemory > serverWorkerHeapSize) {
			reportMessage(smallerThanServerKey, true);
		}
	}

	/**
	 * Checks whether memory value is valid.
	 * Valid values are only non-negative integers.
	 * 
	 * @param size string value used to set heap size
	 * @return <code>true</code> if supplied value is valid
	 */
	public static boolean isValidHeapSize(String size) {
		try {
			// Blank, null, negative and non-integer text such as "512m" are all invalid.
			return Integer.parseInt(size) >= 0;
		} catch (Exception ignore) {
			return false;
		}
	}

	/**
	 * Return heap size in bytes from supplied JVM options, or 0 if it is not set there.
	 *
	 * @param jvmOptions
	 * @return
	 */
	private long parseMaxHeapFromJvmOptions(String jvmOptions) {
		if (jvmOptions == null) {
			return 0;
		}

		Matcher m = maxHeapPattern.matcher(jvmOptions);
		if (m.matches() && m.groupCount() == 3 && !UnicodeBlanks.isBlank(m.group(1))) {
			// Appends "B" for DataSize, e.g. "1g" becomes "1GB", i.e. 1073741824 bytes. A value
			// without a unit, like "1024", becomes "1024B", read as bytes.
			DataSize  heapSize = DataSize.parse(m.group(3).toUpperCase() + "B");
			return heapSize.toBytes();
		}
		return 0;
	}

	@Resource
	public void setConfiguration(final ServerConfiguration configuration) {
		this.configuration = configuration;
	}

}
