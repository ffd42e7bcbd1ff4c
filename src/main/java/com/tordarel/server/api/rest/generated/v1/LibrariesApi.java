/*
 * Declares the HTTP contract for managing libraries, each addressed by a string libraryCode in the
 * path. The routes list and fetch libraries, enable, disable, update, delete and upload them, run
 * a library's initialization job, and create or trigger its health-check schedule. Spring MVC
 * binds path, query, multipart and JSON values into the abstract methods, while the Swagger
 * annotations publish the same routes; an implementing controller supplies the behavior, and no
 * state is shared. Each operation documents 400, 403 and 404 errors with an ApiError body, plus an
 * httpBasicAuth requirement.
 */
package com.tordarel.server.api.rest.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.rest.generated.v1.model.Execution;
import com.tordarel.server.api.rest.generated.v1.model.Library;
import com.tordarel.server.api.rest.generated.v1.model.LibraryCollection;
import com.tordarel.server.api.rest.generated.v1.model.Schedule;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.validation.Valid;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;

/**
 * Return types follow the documented statuses. deleteLibrary and runHealthCheckSchedule return
 * ResponseEntity<Void> for a bodiless 204, createHealthCheckSchedule and uploadLibrary answer 201,
 * and initializeLibrary returns the Execution of the started job. uploadLibrary requires a
 * multipart 'file' part; libraryCode (the library to replace) and newCode are null when absent.
 * overwrite and force default to false and enable to true, so an upload ends up enabled unless
 * enable=false is sent. runHealthCheckSchedule waits only when wait=true. updateLibrary validates
 * its JSON Library body before the implementation runs.
 */
@Validated
@Tag(name = "/libraries", description = "Libraries")
public interface LibrariesApi {

    /**
     * POST /libraries/{libraryCode}/health-check : Create the health check schedule of a library
     */
    @Operation(
        operationId = "createHealthCheckSchedule",
        summary = "Create the health check schedule of a library",
        description = "Create the health check schedule of a library",
        tags = { "/libraries" },
        responses = {
            @ApiResponse(responseCode = "201", description = "Success", content = {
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
        value = "/libraries/{libraryCode}/health-check",
        produces = { "application/json" }
    )
    ResponseEntity<Schedule> createHealthCheckSchedule(@Parameter(name = "libraryCode", description = "Code of a library", required = true, in = ParameterIn.PATH) @PathVariable("libraryCode") String libraryCode);

    /**
     * DELETE /libraries/{libraryCode} : Delete a library
     */
    @Operation(
        operationId = "deleteLibrary",
        summary = "Delete a library",
        description = "Delete a library",
        tags = { "/libraries" },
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
        value = "/libraries/{libraryCode}"
    )
    ResponseEntity<Void> deleteLibrary(@Parameter(name = "libraryCode", description = "Code of a library", required = true, in = ParameterIn.PATH) @PathVariable("libraryCode") String libraryCode);

    /**
     * POST /libraries/{libraryCode}/disable : Disable a library
     */
    @Operation(
        operationId = "disableLibrary",
        summary = "Disable a library",
        description = "Disable a library",
        tags = { "/libraries" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Library.class))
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
        value = "/libraries/{libraryCode}/disable",
        produces = { "application/json" }
    )
    ResponseEntity<Library> disableLibrary(@Parameter(name = "libraryCode", description = "Code of a library", required = true, in = ParameterIn.PATH) @PathVariable("libraryCode") String libraryCode);

    /**
     * POST /libraries/{libraryCode}/enable : Enable a library
     */
    @Operation(
        operationId = "enableLibrary",
        summary = "Enable a library",
        description = "Enable a library",
        tags = { "/libraries" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Library.class))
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
        value = "/libraries/{libraryCode}/enable",
        produces = { "application/json" }
    )
    ResponseEntity<Library> enableLibrary(@Parameter(name = "libraryCode", description = "Code of a library", required = true, in = ParameterIn.PATH) @PathVariable("libraryCode") String libraryCode);

    /**
     * GET /libraries : List libraries
     */
    @Operation(
        operationId = "getAllLibraries",
        summary = "List libraries",
        description = "List libraries",
        tags = { "/libraries" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = LibraryCollection.class))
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
        value = "/libraries",
        produces = { "application/json" }
    )
    ResponseEntity<LibraryCollection> getAllLibraries();

    /**
     * GET /libraries/{libraryCode} : Get a library
     */
    @Operation(
        operationId = "getLibrary",
        summary = "Get a library",
        description = "Get a library",
        tags = { "/libraries" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Library.class))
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
        value = "/libraries/{libraryCode}",
        produces = { "application/json" }
    )
    ResponseEntity<Library> getLibrary(@Parameter(name = "libraryCode", description = "Code of a library", required = true, in = ParameterIn.PATH) @PathVariable("libraryCode") String libraryCode);

    /**
     * POST /libraries/{libraryCode}/initialize : Run the initialization job of a library
     */
    @Operation(
        operationId = "initializeLibrary",
        summary = "Run the initialization job of a library",
        description = "Run the initialization job of a library",
        tags = { "/libraries" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Execution.class))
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
        value = "/libraries/{libraryCode}/initialize",
        produces = { "application/json" }
    )
    ResponseEntity<Execution> initializeLibrary(@Parameter(name = "libraryCode", description = "Code of a library", required = true, in = ParameterIn.PATH) @PathVariable("libraryCode") String libraryCode);

    /**
     * POST /libraries/{libraryCode}/health-check/run : Run the health check of a library
     */
    @Operation(
        operationId = "runHealthCheckSchedule",
        summary = "Run the health check of a library",
        description = "Run the health check of a library",
        tags = { "/libraries" },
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
        value = "/libraries/{libraryCode}/health-check/run"
    )
    ResponseEntity<Void> runHealthCheckSchedule(@Parameter(name = "libraryCode", description = "Code of a library", required = true, in = ParameterIn.PATH) @PathVariable("libraryCode") String libraryCode,
            @Parameter(name = "wait", description = "Wait until the health check finishes", in = ParameterIn.QUERY) @Valid @RequestParam(value = "wait", required = false, defaultValue = "false") Boolean wait);

    /**
     * POST /libraries/upload : Upload a library
     */
    @Operation(
        operationId = "uploadLibrary",
        summary = "Upload a library",
        description = "Upload a library",
        tags = { "/libraries" },
        responses = {
            @ApiResponse(responseCode = "201", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Library.class))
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
        value = "/libraries/upload",
        produces = { "application/json" },
        consumes = { "multipart/form-data" }
    )
    ResponseEntity<Library> uploadLibrary(@Parameter(name = "file", description = "Uploaded file") @RequestPart(value = "file", required = true) InputStreamResource file,
            @Parameter(name = "libraryCode", description = "Code of the library to replace", in = ParameterIn.QUERY) @Valid @RequestParam(value = "libraryCode", required = false) String libraryCode,
            @Parameter(name = "newCode", description = "Code of the new library", in = ParameterIn.QUERY) @Valid @RequestParam(value = "newCode", required = false) String newCode,
            @Parameter(name = "overwrite", description = "overwrite", in = ParameterIn.QUERY) @Valid @RequestParam(value = "overwrite", required = false, defaultValue = "false") Boolean overwrite,
            @Parameter(name = "enable", description = "enable", in = ParameterIn.QUERY) @Valid @RequestParam(value = "enable", required = false, defaultValue = "true") Boolean enable,
            @Parameter(name = "force", description = "force", in = ParameterIn.QUERY) @Valid @RequestParam(value = "force", required = false, defaultValue = "false") Boolean force);

    /**
     * PUT /libraries/{libraryCode} : Update a library
     */
    @Operation(
        operationId = "updateLibrary",
        summary = "Update a library",
        description = "Update a library",
        tags = { "/libraries" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Library.class))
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
        value = "/libraries/{libraryCode}",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<Library> updateLibrary(@Parameter(name = "libraryCode", description = "Code of a library", required = true, in = ParameterIn.PATH) @PathVariable("libraryCode") String libraryCode,
            @Parameter(name = "Library", description = "Library", required = true) @Valid @RequestBody Library library);

}
