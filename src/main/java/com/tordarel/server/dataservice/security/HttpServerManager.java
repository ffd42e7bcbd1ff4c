/*
 * Runs one embedded HTTPS server for each SSL configuration id. startServer loads the key store
 * and trust store from a sandbox or a file path, decrypting any passwords. It then wires servlets
 * and filter chains for the data-service endpoint, its documentation, the Swagger file and static
 * resources, and creates and starts the server through the factory; stopServer stops it and drops
 * its entry. The servers map holds each id's state together with the last startup and shutdown
 * responses, which the status methods read without locking. lifecycleLock serializes start and
 * stop per id, and every setter must have been called before startServer.
 */
package com.tordarel.server.dataservice.security;

import com.tordarel.commons.utils.TokenLock;
import com.tordarel.http.server.HttpServer;
import com.tordarel.http.server.HttpServerConfiguration;
import com.tordarel.http.server.HttpServerException;
import com.tordarel.http.server.ServletWrapper;
import com.tordarel.server.ContainerInfoProvider;
import com.tordarel.server.api.dataservice.RestJobDocumentationServlet;
import com.tordarel.server.api.dataservice.RestJobSwaggerFileServlet;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dataservice.RestJobDispatcher;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.filter.AuthenticationFilter;
import com.tordarel.server.filter.ClientTrackingFilter;
import com.tordarel.server.filter.RestJobDocCheck;
import com.tordarel.server.filter.RestJobEndpointCheck;
import com.tordarel.server.http.HttpServerFactoryProvider;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.HttpAuthenticator;
import com.tordarel.server.security.SecureParamEncryptorManager;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.PropertyResolverHelper;
import com.tordarel.server.utils.SslUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.filter.HttpFilterBase;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.ServletContextAware;

/**
 * Manages the lifecycle of configured HTTP servers.
 * 
 */
@SuppressFBWarnings({ "SE_BAD_FIELD", "SE_BAD_FIELD_INNER_CLASS", "SE_NO_SERIALVERSIONID" })
public class HttpServerManager implements ApplicationContextAware, ServletContextAware {
    private final static Logger logger = Logger.getLogger(HttpServerManager.class);
	public final static String BEAN_NAME = "httpServerManager";
	// Request attribute that SslConnectorFilter sets to the connector id, so later filters and
	// servlets in the chain can read which connector received the request.
	public final static String SSL_CONNECTOR_ID_ATTRIBUTE = "tordarel.server.sslConnectorId";

	/** Http config session timeout property */
	private final static String SESSION_TIMEOUT_PROPERTY = "dataservice.https.connector.session.timeout";

	// Message keys for Message.createKeyMsg: MSG_SERVER_STARTED takes two parameters
	// (configuration name, then port), and each of the others takes one (a name or the connector
	// id).
	private final static String MSG_SERVER_STARTED = "MSG_HTTP_SERVER_STARTED_1_2";
	private final static String MSG_SERVER_STARTUP_FAILED = "MSG_HTTP_SERVER_STARTUP_FAILED_1";
	private final static String MSG_SERVER_STOPPED = "MSG_HTTP_SERVER_STOPPED_1";
	private final static String MSG_SERVER_SHUTDOWN_FAILED = "MSG_HTTP_SERVER_SHUTDOWN_FAILED_1";
	private final static String MSG_SERVER_NOT_FOUND = "MSG_HTTP_SERVER_NOT_FOUND_ID_1";
	private final static String MSG_SERVER_ALREADY_RUNNING = "MSG_HTTP_SERVER_ALREADY_RUNNING_CONNECTOR_1";
	private final static String MSG_SERVER_NOT_RUNNING = "MSG_HTTP_SERVER_NOT_RUNNING_CONNECTOR_1";

	// Collaborators set through the @Resource setters and the Spring Aware callbacks below;
	// startServer and the inner servlets read them when they run, not when they are created.
	private SandboxManager2 sandboxManager;
	private HttpServerFactoryProvider httpServerFactory;
	private SecurityService security;
	private HttpAuthenticator authenticator;
	private ApplicationContext applicationContext;
	private ServletContext servletContext;
	private PropertyResolverHelper propertyResolverHelper;
	private SecureParamEncryptorManager encryptor;
	private RestJobDispatcher restJobDispatcher;
	private ServerConfiguration configuration;
	private ContainerInfoProvider containerInfoProvider;

	// Keyed by SslConfiguration id. An entry is added at the start of startServer, before any
	// server exists, so a failed start still leaves an entry holding the error. Entries are
	// removed only by a successful stopServer or by dispose. The map is concurrent, so the
	// read-only methods work without taking lifecycleLock.
	private Map<Long, ServerState> servers = new ConcurrentHashMap<Long, HttpServerManager.ServerState>();

	/** Synchronizes handling of lifecycle methods for the individual servers. */
	private TokenLock<Long> lifecycleLock = new TokenLock<Long>();

	// Overrides service, so every HTTP method is sent to restJobDispatcher along with the session
	// token that AuthenticationFilter attached to the request.
	private class JobEndpointServlet extends HttpServlet {

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			restJobDispatcher.execute(request, response, AuthenticationFilter.getSessionToken(request));
		}

		@Override
		public String getServletName() {
			return "JobEndpointServlet";
		}
	}

	// Renders the data-service documentation, fetching the server facade from the application
	// context on each request rather than holding it.
	private class DocumentationServlet extends HttpServlet {
		
		/** Main documentation request handler */
		private RestJobDocumentationServlet.DocumentationRenderer documentationHandler = new RestJobDocumentationServlet.DocumentationRenderer();
		
		@Override
		protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
			documentationHandler.render(getServerFacade(), AuthenticationFilter.getSessionToken(httpServletRequest), servletContext, httpServletRequest, httpServletResponse);
		}
		
		@Override
		protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
			// POST is handled like GET, so both methods produce the same rendered page.
			doGet(httpServletRequest, httpServletResponse);
		}

		@Override
		public String getServletName() {
			return "DocumentationServlet";
		}
		
	}
	
	// Handles only GET; other methods fall through to HttpServlet's default handling, which
	// rejects them.
	private class SwaggerFileServlet extends HttpServlet {

		/** Swagger file request handler */
		private RestJobSwaggerFileServlet.SwaggerFileHandler swaggerHandler = new RestJobSwaggerFileServlet.SwaggerFileHandler();

		@Override
		protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
			swaggerHandler.writeSwaggerFile(getServerFacade(), AuthenticationFilter.getSessionToken(httpServletRequest), httpServletRequest, httpServletResponse);
		}
		
		@Override
		public String getServletName() {
			return "SwaggerFileServlet";
		}
		
	}
	
	// Serves static files by including the same path from the outer ServletContext; the name only
	// tells the three instances apart (CSS, JS, design).
	@SuppressWarnings("serial")
	private class ResourceServlet extends HttpServlet {

		private final String servletName;

		public ResourceServlet(String servletName) {
			this.servletName = servletName;
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			// Rebuilt from the request's own mapping, e.g. servlet path "/css" plus path info
			// "/style.css" gives "/css/style.css", which is then looked up in the outer context.
			String path = request.getServletPath() + request.getPathInfo();
			// include hands the request to whatever the outer context maps to that path, and that
			// resource writes its output into this server's response.
			servletContext.getRequestDispatcher(path).include(request, response);
		}

		@Override
		public String getServletName() {
			return servletName;
		}
	}

	@SuppressWarnings("serial")
	private class JsfResourceServlet extends HttpServlet {

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			// original call pattern for JSF resource is `/javax.faces.resource/<resource-path>`
			// but servlet is registered to `/javax.faces.resource/*` pattern so things will get confused
			final String path = request.getServletPath() + request.getPathInfo();
			// With servlet path "/javax.faces.resource" and path info "/theme.css", the wrapper
			// reports servlet path "/javax.faces.resource/theme.css" and no path info, matching
			// the original call pattern described above.
			HttpServletRequest adjustedRequest = new HttpServletRequestWrapper(request) {
				@Override
				public String getServletPath() {
					return path;
				}

				@Override
				public String getPathInfo() {
					return null;
				}
			};
			servletContext.getRequestDispatcher(path).include(adjustedRequest, response);
		}

		@Override
		public String getServletName() {
			return "JsfResourceServlet";
		}
	}

	// Placed last in each protected chain; when checkAuthentication returns false the chain stops,
	// the servlet never runs, and this filter writes nothing itself.
	private class AuthenticationCheckFilter extends HttpFilterBase {

		@Override
		public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
			// otherwise stop processing filter chain, don't go further
			if (authenticator.checkAuthentication(request, response)) {
				chain.doFilter(request, response);
			}
		}
	}

	// Static, because it needs only the connector id it was built with. It sits second in each
	// chain, so the checks, the authentication and the servlet after it all see the attribute.
	private static class SslConnectorFilter extends HttpFilterBase {
		
		private final Long connectorId;
		
		public SslConnectorFilter(Long connectorId) {
			super();
			this.connectorId = connectorId;
		}

		@Override
		public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
			request.setAttribute(SSL_CONNECTOR_ID_ATTRIBUTE, connectorId);
			chain.doFilter(request, response);
		}
	}

	/**
	 * Contains state of a configured SSL server (connector): configuration, server instance, last enable and disable responses
	 */
	private static class ServerState {

		/**
		 * Fixed for the life of the entry; starting the same id again builds a new ServerState.
		 */
		private final SslConfiguration configuration;
		/**
		 * Stays null until the factory has created the server, so it is still null if startServer
		 * fails while loading stores or decrypting passwords.
		 */
		private HttpServer server;
		/**
		 * Both responses are created in the constructor and never reassigned, so their getters
		 * never return null.
		 */
		private Response<SslConfiguration> startupResponse;
		private Response<SslConfiguration> shutdownResponse;

		public ServerState(SslConfiguration configuration) {
			super();
			this.configuration = configuration;
			this.startupResponse = new Response<SslConfiguration>(configuration);
			this.shutdownResponse = new Response<SslConfiguration>(configuration);
		}

		public SslConfiguration getConfiguration() {
			return configuration;
		}

		public HttpServer getServer() {
			return server;
		}
		
		public void setServer(HttpServer server) {
			this.server = server;
		}

		public Response<SslConfiguration> getStartupResponse2() {
			return startupResponse;
		}

		public Response<SslConfiguration> getShutdownResponse2() {
			return shutdownResponse;
		}
	}

	/**
	 * Starts a new server.<br>
	 * Note: returns {@link Response} instance which contains individual messages,<br>
	 * also when the server with the given id is already running or the startup fails.
	 * 
	 * @param configuration
	 * @return
	 * 
	 * @throws CloverServerException when interrupted while awaiting the server lifecycle lock
	 */
	public Response<SslConfiguration> startServer(SslConfiguration configuration) {
		// Lock key. Per-id locking lets different connectors start or stop at the same time while
		// calls for the same id wait for each other.
		final Long id = configuration.getId();
		try {
			// Taken inside the try, so the finally block calls safeUnlock even when lock is
			// interrupted before it is acquired.
			lifecycleLock.lock(id);

			// check, the server is not yet running:
			ServerState existingState = servers.get(configuration.getId());
			// Only a server that is actually running blocks a start; an entry left by a failed or
			// stopped start is replaced below.
			if (existingState != null && existingState.getServer() != null && existingState.getServer().isRunning()) {
				// A fresh response is returned, so the running server's stored startup response
				// keeps its original messages.
				Response<SslConfiguration> response = new Response<SslConfiguration>(configuration);
				response.addMessage(Message.createKeyMsg(Response.MessageType.error, MSG_SERVER_ALREADY_RUNNING).addParam(configuration.getName()));
				return response;
			}

			ServerState state = new ServerState(configuration);
			// Stored before the server is built, so any failure below is still recorded on this
			// entry's startup response; this also replaces an older entry whose server was not
			// running.
			servers.put(configuration.getId(), state);
			try {
				// Read from a sandbox when one is set, otherwise from a file path with its
				// placeholders resolved (see openConfigStream).
				InputStream in = openConfigStream(configuration.getKeyStorePath(), configuration.getKeyStoreSandbox());
				// A blank stored password leaves this null, and null is what loadStore receives.
				String password = null;
				if (!UnicodeBlanks.isBlank(configuration.getKeyStorePassword())) {
					password = encryptor.decrypt(configuration.getKeyStorePassword());
				}
				// The store type is picked from the path by SslUtils.suggestKeystoreType.
				KeyStore keyStore = SslUtils.loadStore(SslUtils.suggestKeystoreType(configuration.getKeyStorePath()), in, password);
				// Stays null when no trust store path is configured.
				KeyStore trustStore = null;
				if (!UnicodeBlanks.isBlank(configuration.getTrustStorePath())) {
					in = openConfigStream(configuration.getTrustStorePath(), configuration.getTrustStoreSandbox());
					String trustStorePassword = null;
					if (!UnicodeBlanks.isBlank(configuration.getTrustStorePassword())) {
						trustStorePassword = encryptor.decrypt(configuration.getTrustStorePassword());
					}
					trustStore = SslUtils.loadStore(SslUtils.suggestKeystoreType(configuration.getTrustStorePath()), in, trustStorePassword);
				}
				com.tordarel.http.server.SslConfiguration sslConfig = new com.tordarel.http.server.SslConfiguration();
				sslConfig.setKeyStore(keyStore);
				sslConfig.setTrustStore(trustStore);
				// A blank key manager password falls back to the decrypted key store password;
				// with key store password "p" and a blank key manager password, both become "p".
				if (!UnicodeBlanks.isBlank(configuration.getKeyManagerPassword())) {
					sslConfig.setKeyManagerPassword(encryptor.decrypt(configuration.getKeyManagerPassword()));
				} else {
					sslConfig.setKeyManagerPassword(password);
				}

				// Each filter is created once per server and shared by the three protected
				// servlets.
				AuthenticationCheckFilter authenticationCheckFilter = new AuthenticationCheckFilter();
				ClientTrackingFilter clientTrackingFilter = new ClientTrackingFilter();
				SslConnectorFilter connectorFilter = new SslConnectorFilter(configuration.getId());

				// The anonymous subclasses return the outer servletContext field, read at the
				// moment they are called.
				RestJobEndpointCheck restJobEndpointCheck = new RestJobEndpointCheck() {
					@Override
					protected ServletContext getServletContext() {
						return HttpServerManager.this.servletContext;
					}
				};
				RestJobDocCheck documentationRequestFilter = new RestJobDocCheck() {
					@Override
					protected ServletContext getServletContext() {
						return HttpServerManager.this.servletContext;
					}
				};

				List<ServletWrapper> servletWrappers = new ArrayList<ServletWrapper>();
				// Filter order: client tracking, connector stamping, the endpoint or documentation
				// check, then authentication, so authentication runs only if the check before it
				// continued the chain. The static resource wrappers below have no filters at all.
				servletWrappers.add(new ServletWrapper(new JobEndpointServlet(), "/data-service/*", new Filter[] { clientTrackingFilter, connectorFilter, restJobEndpointCheck, authenticationCheckFilter }));
				servletWrappers.add(new ServletWrapper(new DocumentationServlet(), "/data-service-doc/*", new Filter[] { clientTrackingFilter, connectorFilter, documentationRequestFilter, authenticationCheckFilter }));
				servletWrappers.add(new ServletWrapper(new SwaggerFileServlet(), "/data-service-swagger/*", new Filter[] { clientTrackingFilter, connectorFilter, documentationRequestFilter, authenticationCheckFilter }));
				servletWrappers.add(new ServletWrapper(new ResourceServlet("CssResourceServlet"), "/css/*"));
				servletWrappers.add(new ServletWrapper(new ResourceServlet("JsResourceServlet"), "/js/*"));
				servletWrappers.add(new ServletWrapper(new ResourceServlet("DesignResourceServlet"), "/design/*"));
				servletWrappers.add(new ServletWrapper(new JsfResourceServlet(), "/javax.faces.resource/*"));

				// CORS stays off (empty) unless enabled. The flag comes from
				// ServerConfiguration.getInstance(), while origins and methods come from the
				// injected configuration.
				Optional<Map<String,String>> corsConfig = Optional.empty();
				if (ServerConfiguration.getInstance().getBooleanProperty("dataservice.cors.allowed")) {
					Map<String, String> config = new HashMap<>();
					config.put("cors.allowed.origins", this.configuration.getProperty("dataservice.access.control.allow.origin"));
					config.put("cors.allowed.methods", this.configuration.getProperty("dataservice.access.control.allow.methods"));
					// Fixed list of allowed request headers; it is not configurable.
					config.put("cors.allowed.headers", "Content-Type,api_key,Authorization,X-Requested-With,Accept,Origin,X-CLOVER-DATA-APP,X-Clover-Save-Run-Record");
					corsConfig = Optional.of(config);
				}
				HttpServerConfiguration httpConfiguration =
						new HttpServerConfiguration(servletWrappers, sslConfig, configuration.getPort(), corsConfig, containerInfoProvider.getContainer().name());
				// The session inactivity timeout comes from the
				// dataservice.https.connector.session.timeout property.
				httpConfiguration.setSessionInactivityTimeout(this.configuration.getIntProperty(SESSION_TIMEOUT_PROPERTY));
				HttpServer server = httpServerFactory.getServerFactory().createServer(httpConfiguration);
				// Set before start() so the entry refers to the server even if start() throws.
				state.setServer(server);
				
				server.start();

				// Success message with two parameters: the configuration name and the port as
				// text.
				state.getStartupResponse2().addMessage(Message.createKeyMsg(Response.MessageType.info, MSG_SERVER_STARTED)
						.addParam(configuration.getName()).addParam(configuration.getPort().toString()));
				
			} catch (Exception t) {
				// Any failure here (I/O, decryption, server creation or start) is recorded as an
				// error on the entry's startup response with the exception attached; it is not
				// thrown, and the entry stays in servers.
				state.getStartupResponse2().addMessage(Message.createKeyMsg(Response.MessageType.error, MSG_SERVER_STARTUP_FAILED, t).addParam(configuration.getName()));
			}

			// The same object stored in the state is returned, so getStartupResponse later hands
			// back this very instance.
			return state.getStartupResponse2();
		} catch (InterruptedException e) {
			throw new CloverServerException("Interrupted while awaiting HTTP server lifecycle lock", e);
		} finally {
			lifecycleLock.safeUnlock(id);
		}
	}

	public Response<SslConfiguration> stopServer(Long connectorId) {
		final Long id = connectorId;
		try {
			lifecycleLock.lock(id);

			// Empty response used for the not-running and not-found cases.
			Response<SslConfiguration> response = new Response<SslConfiguration>();
			ServerState state = servers.get(connectorId);
			if (state != null) {
				Response<SslConfiguration> shutdownResponse = state.getShutdownResponse2();
				try {
					// Only a running server is stopped. An entry that is not running stays in the
					// map and a warning is returned, so its startup error can still be read.
					if (state.getServer() != null && state.getServer().isRunning()) {
						state.getServer().stop();
						// Removed only after stop() returns normally; if stop() throws, the entry
						// stays and the failure goes to its shutdown response.
						servers.remove(connectorId);
						shutdownResponse.addMessage(Message.createKeyMsg(Response.MessageType.info, MSG_SERVER_STOPPED).addParam(state.getConfiguration().getName()));
						response = shutdownResponse;
					} else {
						response.addMessage(Message.createKeyMsg(Response.MessageType.warn, MSG_SERVER_NOT_RUNNING).addParam(state.getConfiguration().getName()));
						// Returning here still passes through the finally block, which releases
						// the lock.
						return response;
					}
				} catch (Exception t) {
					// Unlike a startup failure, the caught exception is not attached to this
					// message.
					shutdownResponse.addMessage(Message.createKeyMsg(Response.MessageType.error, MSG_SERVER_SHUTDOWN_FAILED).addParam(state.getConfiguration().getName()));
					return shutdownResponse;
				}
			} else {
				// Unknown id: an error whose single parameter is the id itself.
				response.addMessage(Message.createKeyMsg(Response.MessageType.error, MSG_SERVER_NOT_FOUND).addParam(connectorId));
			}
			return response;
		} catch (InterruptedException e) {
			throw new CloverServerException("Interrupted while awaiting HTTP server lifecycle lock", e);
		} finally {
			lifecycleLock.safeUnlock(id);
		}
	}

	// Returns false both for ids with no entry and for entries whose server was never created.
	public boolean isServerRunning(Long connectorId) {
		ServerState state = servers.get(connectorId);
		if (state != null && state.getServer() != null) {
			return state.getServer().isRunning();
		}
		return false;
	}
	
	public int getServerPort(Long connectorId) {
		// ConcurrentHashMap rejects null keys with a NullPointerException, so a null id returns -1
		// before the lookup; -1 also means no entry or no server.
		if (connectorId == null) return -1;
		ServerState state = servers.get(connectorId);
		if (state != null && state.getServer() != null) {
			return state.getServer().getPort();
		}
		return -1;
	}

	// Returns the live stored response, or null once a successful stop has removed the entry or
	// when no start was ever attempted.
	public Response<SslConfiguration> getStartupResponse(Long connectorId) {
		ServerState state = servers.get(connectorId);
		if (state != null) {
			return state.getStartupResponse2();
		}
		return null;
	}
	
	// Builds status objects without the lifecycle lock, so a concurrent start or stop may or may
	// not show up. Messages are copied into new Response objects instead of handing out the stored
	// ones, and running and port keep their defaults when no server exists.
	public List<SslConfigurationStatus> getServerConnectorsInfo() {
		List<SslConfigurationStatus> ret = new ArrayList<SslConfigurationStatus>(servers.size());
		for (ServerState server : servers.values()) {
			SslConfigurationStatus info = new SslConfigurationStatus();
			info.setId(server.getConfiguration().getId());
			info.setEnabled(server.getConfiguration().isEnabled());
			if (server.getServer() != null) {
				info.setRunning(server.getServer().isRunning());
				info.setPort(server.getServer().getPort());
			}
			if (server.getStartupResponse2() != null) {
				info.setEnableResponse(new Response<SslConfiguration>());
				info.getEnableResponse().addMessages(server.getStartupResponse2());
			}
			if (server.getShutdownResponse2() != null) {
				info.setDisableResponse(new Response<SslConfiguration>());
				info.getDisableResponse().addMessages(server.getShutdownResponse2());
			}
			ret.add(info);
		}
		return ret;
	}

	// A successful stop removes the entry, so for any entry still present this response is either
	// empty or holds a shutdown failure.
	public Response<SslConfiguration> getShutdownResponse(Long connectorId) {
		ServerState state = servers.get(connectorId);
		if (state != null) {
			return state.getShutdownResponse2();
		}
		return null;
	}

	// Stops every running server without taking lifecycleLock and then clears the map, discarding
	// every stored response. An HttpServerException is logged and the loop goes on; any other
	// exception ends the loop before clear runs.
	public void dispose() {
		for (ServerState state : servers.values()) {
			try {
				if (state.getServer() != null) {
					if (state.getServer().isRunning()) {
						state.getServer().stop();
					}
				}
			} catch (HttpServerException e) {
				logger.error("Could not stop HTTP connector " + state.getConfiguration().getName(), e);
			}
		}
		servers.clear();
	}

	// With a sandbox, the file is read through the sandbox manager as the system read-only user;
	// without one, placeholders in the path are resolved first and a missing file throws
	// FileNotFoundException. The caller receives the open stream.
	protected InputStream openConfigStream(String path, Sandbox sandbox) throws FileNotFoundException {
		InputStream in = null;
		if (sandbox != null) {
			in = sandboxManager.getFileContent(security.getSystemReadOnlyUser(), sandbox.getCode(), path).getInputStream();
		} else {
			path = propertyResolverHelper.resolvePlaceholders(path);
			in = new FileInputStream(path);
		}
		return in;
	}

	// Looked up on every call rather than cached in a field.
	private ServerFacade getServerFacade() {
    	return applicationContext.getBean("serverFacade", ServerFacade.class);
    }

	@Resource
	public void setHttpServerFactoryProvider(HttpServerFactoryProvider httpServerFactoryProvider) {
		this.httpServerFactory = httpServerFactoryProvider;
	}

	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

	@Resource
	public void setAuthenticator(HttpAuthenticator authenticator) {
		this.authenticator = authenticator;
	}

	// Spring calls this because the class is ApplicationContextAware; the documentation and
	// Swagger servlets look up the facade from this context.
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	// Spring calls this because the class is ServletContextAware; the resource servlets and the
	// endpoint and documentation checks use this context.
	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Resource
	public void setPropertyResolverHelper(PropertyResolverHelper propertyResolverHelper) {
		this.propertyResolverHelper = propertyResolverHelper;
	}

	@Resource
	public void setEncryptor(SecureParamEncryptorManager encryptor) {
		this.encryptor = encryptor;
	}

	@Resource
	public void setRestJobDispatcher(RestJobDispatcher restJobDispatcher) {
		this.restJobDispatcher = restJobDispatcher;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setContainerInfoProvider(ContainerInfoProvider provider) {
		containerInfoProvider = provider;
	}
}
