/*
 * Declares the HTTP contract of the job inspector as a Spring interface: six GET endpoints under
 * /jobs, each mapped by RequestMapping and described for OpenAPI by Operation. Four return JSON
 * bodies, getIcon returns a PNG resource and the authorization URL endpoint returns plain text.
 * Each one declares basic authentication and lists 400, 403 and 404 responses with ApiError
 * bodies. The interface holds no logic; a class that implements it supplies the work and inherits
 * the mappings and parameter rules.
 */
package com.tordarel.server.api.inspector.generated.v1;

import com.tordarel.server.api.inspector.generated.v1.model.AllocationResponse;
import com.tordarel.server.api.inspector.generated.v1.model.JobContent;
import com.tordarel.server.api.inspector.generated.v1.model.OAuth2ConnectionStatus;
import com.tordarel.server.api.inspector.generated.v1.model.PropagationResponse;
import com.tordarel.server.api.rest.generated.v1.model.ApiError;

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

import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Validated lets Spring check the NotNull parameters when the bean is proxied for method
 * validation, and a parameter marked required makes Spring reject a request that lacks it before
 * the method runs. The size parameter of getIcon falls back to the text "16", converted to Integer
 * 16 when absent. getJobContent takes all three parameters as optional, so sandboxCode, path and
 * runId can each arrive null. The job path parameter is named path, jobUrl or jobPath depending on
 * the endpoint, and clients must send the exact name. forceRefresh is a required Boolean, so a
 * missing value is rejected rather than read as false.
 */
@Validated
@Tag(name = "/jobs", description = "Job content for the job inspector")
public interface JobsApi {

    /**
     * GET /jobs/content : Get the content of a job
     */
    @Operation(
        operationId = "getJobContent",
        summary = "Get the content of a job",
        description = "Get the content of a job",
        tags = { "/jobs" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = JobContent.class))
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
        value = "/jobs/content",
        produces = { "application/json" }
    )
    ResponseEntity<JobContent> getJobContent(@Parameter(name = "sandboxCode", description = "Code of a sandbox", in = ParameterIn.QUERY) @Valid @RequestParam(value = "sandboxCode", required = false) String sandboxCode,
            @Parameter(name = "path", description = "Relative path to the job", in = ParameterIn.QUERY) @Valid @RequestParam(value = "path", required = false) String path,
            @Parameter(name = "runId", description = "Run ID of an execution of the job", in = ParameterIn.QUERY) @Valid @RequestParam(value = "runId", required = false) Long runId);

    /**
     * GET /jobs/icon : Get the icon of a component type
     */
    @Operation(
        operationId = "getIcon",
        summary = "Get the icon of a component type",
        description = "Get the icon of a component type",
        tags = { "/jobs" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "image/png", schema = @Schema(implementation = org.springframework.core.io.Resource.class))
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
        value = "/jobs/icon",
        produces = { "image/png" }
    )
    ResponseEntity<Resource> getIcon(@NotNull @Parameter(name = "typeId", description = "Type of a component", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "typeId", required = true) String typeId,
            @Parameter(name = "size", description = "Size of the icon in pixels", in = ParameterIn.QUERY) @Valid @RequestParam(value = "size", required = false, defaultValue = "16") Integer size);

    /**
     * GET /jobs/propagation-metadata : Get metadata propagated to the edges of a job
     */
    @Operation(
        operationId = "getPropagationMetadata",
        summary = "Get metadata propagated to the edges of a job",
        description = "Get metadata propagated to the edges of a job",
        tags = { "/jobs" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = PropagationResponse.class))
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
        value = "/jobs/propagation-metadata",
        produces = { "application/json" }
    )
    ResponseEntity<PropagationResponse> getPropagationMetadata(@NotNull @Parameter(name = "sandboxCode", description = "Code of a sandbox", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "sandboxCode", required = true) String sandboxCode,
            @NotNull @Parameter(name = "jobUrl", description = "Relative path to the job", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "jobUrl", required = true) String jobUrl);

    /**
     * GET /jobs/allocation : Get the allocation of the components of a job
     */
    @Operation(
        operationId = "getAllocation",
        summary = "Get the allocation of the components of a job",
        description = "Get the allocation of the components of a job",
        tags = { "/jobs" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = AllocationResponse.class))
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
        value = "/jobs/allocation",
        produces = { "application/json" }
    )
    ResponseEntity<AllocationResponse> getAllocation(@NotNull @Parameter(name = "sandboxCode", description = "Code of a sandbox", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "sandboxCode", required = true) String sandboxCode,
            @NotNull @Parameter(name = "jobPath", description = "Relative path to the job", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "jobPath", required = true) String jobPath);

    /**
     * GET /jobs/oauth2-connection/status : Get the status of an OAuth2 connection of a job
     */
    @Operation(
        operationId = "getOAuth2ConnectionStatus",
        summary = "Get the status of an OAuth2 connection of a job",
        description = "Get the status of an OAuth2 connection of a job",
        tags = { "/jobs" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = OAuth2ConnectionStatus.class))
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
        value = "/jobs/oauth2-connection/status",
        produces = { "application/json" }
    )
    ResponseEntity<OAuth2ConnectionStatus> getOAuth2ConnectionStatus(@NotNull @Parameter(name = "sandboxCode", description = "Code of a sandbox", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "sandboxCode", required = true) String sandboxCode,
            @NotNull @Parameter(name = "path", description = "Relative path to the job", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "path", required = true) String path,
            @NotNull @Parameter(name = "connectionName", description = "ID of the connection", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "connectionName", required = true) String connectionName,
            @NotNull @Parameter(name = "forceRefresh", description = "Refresh the token", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "forceRefresh", required = true) Boolean forceRefresh);

    /**
     * GET /jobs/oauth2-connection/auth-url : Get the authorization URL of an OAuth2 connection
     */
    @Operation(
        operationId = "getOAuth2ConnectionAuthUrl",
        summary = "Get the authorization URL of an OAuth2 connection",
        description = "Get the authorization URL of an OAuth2 connection",
        tags = { "/jobs" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class))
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
        value = "/jobs/oauth2-connection/auth-url",
        produces = { "text/plain" }
    )
    ResponseEntity<String> getOAuth2ConnectionAuthUrl(@NotNull @Parameter(name = "sandboxCode", description = "Code of a sandbox", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "sandboxCode", required = true) String sandboxCode,
            @NotNull @Parameter(name = "path", description = "Relative path to the job", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "path", required = true) String path,
            @NotNull @Parameter(name = "connectionName", description = "ID of the connection", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "connectionName", required = true) String connectionName);

}
