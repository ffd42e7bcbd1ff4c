/*
 * Runs a Groovy script stored in a sandbox for the user identified by the session token, and lets
 * the script answer the HTTP request. The path info is split at its first slash into a sandbox
 * code and a file path. The user needs execute permission in that sandbox and the execute_groovy
 * permission. The script text is read as UTF-8 through the server facade. It runs with a binding
 * prepared for the user plus the request, a lazily created session proxy, the response and the
 * servlet config. A non-null result other than Boolean.TRUE is written to the response as text.
 */
package com.tordarel.server.api.sandbox;

import com.tordarel.server.Msg;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.SandboxSecurityException;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.utils.GroovyHelper;

import groovy.lang.Binding;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.jetel.util.file.FileUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;

/**
 * Allows executing code in Groovy scripts.
 * 
 * The path info of the URL is sandboxCode/pathToFile,
 * where the file path is relative to the sandbox root.
 * The file is fetched through the server facade, not from the local file system directly.
 */
public class GroovyApiAccessChecker extends AbstractClusterServlet {

	private static final long serialVersionUID = 1L;
	
	private static final String GROOVY_API_ENABLED_PROPERTY = "groovy.api.enabled";

    public static final String GROOVY_ACTION = "groovy";
    
    private static final String NOT_ALLOWED_IN_SANDBOX_MSG = "MSG_NOT_ALLOWED_TO_EXECUTE_IN_SANDBOX";
    private static final String NOT_ALLOWED_GROOVY_MSG = "MSG_NOT_ALLOWED_TO_EXECUTE_GROOVY";
    private static final String GROOVY_CODE_EMPTY_MSG = "MSG_GROOVY_CODE_EMPTY";
    private static final String GROOVY_WRONG_URL_FORMAT_MSG = "MSG_GROOVY_WRONG_URL_FORMAT";

	/**
	 * Forwards each HttpSession call to the real session, which is fetched only on the first call
	 * that is not an Object method. Methods declared by Object, such as equals, hashCode and
	 * toString, run on the handler itself.
	 */
	private static class SessionProxyHandler implements InvocationHandler {
		
		private final HttpServletRequest request;
		/**
		 * Cached on first use and never reset, so one proxy always delegates to the same session
		 * object.
		 */
		private HttpSession session;

		public SessionProxyHandler(HttpServletRequest request) {
			this.request = request;
		}

		@Override
		public Object invoke(Object o, Method method, Object[] args) throws Throwable {
			if (ReflectionUtils.isObjectMethod(method)) {
				return method.invoke(this, args);
			}

			try {
				return method.invoke(getSession(), args);
			} catch (InvocationTargetException ite) {
				// Unwraps reflection failures, so the script sees the session method's own
				// exception rather than an InvocationTargetException.
				throw ite.getTargetException();
			}
		}

		private HttpSession getSession() {
			if (session == null) {
				// request.getSession() creates a session if none exists, so a session appears only
				// when the script actually uses one.
				session = request.getSession();
			}
			return session;
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ApplicationContext applicationContext = getApplicationContext();
		ServerFacade serverFacade = (ServerFacade) applicationContext.getBean("serverFacade");
		GroovyHelper groovyHelper = (GroovyHelper) applicationContext.getBean("groovyHelper");

		try {
			String sessionToken = getSessionToken(request);
			User user = serverFacade.getUser(sessionToken);
			
			String sandboxCode = null;
			String filePath = null;
			Sandbox sandbox = null;
			
			String pathInfo = request.getPathInfo();
			// A missing or blank path info skips the sandbox lookup and file loading, leaving no
			// script text.
			if (pathInfo != null) {
				pathInfo = FileUtils.removeLeadingSlash(pathInfo);
				if (!UnicodeBlanks.isBlank(pathInfo)) {
					// Example: "sales/scripts/report.groovy" gives sandbox code "sales" and file
					// path "scripts/report.groovy". A value with no slash, such as "sales", is
					// rejected as a wrong URL format.
					int fileStartIndex = pathInfo.indexOf('/');
					if (fileStartIndex == -1) {
						throw new CloverServerException(Msg.getMsg(GROOVY_WRONG_URL_FORMAT_MSG, request.getPathInfo()));
					}
					sandboxCode = pathInfo.substring(0, fileStartIndex);
					filePath = pathInfo.substring(fileStartIndex + 1);
					sandbox = serverFacade.getSandbox(sessionToken, sandboxCode);
					// Sandbox execute permission is checked before the user's Groovy permission,
					// so a user lacking both sees the sandbox error.
					if (!serverFacade.isExecutePermission(sessionToken, sandbox)) {
						throw new SandboxSecurityException(Msg.getMsg(NOT_ALLOWED_IN_SANDBOX_MSG, sandbox.getCode()));
					}
				}
			}
			
			if (!user.hasPermission(Operation.execute_groovy)) {
				throw new CloverSecurityException(Msg.getMsg(NOT_ALLOWED_GROOVY_MSG));
			}
			
			String script = null;
			
			if (filePath != null) {
				InputStream inp = null;
				try {
					// closeQuietly in the finally releases the stream even when copying fails, and
					// accepts null if opening threw.
					inp = serverFacade.getFileContentHandler(sessionToken, sandboxCode, filePath).getInputStream();
					StringWriter writer = new StringWriter();
					// The file is decoded as UTF-8 whatever the platform default encoding is.
					IOUtils.copy(inp, writer, "UTF-8");
					script = writer.toString();
				} finally {
					IOUtils.closeQuietly(inp);
				}
			}
			if (UnicodeBlanks.isBlank(script)) {
				throw new IllegalStateException(Msg.getMsg(GROOVY_CODE_EMPTY_MSG));
			}
			
			Binding binding = groovyHelper.prepareBinding(user);
			binding.setVariable("request", request);
			// The session is passed as a proxy, so running a script does not itself create an HTTP
			// session.
			binding.setVariable("session", createSessionProxy(request));
			binding.setVariable("response", response);
			binding.setVariable("servletConfig", servletConfig);
			
			Object result = groovyHelper.execute(script, binding);
			// Example: a script returning 42 writes "42"; one returning null or true writes
			// nothing here.
			if (result != null && !Boolean.TRUE.equals(result)) {
				//returning "true" means the script wants to write the resulting output itself
				response.getWriter().write(String.valueOf(result));
			}

		} catch (Exception e) {
    		// Permission, URL-format and empty-script errors all reach the container wrapped in a
    		// ServletException.
    		throw new ServletException(e);
    	}
	}

	/**
	 * Creates a proxy wrapper for the current http session.
	 * The real session is obtained only when a method of the proxy is called.
	 */
	private HttpSession createSessionProxy(HttpServletRequest request) {
		Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpSession.class }, new SessionProxyHandler(request));
		return HttpSession.class.cast(proxy);
	}
	
	/**
	 * Only the text "true", in any letter case, enables the API; a missing property or any other
	 * value gives false.
	 */
	public static boolean isGroovyApiEnabled(ServerFacade facade) {
		return "true".equalsIgnoreCase(facade.getConfigProperties().get(GROOVY_API_ENABLED_PROPERTY));
	}
	
}
