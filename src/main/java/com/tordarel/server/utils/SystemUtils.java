package com.tordarel.server.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Reads the usage of the operating system on Unix-like systems from {@code /proc}, the memory
 * cgroup and the {@code vmstat} command. Every method returns null when its source cannot be read
 * (another system, a restricted container), so that callers sample what they can.
 */
public final class SystemUtils {

	private static final Logger LOG = Logger.getLogger(SystemUtils.class);

	private static final String PROC_MEMINFO = "/proc/meminfo";
	private static final String PROC_LOADAVG = "/proc/loadavg";
	/**
	 * The cgroup v1 path is tried first, then the v2 path; the first readable file wins.
	 */
	private static final String[] CGROUP_MEMORY_STAT = { "/sys/fs/cgroup/memory/memory.stat", "/sys/fs/cgroup/memory.stat" };

	private static final long VMSTAT_TIMEOUT_SECONDS = 5;

	/** names of the columns of {@code vmstat} */
	private static final Map<String, String> VMSTAT_NAMES = new LinkedHashMap<>();
	static {
		VMSTAT_NAMES.put("r", "processes running");
		VMSTAT_NAMES.put("b", "processes blocked");
		VMSTAT_NAMES.put("swpd", "swap used");
		VMSTAT_NAMES.put("free", "memory free");
		VMSTAT_NAMES.put("buff", "memory buffers");
		VMSTAT_NAMES.put("cache", "memory cache");
		VMSTAT_NAMES.put("si", "swap in");
		VMSTAT_NAMES.put("so", "swap out");
		VMSTAT_NAMES.put("bi", "blocks in");
		VMSTAT_NAMES.put("bo", "blocks out");
		VMSTAT_NAMES.put("in", "interrupts");
		VMSTAT_NAMES.put("cs", "context switches");
		VMSTAT_NAMES.put("us", "CPU user");
		VMSTAT_NAMES.put("sy", "CPU system");
		VMSTAT_NAMES.put("id", "CPU idle");
		VMSTAT_NAMES.put("wa", "CPU IO waiting");
		VMSTAT_NAMES.put("st", "CPU stolen");
	}

	/**
	 * One value read from the system, as text and, when it is a number, as a long.
	 */
	public static class SysValue {

		public final String name;
		public final String value;
		public final long valueLong;
		/** the value as a decimal number, e.g. a load average; NaN if it is not a number */
		public final double valueDouble;
		/** unit of the value, e.g. "kB"; null if none is given */
		public final String unit;

		public SysValue(String name, String value, String unit) {
			this.name = name;
			this.value = value;
			this.unit = unit;
			// Without a whole number the long is -1: "0.52" gives valueLong -1 and valueDouble
			// 0.52. A null value gives -1 and NaN. A real "-1" cannot be told apart by valueLong.
			long parsed = -1;
			try {
				parsed = Long.parseLong(value);
			} catch (NumberFormatException e) {
				// not a whole number, e.g. a load average
			}
			this.valueLong = parsed;
			double parsedDouble = Double.NaN;
			try {
				parsedDouble = Double.parseDouble(value);
			} catch (NumberFormatException | NullPointerException e) {
				// not a number
			}
			this.valueDouble = parsedDouble;
		}

		@Override
		public String toString() {
			return name + "=" + value + (unit != null ? " " + unit : "");
		}
	}

	private SystemUtils() {
	}

	/**
	 * @return lines of {@code /proc/meminfo} by name, e.g. "MemTotal" = 16318756 kB
	 */
	public static Map<String, SysValue> getInfo_procMemInfo() {
		List<String> lines = readLines(PROC_MEMINFO);
		if (lines == null) {
			return null;
		}
		Map<String, SysValue> result = new LinkedHashMap<>();
		for (String line : lines) {
			int colon = line.indexOf(':');
			// Lines without a name before a colon are skipped. "HugePages_Total: 0" has no unit,
			// so its unit is null.
			if (colon <= 0) {
				continue;
			}
			String name = line.substring(0, colon).trim();
			String[] parts = line.substring(colon + 1).trim().split("\\s+");
			result.put(name, new SysValue(name, parts[0], parts.length > 1 ? parts[1] : null));
		}
		return result;
	}

	/**
	 * @return the load averages of {@code /proc/loadavg}: "1 minute load", "5 minutes load",
	 *         "15 minutes load", "processes running", "processes total"
	 */
	public static Map<String, SysValue> getInfo_procAvgLoad() {
		List<String> lines = readLines(PROC_LOADAVG);
		if (lines == null || lines.isEmpty()) {
			return null;
		}
		// A line like "0.52 0.41 0.30 2/815 12345" gives three loads, then 2 running of 815 total.
		// The fifth field is not used.
		String[] parts = lines.get(0).trim().split("\\s+");
		Map<String, SysValue> result = new LinkedHashMap<>();
		String[] names = { "1 minute load", "5 minutes load", "15 minutes load" };
		for (int i = 0; i < names.length && i < parts.length; i++) {
			result.put(names[i], new SysValue(names[i], parts[i], null));
		}
		if (parts.length > 3 && parts[3].contains("/")) {
			String[] processes = parts[3].split("/");
			result.put("processes running", new SysValue("processes running", processes[0], null));
			result.put("processes total", new SysValue("processes total", processes[1], null));
		}
		return result;
	}

	/**
	 * @return the memory statistics of the memory cgroup of the process (in a container), e.g.
	 *         "total_rss" in bytes
	 */
	public static Map<String, Long> getInfo_memoryStat() {
		for (String path : CGROUP_MEMORY_STAT) {
			List<String> lines = readLines(path);
			if (lines == null) {
				continue;
			}
			Map<String, Long> result = new LinkedHashMap<>();
			for (String line : lines) {
				String[] parts = line.trim().split("\\s+");
				// Only "name value" lines whose value parses as a long are kept.
				if (parts.length == 2) {
					try {
						result.put(parts[0], Long.parseLong(parts[1]));
					} catch (NumberFormatException e) {
						// not a counter
					}
				}
			}
			// cgroup v2 names the resident memory "anon"
			if (!result.containsKey("total_rss") && result.containsKey("anon")) {
				result.put("total_rss", result.get("anon"));
			}
			return result;
		}
		return null;
	}

	/**
	 * Runs {@code vmstat 1 2}: the second sample gives the rates of the last second.
	 * 
	 * @return the columns of the last sample by name (see the names in the source), e.g.
	 *         "CPU idle" = 97
	 */
	public static Map<String, SysValue> getInfo_vmstat() {
		List<String> lines = runCommand("vmstat", "1", "2");
		// vmstat prints two header lines and one line per sample. Fewer than three lines means no
		// sample came.
		if (lines == null || lines.size() < 3) {
			return null;
		}
		String[] header = null;
		for (String line : lines) {
			// The column names are on the line starting with "r ". If several match, the last one
			// is used.
			if (line.trim().startsWith("r ")) {
				header = line.trim().split("\\s+");
			}
		}
		if (header == null) {
			return null;
		}
		// The last line is the second sample; vmstat's first sample covers the time since boot.
		String[] values = lines.get(lines.size() - 1).trim().split("\\s+");
		Map<String, SysValue> result = new LinkedHashMap<>();
		for (int i = 0; i < header.length && i < values.length; i++) {
			// Columns not in VMSTAT_NAMES keep vmstat's own name.
			String name = VMSTAT_NAMES.getOrDefault(header[i], header[i]);
			result.put(name, new SysValue(name, values[i], null));
		}
		return result;
	}

	private static List<String> readLines(String path) {
		File file = new File(path);
		// Checking readability first keeps missing files (another system) from raising an
		// exception.
		if (!file.canRead()) {
			return null;
		}
		try {
			return Files.readAllLines(Paths.get(path), StandardCharsets.US_ASCII);
		} catch (IOException | RuntimeException e) {
			LOG.trace("Cannot read " + path, e);
			return null;
		}
	}

	private static List<String> runCommand(String... command) {
		try {
			// Error output is merged into standard output, so only one pipe has to be drained. All
			// output is read before waiting, so the process cannot block on a full pipe. The
			// timeout starts only once output has ended.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			List<String> lines = new ArrayList<>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII))) {
				String line;
				while ((line = reader.readLine()) != null) {
					lines.add(line);
				}
			}
			if (!process.waitFor(VMSTAT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				return null;
			}
			// A non-zero exit gives null even when output was read.
			return process.exitValue() == 0 ? lines : null;
		} catch (IOException e) {
			LOG.trace("Cannot run " + String.join(" ", command), e);
			return null;
		} catch (InterruptedException e) {
			// The interrupt flag is set again so callers still see the interruption.
			Thread.currentThread().interrupt();
			return null;
		}
	}

}
