package com.tordarel.server.api.rest;

import com.tordarel.server.Msg;
import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.common.rest.exception.RestException;
import com.tordarel.server.api.common.rest.exception.ValidationException;
import com.tordarel.server.facade.api.exceptions.AlreadyExistsServerException;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.NotFoundServerException;
import com.tordarel.server.filter.AuthenticationFilter;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.NoSuchElementException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * REST API utility methods.
 */
public class RestUtils {

	/**
	 * @return current HTTP request
	 */
	public static HttpServletRequest getRequest() {
		// Works only on a thread bound to an HTTP request; anywhere else Spring throws
		// IllegalStateException.
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
	}

	/**
	 * @return session token of current HTTP session
	 */
	public static String getSessionToken() {
		// Depends on getRequest, so it is also limited to request-bound threads.
		return AuthenticationFilter.getSessionTokenFromSession(getRequest());
	}
	
	/**
	 * Returns the URL of the current servlet mapping.
	 * 
	 * @return the URL of the current servlet mapping
	 */
	public static String getContextUrl() {
		// Built from the current request, giving scheme, host, port and servlet path as the client
		// sent them.
		return ServletUriComponentsBuilder.fromCurrentServletMapping().build().toUriString();
	}
	
	/**
	 * Throws an exception if the given {@link Response} is an error response.
	 * 
	 * @param response a {@link Response} object to test for error state
	 * @param errorMessage an general error message to pass to the thrown exception if none of the response messages
	 *        contains an exception
	 * @param reference a {@link ResourceReference} of a resource the operation was working with
	 * @throws RestException on an error Response
	 */
	public static void throwExceptionOnError(Response<?> response, String errorMessage, ResourceReference reference)
			throws RestException {

		// A non-error response returns normally, whatever its messages contain.
		if (response.isError()) {
			// Only the first message that carries an exception decides the thrown type and text.
			// When none carries one, all messages go into a MessageException with the general
			// errorMessage. That fallback is created even when it is not used.
			throw response.getMessages().stream()
					.filter(m -> m.getException() != null)			
					.findFirst()	
					.map(m -> wrapException(Msg.getMsg(m), reference, m.getException()))
					.orElse(new MessageException(errorMessage, reference, response.getMessages()));
		}

	}

	/**
	 * Wraps a given exception with a specific {@link RestException} and adds a message to the REST exception.
	 * 
	 * @param message the message of created {@link RestException}
	 * @param reference a {@link ResourceReference} representing some of the resources that were involved in the
	 *        operation that resulted in the exception being thrown
	 * @param cause the cause exception
	 * @return {@link RestException}
	 */
	public static RestException wrapException(String message, ResourceReference reference, Throwable cause) {

		RestException result;

		// The order of the checks decides the result for a cause matching several types; anything
		// unmatched, including null, becomes MessageException.
		if (cause instanceof CloverSecurityException) {
			result = new ResourceException(message, reference, cause);
		} else if (cause instanceof NoSuchElementException || cause instanceof NotFoundServerException) {
			result = new ConflictException(message, reference, cause);
		} else if (cause instanceof AlreadyExistsServerException) {
			result = new ValidationException(message, reference, cause);
		} else {
			result = new MessageException(message, reference, cause);
		}

		return result;
	}

}
