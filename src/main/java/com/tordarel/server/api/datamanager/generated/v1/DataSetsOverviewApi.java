/*
 * Declares one read-only endpoint, GET /data-sets-overview, which takes no parameters and returns
 * a DataSetOverviewCollection as JSON. An implementing class supplies the body. Like the data set
 * endpoints, it documents ApiError bodies for 400, 403 and 404 and names the httpBasicAuth scheme.
 */
package com.tordarel.server.api.datamanager.generated.v1;

import com.tordarel.server.api.datamanager.generated.v1.model.DataSetOverviewCollection;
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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Validated
@Tag(name = "/data-sets-overview", description = "Overview of data sets")
public interface DataSetsOverviewApi {

    /**
     * GET /data-sets-overview : List data sets with their statistics
     */
    @Operation(
        operationId = "getDataSetsOverview",
        summary = "List data sets with their statistics",
        description = "List data sets with their statistics",
        tags = { "/data-sets-overview" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DataSetOverviewCollection.class))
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
        value = "/data-sets-overview",
        produces = { "application/json" }
    )
    ResponseEntity<DataSetOverviewCollection> getDataSetsOverview();

}
