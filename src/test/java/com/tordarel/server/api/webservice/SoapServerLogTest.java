package com.tordarel.server.api.webservice;

import static org.junit.Assert.assertTrue;

import org.apache.log4j.Logger;
import org.junit.Test;

import com.tordarel.server.api.webservice.generated.CloverServerWS;

/** The Designer's server log view over the SOAP service: the last lines of the server log. */
public class SoapServerLogTest {

	@Test
	public void serverLogAnswersTheLastLinesOfTheServerLog() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		// nanoTime makes the line unique, so a line left by an earlier run cannot satisfy the
		// assertion.
		String line = "server log tail line " + System.nanoTime();
		// Logged through the log4j 1.x API, and it still has to appear in the server log.
		Logger.getLogger(SoapServerLogTest.class).info(line);

		String log = ws.getServerLog(token, null);
		assertTrue(log, log.contains(line));
	}
}
