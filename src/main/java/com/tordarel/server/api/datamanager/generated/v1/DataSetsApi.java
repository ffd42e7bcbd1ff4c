/*
 * Declares the HTTP contract for data sets as a Spring interface. Create is a POST with a JSON
 * DataSet body. Read, replace by PUT and delete use the dataSetId path value. Three further POST
 * actions on the data set's subpaths disable, enable and rename it. The mapping, validation and
 * OpenAPI annotations sit on the abstract methods, and an implementing class supplies the
 * behaviour and the ResponseEntity. Every operation documents an ApiError JSON body for 400, 403
 * and 404 and names the httpBasicAuth scheme. Success is 201 for create, 204 with no body for
 * delete, and 200 with the DataSet otherwise.
 */
package com.tordarel.server.api.datamanager.generated.v1;

import com.tordarel.server.api.datamanager.generated.v1.model.DataSet;
import com.tordarel.server.api.datamanager.generated.v1.model.RenameDataSetRequest;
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

import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Validated
@Tag(name = "/data-sets", description = "Data sets of the data manager")
public interface DataSetsApi {

    /**
     * POST /data-sets : Create a data set
     */
    @Operation(
        operationId = "createDataSet",
        summary = "Create a data set",
        description = "Create a data set",
        tags = { "/data-sets" },
        responses = {
            @ApiResponse(responseCode = "201", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DataSet.class))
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
        value = "/data-sets",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<DataSet> createDataSet(@Parameter(name = "DataSet", description = "DataSet", required = true) @Valid @RequestBody DataSet dataSet);

    /**
     * GET /data-sets/{dataSetId} : Get a data set
     */
    @Operation(
        operationId = "readDataSet",
        summary = "Get a data set",
        description = "Get a data set",
        tags = { "/data-sets" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DataSet.class))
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
        value = "/data-sets/{dataSetId}",
        produces = { "application/json" }
    )
    ResponseEntity<DataSet> readDataSet(@Parameter(name = "dataSetId", description = "Code of a data set", required = true, in = ParameterIn.PATH) @PathVariable("dataSetId") String dataSetId);

    /**
     * DELETE /data-sets/{dataSetId} : Delete a data set
     */
    @Operation(
        operationId = "deleteDataSet",
        summary = "Delete a data set",
        description = "Delete a data set",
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
        method = RequestMethod.DELETE,
        value = "/data-sets/{dataSetId}"
    )
    ResponseEntity<Void> deleteDataSet(@Parameter(name = "dataSetId", description = "Code of a data set", required = true, in = ParameterIn.PATH) @PathVariable("dataSetId") String dataSetId);

    /**
     * PUT /data-sets/{dataSetId} : Update a data set
     */
    @Operation(
        operationId = "updateDataSet",
        summary = "Update a data set",
        description = "Update a data set",
        tags = { "/data-sets" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DataSet.class))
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
        value = "/data-sets/{dataSetId}",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<DataSet> updateDataSet(@Parameter(name = "dataSetId", description = "Code of a data set", required = true, in = ParameterIn.PATH) @PathVariable("dataSetId") String dataSetId,
            @Parameter(name = "DataSet", description = "DataSet", required = true) @Valid @RequestBody DataSet dataSet);

    /**
     * POST /data-sets/{dataSetId}/disable : Disable a data set
     */
    @Operation(
        operationId = "disableDataSet",
        summary = "Disable a data set",
        description = "Disable a data set",
        tags = { "/data-sets" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DataSet.class))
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
        value = "/data-sets/{dataSetId}/disable",
        produces = { "application/json" }
    )
    ResponseEntity<DataSet> disableDataSet(@Parameter(name = "dataSetId", description = "Code of a data set", required = true, in = ParameterIn.PATH) @PathVariable("dataSetId") String dataSetId);

    /**
     * POST /data-sets/{dataSetId}/enable : Enable a data set
     */
    @Operation(
        operationId = "enableDataSet",
        summary = "Enable a data set",
        description = "Enable a data set",
        tags = { "/data-sets" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DataSet.class))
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
        value = "/data-sets/{dataSetId}/enable",
        produces = { "application/json" }
    )
    ResponseEntity<DataSet> enableDataSet(@Parameter(name = "dataSetId", description = "Code of a data set", required = true, in = ParameterIn.PATH) @PathVariable("dataSetId") String dataSetId);

    /**
     * POST /data-sets/{dataSetId}/rename : Rename a data set
     */
    @Operation(
        operationId = "renameDataSet",
        summary = "Rename a data set",
        description = "Rename a data set",
        tags = { "/data-sets" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DataSet.class))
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
        value = "/data-sets/{dataSetId}/rename",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<DataSet> renameDataSet(@Parameter(name = "dataSetId", description = "Code of a data set", required = true, in = ParameterIn.PATH) @PathVariable("dataSetId") String dataSetId,
            @Parameter(name = "RenameDataSetRequest", description = "RenameDataSetRequest", required = true) @Valid @RequestBody RenameDataSetRequest renameDataSetRequest);

}
