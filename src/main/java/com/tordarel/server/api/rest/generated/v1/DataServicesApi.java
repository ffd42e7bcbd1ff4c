/*
 * Declares the HTTP contract for data services as a Spring MVC interface that a controller class
 * implements, inheriting each method's path and HTTP method. It offers listing and lookup by id,
 * plus action endpoints reached by POST to sub-paths of /data-services/{dataServiceId}. These
 * actions switch the service or its data app on or off and reset its status. None of the actions
 * takes a request body: the path id alone selects the target, and the implementation decides what
 * the returned DataService holds and which status it sends. There is no create or delete
 * operation. The Swagger annotations only describe the API for the generated OpenAPI document.
 */
package com.tordarel.server.api.rest.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.rest.generated.v1.model.DataService;
import com.tordarel.server.api.rest.generated.v1.model.DataServiceCollection;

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

/**
 * The documented responses follow one pattern. Lookups and actions answer 200 with a DataService,
 * the listing answers 200 with a DataServiceCollection, and every operation lists 400, 403 and 404
 * with an ApiError body. These are descriptions only, so the implementation must produce matching
 * statuses itself. No operation declares consumes, so the request Content-Type is not restricted.
 * Each declares produces application/json, so a request whose Accept header excludes JSON is
 * refused with 406. A dataServiceId segment that cannot be converted to Long is rejected with a
 * 400 by Spring's default handling before any method runs.
 */
@Validated
@Tag(name = "/data-services", description = "Data service endpoints")
public interface DataServicesApi {

    /**
     * GET /data-services : List data services
     */
    @Operation(
        operationId = "getAllDataServices",
        summary = "List data services",
        description = "List data services",
        tags = { "/data-services" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DataServiceCollection.class))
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
        value = "/data-services",
        produces = { "application/json" }
    )
    ResponseEntity<DataServiceCollection> getAllDataServices();

    /**
     * GET /data-services/{dataServiceId} : Get a data service
     */
    @Operation(
        operationId = "getDataService",
        summary = "Get a data service",
        description = "Get a data service",
        tags = { "/data-services" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DataService.class))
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
        value = "/data-services/{dataServiceId}",
        produces = { "application/json" }
    )
    ResponseEntity<DataService> getDataService(@Parameter(name = "dataServiceId", description = "ID of a data service", required = true, in = ParameterIn.PATH) @PathVariable("dataServiceId") Long dataServiceId);

    /**
     * POST /data-services/{dataServiceId}/enable : Enable a data service
     */
    @Operation(
        operationId = "enableDataService",
        summary = "Enable a data service",
        description = "Enable a data service",
        tags = { "/data-services" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DataService.class))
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
        value = "/data-services/{dataServiceId}/enable",
        produces = { "application/json" }
    )
    ResponseEntity<DataService> enableDataService(@Parameter(name = "dataServiceId", description = "ID of a data service", required = true, in = ParameterIn.PATH) @PathVariable("dataServiceId") Long dataServiceId);

    /**
     * POST /data-services/{dataServiceId}/disable : Disable a data service
     */
    @Operation(
        operationId = "disableDataService",
        summary = "Disable a data service",
        description = "Disable a data service",
        tags = { "/data-services" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DataService.class))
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
        value = "/data-services/{dataServiceId}/disable",
        produces = { "application/json" }
    )
    ResponseEntity<DataService> disableDataService(@Parameter(name = "dataServiceId", description = "ID of a data service", required = true, in = ParameterIn.PATH) @PathVariable("dataServiceId") Long dataServiceId);

    /**
     * POST /data-services/{dataServiceId}/data-app/enable : Enable the data app of a data service
     */
    @Operation(
        operationId = "enableDataApp",
        summary = "Enable the data app of a data service",
        description = "Enable the data app of a data service",
        tags = { "/data-services" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DataService.class))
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
        value = "/data-services/{dataServiceId}/data-app/enable",
        produces = { "application/json" }
    )
    ResponseEntity<DataService> enableDataApp(@Parameter(name = "dataServiceId", description = "ID of a data service", required = true, in = ParameterIn.PATH) @PathVariable("dataServiceId") Long dataServiceId);

    /**
     * POST /data-services/{dataServiceId}/data-app/disable : Disable the data app of a data service
     */
    @Operation(
        operationId = "disableDataApp",
        summary = "Disable the data app of a data service",
        description = "Disable the data app of a data service",
        tags = { "/data-services" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DataService.class))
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
        value = "/data-services/{dataServiceId}/data-app/disable",
        produces = { "application/json" }
    )
    ResponseEntity<DataService> disableDataApp(@Parameter(name = "dataServiceId", description = "ID of a data service", required = true, in = ParameterIn.PATH) @PathVariable("dataServiceId") Long dataServiceId);

    /**
     * POST /data-services/{dataServiceId}/reset-status : Reset the status of a data service
     */
    @Operation(
        operationId = "resetDataServiceStatus",
        summary = "Reset the status of a data service",
        description = "Reset the status of a data service",
        tags = { "/data-services" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DataService.class))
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
        value = "/data-services/{dataServiceId}/reset-status",
        produces = { "application/json" }
    )
    ResponseEntity<DataService> resetDataServiceStatus(@Parameter(name = "dataServiceId", description = "ID of a data service", required = true, in = ParameterIn.PATH) @PathVariable("dataServiceId") Long dataServiceId);

}
