/*
 * Declares the REST contract for schedules as a Spring MVC interface. Its annotations carry both
 * the request mappings and the OpenAPI description, and a controller implementing it supplies the
 * behaviour. One list call returns a ScheduleCollection. Five calls address one schedule through
 * the numeric scheduleId path segment: they read, enable, disable, reset the status of, or delete
 * it. Enable, disable and reset-status are POSTs to sub-paths of the schedule that take no request
 * body and answer with a Schedule as JSON. Delete is the only call with no produces list and a
 * Void body, matching the 204 it documents.
 */
package com.tordarel.server.api.rest.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.rest.generated.v1.model.Schedule;
import com.tordarel.server.api.rest.generated.v1.model.ScheduleCollection;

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
@Tag(name = "/schedules", description = "Schedules")
public interface SchedulesApi {

    /**
     * GET /schedules : List schedules
     */
    @Operation(
        operationId = "getAllSchedules",
        summary = "List schedules",
        description = "List schedules",
        tags = { "/schedules" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ScheduleCollection.class))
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
        value = "/schedules",
        produces = { "application/json" }
    )
    ResponseEntity<ScheduleCollection> getAllSchedules();

    /**
     * GET /schedules/{scheduleId} : Get a schedule
     */
    @Operation(
        operationId = "getSchedule",
        summary = "Get a schedule",
        description = "Get a schedule",
        tags = { "/schedules" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Schedule.class))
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
        value = "/schedules/{scheduleId}",
        produces = { "application/json" }
    )
    ResponseEntity<Schedule> getSchedule(@Parameter(name = "scheduleId", description = "ID of a schedule", required = true, in = ParameterIn.PATH) @PathVariable("scheduleId") Long scheduleId);

    /**
     * POST /schedules/{scheduleId}/enable : Enable a schedule
     */
    @Operation(
        operationId = "enableSchedule",
        summary = "Enable a schedule",
        description = "Enable a schedule",
        tags = { "/schedules" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Schedule.class))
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
        value = "/schedules/{scheduleId}/enable",
        produces = { "application/json" }
    )
    ResponseEntity<Schedule> enableSchedule(@Parameter(name = "scheduleId", description = "ID of a schedule", required = true, in = ParameterIn.PATH) @PathVariable("scheduleId") Long scheduleId);

    /**
     * POST /schedules/{scheduleId}/disable : Disable a schedule
     */
    @Operation(
        operationId = "disableSchedule",
        summary = "Disable a schedule",
        description = "Disable a schedule",
        tags = { "/schedules" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Schedule.class))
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
        value = "/schedules/{scheduleId}/disable",
        produces = { "application/json" }
    )
    ResponseEntity<Schedule> disableSchedule(@Parameter(name = "scheduleId", description = "ID of a schedule", required = true, in = ParameterIn.PATH) @PathVariable("scheduleId") Long scheduleId);

    /**
     * POST /schedules/{scheduleId}/reset-status : Reset the status of a schedule
     */
    @Operation(
        operationId = "resetScheduleStatus",
        summary = "Reset the status of a schedule",
        description = "Reset the status of a schedule",
        tags = { "/schedules" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Schedule.class))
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
        value = "/schedules/{scheduleId}/reset-status",
        produces = { "application/json" }
    )
    ResponseEntity<Schedule> resetScheduleStatus(@Parameter(name = "scheduleId", description = "ID of a schedule", required = true, in = ParameterIn.PATH) @PathVariable("scheduleId") Long scheduleId);

    /**
     * DELETE /schedules/{scheduleId} : Delete a schedule
     */
    @Operation(
        operationId = "deleteSchedule",
        summary = "Delete a schedule",
        description = "Delete a schedule",
        tags = { "/schedules" },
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
        value = "/schedules/{scheduleId}"
    )
    ResponseEntity<Void> deleteSchedule(@Parameter(name = "scheduleId", description = "ID of a schedule", required = true, in = ParameterIn.PATH) @PathVariable("scheduleId") Long scheduleId);

}
