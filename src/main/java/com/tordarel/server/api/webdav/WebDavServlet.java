/*
 * Serves sandbox content over WebDAV through the library's servlet bean, backed by a store built
 * on the server facade. Requests with no path are redirected to the "/webdav/" root. Other
 * requests are wrapped so that the principal carries the session token found in the "sToken"
 * request attribute. At init the GET, COPY, MOVE, PUT and PROPFIND executors are swapped for the
 * project's own, through reflection on private members of the superclass.
 */
package com.tordarel.server.api.webdav;

import com.tordarel.server.facade.api.ServerFacade;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.webdav.IMethodExecutor;
import net.sf.webdav.IMimeTyper;
import net.sf.webdav.WebDavServletBean;
import net.sf.webdav.locking.ResourceLocks;
import net.sf.webdav.methods.DoDelete;
import net.sf.webdav.methods.DoPut;

import org.springframework.web.context.support.WebApplicationContextUtils;

public class WebDavServlet extends WebDavServletBean {

	private static final long serialVersionUID = -7673858714313410359L;
	
	/**
	 * Kept because init(ServletConfig) is overridden without calling the GenericServlet version;
	 * the two getter overrides at the end return this config and its context.
	 */
	private ServletConfig servletConfig;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (req.getPathInfo() == null || req.getPathInfo().length() == 0) {
			resp.sendRedirect(req.getContextPath() + "/webdav/");
		} else {
			// The token is read from a request attribute, so it must be set before this servlet
			// runs; a missing attribute yields a principal with a null token.
			String sToken = (String) req.getAttribute("sToken");
			super.service(new PrincipalRequest(req, new SessionPrincipal(sToken)), resp);
		}
	}
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		// Set first, because the MIME typer registered below calls getServletContext, which reads
		// this field.
		this.servletConfig = config;
		ServerFacade serverFacade = (ServerFacade) WebApplicationContextUtils.getRequiredWebApplicationContext(config.getServletContext()).getBean("serverFacade");
		String rootPath = "";
		String defaultStorePath = null;
		int depth = 0;
		boolean enabled = true;
		String readOnlyParam = null;
		
		SandboxWebdavStore store = new SandboxWebdavStore(serverFacade);
		// With empty root path, null default store path, depth 0 and enabled true, the library
		// sets up its default executors before some of them are replaced below.
		super.init(store, rootPath, defaultStorePath, depth, enabled);

		try {
		// the superclass keeps its method executors and locks private, so they are reached by reflection
		DoDelete doDelete = (DoDelete)((Map<?, ?>)getPrivateField(WebDavServletBean.class, this, "_methodMap")).get("DELETE");
		ResourceLocks resLocks = (ResourceLocks)getPrivateField(WebDavServletBean.class, this, "_resLocks");
		
	    Method register = WebDavServletBean.class.getDeclaredMethod("register", String.class, IMethodExecutor.class);
		register.setAccessible(true);

		IMimeTyper mimeTyper = new IMimeTyper() {
			public String getMimeType(String fileName) {
				return WebDavServlet.this.getServletContext().getMimeType(fileName);
			}
		};

		GetMethod getMethod = new GetMethod(store, rootPath, defaultStorePath, resLocks, mimeTyper, depth);
		register.invoke(this, "GET", getMethod);
		// readOnlyParam is null, so the read-only flag passed to COPY, MOVE and PUT is false.
		CopyMethod copyMethod = new CopyMethod(store, resLocks, doDelete, readOnlyParam != null);
		register.invoke(this, "COPY", copyMethod);
		MoveMethod moveMethod = new MoveMethod(store, resLocks, doDelete, readOnlyParam != null);
		register.invoke(this, "MOVE", moveMethod);
		DoPut putMethod = new DoPut(store, resLocks, readOnlyParam != null, enabled);
		register.invoke(this, "PUT", putMethod);
		// Any parse failure, including a missing property, is caught below and rethrown as
		// ServletException, so the servlet fails to start.
		int maxDepth = Integer.parseInt(serverFacade.getConfigProperties().get("webDav.method.propfind.maxDepth"));
		PropfindMethod propFindMethod = new PropfindMethod(store, resLocks, mimeTyper, maxDepth);
		register.invoke(this, "PROPFIND", propFindMethod);
		
		register.setAccessible(false);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
	
	/**
	 * Reads a declared field of the given class rather than of the instance's runtime class, and
	 * restores the accessible flag afterwards.
	 */
	public static Object getPrivateField(Class<?> clazz, Object instance, String fieldName) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		Field field = clazz.getDeclaredField(fieldName);
		field.setAccessible(true);
		Object obj = field.get(instance);
		field.setAccessible(false);
		return obj;
	}

	@Override
	public ServletConfig getServletConfig() {
        return this.servletConfig;
    }

	@Override
	public ServletContext getServletContext() {
		return this.servletConfig.getServletContext();
	}

}
