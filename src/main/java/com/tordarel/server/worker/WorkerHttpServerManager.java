package com.tordarel.server.worker;

import com.tordarel.http.server.CorsFilterUtils;
import com.tordarel.http.server.HttpServer;
import com.tordarel.http.server.HttpServerConfiguration;
import com.tordarel.http.server.HttpServerException;
import com.tordarel.http.server.ServletWrapper;
import com.tordarel.server.ContainerInfoProvider;
import com.tordarel.server.http.HttpServerFactoryProvider;
import com.tordarel.server.worker.commons.filter.HttpFilterBase;
import com.tordarel.server.worker.errors.WorkerCommandException;
import com.tordarel.server.worker.portpool.WorkerPortReserver;
import com.tordarel.server.worker.servlets.DataManagerReadServlet;
import com.tordarel.server.worker.servlets.DataServiceRequestServlet;
import com.tordarel.server.worker.servlets.FileOperationReadServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetel.util.string.StringUtils;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.context.support.HttpRequestHandlerServlet;

public class WorkerHttpServerManager implements ServletContextAware {

	/**
	 * Internal servlet wrapper since {@link HttpRequestHandlerServlet} can't be initialized with a servlet name.
	 */
	public class ExporterServlet extends HttpRequestHandlerServlet {

		/**
		 * Spring's HttpRequestHandlerServlet looks up the handler bean whose name equals the
		 * servlet name, so each name given here must match an exporter bean.
		 */
		private final String servletName;
		
		public ExporterServlet(String name) {
			servletName = name;
		}
		
		@Override
		public String getServletName() {
			return servletName;
		}
		
		@Override
		public ServletContext getServletContext() {
			// Returns the context injected into the outer manager, so it is null until
			// setServletContext has run.
			return servletContext;
		}
	}

	private static final Logger LOGGER = Logger.getLogger(WorkerHttpServerManager.class);
	/**
	 * Ten minutes, that is 600000 ms, used as the server's connection idle timeout.
	 */
	private static final long CONNECTION_IDLE_TIMEOUT = TimeUnit.MINUTES.toMillis(10);
	private static final String LOCALHOST_ADDRESS = "127.0.0.1";
	
	private WorkerPortReserver workerPortManager;
	
	private final Object lock = new Object();
	private int port = -1; // -1 = not started, otherwise the port of the server
	
	private HttpServerFactoryProvider serverFactoryProvider;
	private ServletContext servletContext;
	private HttpServer httpServer;

	private WorkerManager workerManager;
	private ContainerInfoProvider containerInfoProvider;

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public String getServerUrl() throws HttpServerException {
		synchronized(lock) {
			if (port == -1) { // the server is not started yet
				httpServer = startHttpServer();
				// After a successful start the port is stored and later calls reuse the running
				// server. If startHttpServer throws, port stays -1 and the next call tries again.
				port = httpServer.getPort();
			}
			if (port >= 0) { // otherwise server doesn't exist
				String contextPath = servletContext.getContextPath();
				if (StringUtils.isEmpty(contextPath)) {
					contextPath = "";
				}
				return "http://" + LOCALHOST_ADDRESS + ":" + port + contextPath;
			}
			
		}
		// Reached only when the started server reports a negative port.
		throw new HttpServerException("HTTP server is not available");
	}
	
	private HttpServer startHttpServer() throws HttpServerException {
		String contextPath = servletContext.getContextPath();
		if (StringUtils.isEmpty(contextPath)) {
			contextPath = "";
		}
		List<ServletWrapper> httpServletWrappers = new ArrayList<>();
		// export the following services
		// - serverAuthorityProxyApiExporter
		// - sandboxOperationHandlerApiExporter
		// - serverHttpContextApiExporter
		// - jmxProxyApiExporter
		httpServletWrappers.add(new ServletWrapper(new ExporterServlet("serverAuthorityProxyApiExporter"), "/serverAuthorityProxyApi"));
		httpServletWrappers.add(new ServletWrapper(new ExporterServlet("sandboxOperationHandlerApiExporter"), "/sandboxOperationHandlerApi"));
		httpServletWrappers.add(new ServletWrapper(new ExporterServlet("serverHttpContextApiExporter"), "/serverHttpContextApi"));
		httpServletWrappers.add(new ServletWrapper(new ExporterServlet("jmxProxyApiExporter"), "/jmxProxyApi"));
	
		DataServiceRequestServlet 	dataServiceRequestServlet 	= new DataServiceRequestServlet(servletContext);
		httpServletWrappers.add(new ServletWrapper(dataServiceRequestServlet, "/dataServiceRequest"));
		
		FileOperationReadServlet 	fileOperationReadServlet 	= new FileOperationReadServlet(servletContext);
		httpServletWrappers.add(new ServletWrapper(fileOperationReadServlet, "/fileOperationRead"));
		
		DataManagerReadServlet 		dataManagerReadServlet 		= new DataManagerReadServlet(servletContext);
		httpServletWrappers.add(new ServletWrapper(dataManagerReadServlet, "/dataManagerRead"));
		
		// inject a Filter for authorization of the requests 
		HttpFilterBase headerValidationFilter = new HttpFilterBase() {
			@Override
			public void doFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException {
				// A missing header reaches parseLong as null and throws NumberFormatException, so
				// it is rejected like a malformed value.
				String processSeqIdHeader = req.getHeader("X-Clover-Worker-Process-Seq-ID");
				long processSeqId;
				try {
					processSeqId = Long.parseLong(processSeqIdHeader);
				} catch (NumberFormatException e) {
					throw new ServletException(String.format("Invalid process sequence ID: %s", processSeqIdHeader));
				}
				// A request carrying the sequence ID of an earlier worker process is refused, so
				// only the process the manager currently knows can call these services.
				if (workerManager.isCurrentProcessSeqId(processSeqId)) {
					chain.doFilter(req, resp);
				} else {
					throw new ServletException(String.format("Obsolete worker process sequence ID: %d", processSeqId));
				}
			}
		};
		// Rebuilds each wrapper with the context path prefixed and the single shared filter
		// attached. For example, /jmxProxyApi under /app becomes /app/jmxProxyApi.
		for (int i = 0; i < httpServletWrappers.size(); i++) {
			ServletWrapper wrapper = httpServletWrappers.get(i);
			httpServletWrappers.set(i, new ServletWrapper(wrapper.getServlet(), contextPath + wrapper.getPath(), new Filter[] { headerValidationFilter }));
		}
		
		try {
			// The server binds the reserved port. When no free port is found, the
			// WorkerCommandException is rethrown as an HttpServerException.
			int serverPort = workerPortManager.reserveServerPort();
			HttpServerConfiguration serverConfig = new HttpServerConfiguration(
					httpServletWrappers, null, serverPort, Optional.of(CorsFilterUtils.createCORSParamsAllowAll()),
					containerInfoProvider.getContainer().name());
			// Binding to the loopback address makes the server reachable only from the same host.
			serverConfig.setBindHost(LOCALHOST_ADDRESS);
			serverConfig.setConnectionIdleTimeout(CONNECTION_IDLE_TIMEOUT);
					
			HttpServer httpServer = serverFactoryProvider.getServerFactory().createServer(serverConfig);
			httpServer.start();
			return httpServer;
		} catch (WorkerCommandException e) {
			throw new HttpServerException("Failed to find a free port in the specified range", e);
		}
	}

	public void destroy() {
		stopHttpServer();
	}

	private void stopHttpServer() {
		synchronized(lock) {
			try {
				// Only a server that exists and is running is stopped, and a stop failure is
				// logged rather than thrown. port is not reset, so a later getServerUrl returns
				// the old URL without starting a new server.
				if (httpServer != null && httpServer.isRunning()) {
					httpServer.stop();
				}
			} catch (HttpServerException e) {
				LOGGER.error("Could not stop HTTP connector on port " + port, e);
			}
		}
	}

	@Resource
	public void setHttpServerFactoryProvider(HttpServerFactoryProvider serverFactoryProvider) {
		this.serverFactoryProvider = serverFactoryProvider;
	}

	@Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}

	@Resource
	public void setWorkerPortManager(WorkerPortReserver workerPortManager) {
		this.workerPortManager = workerPortManager;
	}
	
	@Resource
	public void setContainerInfoProvider(ContainerInfoProvider containerInfoProvider) {
		this.containerInfoProvider = containerInfoProvider;
	}

}
