package com.tordarel.server.web.jsf;

import javax.faces.FactoryFinder;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextFactory;
import javax.faces.lifecycle.Lifecycle;
import javax.faces.lifecycle.LifecycleFactory;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gives servlets and Spring controllers outside the FacesServlet a faces context, so that they
 * can use the JSF application (resource handler, EL). A faces context created here is bound to
 * the request and must be released by {@link #releaseFacesContext(HttpServletRequest)} at the end
 * of the request.
 */
public final class JsfApplication {

	/** request attribute holding the faces context created for the request */
	private static final String CREATED_CONTEXT_ATTR = JsfApplication.class.getName() + ".facesContext";

	/**
	 * Static helpers only, no instances.
	 */
	private JsfApplication() {
	}

	/**
	 * @return the current faces context; a new one bound to the request if there is none
	 */
	public static FacesContext getFacesContext(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) {
		FacesContext current = FacesContext.getCurrentInstance();
		// An existing context, from the FacesServlet or an earlier call, is reused and not
		// recorded, so releaseFacesContext leaves it.
		if (current != null) {
			return current;
		}
		FacesContextFactory contextFactory = (FacesContextFactory) FactoryFinder.getFactory(FactoryFinder.FACES_CONTEXT_FACTORY);
		LifecycleFactory lifecycleFactory = (LifecycleFactory) FactoryFinder.getFactory(FactoryFinder.LIFECYCLE_FACTORY);
		Lifecycle lifecycle = lifecycleFactory.getLifecycle(LifecycleFactory.DEFAULT_LIFECYCLE);
		// the factory makes the new context the current instance of this thread
		FacesContext created = contextFactory.getFacesContext(servletContext, request, response, lifecycle);
		// Marks the context as created here, so that only this one gets released.
		request.setAttribute(CREATED_CONTEXT_ATTR, created);
		return created;
	}

	/**
	 * Releases the faces context {@link #getFacesContext} created for the request; a context of
	 * the FacesServlet is left alone.
	 */
	public static void releaseFacesContext(HttpServletRequest request) {
		Object created = request.getAttribute(CREATED_CONTEXT_ATTR);
		// No attribute means nothing was created, so a second call does nothing. The attribute is
		// removed before releasing.
		if (created instanceof FacesContext) {
			request.removeAttribute(CREATED_CONTEXT_ATTR);
			((FacesContext) created).release();
		}
	}

}
