/*
 * Stand-in for the ETL engine's ProcBox: the character encoding of the output of shell
 * commands the process starts.
 */
package org.jetel.util.exec;

import java.nio.charset.Charset;

public final class ProcBox {

	private ProcBox() {
	}

	/**
	 * The shell's encoding: the "sun.jnu.encoding" the JVM derived from the system locale (on
	 * Windows the ANSI code page), else the "native.encoding", else the default charset.
	 */
	public static String getShellEncoding() {
		for (String property : new String[] { "sun.jnu.encoding", "native.encoding" }) {
			String value = System.getProperty(property);
			if (value != null && Charset.isSupported(value)) {
				return value;
			}
		}
		return Charset.defaultCharset().name();
	}
}
