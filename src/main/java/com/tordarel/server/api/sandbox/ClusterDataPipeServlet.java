package com.tordarel.server.api.sandbox;

import com.tordarel.server.execution.MasterWatchdogManager;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.security.SecurityService;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetel.util.LogUtils;

/**
 * This servlet implements data stream reading from a port on a cluster node where edge's reader is running.
 */
@Deprecated
public class ClusterDataPipeServlet extends AbstractClusterServlet {
	
	/** Serial version UID. */
	private static final long serialVersionUID3 = 5306816855266432364L;

	/////////////////////////////////////////////////////////////////////////////////////
	// static part
	/////////////////////////////////////////////////////////////////////////////////////

	private static Logger log = Logger.getLogger(ClusterDataPipeServlet.class);

	public static final String CLUSTER_DATA_PIPE = "clusterDataPipe";

	public static final String DATA_SOURCE_RUN_ID_PARAM = "dataSourceRunId";
	public static final String DATA_DESTINATION_RUN_ID_PARAM = "dataDestinationRunId";
	public static final String GRAPH_ELEMENT_ID_PARAM = "graphElementId";

	public static final String STREAM_TYPE_PARAM = "streamType";

	public static final int BUFFER_SIZE = 16384; //16K
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
 
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		service(request, response);
	}
	
	/**
	 * Receives a request for edge data from a comm channel leading to another node; identifies request by clusterToken, dataSourceRunId,
	 * dataDestinationRunId and graphElementId, and lets serverFacade feed the data into the HttpResponse as 
	 * application/octet-stream.
	 * 
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServerFacade serverFacade = getServerFacade();
		SecurityService security = getSecurityService();

		String clusterToken = getClusterToken(request);
		String sToken = getSessionToken(request);
		String dataSourceRunIdStr = request.getParameter(DATA_SOURCE_RUN_ID_PARAM);
		String dataDestinationRunIdStr = request.getParameter(DATA_DESTINATION_RUN_ID_PARAM);
		// Missing or non-numeric run ids throw NumberFormatException before any logging or token
		// check.
		long dataDestinationRunId = Long.parseLong(dataDestinationRunIdStr);
		long dataSourceRunId = Long.parseLong(dataSourceRunIdStr);
		String graphElementId = request.getParameter(GRAPH_ELEMENT_ID_PARAM);
		
		String remoteEdge = MasterWatchdogManager.remoteEdgeToString(null, dataSourceRunId, dataDestinationRunId, graphElementId);				
		
		try {
			//just for log explore-ability: all logs connected to this job should have RUN_ID = dataSource (= writer)
			LogUtils.putRunId(dataSourceRunId);
			
			if (log.isDebugEnabled()) {
				log.debug("RemoteEdge: " + remoteEdge + " Request for data");
			}
			
			// The configured pipe buffer size must be present and numeric, otherwise setting the
			// buffer fails as a ServletException.
			String bufferSizeStr = serverFacade.getConfigProperties().get(PIPE_BUFFER_SIZE_KEY);

			try {
				// The node token is verified only when supplied; an empty or absent token skips
				// this check.
				if (clusterToken != null && clusterToken.length() > 0) {
					security.verifyNodeToken(clusterToken);
				}
				
				// Called for its check of the session token; the returned user is not used.
				serverFacade.getUser(sToken);
				
		        // Buffer size and headers must be set before anything is written, since the
		        // response cannot change them once committed.
		        response.setBufferSize( Integer.parseInt(bufferSizeStr));
		        log.trace("RemoteEdge: " + remoteEdge + " buffer size: " + response.getBufferSize());
				
				response.setContentType("application/octet-stream");
		        response.setHeader("Transfer-Encoding", "chunked");
		        //add dummy headers to big buffer before piping actual data
		        for (int i = 0; i< 2; i++) {
		        	response.setHeader("X-ccluster-header-" + i, "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef");
		        }
		        
		        
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				throw new ServletException(e);
			}
			
			try {
				final OutputStream os = response.getOutputStream();
				// The flushes commit headers first; the 0xAA byte then tells the reader that
				// streaming has begun.
				os.flush();				
				response.flushBuffer();
				log.trace("RemoteEdge: " + remoteEdge + " response committed:" + response.isCommitted());
				os.write(0xAA); //signals beginning of data transfer
				os.flush();
				response.flushBuffer();
				
				serverFacade.feedClusterDataStream(sToken, dataSourceRunId, dataDestinationRunId, graphElementId, os);

			} catch (Exception e) {
				log.error(e.getMessage(), e);
				
				// On any failure after headers, the source job is killed so the writer does not
				// wait on a broken pipe.
				serverFacade.killJob(sToken, dataSourceRunId);
				
				throw new ServletException(e);
			}
		} finally {
			// Always clears the run id put above, so it does not leak to other requests on this
			// pooled thread.
			LogUtils.removeRunId();
		}
	}

	public static final Object PIPE_BUFFER_SIZE_KEY = "cluster.pipe.buffer.size";
}
