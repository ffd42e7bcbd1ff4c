/*
 * Declares the HTTP contract for listing users as a Spring MVC interface whose single method maps
 * GET /users to a handler that returns a UserCollection as JSON. An implementing controller
 * supplies the body, and Spring binds the optional includeDisabled query parameter before the
 * call. When that parameter is absent, the declared default "false" is converted, so the handler
 * receives Boolean.FALSE rather than null. The Swagger annotations describe a 200 response
 * carrying UserCollection, 400, 403 and 404 responses carrying ApiError, and an HTTP basic
 * security scheme named httpBasicAuth.
 */
package com.tordarel.server.api.rest.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.rest.generated.v1.model.UserCollection;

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
@Tag(name = "/users", description = "Users")
public interface UsersApi {

    /**
     * GET /users : List users
     */
    @Operation(
        operationId = "getAllUsers",
        summary = "List users",
        description = "List users",
        tags = { "/users" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = UserCollection.class))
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
        value = "/users",
        produces = { "application/json" }
    )
    ResponseEntity<UserCollection> getAllUsers(@Parameter(name = "includeDisabled", description = "Include disabled users", in = ParameterIn.QUERY) @Valid @RequestParam(value = "includeDisabled", required = false, defaultValue = "false") Boolean includeDisabled);

}
