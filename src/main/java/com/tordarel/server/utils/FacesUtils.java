package com.tordarel.server.utils;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

/**
 * Access to the current JSF request.
 */
public final class FacesUtils {

	private FacesUtils() {
	}

	/**
	 * @return the context path of the web application (e.g. "/clover"), or an empty string
	 *         outside a JSF request
	 */
	public static String getContextPath() {
		// Null when the calling thread serves no JSF request.
		FacesContext facesContext = FacesContext.getCurrentInstance();
		if (facesContext == null) {
			return "";
		}
		ExternalContext externalContext = facesContext.getExternalContext();
		// The servlet API gives "" for an application deployed at the root context.
		return externalContext != null ? externalContext.getRequestContextPath() : "";
	}

}
