/*
 * Collects Windows memory, swap, CPU and disk figures for SystemUsageInfo by running command-line
 * tools and parsing their text output. init hands a TypeperfReader to the injected executor; the
 * reader repeatedly runs typeperf, turns each CSV data row into a PerfSample and keeps the newest
 * 60 in a deque guarded by that deque's own lock. Each getSystemUsage call starts from the base
 * class result, runs wmic synchronously for memory values and the disk drive count, averages the
 * buffered samples, and fills in only values that were parsed successfully. setTaskExecutor must
 * run before init, and dispose stops the reader and destroys any running typeperf process.
 */
package com.tordarel.server.system;

import com.tordarel.server.utils.ExternalProcess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.util.exec.ProcBox;
import org.springframework.core.task.TaskExecutor;

/**
 * System information provider for Windows systems.
 * 
 * Starts a background typeperf reader at startup that provides some additional system usage information.
 * 
 * Requires WMI to be installed and running.
 * 
 */
public class WindowsSystemInfoProvider extends BaseSystemUsageProvider {

	private static final Logger log = Logger.getLogger(WindowsSystemInfoProvider.class);

	public static final String BEAN_NAME = "windowsSystemInfoProvider"; 

	/**
	 * Passed as the timeout argument to each synchronous wmic run, so a hanging wmic cannot hold
	 * up a getSystemUsage call indefinitely.
	 */
	private static final long WMIC_TIMEOUT = TimeUnit.SECONDS.toMillis(10);

	private static final String FREE_PHYSICAL_MEMORY_KEY = "FreePhysicalMemory";
	private static final String FREE_SPACE_IN_SWAP_KEY = "FreeSpaceInPagingFiles";
	private static final String TOTAL_VIRTUAL_MEMORY_KEY = "TotalVirtualMemorySize";
	private static final String TOTAL_VISIBLE_MEMORY_KEY = "TotalVisibleMemorySize";

	/**
	 * With /value, wmic prints one Key=Value line per requested property, which parseKeyValue
	 * splits; the keys must match the constants above exactly.
	 */
	private static final String[] CMD_OS_INFO = new String[] { "wmic", "os", "get", String.format("%s,%s,%s,%s", FREE_PHYSICAL_MEMORY_KEY, 
			FREE_SPACE_IN_SWAP_KEY, TOTAL_VIRTUAL_MEMORY_KEY, TOTAL_VISIBLE_MEMORY_KEY), "/value" };
	/**
	 * Prints a header line followed by one line per physical drive; countLines relies on that
	 * layout.
	 */
	private static final String[] CMD_DISKDRIVE_INFO = new String[] { "wmic", "diskdrive", "list", "brief" };

	private static final String MEMORY_PAGE_READS = "\"\\Memory\\Page Reads/sec\"";
	private static final String MEMORY_PAGE_WRITES = "\"\\Memory\\Page Writes/sec\"";
	private static final String PROCESSOR_TIME = "\"\\Processor(_Total)\\% Processor Time\"";
	private static final String PROCESSOR_QUEUE_LENGTH = "\"\\System\\Processor Queue Length\"";
	private static final String DISK_QUEUE_LENGTH = "\"\\PhysicalDisk(_Total)\\Avg. Disk Queue Length\"";
	/**
	 * The counter order here fixes the column order that parseLine maps into PerfSample fields, so
	 * reordering these arguments requires reordering parseLine too.
	 */
	private static final String[] CMD_PERF_INFO = new String[] { "typeperf", "-sc", "120", MEMORY_PAGE_READS, MEMORY_PAGE_WRITES, PROCESSOR_TIME, PROCESSOR_QUEUE_LENGTH, DISK_QUEUE_LENGTH };

	/**
	 * Marks a value that could not be read; consumers test for values greater than zero before
	 * using a field.
	 */
	private static final int ERROR_VALUE = -1;

	/**
	 * Accepts only rows whose second quoted field is made of digits and dots, so typeperf's quoted
	 * header row and merged error text are rejected.
	 */
	private static final Pattern rowPattern = Pattern.compile("\".*\",\"[\\.\\d]*\".*");

    private static class OsMemoryInfo {
    	
    	long freePhysicalMemory = ERROR_VALUE;
    	long freeSpaceInPagingFiles = ERROR_VALUE;
    	long totalVirtualMemorySize = ERROR_VALUE;
    	long totalVisibleMemorySize = ERROR_VALUE;

		@Override
		public String toString() {
			return "OsMemory[freePhysical=" + freePhysicalMemory + ", freeSpacePagingFiles=" + freeSpaceInPagingFiles + ", totalVirtual=" + totalVirtualMemorySize
					+ ", totalVisible=" + totalVisibleMemorySize + "]";
		}
    	
    }
    
    private static class PerfSample {
    	
    	double memoryPageReadsSec = ERROR_VALUE;
    	double memoryPageWritesSec = ERROR_VALUE;
    	double allProcessorsProcessorTimePercents = ERROR_VALUE;
    	double processorQueueLength = ERROR_VALUE;
    	double allDisksAvgQueueLength = ERROR_VALUE;

		@Override
		public String toString() {
			return "PerfSample[pageReads=" + memoryPageReadsSec + ", pageWrites=" + memoryPageWritesSec + ", processorTime=" + allProcessorsProcessorTimePercents
					+ ", processorQueue=" + processorQueueLength + ", diskQueue=" + allDisksAvgQueueLength + "]";
		}
		
    }
    
    
    private static class TypeperfReader implements Runnable {
    	
    	/**
    	 * With 60 samples the averages in getSystemUsage cover only the most recent window; older
    	 * samples are dropped first.
    	 */
    	private static final int SAMPLE_COUNT_LIMIT = 60;

		/**
		 * Volatile because stop is called from another thread than the one running the loop.
		 */
		private volatile boolean run = true;
		private volatile Process process;
    	private Deque<PerfSample> samples = new LinkedList<PerfSample>();

		@Override
		public void run() {
			Thread thread = Thread.currentThread();
			String oldName = thread.getName();
			thread.setName("WindowsTypeperfReader");
			BufferedReader reader = null;
			try {
				while (run) {
					try {
						ProcessBuilder pb = new ProcessBuilder(CMD_PERF_INFO);
						pb.redirectErrorStream(true);
						process = pb.start();
						reader = new BufferedReader(new InputStreamReader(process.getInputStream(), ProcBox.getShellEncoding()));
						String line;
						PerfSample sample = null;
						StringBuilder output = new StringBuilder();
						while ((line = reader.readLine()) != null) {
							// Checked on each line so that a stop request ends reading without
							// waiting for typeperf to finish its samples.
							if (!run && process.isAlive()) {
								process.destroy(); // try to close the process immediately when stopping
								break;
							}
							// Output is kept only so it can be included in the error log if
							// typeperf exits with a non-zero code.
							output.append(line).append('\n');
							sample = parseLine(line.trim());
							if (sample != null) {
								addSample(sample);
							}
						}
						// When run is false the process was destroyed by stop, so its exit code is
						// not treated as an error; an exit code of zero while running restarts
						// typeperf for another batch.
						if (run && process.waitFor() != 0) {
							// if the process was not destroyed, report the error output
							log.error("Typeperf command finished with error code: " + process.exitValue() + ", " +
									  "so part of system performance information will not be available. " +
									  "Command output: " + output.toString());
							// avoid use of Windows-specific command if it fails
							break;
						}
					} catch (Exception e) {
						// Any failure, including a malformed number from parseCsvLine, ends the
						// loop and the thread, so the samples collected so far stay in the deque
						// but are no longer refreshed.
						log.error("Could not run typeperf commnad", e);
						// avoid use of Windows-specific command if it fails
						break;
					} finally {
						IOUtils.closeQuietly(reader);
					}
				}
			} finally {
				// Restored because the thread comes from a shared pool and is reused by other
				// tasks.
				thread.setName(oldName);
			}
		}
		
		/***
		 * @return copy of last performance samples
		 */
		public List<PerfSample> getSamples() {
			// Locks the same deque as addSample, so the copy never sees a half-applied add and
			// trim.
			synchronized (samples) {
				List<PerfSample> result = new ArrayList<>(samples);
				return result;
			}
		}

		public void stop() {
			run = false;
			if (process != null && process.isAlive()) {
				process.destroy(); // try to close the process immediately when stopping
			}
		}
		
		/**
		 * Requires at least five numeric columns; for example the row
		 * "t","1.5","0","25.0","2","0.5" gives page reads 1.5, writes 0, processor time 25.0,
		 * processor queue 2 and disk queue 0.5.
		 */
		private PerfSample parseLine(String string) {
			Double[] columns = parseCsvLine(string);
			if (columns != null) {
				PerfSample sample = new PerfSample();
				sample.memoryPageReadsSec = columns[0];
				sample.memoryPageWritesSec = columns[1];
				sample.allProcessorsProcessorTimePercents = columns[2];
				sample.processorQueueLength = columns[3];
				sample.allDisksAvgQueueLength = columns[4];
				return sample;
			} else {
				return null;
			}
		}
		
		private void addSample(PerfSample sample) {
			synchronized (samples) {
				samples.add(sample);
				// Removes at most one element per add, which is enough because each add grows the
				// deque by exactly one.
				if (samples.size() > SAMPLE_COUNT_LIMIT) {
					samples.removeFirst();
				}
			}
		}
    	
    }

    private TaskExecutor taskExecutor;
    private TypeperfReader typeperfMonitor;
    
    private boolean osWmicWarningReported;
    private boolean diskdriveWmicWarningReported;
    
    @Override
	public void init() {
		// Must run after setTaskExecutor, otherwise taskExecutor is still null.
		typeperfMonitor = new TypeperfReader();
		taskExecutor.execute(typeperfMonitor);
	}
	
	@Override
	public void dispose() {
		if (typeperfMonitor != null) {
			typeperfMonitor.stop();
		}
	}

    @Override
    public SystemUsageInfo getSystemUsage() {
    	SystemUsageInfo result = super.getSystemUsage();
        
        OsMemoryInfo osMem = getOsMemoryInfo();
        if (osMem != null) {
            // Each field is copied only when it is positive, so values left at ERROR_VALUE keep
            // whatever the base class already set.
            if (osMem.totalVisibleMemorySize > 0) {
            	result.setSystemMemoryTotal(osMem.totalVisibleMemorySize);
            }
            if (osMem.freePhysicalMemory > 0) {
            	result.setSystemMemoryFree(osMem.freePhysicalMemory);
            }
            if (osMem.freeSpaceInPagingFiles > 0) {
            	result.setSystemSwapFree(osMem.freeSpaceInPagingFiles);
            }
            // Swap total is derived as virtual minus visible memory; for example 12,000,000 KB
            // virtual and 8,000,000 KB visible give 4,000,000 KB, or 4,096,000,000 bytes.
            if (osMem.totalVirtualMemorySize > 0 && osMem.totalVisibleMemorySize > 0) {
            	result.setSystemSwapTotal(osMem.totalVirtualMemorySize - osMem.totalVisibleMemorySize);
            }
        }
        int diskCount = getDiskDriveCount();
        // A failed or empty drive count becomes 1, so the later division is never by zero or a
        // negative count.
        if (diskCount <= 0) {
        	diskCount = 1;
        }
        List<PerfSample> samples = typeperfMonitor != null ? typeperfMonitor.getSamples() : Collections.<PerfSample>emptyList();
        if (!samples.isEmpty()) {
            // number of available logical processors, used to average the processor queue length per core
        	int coreCount = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
        	result.setSystemSwapIn((int) getAverageMemoryPageReads(samples));
        	result.setSystemSwapOut((int) getAverageMemoryPageWrites(samples));
        	if (coreCount > 0) { // just to be safe
        		// Average queue length divided by the core count and truncated: an average of 2.0
        		// on 4 cores gives 0.5, stored as 0.
        		result.setCpuQueueLengthAverage((int) (getAverageProcessorQueueLength(samples)/coreCount));
        		if (result.getSystemLoadAverage() < 0) {
        			result.setSystemLoadAverage(result.getCpuQueueLengthAverage()); // use CPU queue length value for system load if it's not set
        		}
        	} else {
        		result.setCpuQueueLengthAverage(-1); // don't calculate
        	}
        	result.setDiskQueueLengthAverage((int) (getAverageDiskQueueLength(samples)/diskCount));
        	// these values are in percents, so we are not using diskCount nor coreCount, (instead it's divided by the number of samples):
        	result.setSystemCpuIdlePercent(100 - (int) getAverageProcessorTimePercents(samples));
        }
        
        fillSystemUsageIfNotSet(result);
        return result;
    }
    
    /**
     * Negative and zero samples add nothing but still count in the divisor, for example samples
     * 10, -1 and 20 average to 30/3 = 10; samples is never empty here because the caller checks
     * that first.
     */
    private double getAverageMemoryPageReads(List<PerfSample> samples) {
    	double result = 0.0;
    	for (PerfSample sample : samples) {
    		if (sample.memoryPageReadsSec > 0) {
    			result += sample.memoryPageReadsSec; // not negative values only
    		}
    	}
    	return result/samples.size();
    }

    private double getAverageMemoryPageWrites(List<PerfSample> samples) {
    	double result = 0.0;
    	for (PerfSample sample : samples) {
    		if (sample.memoryPageWritesSec > 0) {
    			result += sample.memoryPageWritesSec; // not negative values only
    		}
    	}
    	return result/samples.size();
    }

    private double getAverageProcessorTimePercents(List<PerfSample> samples) {
    	double result = 0.0;
    	for (PerfSample sample : samples) {
    		if (sample.allProcessorsProcessorTimePercents > 0) {
    			result += sample.allProcessorsProcessorTimePercents; // not negative values only
    		}
    	}
    	return result/samples.size();
    }

    private double getAverageProcessorQueueLength(List<PerfSample> samples) {
    	double result = 0.0;
    	for (PerfSample sample : samples) {
    		if (sample.processorQueueLength > 0) {
    			result += sample.processorQueueLength; // not negative values only
    		}
    	}
    	return result/samples.size();
    }

    private double getAverageDiskQueueLength(List<PerfSample> samples) {
    	double result = 0.0;
    	for (PerfSample sample : samples) {
    		if (sample.allDisksAvgQueueLength > 0) {
    			result += sample.allDisksAvgQueueLength; // not negative values only
    		}
    	}
    	return result/samples.size();
    }
    
    /**
     * Returns null when wmic fails or prints nothing, and logs only the first failure per instance
     * through osWmicWarningReported so repeated polling does not flood the log.
     */
    private OsMemoryInfo getOsMemoryInfo() {
        try {
            StringBuilder stdOut = new StringBuilder();
            int errorCode = ExternalProcess.execute(CMD_OS_INFO, null, stdOut, stdOut, WMIC_TIMEOUT, false, null);
            if (errorCode == 0 && stdOut.length() > 0) {
            	OsMemoryInfo osMem = new OsMemoryInfo();
                Map<String, Long> entries = parseKeyValue(stdOut.toString());
                if (entries.containsKey(FREE_PHYSICAL_MEMORY_KEY)) {
                	// wmic reports these sizes in kilobytes, so each is multiplied by 1024 to give
                	// bytes.
                	osMem.freePhysicalMemory = entries.get(FREE_PHYSICAL_MEMORY_KEY) * 1024;
                }
                if (entries.containsKey(FREE_SPACE_IN_SWAP_KEY)) {
                	osMem.freeSpaceInPagingFiles = entries.get(FREE_SPACE_IN_SWAP_KEY) * 1024;
                }
                if (entries.containsKey(TOTAL_VIRTUAL_MEMORY_KEY)) {
                	osMem.totalVirtualMemorySize = entries.get(TOTAL_VIRTUAL_MEMORY_KEY) * 1024;
                }
                if (entries.containsKey(TOTAL_VISIBLE_MEMORY_KEY)) {
                	osMem.totalVisibleMemorySize = entries.get(TOTAL_VISIBLE_MEMORY_KEY) * 1024;
                }
            	return osMem;
            } else if (errorCode != 0 && stdOut.length() > 0) {
            	if (!osWmicWarningReported) {
            		osWmicWarningReported = true;
            		log.error("Could not read Windows system memory usage: " + stdOut.toString());
            	}
            }
        } catch (Exception e) {
        	if (!osWmicWarningReported) {
        		osWmicWarningReported = true;
        		log.error("Could not read Windows system memory usage", e);
        	}
        }
        return null;
    }

    private int getDiskDriveCount() {
    	try {
			StringBuilder stdOut = new StringBuilder();
			int errorCode = ExternalProcess.execute(CMD_DISKDRIVE_INFO, null, stdOut, stdOut, WMIC_TIMEOUT, false, null);
			// A successful run with empty output falls through and returns ERROR_VALUE, the same
			// as a failure.
			if (errorCode == 0 && stdOut.length() > 0) {
				return countLines(stdOut.toString());
			} else if (errorCode != 0 && stdOut.length() > 0) {
				if (!diskdriveWmicWarningReported) {
					diskdriveWmicWarningReported = true;
					log.error("Could not read system disk drives count: " + stdOut.toString());
				}
			}
		} catch (Exception e) {
			if (!diskdriveWmicWarningReported) {
				diskdriveWmicWarningReported = true;
				log.error("Could not read system disk drives count", e);
			}
		}
    	return ERROR_VALUE;
	}

    /**
     * Only values still negative after the rest of getSystemUsage are filled from
     * getOperatingSystemBean, so values already set keep priority.
     */
    private void fillSystemUsageIfNotSet(SystemUsageInfo info) {
        if (info.getProcessCpuLoad() < 0) {
        	info.setProcessCpuLoad(getOperatingSystemBean().getProcessCpuLoad());
        }
        if (info.getSystemCpuLoad() < 0) {
        	info.setSystemCpuLoad(getOperatingSystemBean().getSystemCpuLoad());
        }
    }
    
    /**
     * Lines that do not split into exactly two parts on "=" are skipped; a value that is not a
     * whole number throws NumberFormatException, which getOsMemoryInfo catches and logs.
     */
    private Map<String, Long> parseKeyValue(String string) throws IOException {
    	Map<String, Long> result = new HashMap<String, Long>();
    	try (BufferedReader br = new BufferedReader(new StringReader(string))) {
    		String line = null;
    		while ((line = br.readLine()) != null) {
    			line = line.trim();
    			if (!line.isEmpty()) {
    				String[] parts = line.split("=");
    				if (parts.length == 2) {
    					result.put(parts[0], Long.parseLong(parts[1]));
    				}
    			}
    		}
    	}
		return result;
	}

	private static Double[] parseCsvLine(String string) {
    	if (rowPattern.matcher(string).matches()) {
    		// Splitting on every comma assumes no quoted field contains a comma; the first column
    		// holds the timestamp.
    		String[] parts = string.split(",");
    		// skip the first column, which contains the timestamp, and remove the quotes: 
    		Double[] result = new Double[parts.length - 1];
    		for (int i = 1; i < parts.length; i++) {
    			// substring drops the surrounding quotes, for example "25.0" becomes 25.0.
    			result[i-1] = Double.valueOf(parts[i].substring(1, parts[i].length()-1));
    		}
    		return result;
    	} else {
    		return null;
    	}
    }
    
	private int countLines(String string) throws IOException {
		// Starting at -1 discounts the header, so a header plus two drive lines gives 2 and a
		// header alone gives 0; blank lines are never counted.
		int result = -1; // first line is a header
		try (BufferedReader br = new BufferedReader(new StringReader(string))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					result++;
				}
			}
		}
		return result;
	}
	
    /**
     * Injected from the bean named threadPool; the reader occupies one of its threads for as long
     * as it runs.
     */
    @Resource(name = "threadPool")
    public void setTaskExecutor(TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }
}
