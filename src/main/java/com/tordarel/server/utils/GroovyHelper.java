package com.tordarel.server.utils;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.persistent.User;
import com.tordarel.server.security.SecurityService;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.ServletContextAware;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

/**
 * Runs the users' Groovy code (Groovy tasks, Groovy and JMS listener conditions, the Groovy HTTP
 * API) with the variables every such script gets ({@link #IMPLICIT_PROPERTIES}): the server
 * facade, a session token of the user the script runs for, the user and the Spring context.
 * Bean {@code groovyHelper}.
 */
public class GroovyHelper implements ApplicationContextAware, ServletContextAware {

	private static final Logger LOG = Logger.getLogger(GroovyHelper.class);

	public static final String SERVER_FACADE_VAR = "serverFacade";
	public static final String SESSION_TOKEN_VAR = "sessionToken";
	public static final String USER_VAR = "user";
	public static final String APPLICATION_CONTEXT_VAR = "applicationContext";

	/** names of the variables {@link #prepareBinding(User)} binds */
	public static final List<String> IMPLICIT_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			SERVER_FACADE_VAR, SESSION_TOKEN_VAR, USER_VAR, APPLICATION_CONTEXT_VAR));

	private ApplicationContext applicationContext;
	private ServletContext servletContext;
	private ServerFacade serverFacade;
	private SecurityService security;

	/**
	 * @return a binding with the implicit variables for a script run on behalf of the user
	 */
	public Binding prepareBinding(User user) {
		Binding binding = new Binding();
		binding.setVariable(SERVER_FACADE_VAR, serverFacade);
		// Each call creates a new session token. A null user gets a null token, so the script has
		// no session.
		binding.setVariable(SESSION_TOKEN_VAR, user != null ? security.createSessionToken(user, null) : null);
		binding.setVariable(USER_VAR, user);
		binding.setVariable(APPLICATION_CONTEXT_VAR, applicationContext);
		return binding;
	}

	/**
	 * @return the value of the script's last statement
	 */
	public Object execute(String script, Binding binding) {
		// Each call builds a new shell, so classes a script defines are not shared with later
		// scripts. Variables the script assigns without declaring them end up in the binding.
		return createShell(binding).evaluate(script);
	}

	/**
	 * @return the value of the script's last statement
	 */
	public Object execute(Reader script, Binding binding) {
		return createShell(binding).evaluate(script);
	}

	private GroovyShell createShell(Binding binding) {
		// classes of the web application are visible to the scripts
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// The context loader can be null on some threads; the loader of this class is used then.
		if (loader == null) {
			loader = GroovyHelper.class.getClassLoader();
		}
		return new GroovyShell(loader, binding);
	}

	/**
	 * @return text of a resource of the web application (e.g. an example script); null if there is
	 *         no such resource
	 */
	public String getResourceAsString(String path, Charset charset) {
		// Null until Spring sets the servlet context, e.g. outside a web application.
		if (servletContext == null) {
			return null;
		}
		// A null stream is allowed in try-with-resources; close is skipped for it.
		try (InputStream is = servletContext.getResourceAsStream(path)) {
			return is != null ? IOUtils.toString(is, charset) : null;
		} catch (IOException e) {
			// A read error is reported as null, the same as a missing resource.
			LOG.warn("Cannot read resource " + path, e);
			return null;
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Resource(name = "serverFacade")
	public void setServerFacade(ServerFacade serverFacade) {
		this.serverFacade = serverFacade;
	}

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

}
