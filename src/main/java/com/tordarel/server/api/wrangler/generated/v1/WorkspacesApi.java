/*
 * Declares the create, list, read and delete endpoints for workspaces on /workspaces and
 * /workspaces/{workspaceId}, exchanging Workspace and WorkspaceCollection as JSON. An implementing
 * Spring controller inherits these mappings and supplies the logic. The single-workspace
 * operations identify their target only through the workspaceId path segment, bound with
 * @PathVariable. getAllWorkspaces takes no parameters at all. The Swagger annotations record the
 * documented success codes (201 for create, 204 for delete, 200 for both reads), JSON ApiError
 * bodies for 400, 403 and 404, and the httpBasicAuth scheme in the generated OpenAPI description.
 */
package com.tordarel.server.api.wrangler.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.wrangler.generated.v1.model.Workspace;
import com.tordarel.server.api.wrangler.generated.v1.model.WorkspaceCollection;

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
@Tag(name = "/workspaces", description = "Workspaces")
public interface WorkspacesApi {

    /**
     * POST /workspaces : Create a workspace
     */
    @Operation(
        operationId = "createWorkspace",
        summary = "Create a workspace",
        description = "Create a workspace",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "201", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Workspace.class))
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
        value = "/workspaces",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<Workspace> createWorkspace(@Parameter(name = "Workspace", description = "Workspace", required = true) @Valid @RequestBody Workspace createWorkspaceRequest);

    /**
     * DELETE /workspaces/{workspaceId} : Delete a workspace
     */
    @Operation(
        operationId = "deleteWorkspace",
        summary = "Delete a workspace",
        description = "Delete a workspace",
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
        value = "/workspaces/{workspaceId}"
    )
    ResponseEntity<Void> deleteWorkspace(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId);

    /**
     * GET /workspaces : List workspaces
     */
    @Operation(
        operationId = "getAllWorkspaces",
        summary = "List workspaces",
        description = "List workspaces",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = WorkspaceCollection.class))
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
        value = "/workspaces",
        produces = { "application/json" }
    )
    ResponseEntity<WorkspaceCollection> getAllWorkspaces();

    /**
     * GET /workspaces/{workspaceId} : Get a workspace
     */
    @Operation(
        operationId = "getWorkspace",
        summary = "Get a workspace",
        description = "Get a workspace",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Workspace.class))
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
        value = "/workspaces/{workspaceId}",
        produces = { "application/json" }
    )
    ResponseEntity<Workspace> getWorkspace(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId);

}
