/*
 * Adds Unix figures to the base snapshot. Swap activity and CPU idle and IO-wait come from a
 * vmstat map. Memory and swap come either from a container memory variable plus memory stats under
 * Docker, or from a kilobyte map with kernel memory keys. The 1, 5 and 15 minute load averages are
 * added last. Each group runs in its own try block, so a failed lookup only stops that group and
 * leaves its unset fields at -1 for mergeInfo to fill from the previous sample.
 */
package com.tordarel.server.system;

import com.tordarel.server.utils.SystemUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetel.util.exec.PlatformUtils;

/**
 * System information sampling for Unix operating systems
 * 
 *
 */
public class UnixSystemUsageProvider extends BaseSystemUsageProvider {

	private final static Logger log = Logger.getLogger(UnixSystemUsageProvider.class);

	/**
	 * Name of environment variable with total memory of docker container
	 */
	private static final String ENV_SYSTEM_TOTAL_MEMORY = "SYSTEM_TOTAL_MEMORY";
	
	/** Spring bean name */
	public static final String BEAN_NAME = "unixSystemInfoProvider";
	/*
	 * (non-Javadoc)
	 * @see com.tordarel.server.system.BaseSystemUsageProvider#getSystemUsage()
	 */
	@Override @SuppressFBWarnings("DE_MIGHT_IGNORE")
	public SystemUsageInfo getSystemUsage() {
		SystemUsageInfo systemUsage = super.getSystemUsage();
	
		Map<String, SystemUtils.SysValue> info_vmstat = SystemUtils.getInfo_vmstat();
		Map<String, SystemUtils.SysValue> info_procAvgLoad = SystemUtils.getInfo_procAvgLoad();
		
		if (info_vmstat != null) {
			try {
				// A missing key makes get return null and the field access throw. Values set
				// before that key remain, and later ones keep their defaults.
				systemUsage.setSystemSwapIn((int)info_vmstat.get("swap in").valueLong);
				systemUsage.setSystemSwapOut((int)info_vmstat.get("swap out").valueLong);
				
				systemUsage.setSystemCpuIdlePercent((int)info_vmstat.get("CPU idle").valueLong);
				systemUsage.setSystemCpuIOWaitPercent((int)info_vmstat.get("CPU IO waiting").valueLong);
				
			} catch (Exception e) {
				//ignore exception - gradual sampling
			}
		}
		
		try {
			String totalMemory = System.getenv(ENV_SYSTEM_TOTAL_MEMORY);
			// Under Docker, swap is reported as zero total and zero free, so getSystemSwapUsed
			// gives 0.
			if (PlatformUtils.isDocker() && (totalMemory != null)) {
				
				systemUsage.setSystemSwapTotal(0);
				systemUsage.setSystemSwapFree(0);
				
				try {
					// An unparsable variable is caught below; memory stays unset while swap keeps
					// the zeros.
					long totalMemoryBytes = Long.parseLong(totalMemory);
					
					Map<String, Long> info_memoryStat = SystemUtils.getInfo_memoryStat();
					if (info_memoryStat != null && info_memoryStat.containsKey("total_rss")) {
						Long totalRss = info_memoryStat.get("total_rss");
						// Memory is set only for a positive total_rss, otherwise it stays -1.
						if(totalRss != null && totalRss.longValue() > 0)
						{
							systemUsage.setSystemMemoryTotal(totalMemoryBytes);
							// Example: a limit of 2147483648 with rss 536870912 leaves 1610612736
							// free.
							systemUsage.setSystemMemoryFree(totalMemoryBytes - totalRss);
						}
					}
				} catch (NumberFormatException e) {
					log.trace(e);
				}
				
			} else {
				Map<String, SystemUtils.SysValue> info_procMemInfo = SystemUtils.getInfo_procMemInfo();
				if (info_procMemInfo != null) {
					// Buffers and page cache are counted as free memory.
					long memFree = 0;
					memFree += info_procMemInfo.get("MemFree").valueLong;
					memFree += info_procMemInfo.get("Buffers").valueLong;
					memFree += info_procMemInfo.get("Cached").valueLong;
					
					// values are in kB
					memFree <<= 10;
					long memTotal = info_procMemInfo.get("MemTotal").valueLong << 10;
					
					long swapTotal = info_procMemInfo.get("SwapTotal").valueLong << 10;
					long swapFree = info_procMemInfo.get("SwapFree").valueLong << 10;
		
					// All keys are read before any setter, so a missing key throws to the outer
					// catch and no memory or swap field is set.
					systemUsage.setSystemMemoryTotal(memTotal);
					systemUsage.setSystemMemoryFree(memFree);
					
					systemUsage.setSystemSwapTotal(swapTotal);
					systemUsage.setSystemSwapFree(swapFree);
				}
			}
		} catch (Exception e) {
			log.trace(e);
			//ignore exception - gradual sampling
		}

		if (info_procAvgLoad != null) {
			try {
				// Load values are read as doubles. If a key is missing, the earlier periods are
				// kept.
				systemUsage.setSystemLoadAverage1minute(info_procAvgLoad.get("1 minute load").valueDouble);
				systemUsage.setSystemLoadAverage5minutes(info_procAvgLoad.get("5 minutes load").valueDouble);
				systemUsage.setSystemLoadAverage15minutes(info_procAvgLoad.get("15 minutes load").valueDouble);
			} catch (Exception e) {
				//ignore exception - gradual sampling
			}
		}
		
		return systemUsage;
	}
	
}
