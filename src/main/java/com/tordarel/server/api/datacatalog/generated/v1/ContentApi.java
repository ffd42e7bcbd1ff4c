/*
 * Declares the data catalog's content endpoint as a Spring MVC contract: a GET on /content that
 * answers with a CatalogContent serialized as JSON. A controller that implements this interface
 * supplies getContent and picks up the mapping from it. The Swagger annotations only feed the
 * generated API description.
 */
package com.tordarel.server.api.datacatalog.generated.v1;

import com.tordarel.server.api.datacatalog.generated.v1.model.CatalogContent;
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

/**
 * Each documented response names its media type and body schema: a CatalogContent on 200 and an
 * ApiError on 400, 403 and 404, with HTTP basic authentication as the documented scheme. These
 * annotations describe the API but do not enforce it. The status a caller actually gets comes from
 * the ResponseEntity the implementation returns, or from how its exceptions are mapped. Because of
 * produces, the mapping only matches requests that accept application/json.
 */
@Validated
@Tag(name = "/content", description = "Content of the data catalog")
public interface ContentApi {

    /**
     * GET /content : Get the content of the data catalog
     */
    @Operation(
        operationId = "getContent",
        summary = "Get the content of the data catalog",
        description = "Get the content of the data catalog",
        tags = { "/content" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = CatalogContent.class))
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
        value = "/content",
        produces = { "application/json" }
    )
    ResponseEntity<CatalogContent> getContent();

}
