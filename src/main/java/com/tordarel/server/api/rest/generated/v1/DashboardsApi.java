/*
 * Declares the HTTP contract for dashboards and the monitors nested under them as a Spring MVC
 * interface. Each abstract method binds one HTTP method and path, and a controller class that
 * implements the interface supplies the behaviour while inheriting these mappings. On each call,
 * Spring converts path segments to Long, deserializes and validates any JSON body, then hands both
 * to the implementation. The implementation builds the ResponseEntity and so picks the actual
 * status. Monitor operations live under /dashboards/{dashboardId}/monitors and always take the
 * dashboard id before the monitor id. The Swagger annotations only feed the generated OpenAPI
 * document and change no runtime behaviour.
 */
package com.tordarel.server.api.rest.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.rest.generated.v1.model.Dashboard;
import com.tordarel.server.api.rest.generated.v1.model.DashboardCollection;
import com.tordarel.server.api.rest.generated.v1.model.Monitor;
import com.tordarel.server.api.rest.generated.v1.model.MonitorCollection;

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
@Tag(name = "/dashboards", description = "Operations dashboards and their monitors")
public interface DashboardsApi {

    /**
     * POST /dashboards/{dashboardId}/copy : Copy a dashboard
     */
    @Operation(
        operationId = "copyDashboard",
        summary = "Copy a dashboard",
        description = "Copy a dashboard",
        tags = { "/dashboards" },
        responses = {
            @ApiResponse(responseCode = "201", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Dashboard.class))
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
        value = "/dashboards/{dashboardId}/copy",
        produces = { "application/json" }
    )
    ResponseEntity<Dashboard> copyDashboard(@Parameter(name = "dashboardId", description = "ID of a dashboard", required = true, in = ParameterIn.PATH) @PathVariable("dashboardId") Long dashboardId);

    /**
     * POST /dashboards : Create a dashboard
     */
    @Operation(
        operationId = "createDashboard",
        summary = "Create a dashboard",
        description = "Create a dashboard",
        tags = { "/dashboards" },
        responses = {
            @ApiResponse(responseCode = "201", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Dashboard.class))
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
        value = "/dashboards",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<Dashboard> createDashboard(@Parameter(name = "Dashboard", description = "Dashboard", required = true) @Valid @RequestBody Dashboard dashboard);

    /**
     * DELETE /dashboards/{dashboardId} : Delete a dashboard
     */
    @Operation(
        operationId = "deleteDashboard",
        summary = "Delete a dashboard",
        description = "Delete a dashboard",
        tags = { "/dashboards" },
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
        value = "/dashboards/{dashboardId}"
    )
    ResponseEntity<Void> deleteDashboard(@Parameter(name = "dashboardId", description = "ID of a dashboard", required = true, in = ParameterIn.PATH) @PathVariable("dashboardId") Long dashboardId);

    /**
     * GET /dashboards/{dashboardId} : Get a dashboard
     */
    @Operation(
        operationId = "getDashboard",
        summary = "Get a dashboard",
        description = "Get a dashboard",
        tags = { "/dashboards" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Dashboard.class))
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
        value = "/dashboards/{dashboardId}",
        produces = { "application/json" }
    )
    ResponseEntity<Dashboard> getDashboard(@Parameter(name = "dashboardId", description = "ID of a dashboard", required = true, in = ParameterIn.PATH) @PathVariable("dashboardId") Long dashboardId);

    /**
     * GET /dashboards : List dashboards
     */
    @Operation(
        operationId = "getAllDashboards",
        summary = "List dashboards",
        description = "List dashboards",
        tags = { "/dashboards" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DashboardCollection.class))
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
        value = "/dashboards",
        produces = { "application/json" }
    )
    ResponseEntity<DashboardCollection> getAllDashboards();

    /**
     * POST /dashboards/{dashboardId}/monitors : Create a monitor
     */
    @Operation(
        operationId = "createMonitor",
        summary = "Create a monitor",
        description = "Create a monitor",
        tags = { "/dashboards" },
        responses = {
            @ApiResponse(responseCode = "201", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Monitor.class))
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
        value = "/dashboards/{dashboardId}/monitors",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<Monitor> createMonitor(@Parameter(name = "dashboardId", description = "ID of a dashboard", required = true, in = ParameterIn.PATH) @PathVariable("dashboardId") Long dashboardId,
            @Parameter(name = "Monitor", description = "Monitor", required = true) @Valid @RequestBody Monitor monitor);

    /**
     * GET /dashboards/{dashboardId}/monitors/{monitorId} : Get a monitor
     */
    @Operation(
        operationId = "getMonitor",
        summary = "Get a monitor",
        description = "Get a monitor",
        tags = { "/dashboards" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Monitor.class))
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
        value = "/dashboards/{dashboardId}/monitors/{monitorId}",
        produces = { "application/json" }
    )
    ResponseEntity<Monitor> getMonitor(@Parameter(name = "dashboardId", description = "ID of a dashboard", required = true, in = ParameterIn.PATH) @PathVariable("dashboardId") Long dashboardId,
            @Parameter(name = "monitorId", description = "ID of a monitor", required = true, in = ParameterIn.PATH) @PathVariable("monitorId") Long monitorId);

    /**
     * PUT /dashboards/{dashboardId} : Update a dashboard
     */
    @Operation(
        operationId = "updateDashboard",
        summary = "Update a dashboard",
        description = "Update a dashboard",
        tags = { "/dashboards" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Dashboard.class))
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
        value = "/dashboards/{dashboardId}",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<Dashboard> updateDashboard(@Parameter(name = "dashboardId", description = "ID of a dashboard", required = true, in = ParameterIn.PATH) @PathVariable("dashboardId") Long dashboardId,
            @Parameter(name = "Dashboard", description = "Dashboard", required = true) @Valid @RequestBody Dashboard dashboard);

    /**
     * PUT /dashboards/{dashboardId}/monitors/{monitorId} : Update a monitor
     */
    @Operation(
        operationId = "updateMonitor",
        summary = "Update a monitor",
        description = "Update a monitor",
        tags = { "/dashboards" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Monitor.class))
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
        value = "/dashboards/{dashboardId}/monitors/{monitorId}",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<Monitor> updateMonitor(@Parameter(name = "dashboardId", description = "ID of a dashboard", required = true, in = ParameterIn.PATH) @PathVariable("dashboardId") Long dashboardId,
            @Parameter(name = "monitorId", description = "ID of a monitor", required = true, in = ParameterIn.PATH) @PathVariable("monitorId") Long monitorId,
            @Parameter(name = "Monitor", description = "Monitor", required = true) @Valid @RequestBody Monitor monitor);

    /**
     * DELETE /dashboards/{dashboardId}/monitors/{monitorId} : Delete a monitor
     */
    @Operation(
        operationId = "deleteMonitor",
        summary = "Delete a monitor",
        description = "Delete a monitor",
        tags = { "/dashboards" },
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
        value = "/dashboards/{dashboardId}/monitors/{monitorId}"
    )
    ResponseEntity<Void> deleteMonitor(@Parameter(name = "dashboardId", description = "ID of a dashboard", required = true, in = ParameterIn.PATH) @PathVariable("dashboardId") Long dashboardId,
            @Parameter(name = "monitorId", description = "ID of a monitor", required = true, in = ParameterIn.PATH) @PathVariable("monitorId") Long monitorId);

    /**
     * GET /dashboards/{dashboardId}/monitors : List monitors of a dashboard
     */
    @Operation(
        operationId = "getAllMonitors",
        summary = "List monitors of a dashboard",
        description = "List monitors of a dashboard",
        tags = { "/dashboards" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = MonitorCollection.class))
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
        value = "/dashboards/{dashboardId}/monitors",
        produces = { "application/json" }
    )
    ResponseEntity<MonitorCollection> getAllMonitors(@Parameter(name = "dashboardId", description = "ID of a dashboard", required = true, in = ParameterIn.PATH) @PathVariable("dashboardId") Long dashboardId);

}
