/*
 * Serves data-app listings and details under /model. Model attributes pull the session token, the
 * path within the application and an enabled-only flag from each request. Both handlers query the
 * server facade for matching job configurations. A failed facade response becomes a
 * CloverServerException, and a successful one is turned into DTOs by a converter built from the
 * request's scheme, host, port, context path, SSL configurations and user.
 */
package com.tordarel.server.dataservice.dataapp;

import com.tordarel.server.Msg;
import com.tordarel.server.api.common.UserUtils;
import com.tordarel.server.dataservice.RequestRoute;
import com.tordarel.server.dataservice.RestJobConfiguration;
import com.tordarel.server.dataservice.RestJobDispatcher;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.filter.AuthenticationFilter;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.UrlPathHelper;

@RestController
@RequestMapping(value = "/model")
public class DataAppController {

	private ServerFacade serverFacade;
	
	private SecurityService security;
	
	private SandboxManager2 sandboxManager;
	
	private RestJobDispatcher restJobDispatcher;

	/**
	 * The token may be null; createConverter then skips the user lookup and builds the converter
	 * without a user.
	 */
	@ModelAttribute("sessionToken")
	public String getSessionToken(HttpServletRequest request) {
		return AuthenticationFilter.getSessionToken(request);
	}
	
	/**
	 * Returns the connector id only when the request attribute is a Long; a missing attribute or
	 * one of any other type gives null.
	 */
	@ModelAttribute("sslConnectorId")
	public Long getSslConnectorId(HttpServletRequest request) {
		if (request.getAttribute("tordarel.server.sslConnectorId") instanceof Long) {
			return (Long) request.getAttribute("tordarel.server.sslConnectorId");
		}
		return null;
	}
	
	
	/**
	 * The path is taken relative to the application and still starts with "/model", which
	 * getDataApp checks and strips.
	 */
	@ModelAttribute("pathInfo")
	public String getPathInfo(HttpServletRequest request) {
		return UrlPathHelper.defaultInstance.getPathWithinApplication(request);
	}
	
	@ModelAttribute("filter")
	public RequestRoute getRequestRoute(HttpServletRequest request) {
		return RequestRoute.fromRequest(request, true);
	}
	
	/**
	 * True unless the data-app mode header is exactly "embedded" (case-sensitive). An absent
	 * header also gives true.
	 */
	@ModelAttribute("onlyEnabledDataApps")
	public boolean isOnlyEnabledDataApps(HttpServletRequest request) {
		return !"embedded".equals(request.getHeader("X-CLOVER-DATA-APP-MODE"));
	}
	
	/**
	 * Loads details of data application on a given path
	 * @param request
	 */

	@RequestMapping(value = "/**", method = RequestMethod.GET)
	public DataAppDetail getDataApp(@ModelAttribute("sessionToken") String sessionToken, @ModelAttribute("pathInfo") String pathInfo, @ModelAttribute("onlyEnabledDataApps") boolean onlyEnabledDataApps, HttpServletRequest request, HttpServletResponse response) {
		// For example, "/model/sales/report" passes and is looked up as "/sales/report"; any path
		// not starting with "/model" gets 404.
		if (!pathInfo.startsWith("/model")) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, String.format("No Data Service job found on path '%s'", pathInfo));
		}
		
		String path = pathInfo.substring("/model".length());
		RequestRoute route = RequestRoute.fromPath(path, true);
		// The enabled-only flag is passed on as the route's path-matching setting, so the embedded
		// mode turns it off.
		route.setPathMatching(onlyEnabledDataApps);
		Response resp = serverFacade.findDataApps(sessionToken, route);
		if (resp.isOk()) {
			// No match gives 404; otherwise only the first configuration returned is converted,
			// and the no-cache headers are set only on success.
			if (((List<RestJobConfiguration>)resp.getBean()).isEmpty()) {
				throw new ResponseStatusException(HttpStatus.NOT_FOUND, String.format("No Data Service job found on path '%s'", path));
			} else {
				UserUtils.setNoCache(response);
				return createConverter(request, sessionToken).toDetail(((List<RestJobConfiguration>)resp.getBean()).get(0));
			}
		} else {
			throw new CloverServerException(Msg.getFirstErrorMessage(resp), Msg.getFirstException(resp));
		}

	}
	
	@GetMapping
	public List<DataAppInfo> getDataApps(@ModelAttribute("sessionToken") String sessionToken, HttpServletRequest request, HttpServletResponse response) {
		// A route with a null path asks the facade for every data app visible to the session.
		RequestRoute route = RequestRoute.fromPath(null, true);
		Response resp = serverFacade.findDataApps(sessionToken, route);
		if (resp.isOk()) {
			return createConverter(request, sessionToken).toSummaries((List<RestJobConfiguration>) resp.getBean());
		} else {
			throw new CloverServerException(Msg.getFirstErrorMessage(resp), Msg.getFirstException(resp));
		}
	}

	/**
	 * A new converter is built per request from the request's own host, port, scheme and context
	 * path, so generated links follow the address the client used.
	 */
	private RestJobConverter createConverter(HttpServletRequest request, String sessionToken) {
		int port = request.getServerPort();
		String host = request.getServerName();
		String webAppPrefix = request.getContextPath();
		List sslConfigurations = serverFacade.getSslConfigurations(sessionToken);
		String scheme = request.getScheme();
		User user = null;
		if (sessionToken != null) {
			user = security.getUserBySessionToken(sessionToken);
		}
		return SslRestJobMapper.create(sessionToken, scheme, host, port, webAppPrefix, sslConfigurations,
				user, sandboxManager, restJobDispatcher);
	}

	@Resource
	public void setServerFacade(ServerFacade serverFacade) {
		this.serverFacade = serverFacade;
	}

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}
	
	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}

	@Resource
	public void setRestJobDispatcher(RestJobDispatcher restJobDispatcher) {
		this.restJobDispatcher = restJobDispatcher;
	}
}
