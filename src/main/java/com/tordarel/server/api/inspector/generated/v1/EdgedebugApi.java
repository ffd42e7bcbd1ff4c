/*
 * Declares three read-only HTTP GET endpoints under /edgedebug that Spring MVC maps onto whichever
 * bean implements this interface. Each endpoint produces JSON, is described for OpenAPI with 200,
 * 403 and 404 responses, and asks for HTTP basic authentication. The info endpoint returns
 * EdgeDebugInfo records for one run and edge. Each record carries a writer run ID, a reader run ID
 * and an edge ID, the same three values the metadata and data endpoints take as query parameters.
 * The metadata endpoint returns one Metadata object for that triple. The data endpoint returns a
 * page of rows as a raw JSON string, further narrowed by sandbox code and job file.
 */
package com.tordarel.server.api.inspector.generated.v1;

import com.tordarel.server.api.inspector.generated.v1.model.EdgeDebugInfo;
import com.tordarel.server.api.inspector.generated.v1.model.Metadata;
import com.tordarel.server.api.rest.generated.v1.model.ApiError;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Validated
@Tag(name = "/edgedebug", description = "Methods for edge debug")
public interface EdgedebugApi {

    /**
     * Serves GET /edgedebug/data and returns its body as a String, so the implementation writes
     * the JSON text itself instead of having a model class serialized. The five required
     * parameters must all be present: Spring rejects a request that lacks any of them, or whose
     * run ID does not parse as a Long, before this method is called. startIndex has no default and
     * arrives as null when omitted, while pageSize falls back to 100. A request that sends neither
     * therefore reaches the implementation with startIndex null and pageSize 100.
     */
    @Operation(
        operationId = "getEdgeDebugData",
        summary = "Get edge debug data",
        description = "Returns edge debug data",
        tags = { "/edgedebug" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = String.class))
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
        value = "/edgedebug/data",
        produces = { "application/json" }
    )
    ResponseEntity<String> getEdgeDebugData(@NotNull @Parameter(name = "sandboxCode", description = "Code of a sandbox", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "sandboxCode", required = true) String sandboxCode,
            @NotNull @Parameter(name = "jobFile", description = "Relative path to job", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "jobFile", required = true) String jobFile,
            @NotNull @Parameter(name = "readerRunId", description = "Run ID of a target job", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "readerRunId", required = true) Long readerRunId,
            @NotNull @Parameter(name = "writerRunId", description = "Run ID of a source job", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "writerRunId", required = true) Long writerRunId,
            @NotNull @Parameter(name = "edgeId", description = "Edge ID", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "edgeId", required = true) String edgeId,
            @Parameter(name = "startIndex", description = "Index of the first row", in = ParameterIn.QUERY) @Valid @RequestParam(value = "startIndex", required = false) Integer startIndex,
            @Parameter(name = "pageSize", description = "Number of rows to process", in = ParameterIn.QUERY) @Valid @RequestParam(value = "pageSize", required = false, defaultValue="100") Integer pageSize);


    /**
     * Serves GET /edgedebug/info and needs only a run ID and an edge ID. The response body is a
     * JSON array of EdgeDebugInfo, one element per record the implementation returns. Each
     * element's available flag reports whether edge data exists for that writer and reader pair.
     */
    @Operation(
        operationId = "getEdgeDebugInfoList",
        summary = "Get edge debug info",
        description = "Returns debug info of the edgeJ",
        tags = { "/edgedebug" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = EdgeDebugInfo.class)))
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
        value = "/edgedebug/info",
        produces = { "application/json" }
    )
    ResponseEntity<List<EdgeDebugInfo>> getEdgeDebugInfoList(@NotNull @Parameter(name = "runId", description = "Run ID", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "runId", required = true) Long runId,
            @NotNull @Parameter(name = "edgeId", description = "Edge ID", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "edgeId", required = true) String edgeId);


    /**
     * Serves GET /edgedebug/metadata and takes the reader run ID, writer run ID and edge ID as
     * required query parameters. Unlike the data endpoint, it has no sandbox code, job file or
     * paging. The implementation returns a single Metadata object, or one of the documented
     * ApiError statuses.
     */
    @Operation(
        operationId = "getEdgeDebugMetadata",
        summary = "Get edge debug info",
        description = "Returns edge debug metadata",
        tags = { "/edgedebug" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Metadata.class))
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
        value = "/edgedebug/metadata",
        produces = { "application/json" }
    )
    ResponseEntity<Metadata> getEdgeDebugMetadata(@NotNull @Parameter(name = "readerRunId", description = "Run ID of a target job", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "readerRunId", required = true) Long readerRunId,
            @NotNull @Parameter(name = "writerRunId", description = "Run ID of a source job", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "writerRunId", required = true) Long writerRunId,
            @NotNull @Parameter(name = "edgeId", description = "Edge ID", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "edgeId", required = true) String edgeId);

}
