/*
 * Turns exceptions escaping Spring REST controllers into ApiError response bodies carrying a
 * status code, reason phrase, message, timestamp, path and details. Each @ExceptionHandler method
 * picks a status, either a standard HttpStatus or a CustomHttpStatus code, and hands off to a
 * buildResponse overload. That overload calls buildApiError, which calls buildDetails. The
 * overridden ResponseEntityExceptionHandler methods send Spring's own MVC exceptions through the
 * same buildApiError path. Spring chooses the handler whose declared exception type is nearest to
 * the thrown one, so the Exception handler only receives what no narrower handler matches.
 */
package com.tordarel.server.api.common.rest;

import com.tordarel.commons.CloverVersion;
import com.tordarel.server.CloverVersionInfo;
import com.tordarel.server.api.common.rest.exception.AccessException;
import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.NotFoundException;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.common.rest.exception.RestException;
import com.tordarel.server.api.common.rest.exception.ValidationException;
import com.tordarel.server.api.rest.RestUtils;
import com.tordarel.server.api.rest.generated.v1.model.ApiError;
import com.tordarel.server.api.rest.generated.v1.model.ApiErrorDetails;
import com.tordarel.server.api.wrangler.exception.WranglerJobException;
import com.tordarel.server.api.wrangler.exception.WranglerServiceException;
import com.tordarel.server.api.wrangler.exception.WranglerUserLimitException;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.ConnectorNoExecutePermissionException;
import com.tordarel.server.facade.api.exceptions.ConnectorNoPermissionException;
import com.tordarel.server.facade.api.exceptions.DataManagerStorageNotConfiguredException;
import com.tordarel.server.facade.api.exceptions.NumberOfDataManagerUsersExceededException;
import com.tordarel.server.facade.api.exceptions.OperationSecurityException;
import com.tordarel.server.facade.api.exceptions.SandboxSecurityException;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.jetel.util.ExceptionUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Global exception handler for Spring REST controllers.
 */
@ControllerAdvice
public class GlobalExceptionHandler extends ResponseEntityExceptionHandler {

    private static final Logger log = Logger.getLogger(GlobalExceptionHandler.class);

    /**
     * Handles exceptions thrown by the application code that should result into 400 API error.
     */
    @ExceptionHandler(MessageException.class)
    public ResponseEntity<ApiError> handleBadRequest(MessageException ex) {
        return buildResponse(ex, HttpStatus.BAD_REQUEST);
    }

    /**
     * Handles exceptions thrown by the application code that should result into 403 API error.
     */
    @ExceptionHandler(ResourceException.class)
    public ResponseEntity<ApiError> handleForbidden(ResourceException ex) {
        return buildResponse(ex, HttpStatus.FORBIDDEN);
    }

    /**
     * Handles exceptions thrown by the application code that should result into 404 API error.
     */
    @ExceptionHandler(ConflictException.class)
    public ResponseEntity<ApiError> handleNotFound(ConflictException ex) {
        // ConflictException is answered with 404 Not Found; the 409 status comes from the
        // ValidationException handler below.
        return buildResponse(ex, HttpStatus.NOT_FOUND);
    }

    /**
     * Handles exceptions thrown by the application code that should result into 409 API error.
     */
    @ExceptionHandler(ValidationException.class)
    public ResponseEntity<ApiError> handleConflict(ValidationException ex) {
        return buildResponse(ex, HttpStatus.CONFLICT);
    }

    @ExceptionHandler(WranglerJobException.class)
    public ResponseEntity<ApiError> handleWranglerJob(WranglerJobException ex) {
        // Wrangler and Data Manager failures use CustomHttpStatus codes, which are not HttpStatus
        // constants, so they go through the buildResponse overloads that pass a raw int status.
        return buildResponse(ex, CustomHttpStatus.MAX_COLUMNS_EXCEEDED);
    }

    @ExceptionHandler(WranglerUserLimitException.class)
    public ResponseEntity<ApiError> handleWranglerUserLimit(WranglerUserLimitException ex) {
        return buildResponse(ex, CustomHttpStatus.MAX_WRANGLER_USERS_EXCEEDED);
    }

    @ExceptionHandler(WranglerServiceException.class)
    public ResponseEntity<ApiError> handleInvalidTargetMapping(WranglerServiceException ex) {
        return buildResponse(ex, CustomHttpStatus.INVALID_TARGET_MAPPING);
    }

    @ExceptionHandler(NumberOfDataManagerUsersExceededException.class)
    public ResponseEntity<ApiError> handleDataManagerUsersExceeded(NumberOfDataManagerUsersExceededException ex) {
        return buildResponse(ex, CustomHttpStatus.MAX_DATA_MANAGER_USERS_EXCEEDED);
    }

    @ExceptionHandler(DataManagerStorageNotConfiguredException.class)
    public ResponseEntity<ApiError> handleDataManagerStorageNotConfigured(DataManagerStorageNotConfiguredException ex) {
        return buildResponse(ex, CustomHttpStatus.DATA_MANAGER_STORAGE_NOT_CONFIGURED);
    }

    /**
     * Handles exceptions thrown by the application code that should result into 500 API error.
     */
    @ExceptionHandler(AccessException.class)
    public ResponseEntity<ApiError> handleInternalError(AccessException ex) {
        // Only this handler and the catch-all Exception handler write a log entry; every other
        // status is returned without logging.
        log.error("Internal error in REST API", ex);
        return buildResponse(ex, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Handles exceptions thrown by the application code that should result into 404 API error.
     */
    @ExceptionHandler(NotFoundException.class)
    public ResponseEntity<ApiError> handleServiceUnavailable(NotFoundException ex) {
        // NotFoundException gets 404, the same status as ConflictException.
        return buildResponse(ex, HttpStatus.NOT_FOUND);
    }

    /**
     * Because Spring picks the nearest declared type, these three subtypes get 403 here.
     * ConnectorNoPermissionException gets 404 below, and any other CloverSecurityException falls
     * through to the 401 handler.
     */
    @ExceptionHandler({ OperationSecurityException.class, SandboxSecurityException.class, ConnectorNoExecutePermissionException.class })
    public ResponseEntity<ApiError> handleSecurityException(CloverSecurityException ex) {
        return buildResponse(ex, HttpStatus.FORBIDDEN);
    }

    @ExceptionHandler(ConnectorNoPermissionException.class)
    public ResponseEntity<ApiError> handleConnectorNoPermission(CloverSecurityException ex) {
        // A missing permission on a connector gets the same 404 as a connector that does not
        // exist.
        return buildResponse(ex, HttpStatus.NOT_FOUND);
    }

    @ExceptionHandler(CloverSecurityException.class)
    public ResponseEntity<ApiError> handleUnauthorized(CloverSecurityException ex) {
        return buildResponse(ex, HttpStatus.UNAUTHORIZED);
    }

    @ExceptionHandler(ResponseStatusException.class)
    public ResponseEntity<ApiError> handleResponseStatus(ResponseStatusException ex) {
        // The status carried by the exception is used unchanged, so the code thrown deep in the
        // call decides the response code.
        return buildResponse(ex, ex.getStatus());
    }

    @ExceptionHandler(MethodArgumentTypeMismatchException.class)
    public ResponseEntity<ApiError> handleTypeMismatch(MethodArgumentTypeMismatchException ex) {
        // A path segment that cannot be converted, such as "abc" where a numeric id is expected in
        // /things/abc, means no such resource, so it yields 404. Mismatches in query or other
        // parameters stay 400.
        if (ex.getParameter().hasParameterAnnotation(PathVariable.class)) {
            // convert type mismatch on path variables to 404
            return buildResponse(ex, HttpStatus.NOT_FOUND);
        } else {
            return buildResponse(ex, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Handles any other exception; results into 500 API error.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<ApiError> handleGenericException(Exception ex) {
        // Catch-all for anything no narrower handler matches. Because the status is 500, the
        // Exception overload of buildApiError also puts the stack trace into the details.
        log.error("Unhandled exception in REST API", ex);
        return buildResponse(ex, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @Override
    protected ResponseEntity<Object> handleMethodArgumentNotValid(MethodArgumentNotValidException ex, HttpHeaders headers, HttpStatus status,
            WebRequest request) {

        BindingResult bindingResult = ex.getBindingResult();
        // Builds one sentence listing every field error. For example, a rejected pageSize of -1
        // gives "Invalid request: field 'pageSize' has invalid value [-1]". With no field errors
        // the text is just "Invalid request:", and object-level errors are not listed.
        StringBuilder msg = new StringBuilder();
        msg.append("Invalid request:");
        for (FieldError error : bindingResult.getFieldErrors())
            msg.append(" field '" + error.getField() + "' has invalid value [" + error.getRejectedValue() + "]");

        // The status argument from Spring is not used; 400 is always returned, with the text
        // wrapped in a MessageException so it becomes the ApiError message.
        return new ResponseEntity<>(buildApiError(new MessageException(msg.toString()), HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase()),
                HttpStatus.BAD_REQUEST);
    }

    @Override
    protected ResponseEntity<Object> handleHttpMessageNotReadable(HttpMessageNotReadableException ex, HttpHeaders headers, HttpStatus status, WebRequest request) {

        // A missing request body is handled separately to provide a human-readable message.
        if (ExceptionUtils.getMessage(ex).startsWith("Required request body is missing")) {
            // Matched by message prefix. The exception is replaced by a MessageException holding
            // only this sentence, so the parser's own messages do not appear in the response.
            MessageException e = new MessageException("Required request body is missing");
            return new ResponseEntity<>(buildApiError(e, HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase()), HttpStatus.BAD_REQUEST);
        }

        // Any other unreadable body, for example malformed JSON, keeps the status Spring passed in
        // and the original exception's messages.
        return new ResponseEntity<>(buildApiError(ex, status.value(), status.getReasonPhrase()), status);
    }

    @Override
    protected ResponseEntity<Object> handleExceptionInternal(Exception ex, Object body, HttpHeaders headers, HttpStatus status, WebRequest request) {
        // ResponseEntityExceptionHandler sends its built-in handlers through this method. The
        // prepared body is replaced by an ApiError, and the response carries no headers.
        return new ResponseEntity<>(buildApiError(ex, status.value(), status.getReasonPhrase()), status);
    }

    /**
     * Java picks the RestException overloads when the argument's compile-time type is a
     * RestException. They differ from the Exception overloads only in which buildApiError runs.
     */
    private ResponseEntity<ApiError> buildResponse(RestException ex, HttpStatus status) {
        return new ResponseEntity<>(buildApiError(ex, status.value(), status.getReasonPhrase()), status);
    }

    private ResponseEntity<ApiError> buildResponse(RestException ex, CustomHttpStatus status) {
        // CustomHttpStatus values go through the (body, headers, rawStatus) constructor as a raw
        // int, with no extra headers.
        return new ResponseEntity<>(buildApiError(ex, status.getValue(), status.getReasonPhrase()), null, status.getValue());
    }

    private ResponseEntity<ApiError> buildResponse(Exception ex, HttpStatus status) {
        return new ResponseEntity<>(buildApiError(ex, status.value(), status.getReasonPhrase()), status);
    }

    private ResponseEntity<ApiError> buildResponse(Exception ex, CustomHttpStatus status) {
        return new ResponseEntity<>(buildApiError(ex, status.getValue(), status.getReasonPhrase()), null, status.getValue());
    }

    private ApiError buildApiError(RestException ex, int status, String error) {
        // For a RestException the stack is included only when the version is unknown, even on 500.
        // The path prefers the URL stored in the exception's details over the current request URL.
        // The timestamp uses the server's default time zone.
        final boolean includeStack = isUnknownVersion();
        return new ApiError().status(status).error(error).message(ExceptionUtils.getMessage(ex)).timestamp(OffsetDateTime.now(ZoneId.systemDefault())) //
                .path(ex.getDetails() != null ? ex.getDetails().getUrl() : requestPath()) //
                .details(buildDetails(ex, includeStack));
    }

    private ApiError buildApiError(Exception ex, int status, String error) {
        // Here a 500 always includes the stack, so unexpected failures carry their trace; other
        // statuses include it only when the version is unknown.
        final boolean includeStack = (status == HttpStatus.INTERNAL_SERVER_ERROR.value() || isUnknownVersion());
        return new ApiError().status(status).error(error).message(ExceptionUtils.getMessage(ex)).timestamp(OffsetDateTime.now(ZoneId.systemDefault())) //
                .path(requestPath()) //
                .details(buildDetails(ex, includeStack));
    }

    private String requestPath() {
        // Takes the URL of the request currently being handled from RestUtils; it is the ApiError
        // path whenever no details URL applies.
        return RestUtils.getRequest().getRequestURL().toString();
    }

    private ApiErrorDetails buildDetails(Throwable ex, boolean includeStack) {
        ApiErrorDetails details = new ApiErrorDetails();
        details.setMessages(ExceptionUtils.getMessages(ex));
        // Tabs become eight spaces and the trace is split on \n or \r\n into one list entry per
        // line, so "at A\n\tat B" gives ["at A", "        at B"].
        if (includeStack)
            details.setStack(Arrays.asList(ExceptionUtils.stackTraceToString(ex).replaceAll("\\t", "        ").split("\r?\n")));
        return details;
    }

    private boolean isUnknownVersion() {
        // The version counts as unknown when CloverVersion.fromString returns null for the running
        // server's version string; that turns stack traces on for every error response.
        return CloverVersion.fromString(CloverVersionInfo.getInstance().getVersion()) == null;
    }

}
