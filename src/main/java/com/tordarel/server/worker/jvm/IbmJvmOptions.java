/*
 * IBM JVM variant: GC selection is detected through -Xgcpolicy:, logging through -verbose:gc and
 * -Xverbosegclog, and soft references through -Xsoftrefthreshold. It adds no stack size option.
 */
package com.tordarel.server.worker.jvm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IbmJvmOptions extends AbstractJvmOptions {

	private static final String SOFT_REF_THRESHOLD_OPTION = "-Xsoftrefthreshold";

	@Override
	public boolean hasGcSelection(List<String> jvmOptions) {
		return JvmOptionUtils.containsOptionPrefix(jvmOptions, "-Xgcpolicy:");
	}

	@Override
	public boolean hasGcLogOption(List<String> jvmOptions) {
		if (JvmOptionUtils.containsOptionPrefix(jvmOptions, "-verbose:gc")) {
			return true;
		}
		if (JvmOptionUtils.containsOptionPrefix(jvmOptions, "-Xverbosegclog:")) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public List<String> createGcLogOptions(String logFile, int fileCount, int fileSize) {
		List<String> options = new ArrayList<>();

		// "%t" has no regex metacharacters, so replaceAll acts as a literal replace: "w-gc-%t.log"
		// becomes "w-gc-%Y-%m-%d_%H-%M-%S.log".
		String filePattern = logFile.replaceAll("%t", "%Y-%m-%d_%H-%M-%S");
		// The size is counted in GC events, not megabytes: 20 gives "7600".
		String fileSizeInEvents = String.valueOf(fileSize * 380); // approximate number of GC events per megabyte
		options.add("-verbose:gc");
		// With a count of 5 this yields "-Xverbosegclog:w-gc-%Y-%m-%d_%H-%M-%S.log,5,7600".
		options.add("-Xverbosegclog:" + filePattern + "," + fileCount + "," + fileSizeInEvents);

		return options;
	}

	@Override
	public List<String> createStackSizeOptions(String stackSize) {
		// Empty, so no stack size option is ever added for this JVM.
		return Collections.emptyList();
	}

	@Override
	public boolean hasSoftRefThresholdOption(List<String> jvmOptions) {
		return JvmOptionUtils.containsOptionPrefix(jvmOptions, SOFT_REF_THRESHOLD_OPTION);
	}

	@Override
	public List<String> createSoftRefOptions() {
		// No '=' separator here: the option is "-Xsoftrefthreshold1".
		return Collections.singletonList(SOFT_REF_THRESHOLD_OPTION + "1");
	}
	
}
