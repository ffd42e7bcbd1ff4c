/*
 * Declares the HTTP contract for job executions. Spring MVC maps each abstract method to a route
 * under /executions and binds path, query and JSON body values into its parameters, while the
 * Swagger annotations describe the same routes in the OpenAPI document. A controller implementing
 * the interface supplies the behavior; the interface holds no state and requires no call order.
 * Single runs are addressed by a numeric runId, and child listings by the parent's parentRunId.
 * Each operation documents 400, 403 and 404 failures carrying an ApiError body, plus an
 * httpBasicAuth requirement that these annotations only describe and do not enforce.
 */
package com.tordarel.server.api.rest.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.rest.generated.v1.model.Execution;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionCollection;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionStatus;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionTracking;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionTrackingCollection;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.validation.Valid;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Validated
@Tag(name = "/executions", description = "Job executions")
public interface ExecutionsApi {

    /**
     * POST /executions : Execute a job
     */
    @Operation(
        operationId = "executeJob",
        summary = "Execute a job",
        description = "Execute a job",
        tags = { "/executions" },
        responses = {
            @ApiResponse(responseCode = "201", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Execution.class))
            }),
            @ApiResponse(responseCode = "400", description = "Bad request", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "403", description = "Not enough permissions", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "404", description = "Resource not found", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            })
        },
        security = {
            @SecurityRequirement(name = "httpBasicAuth")
        }
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/executions",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<Execution> executeJob(@Parameter(name = "Execution", description = "Execution", required = true) @Valid @RequestBody Execution execution,
            @Parameter(name = "allowSuspendedNode", description = "Allow the job to run on a suspended node", in = ParameterIn.QUERY) @Valid @RequestParam(value = "allowSuspendedNode", required = false, defaultValue = "false") Boolean allowSuspendedNode);

    /**
     * GET /executions : List executions
     */
    @Operation(
        operationId = "getAllExecutions",
        summary = "List executions",
        description = "List executions",
        tags = { "/executions" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ExecutionCollection.class))
            }),
            @ApiResponse(responseCode = "400", description = "Bad request", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "403", description = "Not enough permissions", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "404", description = "Resource not found", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            })
        },
        security = {
            @SecurityRequirement(name = "httpBasicAuth")
        }
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/executions",
        produces = { "application/json" }
    )
    ResponseEntity<ExecutionCollection> getAllExecutions(@Parameter(name = "sandboxCode", description = "Code of a sandbox", in = ParameterIn.QUERY) @Valid @RequestParam(value = "sandboxCode", required = false) String sandboxCode,
            @Parameter(name = "jobFile", description = "Relative path to the job", in = ParameterIn.QUERY) @Valid @RequestParam(value = "jobFile", required = false) String jobFile,
            @Parameter(name = "status", description = "Status of the execution", in = ParameterIn.QUERY) @Valid @RequestParam(value = "status", required = false) ExecutionStatus status,
            @Parameter(name = "submitFrom", description = "Submitted at or after", in = ParameterIn.QUERY) @Valid @RequestParam(value = "submitFrom", required = false) String submitFrom,
            @Parameter(name = "submitTo", description = "Submitted before", in = ParameterIn.QUERY) @Valid @RequestParam(value = "submitTo", required = false) String submitTo,
            @Parameter(name = "finishFrom", description = "Finished at or after", in = ParameterIn.QUERY) @Valid @RequestParam(value = "finishFrom", required = false) String finishFrom,
            @Parameter(name = "finishTo", description = "Finished before", in = ParameterIn.QUERY) @Valid @RequestParam(value = "finishTo", required = false) String finishTo,
            @Parameter(name = "order", description = "Sort order", in = ParameterIn.QUERY) @Valid @RequestParam(value = "order", required = false) String order,
            @Parameter(name = "startIndex", description = "Index of the first execution", in = ParameterIn.QUERY) @Valid @RequestParam(value = "startIndex", required = false) Integer startIndex,
            @Parameter(name = "pageSize", description = "Number of executions on a page", in = ParameterIn.QUERY) @Valid @RequestParam(value = "pageSize", required = false, defaultValue = "1000") Integer pageSize);

    /**
     * GET /executions/{runId} : Get an execution
     */
    @Operation(
        operationId = "getExecution",
        summary = "Get an execution",
        description = "Get an execution",
        tags = { "/executions" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Execution.class))
            }),
            @ApiResponse(responseCode = "400", description = "Bad request", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "403", description = "Not enough permissions", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "404", description = "Resource not found", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            })
        },
        security = {
            @SecurityRequirement(name = "httpBasicAuth")
        }
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/executions/{runId}",
        produces = { "application/json" }
    )
    ResponseEntity<Execution> getExecution(@Parameter(name = "runId", description = "Run ID", required = true, in = ParameterIn.PATH) @PathVariable("runId") Long runId);

    /**
     * GET /executions/{runId}/tracking : Get tracking of an execution
     */
    @Operation(
        operationId = "getExecutionTracking",
        summary = "Get tracking of an execution",
        description = "Get tracking of an execution",
        tags = { "/executions" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ExecutionTracking.class))
            }),
            @ApiResponse(responseCode = "400", description = "Bad request", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "403", description = "Not enough permissions", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "404", description = "Resource not found", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            })
        },
        security = {
            @SecurityRequirement(name = "httpBasicAuth")
        }
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/executions/{runId}/tracking",
        produces = { "application/json" }
    )
    ResponseEntity<ExecutionTracking> getExecutionTracking(@Parameter(name = "runId", description = "Run ID", required = true, in = ParameterIn.PATH) @PathVariable("runId") Long runId);

    /**
     * GET /executions/{runId}/log : Get the log of an execution
     */
    @Operation(
        operationId = "getExecutionLog",
        summary = "Get the log of an execution",
        description = "Get the log of an execution",
        tags = { "/executions" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "text/plain", schema = @Schema(implementation = org.springframework.core.io.Resource.class))
            }),
            @ApiResponse(responseCode = "400", description = "Bad request", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "403", description = "Not enough permissions", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "404", description = "Resource not found", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            })
        },
        security = {
            @SecurityRequirement(name = "httpBasicAuth")
        }
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/executions/{runId}/log",
        produces = { "text/plain" }
    )
    ResponseEntity<InputStreamResource> getExecutionLog(@Parameter(name = "runId", description = "Run ID", required = true, in = ParameterIn.PATH) @PathVariable("runId") Long runId);

    /**
     * GET /executions/{parentRunId}/children : List child executions
     */
    @Operation(
        operationId = "getExecutionChildren",
        summary = "List child executions",
        description = "List child executions",
        tags = { "/executions" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ExecutionCollection.class))
            }),
            @ApiResponse(responseCode = "400", description = "Bad request", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "403", description = "Not enough permissions", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "404", description = "Resource not found", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            })
        },
        security = {
            @SecurityRequirement(name = "httpBasicAuth")
        }
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/executions/{parentRunId}/children",
        produces = { "application/json" }
    )
    ResponseEntity<ExecutionCollection> getExecutionChildren(@Parameter(name = "parentRunId", description = "Run ID of the parent execution", required = true, in = ParameterIn.PATH) @PathVariable("parentRunId") Long parentRunId,
            @Parameter(name = "order", description = "order", in = ParameterIn.QUERY) @Valid @RequestParam(value = "order", required = false) String order,
            @Parameter(name = "startIndex", description = "startIndex", in = ParameterIn.QUERY) @Valid @RequestParam(value = "startIndex", required = false) Integer startIndex,
            @Parameter(name = "pageSize", description = "pageSize", in = ParameterIn.QUERY) @Valid @RequestParam(value = "pageSize", required = false, defaultValue = "1000") Integer pageSize);

    /**
     * GET /executions/{parentRunId}/children/tracking : Get tracking of child executions
     */
    @Operation(
        operationId = "getExecutionChildrenTracking",
        summary = "Get tracking of child executions",
        description = "Get tracking of child executions",
        tags = { "/executions" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ExecutionTrackingCollection.class))
            }),
            @ApiResponse(responseCode = "400", description = "Bad request", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "403", description = "Not enough permissions", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "404", description = "Resource not found", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            })
        },
        security = {
            @SecurityRequirement(name = "httpBasicAuth")
        }
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/executions/{parentRunId}/children/tracking",
        produces = { "application/json" }
    )
    ResponseEntity<ExecutionTrackingCollection> getExecutionChildrenTracking(@Parameter(name = "parentRunId", description = "Run ID of the parent execution", required = true, in = ParameterIn.PATH) @PathVariable("parentRunId") Long parentRunId,
            @Parameter(name = "order", description = "order", in = ParameterIn.QUERY) @Valid @RequestParam(value = "order", required = false) String order,
            @Parameter(name = "startIndex", description = "startIndex", in = ParameterIn.QUERY) @Valid @RequestParam(value = "startIndex", required = false) Integer startIndex,
            @Parameter(name = "pageSize", description = "pageSize", in = ParameterIn.QUERY) @Valid @RequestParam(value = "pageSize", required = false, defaultValue = "1000") Integer pageSize);

    /**
     * POST /executions/{runId}/abort : Abort an execution
     */
    @Operation(
        operationId = "abortJobExecution",
        summary = "Abort an execution",
        description = "Abort an execution",
        tags = { "/executions" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Execution.class))
            }),
            @ApiResponse(responseCode = "400", description = "Bad request", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "403", description = "Not enough permissions", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "404", description = "Resource not found", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            })
        },
        security = {
            @SecurityRequirement(name = "httpBasicAuth")
        }
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/executions/{runId}/abort",
        produces = { "application/json" }
    )
    ResponseEntity<Execution> abortJobExecution(@Parameter(name = "runId", description = "Run ID", required = true, in = ParameterIn.PATH) @PathVariable("runId") Long runId);

    /**
     * POST /executions/abort : Abort executions of a job
     */
    @Operation(
        operationId = "abortJobsExecution",
        summary = "Abort executions of a job",
        description = "Abort executions of a job",
        tags = { "/executions" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ExecutionCollection.class))
            }),
            @ApiResponse(responseCode = "400", description = "Bad request", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "403", description = "Not enough permissions", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            }),
            @ApiResponse(responseCode = "404", description = "Resource not found", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ApiError.class))
            })
        },
        security = {
            @SecurityRequirement(name = "httpBasicAuth")
        }
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/executions/abort",
        produces = { "application/json" }
    )
    ResponseEntity<ExecutionCollection> abortJobsExecution(@Parameter(name = "sandboxCode", description = "Code of a sandbox", in = ParameterIn.QUERY) @Valid @RequestParam(value = "sandboxCode", required = false) String sandboxCode,
            @Parameter(name = "jobFile", description = "Relative path to the job", in = ParameterIn.QUERY) @Valid @RequestParam(value = "jobFile", required = false) String jobFile);

}
