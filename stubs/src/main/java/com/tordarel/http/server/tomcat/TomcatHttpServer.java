/*
 * Stand-in for the maker's embedded HTTP server library: an HttpServer on Apache Tomcat's
 * embedded server. One connector (HTTP, or HTTPS from the key and trust stores given), one root
 * context holding the servlets; each servlet gets its own filter chain in the given order, with
 * the CORS filter, when configured, first for every path; with naming on, Tomcat's JNDI naming
 * (java:comp/env of the context) for the servlets' calls.
 */
package com.tordarel.http.server.tomcat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.Filter;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.filters.CorsFilter;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.apache.naming.ContextBindings;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

import com.tordarel.http.server.HttpServer;
import com.tordarel.http.server.HttpServerConfiguration;
import com.tordarel.http.server.HttpServerException;
import com.tordarel.http.server.ServletWrapper;
import com.tordarel.http.server.SslConfiguration;

class TomcatHttpServer implements HttpServer {

	private final HttpServerConfiguration configuration;
	private Tomcat tomcat;
	private Connector connector;
	private File baseDir;
	private Context namingContext;

	TomcatHttpServer(HttpServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public synchronized void start() throws HttpServerException {
		if (isRunning()) {
			return;
		}
		// Tomcat looks up its logging implementation through the context class loader: it must see
		// the Tomcat this class was loaded with, not the caller's (e.g. a web application's, where
		// the container may offer a logging implementation for a Tomcat of its own)
		Thread thread = Thread.currentThread();
		ClassLoader callerLoader = thread.getContextClassLoader();
		thread.setContextClassLoader(TomcatHttpServer.class.getClassLoader());
		try {
			baseDir = Files.createTempDirectory("http-server-" + configuration.getPort() + "-").toFile();
			// the servers serve no web application resources (no war: URLs); an application that embeds
			// them may have set the JVM's one URL stream handler factory already
			TomcatURLStreamHandlerFactory.disable();
			tomcat = new Tomcat();
			tomcat.setBaseDir(baseDir.getAbsolutePath());
			if (configuration.isNaming()) {
				tomcat.enableNaming();
			}
			connector = createConnector();
			tomcat.getService().addConnector(connector);
			tomcat.setConnector(connector);
			Context context = tomcat.addContext("", null);
			// its class loader's parent is the loader of this Tomcat, whose classes its stop-time
			// leak checks read (the JVM's system class loader may not see them)
			context.setParentClassLoader(TomcatHttpServer.class.getClassLoader());
			configureContext(context);
			tomcat.start();
			if (connector.getState() != LifecycleState.STARTED) {
				throw new HttpServerException("Connector on port " + configuration.getPort() + " did not start (port in use?)");
			}
			if (configuration.isNaming()) {
				// the servlets' calls may run with the application's class loader as context class loader
				// (not the context's), so java: names resolve to the context's naming from that loader too
				ContextBindings.bindClassLoader(context, context.getNamingToken(), TomcatHttpServer.class.getClassLoader());
				namingContext = context;
			}
		} catch (IOException | LifecycleException | NamingException | RuntimeException e) {
			cleanUp();
			throw new HttpServerException("Cannot start HTTP server on port " + configuration.getPort() + ": " + e.getMessage(), e);
		} catch (HttpServerException e) {
			cleanUp();
			throw e;
		} finally {
			thread.setContextClassLoader(callerLoader);
		}
	}

	private Connector createConnector() {
		Connector c = new Connector("org.apache.coyote.http11.Http11NioProtocol");
		c.setPort(configuration.getPort());
		if (configuration.getBindHost() != null) {
			c.setProperty("address", configuration.getBindHost());
		}
		if (configuration.getConnectionIdleTimeout() >= 0) {
			String timeout = String.valueOf(configuration.getConnectionIdleTimeout());
			c.setProperty("keepAliveTimeout", timeout);
			c.setProperty("connectionTimeout", timeout);
		}
		SslConfiguration ssl = configuration.getSslConfiguration();
		if (ssl != null) {
			c.setScheme("https");
			c.setSecure(true);
			c.setProperty("SSLEnabled", "true");
			SSLHostConfig hostConfig = new SSLHostConfig();
			SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(hostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
			certificate.setCertificateKeystore(ssl.getKeyStore());
			if (ssl.getKeyManagerPassword() != null) {
				certificate.setCertificateKeyPassword(ssl.getKeyManagerPassword());
			}
			hostConfig.addCertificate(certificate);
			if (ssl.getTrustStore() != null) {
				hostConfig.setTrustStore(ssl.getTrustStore());
				hostConfig.setCertificateVerification("optional");
			}
			c.addSslHostConfig(hostConfig);
		}
		return c;
	}

	private void configureContext(Context context) {
		context.setSessionTimeout(Math.max(1, (configuration.getSessionInactivityTimeout() + 59) / 60));
		List<ServletWrapper> servlets = configuration.getServlets();
		if (configuration.getCorsParameters().isPresent()) {
			FilterDef cors = new FilterDef();
			cors.setFilterName("cors");
			cors.setFilterClass(CorsFilter.class.getName());
			cors.setFilter(new CorsFilter());
			for (Map.Entry<String, String> e : configuration.getCorsParameters().get().entrySet()) {
				if (e.getValue() != null) {
					cors.addInitParameter(e.getKey(), e.getValue());
				}
			}
			context.addFilterDef(cors);
			FilterMap map = new FilterMap();
			map.setFilterName("cors");
			map.addURLPatternDecoded("/*");
			context.addFilterMap(map);
		}
		for (int i = 0; i < servlets.size(); i++) {
			ServletWrapper wrapper = servlets.get(i);
			String servletName = "servlet" + i + "-" + wrapper.getServlet().getClass().getSimpleName();
			Tomcat.addServlet(context, servletName, wrapper.getServlet());
			context.addServletMappingDecoded(wrapper.getPath(), servletName);
			Filter[] filters = wrapper.getFilters();
			for (int j = 0; j < filters.length; j++) {
				String filterName = servletName + "-filter" + j;
				FilterDef def = new FilterDef();
				def.setFilterName(filterName);
				def.setFilterClass(filters[j].getClass().getName());
				def.setFilter(filters[j]);
				context.addFilterDef(def);
				FilterMap map = new FilterMap();
				map.setFilterName(filterName);
				map.addServletName(servletName);
				context.addFilterMap(map);
			}
		}
	}

	@Override
	public synchronized void stop() throws HttpServerException {
		if (tomcat == null) {
			return;
		}
		try {
			unbindNaming();
			tomcat.stop();
			tomcat.destroy();
		} catch (LifecycleException e) {
			throw new HttpServerException("Cannot stop HTTP server on port " + getPort(), e);
		} finally {
			tomcat = null;
			connector = null;
			deleteBaseDir();
		}
	}

	@Override
	public synchronized boolean isRunning() {
		return tomcat != null && tomcat.getServer().getState() == LifecycleState.STARTED;
	}

	@Override
	public synchronized int getPort() {
		if (connector == null) {
			return -1;
		}
		int local = connector.getLocalPort();
		return local > 0 ? local : connector.getPort();
	}

	private void unbindNaming() {
		if (namingContext != null) {
			ContextBindings.unbindClassLoader(namingContext, namingContext.getNamingToken(), TomcatHttpServer.class.getClassLoader());
			namingContext = null;
		}
	}

	private void cleanUp() {
		unbindNaming();
		if (tomcat != null) {
			try {
				tomcat.stop();
				tomcat.destroy();
			} catch (LifecycleException | RuntimeException e) {
				// the start failure is reported, not this one
			}
		}
		tomcat = null;
		connector = null;
		deleteBaseDir();
	}

	private void deleteBaseDir() {
		if (baseDir != null) {
			org.apache.commons.io.FileUtils.deleteQuietly(baseDir);
			baseDir = null;
		}
	}
}
