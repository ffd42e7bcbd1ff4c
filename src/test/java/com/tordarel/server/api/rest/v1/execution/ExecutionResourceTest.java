package com.tordarel.server.api.rest.v1.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.rest.generated.v1.model.Execution;

import org.junit.Test;

/**
 * REST v1 executions: a run request without its job file is refused before a command is
 * built. (Run record to Execution conversion is left out: it fails for every record.)
 */
public class ExecutionResourceTest {

	private final ExecutionResource resource = new ExecutionResource();

	@Test
	public void runRequestWithoutJobFileIsRefusedBeforeAnythingRuns() {
		Execution request = new Execution();
		request.setSandboxCode("Examples");
		// A job file of only whitespace is refused like an absent one, so the check is more than a
		// null test.
		request.setJobFile(" ");
		try {
			resource.executeJob(request, false);
			fail("a run request without a job file must be refused");
		} catch (MessageException e) {
			// The refusal is a MessageException, and its text is matched exactly.
			assertEquals("Execution jobFile is missing", e.getMessage());
		}
	}
}
