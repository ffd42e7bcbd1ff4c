/*
 * Base for REST controllers: it holds the injected server facade, reads the request and session
 * token through RestUtils, and turns facade calls into results or REST exceptions. executeChecked
 * runs a lambda against the facade and unwraps the bean of a successful response. Date helpers
 * convert between request strings, Date, Instant and OffsetDateTime in the system default zone.
 */
package com.tordarel.server.api.common.rest;

import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.RestException;
import com.tordarel.server.api.rest.RestUtils;
import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

public abstract class BaseRestController {

	private ServerFacadeInternal serverFacade;
	
	protected ServerFacadeInternal getServerFacade() {
		return serverFacade;
	}
	
	protected String getSessionToken() {
		return RestUtils.getSessionToken();
	}
	
	protected HttpServletRequest getRequest() {
	    return RestUtils.getRequest();
	}
	
	/**
	 * Two failure paths: any exception thrown by the call is wrapped with the call name and
	 * resource reference, and a response reporting an error is turned into an exception by
	 * throwExceptionOnError. Only a successful response reaches getBean.
	 */
	protected <T> T executeChecked(ServerCall<Response<T>> serverCall, String callName, ResourceReference resourceReference) throws RestException {
        Response<T> response;
        try {
            response = serverCall.callOn(getServerFacade());
        } catch (Exception e) {
            throw RestUtils.wrapException(callName, resourceReference, e);
        }
        RestUtils.throwExceptionOnError(response, callName, resourceReference);
        return response.getBean();
    }
	
	protected Date parseDate(String date) {
		return parseDateString(date);
	}
	

	/**
	 * Strings in this pattern carry no zone, so they are read in the JVM's default zone; the same
	 * zone is used by toOffsetDateTime.
	 */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

	/**
	 * Lets subclasses pass a facade call as a lambda that may throw any checked exception, which
	 * executeChecked then wraps.
	 */
	@FunctionalInterface
	public interface ServerCall<T> {
		public T callOn(ServerFacadeInternal serverFacade) throws Exception;
	}

	/**
	 * ISO date-time with an offset is tried first, then "yyyy-MM-dd HH:mm" in the default zone. A
	 * string matching neither raises a MessageException carrying the second parse error.
	 */
	private Date parseDateString(String date) {
		try {
			return toDate(OffsetDateTime.parse(date, DateTimeFormatter.ISO_DATE_TIME));
		} catch (DateTimeParseException e) {
			try {
				return Date.from(ZonedDateTime.parse(date, DATE_FORMATTER).toInstant());
			} catch (DateTimeParseException e1) {
				// if the format does not match, we throw up
				throw new MessageException("Could not parse date " + date, e1);
			}
		}
	}
	
	protected Date toDate(OffsetDateTime dateTime) {
		return Date.from(dateTime.toInstant());
	}

	protected OffsetDateTime toOffsetDateTime(Date date) {
		// Null maps to null in both overloads, so optional dates pass through unchanged.
		return date != null ? toOffsetDateTime(date.toInstant()) : null;
	}

	protected OffsetDateTime toOffsetDateTime(Instant date) {
		return date != null ? date.atZone(ZoneId.systemDefault()).toOffsetDateTime() : null;
	}
	
    @Resource(name="serverFacade")
    public void setServerFacadeInternal(ServerFacadeInternal serverFacade) {
        this.serverFacade = serverFacade;
    }
	
}
