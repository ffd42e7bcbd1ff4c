package com.tordarel.server.worker.jvm;

import java.util.Collections;
import java.util.List;

/**
 * This interface should abstract differences between JVMs (IBM vs Oracle) for startup options.
 *
 */
public interface JvmOptions {

	/**
	 * @param jvmOptions
	 * @return true if worker startup configuration has GC implementation selector
	 */
	boolean hasGcSelection(List<String> jvmOptions);

	/**
	 * @param jvmOptions
	 * @return true if worker startup configuration has GC logging option
	 */
	boolean hasGcLogOption(List<String> jvmOptions);

	/**
	 * @return list of options that enable the GC logging into the given file
	 */
	List<String> createGcLogOptions(String logFile, int fileCount, int fileSize);

	/**
	 * @param stackSize size of thread stack specified in JVM format (e.g. 2048k)
	 * @return list of options that set the thread stack size
	 */
	List<String> createStackSizeOptions(String stackSize);
	
	/**
	 * @param jvmOptions to be used for TordaRel Server worker
	 * @return true if thread stack size option is present
	 */
	boolean hasThreadStackOption(List<String> jvmOptions);

	/**
	 * @param jvmOptions
	 * @return true if soft reference threshold option is present
	 */
	boolean hasSoftRefThresholdOption(List<String> jvmOptions);
	
	/**
	 * @return list of options that set the soft reference threshold
	 */
	List<String> createSoftRefOptions();
	
	/**
	 * JVM switch like this one {@code --add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED} enables
	 * {@code Java Reflection} to access some internal API.<br><br>
	 *
	 * Returns the Java options that open internal packages for the TordaRel worker.
	 *
	 * @return the Java options that open internal packages for the TordaRel worker.
	 */
	default List<String> getAddOpensOptions() {
		// Empty by default; AbstractJvmOptions supplies the actual --add-opens list.
		return Collections.emptyList();
	}

}
