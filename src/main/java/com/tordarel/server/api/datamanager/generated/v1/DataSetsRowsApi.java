/*
 * Declares the HTTP contract for working on the rows of one data set, which is named by the
 * dataSetId path segment. Spring MVC maps each method to a route and binds path variables, query
 * parameters and JSON bodies, while the Swagger annotations only describe the operations and their
 * ApiError bodies. An implementing bean supplies the behaviour. Four row actions (approve, delete,
 * undelete, edit) take a RowIds body, approveAllEdited takes no body, searchRows returns a
 * RowCollection, and updateCell replaces one cell addressed by row ID and column name. Every
 * operation declares the httpBasicAuth security requirement.
 */
package com.tordarel.server.api.datamanager.generated.v1;

import com.tordarel.server.api.datamanager.generated.v1.model.RowCollection;
import com.tordarel.server.api.datamanager.generated.v1.model.RowIds;
import com.tordarel.server.api.datamanager.generated.v1.model.RowSearch;
import com.tordarel.server.api.datamanager.generated.v1.model.UpdateCellRequest;
import com.tordarel.server.api.rest.generated.v1.model.ApiError;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Validated
@Tag(name = "/data-sets", description = "Rows of data sets")
public interface DataSetsRowsApi {

    /**
     * POST /data-sets/{dataSetId}/rows/approve-all-edited : Approve all edited rows
     */
    @Operation(
        operationId = "approveAllEdited",
        summary = "Approve all edited rows",
        description = "Approve all edited rows",
        tags = { "/data-sets" },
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
        method = RequestMethod.POST,
        value = "/data-sets/{dataSetId}/rows/approve-all-edited"
    )
    ResponseEntity<Void> approveAllEdited(@Parameter(name = "dataSetId", description = "Code of a data set", required = true, in = ParameterIn.PATH) @PathVariable("dataSetId") String dataSetId);

    /**
     * POST /data-sets/{dataSetId}/rows/approve : Approve rows
     */
    @Operation(
        operationId = "approveRows",
        summary = "Approve rows",
        description = "Approve rows",
        tags = { "/data-sets" },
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
        method = RequestMethod.POST,
        value = "/data-sets/{dataSetId}/rows/approve",
        consumes = { "application/json" }
    )
    ResponseEntity<Void> approveRows(@Parameter(name = "dataSetId", description = "Code of a data set", required = true, in = ParameterIn.PATH) @PathVariable("dataSetId") String dataSetId,
            @Parameter(name = "RowIds", description = "RowIds", required = true) @Valid @RequestBody RowIds rowIdsBody);

    /**
     * POST /data-sets/{dataSetId}/rows/delete : Delete rows
     */
    @Operation(
        operationId = "deleteRows",
        summary = "Delete rows",
        description = "Delete rows",
        tags = { "/data-sets" },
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
        method = RequestMethod.POST,
        value = "/data-sets/{dataSetId}/rows/delete",
        consumes = { "application/json" }
    )
    ResponseEntity<Void> deleteRows(@Parameter(name = "dataSetId", description = "Code of a data set", required = true, in = ParameterIn.PATH) @PathVariable("dataSetId") String dataSetId,
            @Parameter(name = "RowIds", description = "RowIds", required = true) @Valid @RequestBody RowIds rowIdsBody);

    /**
     * POST /data-sets/{dataSetId}/rows/undelete : Restore deleted rows
     */
    @Operation(
        operationId = "undeleteRows",
        summary = "Restore deleted rows",
        description = "Restore deleted rows",
        tags = { "/data-sets" },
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
        method = RequestMethod.POST,
        value = "/data-sets/{dataSetId}/rows/undelete",
        consumes = { "application/json" }
    )
    ResponseEntity<Void> undeleteRows(@Parameter(name = "dataSetId", description = "Code of a data set", required = true, in = ParameterIn.PATH) @PathVariable("dataSetId") String dataSetId,
            @Parameter(name = "RowIds", description = "RowIds", required = true) @Valid @RequestBody RowIds rowIdsBody);

    /**
     * POST /data-sets/{dataSetId}/rows/edit : Mark rows as edited
     */
    @Operation(
        operationId = "editRows",
        summary = "Mark rows as edited",
        description = "Mark rows as edited",
        tags = { "/data-sets" },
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
        method = RequestMethod.POST,
        value = "/data-sets/{dataSetId}/rows/edit",
        consumes = { "application/json" }
    )
    ResponseEntity<Void> editRows(@Parameter(name = "dataSetId", description = "Code of a data set", required = true, in = ParameterIn.PATH) @PathVariable("dataSetId") String dataSetId,
            @Parameter(name = "RowIds", description = "RowIds", required = true) @Valid @RequestBody RowIds rowIds);

    /**
     * POST /data-sets/{dataSetId}/rows/search : Search rows
     */
    @Operation(
        operationId = "searchRows",
        summary = "Search rows",
        description = "Search rows",
        tags = { "/data-sets" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = RowCollection.class))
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
        value = "/data-sets/{dataSetId}/rows/search",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<RowCollection> searchRows(@Parameter(name = "dataSetId", description = "Code of a data set", required = true, in = ParameterIn.PATH) @PathVariable("dataSetId") String dataSetId,
            @Parameter(name = "columnNames", description = "Columns to sort by, each as name or name:asc or name:desc", in = ParameterIn.QUERY) @Valid @RequestParam(value = "columnNames", required = false) List<String> columnNames,
            @Parameter(name = "offset", description = "Index of the first row", in = ParameterIn.QUERY) @Valid @RequestParam(value = "offset", required = false) Long offset,
            @Parameter(name = "limit", description = "Number of rows to return", in = ParameterIn.QUERY) @Valid @RequestParam(value = "limit", required = false, defaultValue = "1000") Integer limit,
            @Parameter(name = "RowSearch", description = "RowSearch", required = true) @Valid @RequestBody RowSearch rowSearch);

    /**
     * PUT /data-sets/{dataSetId}/rows/{rowId}/cells/{columnName} : Update a cell
     */
    @Operation(
        operationId = "updateCell",
        summary = "Update a cell",
        description = "Update a cell",
        tags = { "/data-sets" },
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
        method = RequestMethod.PUT,
        value = "/data-sets/{dataSetId}/rows/{rowId}/cells/{columnName}",
        consumes = { "application/json" }
    )
    ResponseEntity<Void> updateCell(@Parameter(name = "dataSetId", description = "Code of a data set", required = true, in = ParameterIn.PATH) @PathVariable("dataSetId") String dataSetId,
            @Parameter(name = "rowId", description = "ID of a row", required = true, in = ParameterIn.PATH) @PathVariable("rowId") Long rowId,
            @Parameter(name = "columnName", description = "Name of a column", required = true, in = ParameterIn.PATH) @PathVariable("columnName") String columnName,
            @Parameter(name = "UpdateCellRequest", description = "UpdateCellRequest", required = true) @Valid @RequestBody UpdateCellRequest updateCellRequest);

}
