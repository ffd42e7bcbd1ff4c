/*
 * Declares the job endpoints nested under /workspaces/{workspaceId}/jobs. They cover listing and
 * creating jobs; reading, updating and deleting one job by jobId; previewing data after a step;
 * checking the job's configuration; exporting it as a ZIP stream; importing one from an uploaded
 * byte stream; and starting its execution. Every route carries the workspaceId path segment, and
 * the per-job routes add jobId, so an implementation resolves both on each call. Spring
 * controllers inherit these mappings and supply the bodies. The Swagger annotations document 400,
 * 403 and 404 ApiError responses and httpBasicAuth for every operation, and 202 with no body for
 * executeJob.
 */
package com.tordarel.server.api.wrangler.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.wrangler.generated.v1.model.CheckConfig;
import com.tordarel.server.api.wrangler.generated.v1.model.DataPreview;
import com.tordarel.server.api.wrangler.generated.v1.model.Job;
import com.tordarel.server.api.wrangler.generated.v1.model.JobCollection;
import com.tordarel.server.api.wrangler.generated.v1.model.JobImportResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Validated
@Tag(name = "/workspaces", description = "Jobs of a workspace")
public interface WorkspacesJobsApi {

    /**
     * GET /workspaces/{workspaceId}/jobs : List jobs
     */
    @Operation(
        operationId = "getJobs",
        summary = "List jobs",
        description = "List jobs",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = JobCollection.class))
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
        value = "/workspaces/{workspaceId}/jobs",
        produces = { "application/json" }
    )
    ResponseEntity<JobCollection> getJobs(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "order", description = "Sort order", in = ParameterIn.QUERY) @Valid @RequestParam(value = "order", required = false) String type);

    /**
     * POST /workspaces/{workspaceId}/jobs : Create a job
     */
    @Operation(
        operationId = "createJob",
        summary = "Create a job",
        description = "Create a job",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "201", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Job.class))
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
        value = "/workspaces/{workspaceId}/jobs",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<Job> createJob(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "Job", description = "Job", required = true) @Valid @RequestBody Job jobCreateProperties);

    /**
     * GET /workspaces/{workspaceId}/jobs/{jobId} : Get a job
     */
    @Operation(
        operationId = "getJob",
        summary = "Get a job",
        description = "Get a job",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Job.class))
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
        value = "/workspaces/{workspaceId}/jobs/{jobId}",
        produces = { "application/json" }
    )
    ResponseEntity<Job> getJob(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "jobId", description = "ID of a job", required = true, in = ParameterIn.PATH) @PathVariable("jobId") String jobId);

    /**
     * PUT /workspaces/{workspaceId}/jobs/{jobId} : Update a job
     */
    @Operation(
        operationId = "updateJob",
        summary = "Update a job",
        description = "Update a job",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Job.class))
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
        method = RequestMethod.PUT,
        value = "/workspaces/{workspaceId}/jobs/{jobId}",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<Job> updateJob(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "jobId", description = "ID of a job", required = true, in = ParameterIn.PATH) @PathVariable("jobId") String jobId,
            @Parameter(name = "Job", description = "Job", required = true) @Valid @RequestBody Job jobUpdateProperties);

    /**
     * DELETE /workspaces/{workspaceId}/jobs/{jobId} : Delete a job
     */
    @Operation(
        operationId = "deleteJob",
        summary = "Delete a job",
        description = "Delete a job",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "204", description = "Success"),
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
        method = RequestMethod.DELETE,
        value = "/workspaces/{workspaceId}/jobs/{jobId}"
    )
    ResponseEntity<Void> deleteJob(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "jobId", description = "ID of a job", required = true, in = ParameterIn.PATH) @PathVariable("jobId") String jobId);

    /**
     * GET /workspaces/{workspaceId}/jobs/{jobId}/preview : Preview the data after a step of a job
     */
    @Operation(
        operationId = "getJobPreview",
        summary = "Preview the data after a step of a job",
        description = "Preview the data after a step of a job",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DataPreview.class))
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
        value = "/workspaces/{workspaceId}/jobs/{jobId}/preview",
        produces = { "application/json" }
    )
    ResponseEntity<DataPreview> getJobPreview(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "jobId", description = "ID of a job", required = true, in = ParameterIn.PATH) @PathVariable("jobId") String jobId,
            @NotNull @Parameter(name = "offset", description = "Index of the step", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "offset", required = true) Integer offset,
            @NotNull @Parameter(name = "limit", description = "Number of rows", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "limit", required = true) Integer limit,
            @NotNull @Parameter(name = "columns", description = "Index of the first row", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "columns", required = true) Integer columns);

    /**
     * GET /workspaces/{workspaceId}/jobs/{jobId}/check-config : Check the configuration of a job
     */
    @Operation(
        operationId = "getCheckConfig",
        summary = "Check the configuration of a job",
        description = "Check the configuration of a job",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = CheckConfig.class))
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
        value = "/workspaces/{workspaceId}/jobs/{jobId}/check-config",
        produces = { "application/json" }
    )
    ResponseEntity<CheckConfig> getCheckConfig(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "jobId", description = "ID of a job", required = true, in = ParameterIn.PATH) @PathVariable("jobId") String jobId);

    /**
     * GET /workspaces/{workspaceId}/jobs/{jobId}/export : Export a job
     */
    @Operation(
        operationId = "exportJob",
        summary = "Export a job",
        description = "Export a job",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/zip", schema = @Schema(implementation = org.springframework.core.io.Resource.class))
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
        value = "/workspaces/{workspaceId}/jobs/{jobId}/export",
        produces = { "application/zip" }
    )
    ResponseEntity<InputStreamResource> exportJob(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "jobId", description = "ID of a job", required = true, in = ParameterIn.PATH) @PathVariable("jobId") String jobId,
            @Parameter(name = "addInputData", description = "Include the source files", in = ParameterIn.QUERY) @Valid @RequestParam(value = "addInputData", required = false, defaultValue = "false") Boolean addInputData);

    /**
     * POST /workspaces/{workspaceId}/jobs/import : Import a job
     */
    @Operation(
        operationId = "importJob",
        summary = "Import a job",
        description = "Import a job",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = JobImportResult.class))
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
        value = "/workspaces/{workspaceId}/jobs/import",
        produces = { "application/json" },
        consumes = { "application/octet-stream" }
    )
    ResponseEntity<JobImportResult> importJob(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "body", description = "Content of the uploaded file", required = true) @Valid @RequestBody InputStreamResource body,
            @Parameter(name = "createSources", description = "Overwrite existing sources", in = ParameterIn.QUERY) @Valid @RequestParam(value = "createSources", required = false, defaultValue = "false") Boolean createSources);

    /**
     * POST /workspaces/{workspaceId}/jobs/{jobId}/execute : Execute a job
     */
    @Operation(
        operationId = "executeJob",
        summary = "Execute a job",
        description = "Execute a job",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "202", description = "Success"),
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
        value = "/workspaces/{workspaceId}/jobs/{jobId}/execute"
    )
    ResponseEntity<Void> executeJob(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "jobId", description = "ID of a job", required = true, in = ParameterIn.PATH) @PathVariable("jobId") String jobId,
            @Parameter(name = "excluded", description = "Run in dry-run mode", in = ParameterIn.QUERY) @Valid @RequestParam(value = "excluded", required = false, defaultValue = "false") Boolean excluded);

}
