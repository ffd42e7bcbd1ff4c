/*
 * Declares the HTTP contract for a jobs dashboard. GET /jobs-dashboard returns a
 * JobDashboardElementCollection, and GET /jobs-dashboard/{id} returns one JobDashboardElement
 * selected by the id path segment. Spring MVC reads the @RequestMapping, @PathVariable and
 * @RequestParam annotations from this interface, so an implementing controller inherits the routes
 * and bindings and supplies only the method bodies. The Swagger annotations feed the generated
 * OpenAPI description with JSON ApiError bodies for 400, 403 and 404 and the httpBasicAuth scheme;
 * they describe authentication but do not check credentials themselves.
 */
package com.tordarel.server.api.wrangler.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.wrangler.generated.v1.model.JobDashboardElement;
import com.tordarel.server.api.wrangler.generated.v1.model.JobDashboardElementCollection;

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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Validated
@Tag(name = "/jobs-dashboard", description = "Wrangler jobs with their last runs")
public interface JobsDashboardApi {

    /**
     * GET /jobs-dashboard : List jobs with their last runs
     */
    @Operation(
        operationId = "getJobsDashboard",
        summary = "List jobs with their last runs",
        description = "List jobs with their last runs",
        tags = { "/jobs-dashboard" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = JobDashboardElementCollection.class))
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
        value = "/jobs-dashboard",
        produces = { "application/json" }
    )
    ResponseEntity<JobDashboardElementCollection> getJobsDashboard(@Parameter(name = "workspaceId", description = "ID of a workspace", in = ParameterIn.QUERY) @Valid @RequestParam(value = "workspaceId", required = false) String type,
            @Parameter(name = "order", description = "Sort order", in = ParameterIn.QUERY) @Valid @RequestParam(value = "order", required = false) String id);

    /**
     * GET /jobs-dashboard/{id} : Get a job with the detailed tracking of its last run
     */
    @Operation(
        operationId = "getJobDetail",
        summary = "Get a job with the detailed tracking of its last run",
        description = "Get a job with the detailed tracking of its last run",
        tags = { "/jobs-dashboard" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = JobDashboardElement.class))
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
        value = "/jobs-dashboard/{id}",
        produces = { "application/json" }
    )
    ResponseEntity<JobDashboardElement> getJobDetail(@Parameter(name = "id", description = "ID of a job", required = true, in = ParameterIn.PATH) @PathVariable("id") String id,
            @Parameter(name = "type", description = "ID of a workspace", in = ParameterIn.QUERY) @Valid @RequestParam(value = "type", required = false) String type);

}
