package com.tordarel.server.web.jsf;

import javax.faces.application.Resource;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Resolves URLs of JSF resources (style sheets, scripts and images of the GUI's theme) for pages
 * rendered outside JSF, such as the data service documentation template, which calls it as
 * {@code jsfResource}.
 */
public class JsfResourceResolver {

	/** library of the GUI's own resources */
	public static final String DEFAULT_LIBRARY = "primefaces-clover";

	private static final String RESOURCE_PATH = "/javax.faces.resource/";

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final ServletContext servletContext;
	private final String contextPath;

	public JsfResourceResolver(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, String contextPath) {
		this.request = request;
		this.response = response;
		this.servletContext = servletContext;
		// A null context path is stored as "", so the fallback URL then starts directly with
		// "/javax.faces.resource/".
		this.contextPath = contextPath != null ? contextPath : "";
	}

	/**
	 * @return URL of the resource of the GUI's library
	 */
	public String getUrl(String name) {
		return getUrl(DEFAULT_LIBRARY, name);
	}

	/**
	 * @return URL of the resource as the JSF resource handler renders it (with the version of the
	 *         resource); the plain resource path when the handler does not know the resource
	 */
	public String getUrl(String library, String name) {
		// A FacesContext is obtained on every call, because these pages are rendered outside the
		// JSF request cycle.
		FacesContext facesContext = JsfApplication.getFacesContext(servletContext, request, response);
		Resource resource = facesContext.getApplication().getResourceHandler().createResource(name, library);
		if (resource != null) {
			return response.encodeURL(resource.getRequestPath());
		}
		// Fallback example: context path "/app", name "theme.css" and the default library give
		// "/app/javax.faces.resource/theme.css.jsf?ln=primefaces-clover".
		StringBuilder url = new StringBuilder(contextPath).append(RESOURCE_PATH).append(name).append(".jsf");
		if (library != null) {
			url.append("?ln=").append(library);
		}
		return url.toString();
	}

	public String getContextPath() {
		return contextPath;
	}

}
