/*
 * Declares the HTTP contract for sandboxes, which are addressed by a String code in the path, as
 * Spring MVC mappings with OpenAPI annotations. A sandbox can be listed, fetched, created from a
 * JSON body (documented as 201), deleted (documented as 204 with no body), resumed and suspended.
 * Its file content is exchanged as a ZIP on one path, where the HTTP method chooses the action:
 * GET downloads, PUT replaces and POST adds. Its configuration is exported as XML with GET and
 * imported as a multipart upload with POST on another shared path. Every optional Boolean query
 * flag defaults to false when the client omits it.
 */
package com.tordarel.server.api.rest.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.rest.generated.v1.model.ImportResult;
import com.tordarel.server.api.rest.generated.v1.model.Sandbox;
import com.tordarel.server.api.rest.generated.v1.model.SandboxCollection;
import com.tordarel.server.api.rest.generated.v1.model.SandboxUploadResult;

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

@Validated
@Tag(name = "/sandboxes", description = "Sandboxes")
public interface SandboxesApi {

    /**
     * GET /sandboxes : List sandboxes
     */
    @Operation(
        operationId = "getAllSandboxes",
        summary = "List sandboxes",
        description = "List sandboxes",
        tags = { "/sandboxes" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = SandboxCollection.class))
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
        value = "/sandboxes",
        produces = { "application/json" }
    )
    ResponseEntity<SandboxCollection> getAllSandboxes();

    /**
     * GET /sandboxes/{sandboxCode} : Get a sandbox
     */
    @Operation(
        operationId = "getSandbox",
        summary = "Get a sandbox",
        description = "Get a sandbox",
        tags = { "/sandboxes" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Sandbox.class))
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
        value = "/sandboxes/{sandboxCode}",
        produces = { "application/json" }
    )
    ResponseEntity<Sandbox> getSandbox(@Parameter(name = "sandboxCode", description = "Code of a sandbox", required = true, in = ParameterIn.PATH) @PathVariable("sandboxCode") String sandboxCode);

    /**
     * POST /sandboxes : Create a sandbox
     */
    @Operation(
        operationId = "createSandbox",
        summary = "Create a sandbox",
        description = "Create a sandbox",
        tags = { "/sandboxes" },
        responses = {
            @ApiResponse(responseCode = "201", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Sandbox.class))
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
        value = "/sandboxes",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<Sandbox> createSandbox(@Parameter(name = "Sandbox", description = "Sandbox", required = true) @Valid @RequestBody Sandbox sandbox,
            @Parameter(name = "ignoreMissing", description = "Create the sandbox even if its root directory does not exist", in = ParameterIn.QUERY) @Valid @RequestParam(value = "ignoreMissing", required = false, defaultValue = "false") Boolean ignoreMissing);

    /**
     * DELETE /sandboxes/{sandboxCode} : Delete a sandbox
     */
    @Operation(
        operationId = "deleteSandbox",
        summary = "Delete a sandbox",
        description = "Delete a sandbox",
        tags = { "/sandboxes" },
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
        value = "/sandboxes/{sandboxCode}"
    )
    ResponseEntity<Void> deleteSandbox(@Parameter(name = "sandboxCode", description = "Code of a sandbox", required = true, in = ParameterIn.PATH) @PathVariable("sandboxCode") String sandboxCode,
            @Parameter(name = "purge", description = "Delete the content of the sandbox too", in = ParameterIn.QUERY) @Valid @RequestParam(value = "purge", required = false, defaultValue = "false") Boolean purge);

    /**
     * POST /sandboxes/{sandboxCode}/resume : Resume a sandbox
     */
    @Operation(
        operationId = "resumeSandbox",
        summary = "Resume a sandbox",
        description = "Resume a sandbox",
        tags = { "/sandboxes" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Sandbox.class))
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
        value = "/sandboxes/{sandboxCode}/resume",
        produces = { "application/json" }
    )
    ResponseEntity<Sandbox> resumeSandbox(@Parameter(name = "sandboxCode", description = "Code of a sandbox", required = true, in = ParameterIn.PATH) @PathVariable("sandboxCode") String sandboxCode);

    /**
     * POST /sandboxes/{sandboxCode}/suspend : Suspend a sandbox
     */
    @Operation(
        operationId = "suspendSandbox",
        summary = "Suspend a sandbox",
        description = "Suspend a sandbox",
        tags = { "/sandboxes" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Sandbox.class))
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
        value = "/sandboxes/{sandboxCode}/suspend",
        produces = { "application/json" }
    )
    ResponseEntity<Sandbox> suspendSandbox(@Parameter(name = "sandboxCode", description = "Code of a sandbox", required = true, in = ParameterIn.PATH) @PathVariable("sandboxCode") String sandboxCode,
            @Parameter(name = "immediate", description = "Suspend at once, aborting running jobs", in = ParameterIn.QUERY) @Valid @RequestParam(value = "immediate", required = false, defaultValue = "false") Boolean immediate);

    /**
     * GET /sandboxes/{sandboxCode}/zip : Download the content of a sandbox
     */
    @Operation(
        operationId = "downloadSandboxContent",
        summary = "Download the content of a sandbox",
        description = "Download the content of a sandbox",
        tags = { "/sandboxes" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/zip", schema = @Schema(implementation = org.springframework.core.io.Resource.class))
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
        value = "/sandboxes/{sandboxCode}/zip",
        produces = { "application/zip" }
    )
    ResponseEntity<InputStreamResource> downloadSandboxContent(@Parameter(name = "sandboxCode", description = "Code of a sandbox", required = true, in = ParameterIn.PATH) @PathVariable("sandboxCode") String sandboxCode);

    /**
     * PUT /sandboxes/{sandboxCode}/zip : Replace the content of a sandbox with a ZIP file
     */
    @Operation(
        operationId = "replaceSandboxContent",
        summary = "Replace the content of a sandbox with a ZIP file",
        description = "Replace the content of a sandbox with a ZIP file",
        tags = { "/sandboxes" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = SandboxUploadResult.class))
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
        value = "/sandboxes/{sandboxCode}/zip",
        produces = { "application/json" },
        consumes = { "multipart/form-data" }
    )
    ResponseEntity<SandboxUploadResult> replaceSandboxContent(@Parameter(name = "sandboxCode", description = "Code of a sandbox", required = true, in = ParameterIn.PATH) @PathVariable("sandboxCode") String sandboxCode,
            @Parameter(name = "file", description = "Uploaded file") @RequestPart(value = "file", required = true) InputStreamResource file);

    /**
     * POST /sandboxes/{sandboxCode}/zip : Add the content of a ZIP file to a sandbox
     */
    @Operation(
        operationId = "updateSandboxContent",
        summary = "Add the content of a ZIP file to a sandbox",
        description = "Add the content of a ZIP file to a sandbox",
        tags = { "/sandboxes" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = SandboxUploadResult.class))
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
        value = "/sandboxes/{sandboxCode}/zip",
        produces = { "application/json" },
        consumes = { "multipart/form-data" }
    )
    ResponseEntity<SandboxUploadResult> updateSandboxContent(@Parameter(name = "sandboxCode", description = "Code of a sandbox", required = true, in = ParameterIn.PATH) @PathVariable("sandboxCode") String sandboxCode,
            @Parameter(name = "file", description = "Uploaded file") @RequestPart(value = "file", required = true) InputStreamResource file);

    /**
     * GET /sandboxes/{sandboxCode}/configuration : Export the configuration of a sandbox
     */
    @Operation(
        operationId = "exportSandboxConfiguration",
        summary = "Export the configuration of a sandbox",
        description = "Export the configuration of a sandbox",
        tags = { "/sandboxes" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/xml", schema = @Schema(implementation = org.springframework.core.io.Resource.class))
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
        value = "/sandboxes/{sandboxCode}/configuration",
        produces = { "application/xml" }
    )
    ResponseEntity<InputStreamResource> exportSandboxConfiguration(@Parameter(name = "sandboxCode", description = "Code of a sandbox", required = true, in = ParameterIn.PATH) @PathVariable("sandboxCode") String sandboxCode);

    /**
     * POST /sandboxes/{sandboxCode}/configuration : Import the configuration of a sandbox
     */
    @Operation(
        operationId = "importSandboxConfiguration",
        summary = "Import the configuration of a sandbox",
        description = "Import the configuration of a sandbox",
        tags = { "/sandboxes" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ImportResult.class))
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
        value = "/sandboxes/{sandboxCode}/configuration",
        produces = { "application/json" },
        consumes = { "multipart/form-data" }
    )
    ResponseEntity<ImportResult> importSandboxConfiguration(@Parameter(name = "sandboxCode", description = "Code of a sandbox", required = true, in = ParameterIn.PATH) @PathVariable("sandboxCode") String sandboxCode,
            @Parameter(name = "file", description = "Uploaded file") @RequestPart(value = "file", required = true) InputStreamResource file,
            @Parameter(name = "overwrite", description = "overwrite", in = ParameterIn.QUERY) @Valid @RequestParam(value = "overwrite", required = false, defaultValue = "false") Boolean overwrite,
            @Parameter(name = "ignoreSandboxOverrides", description = "ignoreSandboxOverrides", in = ParameterIn.QUERY) @Valid @RequestParam(value = "ignoreSandboxOverrides", required = false, defaultValue = "false") Boolean ignoreSandboxOverrides);

}
