/*
 * Declares the REST contract for one server node as a Spring MVC interface, whose annotations
 * carry both the request mappings and the OpenAPI description while an implementing controller
 * supplies behaviour. The ten calls cover configuration export and import, node status, suspend
 * and resume, a lookup-cache reset, a worker restart, adding or replacing the license, and a
 * support-package download. Export and support-package calls stream their payload back as an
 * InputStreamResource with an XML or ZIP media type. Import and both license calls take the
 * uploaded bytes from a required multipart part named file. Status, suspend, resume and worker
 * restart answer with a ClusterNode, and the cache reset documents an empty 204.
 */
package com.tordarel.server.api.rest.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.rest.generated.v1.model.ClusterNode;
import com.tordarel.server.api.rest.generated.v1.model.ImportExportInclude;
import com.tordarel.server.api.rest.generated.v1.model.ImportResult;
import com.tordarel.server.api.rest.generated.v1.model.License;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.validation.Valid;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;

/**
 * Query parameter names here form the public contract and may differ from the Java names:
 * suspendServer reads the query key atOnce into the parameter immediate, so renaming the Java
 * parameter leaves the URL unchanged. Boolean flags carry string defaults that Spring converts, so
 * an omitted overwrite, ignoreObjectsInSandboxes, testConfiguration, atOnce, force or
 * includeServerConfiguration arrives as false and an omitted limitSize as true. The include lists
 * have no default, so they arrive as null when absent, and each entry must convert to an
 * ImportExportInclude value. PUT (replace) and POST (add) share /server/license and differ only by
 * method.
 */
@Validated
@Tag(name = "/server", description = "The server, its configuration and license")
public interface ServerApi {

    /**
     * GET /server/configuration : Export the server configuration
     */
    @Operation(
        operationId = "exportServerConfiguration",
        summary = "Export the server configuration",
        description = "Export the server configuration",
        tags = { "/server" },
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
        value = "/server/configuration",
        produces = { "application/xml" }
    )
    ResponseEntity<InputStreamResource> exportServerConfiguration(@Parameter(name = "include", description = "Parts of the configuration to export", in = ParameterIn.QUERY) @Valid @RequestParam(value = "include", required = false) List<ImportExportInclude> include);

    /**
     * POST /server/configuration : Import the server configuration
     */
    @Operation(
        operationId = "importServerConfiguration",
        summary = "Import the server configuration",
        description = "Import the server configuration",
        tags = { "/server" },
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
        value = "/server/configuration",
        produces = { "application/json" },
        consumes = { "multipart/form-data" }
    )
    ResponseEntity<ImportResult> importServerConfiguration(@Parameter(name = "file", description = "Uploaded file") @RequestPart(value = "file", required = true) InputStreamResource file,
            @Parameter(name = "overwrite", description = "overwrite", in = ParameterIn.QUERY) @Valid @RequestParam(value = "overwrite", required = false, defaultValue = "false") Boolean overwrite,
            @Parameter(name = "ignoreObjectsInSandboxes", description = "ignoreObjectsInSandboxes", in = ParameterIn.QUERY) @Valid @RequestParam(value = "ignoreObjectsInSandboxes", required = false, defaultValue = "false") Boolean ignoreObjectsInSandboxes,
            @Parameter(name = "testConfiguration", description = "testConfiguration", in = ParameterIn.QUERY) @Valid @RequestParam(value = "testConfiguration", required = false, defaultValue = "false") Boolean testConfiguration,
            @Parameter(name = "include", description = "Parts of the configuration to import", in = ParameterIn.QUERY) @Valid @RequestParam(value = "include", required = false) List<ImportExportInclude> include);

    /**
     * GET /server : Get the status of this server node
     */
    @Operation(
        operationId = "getServerStatus",
        summary = "Get the status of this server node",
        description = "Get the status of this server node",
        tags = { "/server" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ClusterNode.class))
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
        value = "/server",
        produces = { "application/json" }
    )
    ResponseEntity<ClusterNode> getServerStatus();

    /**
     * POST /server/suspend : Suspend this server node
     */
    @Operation(
        operationId = "suspendServer",
        summary = "Suspend this server node",
        description = "Suspend this server node",
        tags = { "/server" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ClusterNode.class))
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
        value = "/server/suspend",
        produces = { "application/json" }
    )
    ResponseEntity<ClusterNode> suspendServer(@Parameter(name = "atOnce", description = "atOnce", in = ParameterIn.QUERY) @Valid @RequestParam(value = "atOnce", required = false, defaultValue = "false") Boolean immediate);

    /**
     * POST /server/resume : Resume this server node
     */
    @Operation(
        operationId = "resumeServer",
        summary = "Resume this server node",
        description = "Resume this server node",
        tags = { "/server" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ClusterNode.class))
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
        value = "/server/resume",
        produces = { "application/json" }
    )
    ResponseEntity<ClusterNode> resumeServer();

    /**
     * POST /server/lookup-cache/reset : Reset the lookup cache
     */
    @Operation(
        operationId = "resetLookupCache",
        summary = "Reset the lookup cache",
        description = "Reset the lookup cache",
        tags = { "/server" },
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
        value = "/server/lookup-cache/reset"
    )
    ResponseEntity<Void> resetLookupCache();

    /**
     * POST /server/worker/restart : Restart the worker of this server node
     */
    @Operation(
        operationId = "restartLocalWorker",
        summary = "Restart the worker of this server node",
        description = "Restart the worker of this server node",
        tags = { "/server" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ClusterNode.class))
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
        value = "/server/worker/restart",
        produces = { "application/json" }
    )
    ResponseEntity<ClusterNode> restartLocalWorker(@Parameter(name = "force", description = "force", in = ParameterIn.QUERY) @Valid @RequestParam(value = "force", required = false, defaultValue = "false") Boolean force);

    /**
     * PUT /server/license : Replace the license
     */
    @Operation(
        operationId = "updateLicense",
        summary = "Replace the license",
        description = "Replace the license",
        tags = { "/server" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = License.class))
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
        value = "/server/license",
        produces = { "application/json" },
        consumes = { "multipart/form-data" }
    )
    ResponseEntity<License> updateLicense(@Parameter(name = "file", description = "Uploaded file") @RequestPart(value = "file", required = true) InputStreamResource file);

    /**
     * POST /server/license : Add a license
     */
    @Operation(
        operationId = "uploadLicense",
        summary = "Add a license",
        description = "Add a license",
        tags = { "/server" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = License.class))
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
        value = "/server/license",
        produces = { "application/json" },
        consumes = { "multipart/form-data" }
    )
    ResponseEntity<License> uploadLicense(@Parameter(name = "file", description = "Uploaded file") @RequestPart(value = "file", required = true) InputStreamResource file);

    /**
     * GET /server/support-package : Download a support package of this node
     */
    @Operation(
        operationId = "downloadSupportPackage",
        summary = "Download a support package of this node",
        description = "Download a support package of this node",
        tags = { "/server" },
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
        value = "/server/support-package",
        produces = { "application/zip" }
    )
    ResponseEntity<InputStreamResource> downloadSupportPackage(@Parameter(name = "includeServerConfiguration", description = "includeServerConfiguration", in = ParameterIn.QUERY) @Valid @RequestParam(value = "includeServerConfiguration", required = false, defaultValue = "false") Boolean includeServerConfiguration,
            @Parameter(name = "limitSize", description = "limitSize", in = ParameterIn.QUERY) @Valid @RequestParam(value = "limitSize", required = false, defaultValue = "true") Boolean limitSize);

}
