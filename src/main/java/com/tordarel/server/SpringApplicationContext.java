package com.tordarel.server;

import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The server's Spring web application context. It is read from the XML files that the
 * {@code contextConfigLocation} context parameter names (the default {@code /WEB-INF/applicationContext.xml}
 * otherwise) and is built on demand by {@link InitializationDoneServlet} after the pre-initialization
 * phase, with an environment whose first property source is the server configuration.
 */
public class SpringApplicationContext extends XmlWebApplicationContext {

	/**
	 * Returns a fixed string, so every instance of this context has the same display name in those
	 * messages.
	 */
	@Override
	public String getDisplayName() {
		// The display name shows up in Spring's log messages about this context.
		return "Server ApplicationContext";
	}

}
