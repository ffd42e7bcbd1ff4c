/*
 * Declares two read-only HTTP routes over named lists of values. GET /list returns a
 * ListCollection, and GET /list/{listId} returns the ListContent of the list named by the path
 * segment. Spring MVC binds the path variable and writes the returned body as JSON. The Swagger
 * annotations document the 200 payload, the ApiError bodies for 400, 403 and 404, and the
 * httpBasicAuth requirement, and an implementing bean supplies the lookups.
 */
package com.tordarel.server.api.datamanager.generated.v1;

import com.tordarel.server.api.datamanager.generated.v1.model.ListCollection;
import com.tordarel.server.api.datamanager.generated.v1.model.ListContent;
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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Validated
@Tag(name = "/list", description = "Lists of values")
public interface ListsApi {

    /**
     * GET /list/{listId} : Get the values of a list
     */
    @Operation(
        operationId = "getListContent",
        summary = "Get the values of a list",
        description = "Get the values of a list",
        tags = { "/list" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ListContent.class))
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
        value = "/list/{listId}",
        produces = { "application/json" }
    )
    ResponseEntity<ListContent> getListContent(@Parameter(name = "listId", description = "Name of a list", required = true, in = ParameterIn.PATH) @PathVariable("listId") String listId);

    /**
     * GET /list : List the lists of values
     */
    @Operation(
        operationId = "getLists",
        summary = "List the lists of values",
        description = "List the lists of values",
        tags = { "/list" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ListCollection.class))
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
        value = "/list",
        produces = { "application/json" }
    )
    ResponseEntity<ListCollection> getLists();

}
