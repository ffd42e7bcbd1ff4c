/*
 * Checks that parseRange falls back to the default port range, with exactly one error, when a
 * bound overflows an int.
 */
package com.tordarel.server.worker.portpool;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.jetel.util.Pair;
import org.junit.Test;

/**
 * The worker.portRange setting as the port pool reads it.
 */
public class PortRangeParserTest {

	@Test
	public void numberTooLongForIntFallsBackToTheDefaultRange() {
		List<String> errors = new ArrayList<>();
		// 1060000000000 is above Integer.MAX_VALUE (2147483647), so it cannot be read as an int.
		Pair<Integer, Integer> range = PortRangeParser.parseRange("10500-1060000000000", errors);

		assertEquals(new Pair<>(PortRangeParser.DEFAULT_MIN_PORT, PortRangeParser.DEFAULT_MAX_PORT), range);
		assertEquals(1, errors.size());
	}

}
