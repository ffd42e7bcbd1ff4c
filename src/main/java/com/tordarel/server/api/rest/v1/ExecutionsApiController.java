/*
 * Exposes job execution endpoints on top of the injected ExecutionResource. Listing requests
 * gather their filters into a JobExecutionInfo and their paging into PagingParams before they call
 * the service. Single-execution reads return the service result with 200, and a log is streamed
 * through an InputStreamResource. Starting a job answers 201 with a Location header taken from the
 * new execution's self link. The abort endpoints run isAborted on the returned executions: they
 * answer 200 once nothing is RUNNING, ENQUEUED or READY, and 202 while any execution is still in
 * one of those states.
 */
package com.tordarel.server.api.rest.v1;

import com.tordarel.server.api.common.rest.PagingParams;
import com.tordarel.server.api.rest.generated.v1.ExecutionsApi;
import com.tordarel.server.api.rest.generated.v1.model.Execution;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionCollection;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionStatus;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionTracking;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionTrackingCollection;
import com.tordarel.server.api.rest.v1.execution.ExecutionResource;
import com.tordarel.server.api.rest.v1.execution.JobExecutionInfo;

import java.io.InputStream;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class ExecutionsApiController implements ExecutionsApi {

	/**
	 * Set by setExecutionService; every endpoint delegates to it.
	 */
	private ExecutionResource executionService;

	@Override
	public ResponseEntity<Execution> executeJob(@Valid @RequestBody Execution execution, 
			@Valid @RequestParam(value = "allowSuspendedNode", required = false, defaultValue = "false") Boolean allowSuspendedNode) {

		// allowSuspendedNode is false when absent and goes to the service together with the
		// request body.
		Execution result = executionService.executeJob(execution, allowSuspendedNode);

		HttpHeaders headers = new HttpHeaders();
		headers.add(HttpHeaders.LOCATION, result.getAtSelf());
		// The Location header points to the started execution through its self link.
		return new ResponseEntity<>(result, headers, HttpStatus.CREATED);
	}

	@Override
	public ResponseEntity<ExecutionCollection> getAllExecutions(
			@Valid @RequestParam(value = "sandboxCode", required = false) String sandboxCode,
			@Valid @RequestParam(value = "jobFile", required = false) String jobFile,
			@Valid @RequestParam(value = "status", required = false) ExecutionStatus status,
			@Valid @RequestParam(value = "submitFrom", required = false) String submitFrom,
			@Valid @RequestParam(value = "submitTo", required = false) String submitTo,
			@Valid @RequestParam(value = "finishFrom", required = false) String finishFrom,
			@Valid @RequestParam(value = "finishTo", required = false) String finishTo,
			@Valid @RequestParam(value = "order", required = false) String order,
			@Valid @RequestParam(value = "startIndex", required = false) Integer startIndex,
			@Valid @RequestParam(value = "pageSize", required = false, defaultValue = "1000") Integer pageSize) {

		// Every query parameter is optional, so any filter left out reaches JobExecutionInfo as
		// null. Only pageSize has a default, 1000, and startIndex stays null when omitted.
		JobExecutionInfo executionInfo = new JobExecutionInfo();
		executionInfo.setSandboxCode(sandboxCode);
		executionInfo.setJobFile(jobFile);
		executionInfo.setExecutionStatus(status);
		// save submitFrom to correct property of {@link JobExecutionInfo}
		executionInfo.setExecutionId(submitFrom);
		// save submitTo to correct property of {@link JobExecutionInfo}
		executionInfo.setGraphFile(submitTo);
		// save finishFrom to correct property of {@link JobExecutionInfo}
		executionInfo.setLogFile(finishFrom);
		// save finishTo to correct property of {@link JobExecutionInfo}
		executionInfo.setErrorMessage(finishTo);

		// create paging parameters structure
		PagingParams params = new PagingParams(startIndex, pageSize, order);

		// The four date bounds travel in the executionId, graphFile, logFile and errorMessage
		// properties of executionInfo. Anything that reads these filters from it must look in
		// those fields, and swapping a setter above changes which bound is applied.
		ExecutionCollection executions = executionService.listExecutions(executionInfo, params);
		return new ResponseEntity<>(executions, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Execution> getExecution(@PathVariable("runId") Long runId) {

		Execution execution = executionService.getExecution(runId);
		return new ResponseEntity<>(execution, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<ExecutionTracking> getExecutionTracking(@PathVariable("runId") Long runId) {

		ExecutionTracking tracking = executionService.getExecutionTracking(runId);
		return new ResponseEntity<>(tracking, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<InputStreamResource> getExecutionLog(@PathVariable("runId") Long runId) {

		InputStream is = executionService.getExecutionLog(runId);
		// The service's stream is not read here; Spring writes it to the response body.
		InputStreamResource resource = new InputStreamResource(is);
		return new ResponseEntity<>(resource, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<ExecutionCollection> getExecutionChildren(Long parentRunId, @Valid String order,
			@Valid Integer startIndex, @Valid Integer pageSize) {

		// create paging parameters structure
		PagingParams params = new PagingParams(startIndex, pageSize, order);

		// Child executions use the same PagingParams shape as the top-level list, but they are
		// selected by parentRunId instead of by filters.
		ExecutionCollection executions = executionService.listChildExecutions(parentRunId, params);
		return new ResponseEntity<>(executions, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<ExecutionTrackingCollection> getExecutionChildrenTracking(Long parentRunId,
			@Valid String order, @Valid Integer startIndex, @Valid Integer pageSize) {

		// create paging parameters structure
		PagingParams params = new PagingParams(startIndex, pageSize, order);

		// Uses the same paging as getExecutionChildren but returns tracking data for each child
		// instead of execution records.
		ExecutionTrackingCollection executions = executionService.listChildExecutionTracking(parentRunId, params);
		return new ResponseEntity<>(executions, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Execution> abortJobExecution(Long runId) {

		Execution execution = executionService.abortExecution(runId);
		// Answers 200 when the execution has already left RUNNING, ENQUEUED and READY, and 202
		// while the abort is still pending.
		return new ResponseEntity<>(execution, isAborted(execution) ? HttpStatus.OK : HttpStatus.ACCEPTED);
	}

	@Override
	public ResponseEntity<ExecutionCollection> abortJobsExecution(@Valid String sandboxCode, @Valid String jobFile) {

		ExecutionCollection executions = executionService.abortExecutions(sandboxCode, jobFile);
		// Stays true only if every returned execution passes isAborted. An empty collection gives
		// 200, and a single RUNNING execution among ten gives 202.
		boolean aborted = true;

		for (Execution execution : executions.getMembers()) {
			if (!isAborted(execution)) {
				aborted = false;
				break;
			}
		}

		return new ResponseEntity<>(executions, aborted ? HttpStatus.OK : HttpStatus.ACCEPTED);
	}

	/**
	 * @param execution {@link Execution}
	 * @return {@code true} if given execution is no longer running, enqueued or ready, {@code false} otherwise
	 */
	private boolean isAborted(Execution execution) {

		// Any status outside the three active ones counts as aborted, including a null status,
		// because the comparisons use != on enum references.
		if (execution.getStatus() != ExecutionStatus.RUNNING && execution.getStatus() != ExecutionStatus.ENQUEUED
				&& execution.getStatus() != ExecutionStatus.READY) {
			return true;
		}

		return false;
	}

	@Resource
	public void setExecutionService(ExecutionResource executionService) {
		this.executionService = executionService;
	}

}
