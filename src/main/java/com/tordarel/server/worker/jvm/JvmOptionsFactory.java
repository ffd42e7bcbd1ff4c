/*
 * Eager singleton that picks the JvmOptions implementation from PlatformUtils.isIBM: IBM gives
 * IbmJvmOptions and any other JVM gives HotSpotJvmOptions.
 */
package com.tordarel.server.worker.jvm;

import org.apache.log4j.Logger;
import org.jetel.util.exec.PlatformUtils;

public class JvmOptionsFactory {

	protected static final Logger log = Logger.getLogger(JvmOptions.class);

	private static final JvmOptionsFactory INSTANCE = new JvmOptionsFactory();
	
	public static JvmOptionsFactory getInstance() {
		return INSTANCE;
	}
	
	private JvmOptionsFactory() {
		// prevent creating non-singleton instances
	}
	
	/**
	 * Returns a new instance on each call.
	 */
	public JvmOptions createOptions() {
		if (PlatformUtils.isIBM()) {
			return new IbmJvmOptions();
		} else {
			return new HotSpotJvmOptions();
		}
	}
	
}
