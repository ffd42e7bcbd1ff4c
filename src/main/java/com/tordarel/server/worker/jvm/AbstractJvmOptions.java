/*
 * Base JvmOptions that supplies thread-stack detection and a fixed --add-opens list shared by its
 * subclasses.
 */
package com.tordarel.server.worker.jvm;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractJvmOptions implements JvmOptions {
	
	private static final String STACK_SIZE_OPTION = "-Xss";
	private static final String THREAD_STACK_SIZE_OPTION = "-XX:ThreadStackSize";

	@Override
	public boolean hasThreadStackOption(List<String> jvmOptions) {
		// Prefix matching, so "-Xss2048k" or "-XX:ThreadStackSize=2048" counts as a stack option
		// already set.
		return JvmOptionUtils.containsOptionPrefix(jvmOptions, STACK_SIZE_OPTION, THREAD_STACK_SIZE_OPTION);
	}

	@Override
	public List<String> getAddOpensOptions() {
		// A new mutable list is built on each call, so a caller can append to it without changing
		// later results. ALL-UNNAMED opens each listed package to classpath code for deep
		// reflective access.
		List<String> addOpensOptions = new ArrayList<>();
		addOpensOptions.add("--add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED");
		addOpensOptions.add("--add-opens=java.xml/com.sun.org.apache.xerces.internal.dom=ALL-UNNAMED");
		addOpensOptions.add("--add-opens=java.base/javax.net.ssl=ALL-UNNAMED");
		addOpensOptions.add("--add-opens=java.base/java.lang=ALL-UNNAMED");
		addOpensOptions.add("--add-opens=java.base/java.lang.reflect=ALL-UNNAMED");
		addOpensOptions.add("--add-opens=java.base/java.nio=ALL-UNNAMED");
		addOpensOptions.add("--add-opens=java.base/java.nio.file=ALL-UNNAMED");
		addOpensOptions.add("--add-opens=java.base/sun.nio.fs=ALL-UNNAMED");
		addOpensOptions.add("--add-opens=java.base/sun.security.util=ALL-UNNAMED");
		
		return addOpensOptions;
	}

}
