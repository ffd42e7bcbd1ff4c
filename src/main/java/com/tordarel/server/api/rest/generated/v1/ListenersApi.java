/*
 * Declares the HTTP contract for event listeners as Spring MVC request mappings with OpenAPI
 * annotations. An implementing controller supplies the behaviour, and Spring routes each request
 * to the matching method. GET on the collection path returns a ListenerCollection. GET on a single
 * listener returns a Listener. Three POST actions (enable, disable, reset-status) each return the
 * affected Listener as JSON. Every operation documents 400, 403 and 404 responses with an ApiError
 * body and names the httpBasicAuth security scheme. The listener is addressed by a Long path
 * variable, so a path segment that is not a number fails type conversion before any implementation
 * code runs.
 */
package com.tordarel.server.api.rest.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.rest.generated.v1.model.Listener;
import com.tordarel.server.api.rest.generated.v1.model.ListenerCollection;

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
@Tag(name = "/listeners", description = "Event listeners")
public interface ListenersApi {

    /**
     * GET /listeners : List event listeners
     */
    @Operation(
        operationId = "getAllListeners",
        summary = "List event listeners",
        description = "List event listeners",
        tags = { "/listeners" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ListenerCollection.class))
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
        value = "/listeners",
        produces = { "application/json" }
    )
    ResponseEntity<ListenerCollection> getAllListeners();

    /**
     * GET /listeners/{listenerId} : Get an event listener
     */
    @Operation(
        operationId = "getListener",
        summary = "Get an event listener",
        description = "Get an event listener",
        tags = { "/listeners" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Listener.class))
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
        value = "/listeners/{listenerId}",
        produces = { "application/json" }
    )
    ResponseEntity<Listener> getListener(@Parameter(name = "listenerId", description = "ID of an event listener", required = true, in = ParameterIn.PATH) @PathVariable("listenerId") Long listenerId);

    /**
     * POST /listeners/{listenerId}/enable : Enable an event listener
     */
    @Operation(
        operationId = "enableListener",
        summary = "Enable an event listener",
        description = "Enable an event listener",
        tags = { "/listeners" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Listener.class))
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
        value = "/listeners/{listenerId}/enable",
        produces = { "application/json" }
    )
    ResponseEntity<Listener> enableListener(@Parameter(name = "listenerId", description = "ID of an event listener", required = true, in = ParameterIn.PATH) @PathVariable("listenerId") Long listenerId);

    /**
     * POST /listeners/{listenerId}/disable : Disable an event listener
     */
    @Operation(
        operationId = "disableListener",
        summary = "Disable an event listener",
        description = "Disable an event listener",
        tags = { "/listeners" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Listener.class))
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
        value = "/listeners/{listenerId}/disable",
        produces = { "application/json" }
    )
    ResponseEntity<Listener> disableListener(@Parameter(name = "listenerId", description = "ID of an event listener", required = true, in = ParameterIn.PATH) @PathVariable("listenerId") Long listenerId);

    /**
     * POST /listeners/{listenerId}/reset-status : Reset the status of an event listener
     */
    @Operation(
        operationId = "resetListenerStatus",
        summary = "Reset the status of an event listener",
        description = "Reset the status of an event listener",
        tags = { "/listeners" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Listener.class))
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
        value = "/listeners/{listenerId}/reset-status",
        produces = { "application/json" }
    )
    ResponseEntity<Listener> resetListenerStatus(@Parameter(name = "listenerId", description = "ID of an event listener", required = true, in = ParameterIn.PATH) @PathVariable("listenerId") Long listenerId);

}
