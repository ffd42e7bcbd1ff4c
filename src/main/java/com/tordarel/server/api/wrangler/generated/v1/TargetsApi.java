/*
 * Declares GET /targets, which returns a TargetCollection as JSON. An implementing Spring
 * controller inherits the route and query bindings from this interface and supplies only the
 * lookup. The Swagger annotations document the 200 body, JSON ApiError bodies for 400, 403 and
 * 404, and the httpBasicAuth scheme in the generated OpenAPI description.
 */
package com.tordarel.server.api.wrangler.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.wrangler.generated.v1.model.TargetCollection;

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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Validated
@Tag(name = "/targets", description = "Targets of all workspaces")
public interface TargetsApi {

    /**
     * GET /targets : List targets
     */
    @Operation(
        operationId = "getTargets",
        summary = "List targets",
        description = "List targets",
        tags = { "/targets" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = TargetCollection.class))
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
        value = "/targets",
        produces = { "application/json" }
    )
    ResponseEntity<TargetCollection> getTargets(@Parameter(name = "workspaceId", description = "ID of a workspace", in = ParameterIn.QUERY) @Valid @RequestParam(value = "workspaceId", required = false) String type,
            @Parameter(name = "order", description = "Sort order", in = ParameterIn.QUERY) @Valid @RequestParam(value = "order", required = false) String workspaceId);

}
