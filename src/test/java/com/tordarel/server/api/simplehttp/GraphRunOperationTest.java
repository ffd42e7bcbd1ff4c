/*
 * Checks GraphRunOperation against the faked facade of OperationContext, which records every call
 * and answers through a lambda. The first test follows the parameters into the
 * GraphExecutionCommand passed to executeJobAsync: names starting with param_ lose the prefix and
 * become job properties, and names starting with config_ set command fields. The answered run id
 * becomes the response body. The second test makes the facade throw SandboxNotFoundException and
 * expects a 404 built from the sandbox_notFound message.
 */
package com.tordarel.server.api.simplehttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * simple HTTP API {@code graph_run}: request parameters to the execution command, the run
 * id as the answer, a missing sandbox as 404. The servlet's licence check runs before an operation
 * is called, so these tests start behind it, with the facade faked.
 */
public class GraphRunOperationTest {

	/**
	 * The sandbox and graph are put on the request as well as in the parameter map that the tests
	 * pass to handle.
	 */
	private MockHttpServletRequest request(String sandbox, String graphId) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/simpleHttpApi/graph_run");
		request.addPreferredLocale(Locale.ENGLISH);
		request.setParameter("sandbox", sandbox);
		request.setParameter("graphID", graphId);
		return request;
	}

	/**
	 * Graph runs are given config_allowSuspendedNode: without it the command's
	 * setFieldsFromProperties unboxes a null, and every such run answers 500.
	 */
	private static Map<String, Object> params() {
		Map<String, Object> params = new HashMap<>();
		// Added to the parameters of every run in both tests.
		params.put("config_allowSuspendedNode", "true");
		return params;
	}

	private static Response<RunRecord> run(long id) {
		RunRecord record = new RunRecord();
		record.setId(id);
		return new Response<>(record);
	}

	@Test
	public void paramAndConfigPrefixesBecomeJobPropertiesAndCommandFieldsAndTheRunIdIsAnswered() throws Exception {
		// Every facade call answers a run record with id 42.
		OperationContext ctx = new OperationContext((m, a) -> run(42));
		Map<String, Object> params = params();
		params.put("sandbox", "Examples");
		params.put("graphID", "graph/SubgraphsSimplifyingGraph.grf");
		// The prefix is stripped, giving the job property GREETING with the value Hi.
		params.put("param_GREETING", "Hi");
		// A config_ entry sets a command field instead of a job property; here it sets the locale.
		params.put("config_locale", "cs.CZ");
		MockHttpServletResponse response = new MockHttpServletResponse();

		new GraphRunOperation(ctx.context).handle(request("Examples", "graph/SubgraphsSimplifyingGraph.grf"), response, params, "token");

		assertEquals("executeJobAsync", ctx.calls.get(0).method);
		// The session token is the first argument of the facade call, and the command is the
		// second.
		assertEquals("token", ctx.calls.get(0).args.get(0));
		GraphExecutionCommand cmd = (GraphExecutionCommand) ctx.calls.get(0).args.get(1);
		assertEquals("Examples", cmd.getSandboxCode());
		assertEquals("graph/SubgraphsSimplifyingGraph.grf", cmd.getJobFile());
		assertEquals("Hi", cmd.getProperties().getProperty("GREETING"));
		// Exactly one property shows that sandbox, graphID and the config_ entries are not copied
		// into job properties.
		assertEquals(1, cmd.getProperties().size());
		assertEquals("cs.CZ", cmd.getLocale());
		assertTrue(cmd.isAllowSuspendedNode());
		// The body is the run id alone, 42.
		assertEquals("42", response.getContentAsString());
	}

	@Test
	public void unknownSandboxAnswers404NamingTheSandbox() throws Exception {
		OperationContext ctx = new OperationContext((m, a) -> {
			// The handler passes this exception to the operation as if the facade threw it.
			throw new SandboxNotFoundException("Nope", "no such sandbox");
		});
		MockHttpServletResponse response = new MockHttpServletResponse();

		new GraphRunOperation(ctx.context).handle(request("Nope", "graph/a.grf"), response, params(), "token");

		assertEquals(404, response.getStatus());
		// The text comes from the template "sandbox {0} not found" with Nope filled in; startsWith
		// allows more text after it.
		assertTrue(response.getContentAsString(), response.getContentAsString().startsWith("sandbox Nope not found"));
	}

}
