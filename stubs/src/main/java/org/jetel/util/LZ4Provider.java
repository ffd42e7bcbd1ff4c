/*
 * Stand-in for the ETL engine's LZ4Provider: the fastest LZ4 implementation lz4-java offers
 * on this platform (native, else unsafe Java, else safe Java).
 */
package org.jetel.util;

import net.jpountz.lz4.LZ4Factory;

public final class LZ4Provider {

	private LZ4Provider() {
	}

	public static LZ4Factory fastestInstance() {
		return LZ4Factory.fastestInstance();
	}
}
