/*
 * Serves a reverse data transfer: a cluster node requests a transfer by its numeric request id,
 * and the response body becomes the stream that the ClusterProxy writes into. service checks the
 * optional cluster token and the session token, then sizes and commits the response. It writes a
 * single start marker byte and hands a wrapped output stream to establishReverseDataTransfer. The
 * request thread is renamed after the request id for the duration and restored in a finally block.
 * Setup failures and streaming failures are both logged and rethrown as ServletException.
 */
package com.tordarel.server.api.sandbox;

import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.security.SecurityService;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetel.util.stream.CloseOnceOutputStream;

/**
 * Servlet used for reverse data transfer.
 */
public class ReverseDataTransferServlet extends AbstractClusterServlet {
	
	/** Serial version UID. */
	private static final long serialVersionUID4 = 5306816855266432364L;

	/////////////////////////////////////////////////////////////////////////////////////
	// static part
	/////////////////////////////////////////////////////////////////////////////////////

	private static Logger log = Logger.getLogger(ReverseDataTransferServlet.class);

	public static final String REVERSE_DATA_TRANSFER = "reverseDataTransfer";

	/**
	 * Same value as the inherited PARAM_CLUSTER_TOKEN, but read below only as a request parameter,
	 * never as a header.
	 */
	public static final String CLUSTER_TOKEN_PARAM = "clusterToken";
	public static final String REQUEST_ID_PARAM = "reverseDataTransferRequestId";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		service(request, response);
	}
 
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		service(request, response);
	}
	
	/**
	 * Receives a request for a reverse data transfer identified by its requestId and hands
	 * the response stream over to the cluster proxy.
	 * 
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		final ServerFacade serverFacade = getServerFacade();
		final ClusterProxy cProxy = (ClusterProxy) getApplicationContext().getBean("clusterProxy");
		final SecurityService security = getSecurityService();

		
		final String clusterToken = request.getParameter(CLUSTER_TOKEN_PARAM);
		final String sToken = getSessionToken(request);
		final String reverseDataTransferRequestIdStr = request.getParameter(REQUEST_ID_PARAM);
		// Parsed before the try, so a missing or non-numeric id throws NumberFormatException
		// before the thread is renamed.
		final long reverseDataTransferRequestId = Long.parseLong(reverseDataTransferRequestIdStr);

		final String streamInfo = "Reverse data transfer, requestID: " + reverseDataTransferRequestId; 
		
		final String originalThreadName = Thread.currentThread().getName(); //saving thread's name before rewriting
		
		try {
			Thread.currentThread().setName(streamInfo);
			
			log.debug(streamInfo + " request for data");
			
			// Map.get accepts the Object-typed key. A missing property makes Integer.parseInt
			// below throw, which is reported as a ServletException.
			String bufferSizeStr = serverFacade.getConfigProperties().get(PIPE_BUFFER_SIZE_KEY);

			try {
				// An absent or empty cluster token skips node verification. The result of the
				// facade's getUser is discarded, and an exception from either call aborts before
				// anything is written.
				if (clusterToken != null && clusterToken.length() > 0) {
					security.verifyNodeToken(clusterToken);
				}
				
				serverFacade.getUser(sToken);
				
		        // Must precede any body output, because the servlet API rejects setBufferSize once
		        // content has been written.
		        response.setBufferSize( Integer.parseInt(bufferSizeStr));
		        log.trace(streamInfo + " buffer size: " + response.getBufferSize());
				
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
				final CloseOnceOutputStream wos = new CloseOnceOutputStream(os, new Object());  
				
				wos.flush();				
				// flushBuffer commits the status and headers before the marker byte, so the
				// response has started before any data is piped.
				response.flushBuffer();
				log.trace(streamInfo + " response committed:" + response.isCommitted());
				// The marker goes to the raw stream, while the proxy receives the wrapper.
				os.write(0xAA); //signals beginning of data transfer
				wos.flush();
				response.flushBuffer();
				

				cProxy.establishReverseDataTransfer(reverseDataTransferRequestId, wos);

			} catch (Exception e) {
				log.error(e.getMessage(), e);
				
				throw new ServletException(e);
			}
		} finally {
			Thread.currentThread().setName(originalThreadName);
		}
	}

	public static final Object PIPE_BUFFER_SIZE_KEY = "cluster.pipe.buffer.size";
}
