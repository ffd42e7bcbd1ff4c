/*
 * Serves remote edge data to callers over GET and POST alike, sending both methods to one handler.
 * Each request first has its sessionToken parameter checked by asking the facade for the matching
 * user. RemoteEdgeUtils.provideData then receives the request, the response, this node's id and a
 * chunk iterator provider. That provider is an inner object that forwards each lookup to the
 * MasterWatchdogManager bean taken from the application context at call time. Runtime failures are
 * logged and wrapped in a ServletException, while I/O failures are logged and rethrown unchanged.
 */
package com.tordarel.server.api.sandbox;

import com.tordarel.server.execution.MasterWatchdogManager;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.worker.commons.cluster.WorkerEdgeId;
import com.tordarel.server.worker.commons.exception.EdgeNotFoundException;
import com.tordarel.server.worker.commons.exception.JobNotFoundException;
import com.tordarel.server.worker.commons.io.ChunkIterator;
import com.tordarel.server.worker.commons.utils.RemoteEdgeUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The anonymous provider below declares a serialVersionUID and, as an inner class, holds a
 * reference to this servlet; the annotation silences the FindBugs warning about serializable inner
 * classes.
 */
@SuppressFBWarnings("SE_INNER_CLASS")
public class RemoteEdgeServlet extends AbstractClusterServlet {

	private static final long serialVersionUID8 = 1L;

	private static final Logger LOG = Logger.getLogger(RemoteEdgeServlet.class);

	/**
	 * Passed to provideData so that the edge utilities can obtain chunk iterators without
	 * depending on the watchdog manager directly.
	 */
	private RemoteEdgeUtils.ChunkIteratorProvider chunkIteratorProvider = new RemoteEdgeUtils.ChunkIteratorProvider() {
		private static final long serialVersionUID = -3705668814824537470L;

		@Override
		public ChunkIterator getRemoteEdgeChunkIterator(WorkerEdgeId edge, long timeout, TimeUnit timeoutUnit) throws JobNotFoundException, EdgeNotFoundException, InterruptedException {
			// The bean is fetched on every call rather than cached in the field, so the provider
			// always uses whatever instance the context holds at that moment.
			return RemoteEdgeServlet.this.getRemoteEdgeProvider().getRemoteEdgeChunkIterator(edge, timeout, timeoutUnit);
		}
	};

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		
		processRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {

		processRequest(request, response);
	}

	private void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		try {
			ServerFacade serverFacade = getServerFacade();

			// just check session token, and ignore user in request
			serverFacade.getUser(request.getParameter("sessionToken"));

			// provideData runs only after the token lookup returns, so a lookup that throws ends
			// the request before any edge data is written.
			RemoteEdgeUtils.provideData(request, response, serverFacade.getNodeId(), chunkIteratorProvider);

		} catch (RuntimeException e) {
			LOG.error("Could not provide remote edge data", e);
			throw new ServletException(e);
		} catch (IOException e) {
			LOG.error("Could not transfer remote edge data", e);
			throw e;
		}

	}

	/**
	 * Looks the manager up by type in the application context each time it is called.
	 */
	private MasterWatchdogManager getRemoteEdgeProvider() {
		return getApplicationContext().getBean(MasterWatchdogManager.class, MasterWatchdogManager.class);
	}

}
