/*
 * Declares the v1 cluster operations as an interface. When a controller implements it, Spring MVC
 * maps the controller's methods to these paths and HTTP methods, and the OpenAPI @Operation
 * metadata, with its "/cluster" tag and summaries, feeds documentation such as
 * RestApiDocsController's table. Node-level calls take the node id from the path. Some calls also
 * take optional boolean query flags that Spring fills with the declared default when absent:
 * atOnce, force and includeServerConfiguration default to false and limitSize to true. Every
 * operation declares httpBasicAuth security and ApiError bodies for 400, 403 and 404.
 */
package com.tordarel.server.api.rest.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.rest.generated.v1.model.ClusterNode;
import com.tordarel.server.api.rest.generated.v1.model.ClusterNodeCollection;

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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Validated
@Tag(name = "/cluster", description = "Cluster nodes and their workers")
public interface ClusterApi {

    /**
     * GET /cluster/nodes : List cluster nodes
     */
    @Operation(
        operationId = "getAllClusterNodes",
        summary = "List cluster nodes",
        description = "List cluster nodes",
        tags = { "/cluster" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ClusterNodeCollection.class))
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
        value = "/cluster/nodes",
        produces = { "application/json" }
    )
    ResponseEntity<ClusterNodeCollection> getAllClusterNodes();

    /**
     * POST /cluster/suspend : Suspend all cluster nodes
     */
    @Operation(
        operationId = "suspendCluster",
        summary = "Suspend all cluster nodes",
        description = "Suspend all cluster nodes",
        tags = { "/cluster" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ClusterNodeCollection.class))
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
        value = "/cluster/suspend",
        produces = { "application/json" }
    )
    ResponseEntity<ClusterNodeCollection> suspendCluster(@Parameter(name = "atOnce", description = "Suspend at once, aborting running jobs", in = ParameterIn.QUERY) @Valid @RequestParam(value = "atOnce", required = false, defaultValue = "false") Boolean atOnce);

    /**
     * POST /cluster/resume : Resume all cluster nodes
     */
    @Operation(
        operationId = "resumeCluster",
        summary = "Resume all cluster nodes",
        description = "Resume all cluster nodes",
        tags = { "/cluster" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ClusterNodeCollection.class))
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
        value = "/cluster/resume",
        produces = { "application/json" }
    )
    ResponseEntity<ClusterNodeCollection> resumeCluster();

    /**
     * GET /cluster/nodes/{nodeId} : Get a cluster node
     */
    @Operation(
        operationId = "getClusterNode",
        summary = "Get a cluster node",
        description = "Get a cluster node",
        tags = { "/cluster" },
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
        value = "/cluster/nodes/{nodeId}",
        produces = { "application/json" }
    )
    ResponseEntity<ClusterNode> getClusterNode(@Parameter(name = "nodeId", description = "ID of a cluster node", required = true, in = ParameterIn.PATH) @PathVariable("nodeId") String nodeId);

    /**
     * POST /cluster/nodes/{nodeId}/suspend : Suspend a cluster node
     */
    @Operation(
        operationId = "suspendNode",
        summary = "Suspend a cluster node",
        description = "Suspend a cluster node",
        tags = { "/cluster" },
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
        value = "/cluster/nodes/{nodeId}/suspend",
        produces = { "application/json" }
    )
    ResponseEntity<ClusterNode> suspendNode(@Parameter(name = "nodeId", description = "ID of a cluster node", required = true, in = ParameterIn.PATH) @PathVariable("nodeId") String nodeId,
            @Parameter(name = "atOnce", description = "Suspend at once, aborting running jobs", in = ParameterIn.QUERY) @Valid @RequestParam(value = "atOnce", required = false, defaultValue = "false") Boolean atOnce);

    /**
     * POST /cluster/nodes/{nodeId}/resume : Resume a cluster node
     */
    @Operation(
        operationId = "resumeNode",
        summary = "Resume a cluster node",
        description = "Resume a cluster node",
        tags = { "/cluster" },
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
        value = "/cluster/nodes/{nodeId}/resume",
        produces = { "application/json" }
    )
    ResponseEntity<ClusterNode> resumeNode(@Parameter(name = "nodeId", description = "ID of a cluster node", required = true, in = ParameterIn.PATH) @PathVariable("nodeId") String nodeId);

    /**
     * POST /cluster/nodes/{nodeId}/worker/restart : Restart the worker of a cluster node
     */
    @Operation(
        operationId = "restartNodeWorker",
        summary = "Restart the worker of a cluster node",
        description = "Restart the worker of a cluster node",
        tags = { "/cluster" },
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
        value = "/cluster/nodes/{nodeId}/worker/restart",
        produces = { "application/json" }
    )
    ResponseEntity<ClusterNode> restartNodeWorker(@Parameter(name = "nodeId", description = "ID of a cluster node", required = true, in = ParameterIn.PATH) @PathVariable("nodeId") String nodeId,
            @Parameter(name = "force", description = "Restart even if jobs are running", in = ParameterIn.QUERY) @Valid @RequestParam(value = "force", required = false, defaultValue = "false") Boolean force);

    /**
     * GET /cluster/support-package : Download a support package of the cluster
     */
    @Operation(
        operationId = "downloadClusterSupportPackage",
        summary = "Download a support package of the cluster",
        description = "Download a support package of the cluster",
        tags = { "/cluster" },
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
        value = "/cluster/support-package",
        produces = { "application/zip" }
    )
    ResponseEntity<InputStreamResource> downloadClusterSupportPackage(@Parameter(name = "includeServerConfiguration", description = "Include the server configuration", in = ParameterIn.QUERY) @Valid @RequestParam(value = "includeServerConfiguration", required = false, defaultValue = "false") Boolean includeServerConfiguration,
            @Parameter(name = "limitSize", description = "Limit the size of the log files", in = ParameterIn.QUERY) @Valid @RequestParam(value = "limitSize", required = false, defaultValue = "true") Boolean limitSize);

}
