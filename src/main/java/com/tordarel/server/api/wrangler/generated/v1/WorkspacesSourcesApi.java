/*
 * Declares the HTTP contract for the sources of a workspace as a Spring MVC interface, and an
 * implementing controller supplies the behaviour. Raw file content arrives as an
 * application/octet-stream body read as an InputStreamResource: it either creates a file source or
 * replaces the file of an existing one, with the path inside the workspace passed in the fileName
 * query parameter. The other endpoints create, update, fetch or delete a source as a JSON Source
 * model, or return a DataPreview limited by the required limit query parameter. The methods share
 * no state, and no call order is enforced here.
 */
package com.tordarel.server.api.wrangler.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.wrangler.generated.v1.model.DataPreview;
import com.tordarel.server.api.wrangler.generated.v1.model.Source;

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
@Tag(name = "/workspaces", description = "Sources of a workspace")
public interface WorkspacesSourcesApi {

    /**
     * POST /workspaces/{file}/sources/file : Upload a file and create a file source
     */
    @Operation(
        operationId = "uploadFile",
        summary = "Upload a file and create a file source",
        description = "Upload a file and create a file source",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "201", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Source.class))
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
        value = "/workspaces/{file}/sources/file",
        produces = { "application/json" },
        consumes = { "application/octet-stream" }
    )
    ResponseEntity<Source> uploadFile(@Parameter(name = "file", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("file") String file,
            @NotNull @Parameter(name = "type", description = "Name of the source", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "type", required = true) String type,
            @NotNull @Parameter(name = "fileName", description = "Path of the file in the workspace", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "fileName", required = true) String fileName,
            @Parameter(name = "body", description = "Content of the uploaded file", required = true) @Valid @RequestBody InputStreamResource body);

    /**
     * POST /workspaces/{workspaceId}/sources : Create a source
     */
    @Operation(
        operationId = "createSource",
        summary = "Create a source",
        description = "Create a source",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "201", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Source.class))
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
        value = "/workspaces/{workspaceId}/sources",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<Source> createSource(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "Source", description = "Source", required = true) @Valid @RequestBody Source sourceCreateProperties);

    /**
     * PUT /workspaces/{file}/sources/{type} : Update a source
     */
    @Operation(
        operationId = "updateSource",
        summary = "Update a source",
        description = "Update a source",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Source.class))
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
        value = "/workspaces/{file}/sources/{type}",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<Source> updateSource(@Parameter(name = "file", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("file") String file,
            @Parameter(name = "type", description = "ID of a source", required = true, in = ParameterIn.PATH) @PathVariable("type") String type,
            @Parameter(name = "Source", description = "Source", required = true) @Valid @RequestBody Source sourceUpdateProperties);

    /**
     * PUT /workspaces/{file}/sources/{type}/file : Replace the file of a file source
     */
    @Operation(
        operationId = "replaceFile",
        summary = "Replace the file of a file source",
        description = "Replace the file of a file source",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Source.class))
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
        value = "/workspaces/{file}/sources/{type}/file",
        produces = { "application/json" },
        consumes = { "application/octet-stream" }
    )
    ResponseEntity<Source> replaceFile(@Parameter(name = "file", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("file") String file,
            @Parameter(name = "type", description = "ID of a source", required = true, in = ParameterIn.PATH) @PathVariable("type") String type,
            @NotNull @Parameter(name = "fileName", description = "Path of the file in the workspace", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "fileName", required = true) String fileName,
            @Parameter(name = "body", description = "Content of the uploaded file", required = true) @Valid @RequestBody InputStreamResource body);

    /**
     * GET /workspaces/{workspaceId}/sources/{sourceId} : Get a source
     */
    @Operation(
        operationId = "getSource",
        summary = "Get a source",
        description = "Get a source",
        tags = { "/workspaces" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Source.class))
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
        value = "/workspaces/{workspaceId}/sources/{sourceId}",
        produces = { "application/json" }
    )
    ResponseEntity<Source> getSource(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "sourceId", description = "ID of a source", required = true, in = ParameterIn.PATH) @PathVariable("sourceId") String sourceId);

    /**
     * DELETE /workspaces/{workspaceId}/sources/{sourceId} : Delete a source
     */
    @Operation(
        operationId = "deleteSource",
        summary = "Delete a source",
        description = "Delete a source",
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
        value = "/workspaces/{workspaceId}/sources/{sourceId}"
    )
    ResponseEntity<Void> deleteSource(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "sourceId", description = "ID of a source", required = true, in = ParameterIn.PATH) @PathVariable("sourceId") String sourceId);

    /**
     * GET /workspaces/{workspaceId}/sources/{sourceId}/preview : Preview the data of a source
     */
    @Operation(
        operationId = "getSourcePreview",
        summary = "Preview the data of a source",
        description = "Preview the data of a source",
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
        value = "/workspaces/{workspaceId}/sources/{sourceId}/preview",
        produces = { "application/json" }
    )
    ResponseEntity<DataPreview> getSourcePreview(@Parameter(name = "workspaceId", description = "ID of a workspace", required = true, in = ParameterIn.PATH) @PathVariable("workspaceId") String workspaceId,
            @Parameter(name = "sourceId", description = "ID of a source", required = true, in = ParameterIn.PATH) @PathVariable("sourceId") String sourceId,
            @NotNull @Parameter(name = "limit", description = "Number of rows", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "limit", required = true) Integer limit);

}
