/*
 * HotSpot variant: it detects existing GC logging flags and builds one unified-logging -Xlog
 * option that writes GC events into a rotated file set.
 */
package com.tordarel.server.worker.jvm;

import java.util.Collections;
import java.util.List;

public class HotSpotJvmOptions extends AbstractGcJvmOptions {

	@Override
	public boolean hasGcLogOption(List<String> jvmOptions) {
		// Prefix matching, so "-XX:+PrintGCDetails" and "-Xlog:gc*" also count as existing GC
		// logging.
		if (JvmOptionUtils.containsOptionPrefix(jvmOptions, "-verbose:gc")) {
			return true;
		}
		if (JvmOptionUtils.containsOptionPrefix(jvmOptions, "-XX:+PrintGC")) {
			return true;
		}
		if (JvmOptionUtils.containsOptionPrefix(jvmOptions, "-Xloggc:")) {
			return true;
		}
		if (JvmOptionUtils.containsOptionPrefix(jvmOptions, "-Xlog:gc")) {
			return true;
		}
		
		return false;
	}

	@Override
	public List<String> createGcLogOptions(String logFile, int fileCount, int fileSize) {
		// For example, file "w-gc-%t.log", count 5 and size 20 give
		// -Xlog:gc*=info:file="w-gc-%t.log":time,tags:filecount=5,filesize=20M; the quotes keep a
		// path with spaces as one value.
		return Collections.singletonList("-Xlog:gc*=info:file=\"" + logFile + "\":time,tags:filecount=" + fileCount + ",filesize=" + fileSize + "M");
	}

}
