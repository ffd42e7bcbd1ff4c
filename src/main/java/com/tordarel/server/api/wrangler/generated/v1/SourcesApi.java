/*
 * Declares the HTTP contract for source endpoints. GET /sources lists sources as a
 * SourceCollection, and POST /sources/preview takes a Source as a JSON request body and answers
 * with a DataPreview limited by a row count. An implementing Spring controller inherits the
 * routes, parameter bindings and validation markers from this interface and supplies only the
 * logic. The Swagger annotations describe each operation, its JSON ApiError responses for 400, 403
 * and 404, and the httpBasicAuth scheme in the generated OpenAPI document without enforcing
 * authentication themselves.
 */
package com.tordarel.server.api.wrangler.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.wrangler.generated.v1.model.DataPreview;
import com.tordarel.server.api.wrangler.generated.v1.model.Source;
import com.tordarel.server.api.wrangler.generated.v1.model.SourceCollection;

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

import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Validated
@Tag(name = "/sources", description = "Sources of all workspaces")
public interface SourcesApi {

    /**
     * GET /sources : List sources
     */
    @Operation(
        operationId = "getSources",
        summary = "List sources",
        description = "List sources",
        tags = { "/sources" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = SourceCollection.class))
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
        value = "/sources",
        produces = { "application/json" }
    )
    ResponseEntity<SourceCollection> getSources(@Parameter(name = "workspaceId", description = "ID of a workspace", in = ParameterIn.QUERY) @Valid @RequestParam(value = "workspaceId", required = false) String type,
            @Parameter(name = "order", description = "Sort order", in = ParameterIn.QUERY) @Valid @RequestParam(value = "order", required = false) String workspaceId);

    /**
     * POST /sources/preview : Preview the data of a source
     */
    @Operation(
        operationId = "getPreview",
        summary = "Preview the data of a source",
        description = "Preview the data of a source",
        tags = { "/sources" },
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
        method = RequestMethod.POST,
        value = "/sources/preview",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<DataPreview> getPreview(@NotNull @Parameter(name = "limit", description = "Number of rows", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "limit", required = true) Integer limit,
            @Parameter(name = "Source", description = "Source", required = true) @Valid @RequestBody Source body,
            @Parameter(name = "type", description = "ID of a workspace", in = ParameterIn.QUERY) @Valid @RequestParam(value = "type", required = false) String type);

}
