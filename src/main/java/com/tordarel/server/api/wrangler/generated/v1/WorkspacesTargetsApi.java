/*
 * Declares the HTTP contract for creating, reading, updating and deleting the targets of a
 * workspace as a Spring MVC interface that a controller implements. Each endpoint is keyed by the
 * workspaceId path variable, and every endpoint except create also takes targetId. Request and
 * response bodies are the Target model as JSON, and failures are documented as ApiError JSON under
 * HTTP basic authentication. getTarget, updateTarget and deleteTarget share one path template and
 * are told apart only by the HTTP method.
 */
package com.tordarel.server.api.wrangler.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.wrangler.generated.v1.model.Target;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Validated
@Tag(name = "/workspaces", description = "Targets of a workspace")
public interface WorkspacesTargetsApi {

    /**
     * POST /workspaces/{workspaceId}/targets : Create a target
     */
    @Operation(
        operationId = "createTarget",
        summary = "Create a target",
        description = "Create a target",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "201", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Target.class))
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
        value = "/workspaces/{workspaceId}/targets",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<Target> createTarget(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "Target", description = "Target", required = true) @Valid @RequestBody Target body);

    /**
     * GET /workspaces/{workspaceId}/targets/{targetId} : Get a target
     */
    @Operation(
        operationId = "getTarget",
        summary = "Get a target",
        description = "Get a target",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Target.class))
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
        value = "/workspaces/{workspaceId}/targets/{targetId}",
        produces = { "application/json" }
    )
    ResponseEntity<Target> getTarget(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "targetId", description = "ID of a target", required = true, in = ParameterIn.PATH) @PathVariable("targetId") String targetId);

    /**
     * PUT /workspaces/{workspaceId}/targets/{targetId} : Update a target
     */
    @Operation(
        operationId = "updateTarget",
        summary = "Update a target",
        description = "Update a target",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Target.class))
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
        value = "/workspaces/{workspaceId}/targets/{targetId}",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<Target> updateTarget(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "targetId", description = "ID of a target", required = true, in = ParameterIn.PATH) @PathVariable("targetId") String targetId,
            @Parameter(name = "Target", description = "Target", required = true) @Valid @RequestBody Target targetUpdateProperties);

    /**
     * DELETE /workspaces/{workspaceId}/targets/{targetId} : Delete a target
     */
    @Operation(
        operationId = "deleteTarget",
        summary = "Delete a target",
        description = "Delete a target",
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
        value = "/workspaces/{workspaceId}/targets/{targetId}"
    )
    ResponseEntity<Void> deleteTarget(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "targetId", description = "ID of a target", required = true, in = ParameterIn.PATH) @PathVariable("targetId") String targetId);

}
