/*
 * Calls GraphKillOperation with a faked facade from OperationContext whose every call answers a
 * one-element list holding an aborted run. It checks that, with no return type asked for, the
 * answer is the numeric code of that status and the facade was asked to kill the job.
 */
package com.tordarel.server.api.simplehttp;

import static org.junit.Assert.assertEquals;

import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetel.graph.Result;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * simple HTTP API {@code graph_kill}: the answer for a killed run.
 */
public class GraphKillOperationTest {

	private final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/simpleHttpApi/graph_kill");
	private final MockHttpServletResponse response = new MockHttpServletResponse();

	{
		// Instance initialiser: the English locale matches the language of the messages
		// OperationContext registers.
		request.addPreferredLocale(Locale.ENGLISH);
	}

	@Test
	public void killWithoutReturnTypeAnswersTheStatusCode() throws Exception {
		RunRecord record = new RunRecord();
		record.setStatus(Result.ABORTED);
		// Every facade call gets the same singleton list, whatever method is invoked.
		OperationContext ctx = new OperationContext((m, a) -> new Response<>(Collections.singletonList(record)));
		Map<String, Object> params = new HashMap<>();
		params.put("runID", "12");

		new GraphKillOperation(ctx.context).handle(request, response, params, "token");

		assertEquals(200, response.getStatus());
		// With no returnType parameter the body is just the status code as text, not the status
		// name.
		assertEquals(String.valueOf(Result.ABORTED.code()), response.getContentAsString());
		// The kill is the first facade call the operation makes.
		assertEquals("killJob", ctx.calls.get(0).method);
	}

}
