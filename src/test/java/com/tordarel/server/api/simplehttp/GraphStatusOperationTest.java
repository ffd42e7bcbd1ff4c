/*
 * Checks GraphStatusOperation against the faked facade of OperationContext. A runID that is not a
 * number gets a 400 and the facade is never called. Otherwise the test follows the wait parameters
 * into the arguments of getExecutionCurrentStatus and expects the returned status's name when
 * STATUS_TEXT is asked for.
 */
package com.tordarel.server.api.simplehttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetel.graph.Result;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * simple HTTP API {@code graph_status}: parameter parsing, the answer for a run id that
 * is not a number, and a status wait.
 */
public class GraphStatusOperationTest {

	private final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/simpleHttpApi/graph_status");
	private final MockHttpServletResponse response = new MockHttpServletResponse();

	{
		request.addPreferredLocale(Locale.ENGLISH);
	}

	/**
	 * The arguments are read as name and value pairs; an odd count fails with an index out of
	 * bounds on the last name.
	 */
	private static Map<String, Object> params(String... keyValues) {
		Map<String, Object> params = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	@Test
	public void runIdThatIsNotANumberAnswers400WithoutAskingTheFacade() throws Exception {
		// The null answer is never used, because the test requires that no call is made.
		OperationContext ctx = new OperationContext((m, a) -> null);

		new GraphStatusOperation(ctx.context).handle(request, response, params("runID", "abc"), "token");

		assertEquals(400, response.getStatus());
		// The PARAM_IS_NOT_A_NUMBER template is filled with the parameter name and its raw value.
		assertEquals("parameter runID is not a number: abc", response.getContentAsString());
		assertTrue(ctx.calls.isEmpty());
	}

	@Test
	public void statusTextWaitsForTheRequestedStatusAndAnswersItsName() throws Exception {
		RunRecord record = new RunRecord();
		record.setStatus(Result.FINISHED_OK);
		OperationContext ctx = new OperationContext((m, a) -> new Response<>(record));

		new GraphStatusOperation(ctx.context).handle(request, response,
				params("runID", "12", "returnType", "STATUS_TEXT", "waitForStatus", "FINISHED_OK", "waitTimeout", "5000"), "token");

		assertEquals("FINISHED_OK", response.getContentAsString());
		OperationContext.Call call = ctx.calls.get(0);
		assertEquals("getExecutionCurrentStatus", call.method);
		// Argument 1 is the run id as a long, argument 2 the status to wait for, and argument 4
		// the timeout of 5000 as a long; arguments 0 and 3 are not checked.
		assertEquals(12L, call.args.get(1));
		assertEquals(Result.FINISHED_OK, call.args.get(2));
		assertEquals(5000L, call.args.get(4));
	}

}
