/*
 * Declares the Spring MVC endpoints that supply wrangler configuration lookups: five GET requests
 * under /configuration (charsets, locales, timezones, steps, ctl-functions) and one POST that
 * validates a column format. An implementing controller supplies the bodies; Spring routes each
 * request by the method and path in @RequestMapping and writes the ResponseEntity body as JSON.
 * The Swagger @Operation blocks describe the same endpoints for OpenAPI: each one documents its
 * 200 body type, an ApiError body for 400, 403 and 404, and the httpBasicAuth security scheme.
 */
package com.tordarel.server.api.wrangler.generated.v1;

import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.wrangler.generated.v1.model.CTLFunction;
import com.tordarel.server.api.wrangler.generated.v1.model.Locale;
import com.tordarel.server.api.wrangler.generated.v1.model.PrimitiveType;
import com.tordarel.server.api.wrangler.generated.v1.model.StepDefinition;
import com.tordarel.server.api.wrangler.generated.v1.model.ValidateColumnFormatProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.ValidateColumnFormatResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Validated
@Tag(name = "/configuration", description = "Configuration values for building wrangler jobs")
public interface ConfigurationApi {

    /**
     * GET /configuration/charsets : List the available charsets
     */
    @Operation(
        operationId = "getCharsets",
        summary = "List the available charsets",
        description = "List the available charsets",
        tags = { "/configuration" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = String.class)))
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
        value = "/configuration/charsets",
        produces = { "application/json" }
    )
    ResponseEntity<List<String>> getCharsets();

    /**
     * GET /configuration/locales : List the available locales
     */
    @Operation(
        operationId = "getLocales",
        summary = "List the available locales",
        description = "List the available locales",
        tags = { "/configuration" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Map.class))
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
        value = "/configuration/locales",
        produces = { "application/json" }
    )
    ResponseEntity<Map<String, Locale>> getLocales(@Parameter(name = "type", description = "Primitive type the locales are used for", in = ParameterIn.QUERY) @Valid @RequestParam(value = "type", required = false) PrimitiveType type);

    /**
     * GET /configuration/timezones : List the available time zones
     */
    @Operation(
        operationId = "getTimezones",
        summary = "List the available time zones",
        description = "List the available time zones",
        tags = { "/configuration" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Map.class))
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
        value = "/configuration/timezones",
        produces = { "application/json" }
    )
    ResponseEntity<Map<String, String>> getTimezones();

    /**
     * GET /configuration/steps : List the available step types
     */
    @Operation(
        operationId = "getSteps",
        summary = "List the available step types",
        description = "List the available step types",
        tags = { "/configuration" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = StepDefinition.class)))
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
        value = "/configuration/steps",
        produces = { "application/json" }
    )
    ResponseEntity<List<StepDefinition>> getSteps();

    /**
     * POST /configuration/column-format/validate : Validate a column format
     */
    @Operation(
        operationId = "validateColumnFormat",
        summary = "Validate a column format",
        description = "Validate a column format",
        tags = { "/configuration" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = ValidateColumnFormatResult.class))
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
        value = "/configuration/column-format/validate",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    ResponseEntity<ValidateColumnFormatResult> validateColumnFormat(@Parameter(name = "ValidateColumnFormatProperties", description = "ValidateColumnFormatProperties", required = true) @Valid @RequestBody ValidateColumnFormatProperties validateColumnFormatProperties);

    /**
     * GET /configuration/ctl-functions : List the available CTL functions
     */
    @Operation(
        operationId = "getCTLFunctions",
        summary = "List the available CTL functions",
        description = "List the available CTL functions",
        tags = { "/configuration" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Success", content = {
                @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = CTLFunction.class)))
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
        value = "/configuration/ctl-functions",
        produces = { "application/json" }
    )
    ResponseEntity<List<CTLFunction>> getCTLFunctions();

}
