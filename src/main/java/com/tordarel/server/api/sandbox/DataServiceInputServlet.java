/*
 * Streams the HTTP request body held by a running data service job to the caller of this servlet,
 * which names the job by the runId parameter. The handler checks an optional cluster node token
 * and sets up a chunked binary response with a buffer size read from configuration. It then finds
 * the job among running local jobs and opens either the whole request body or one named part from
 * the job's HttpContext. A single leading byte is sent, then the body is copied. If copying fails
 * after the stream is open, the job is aborted on a separate thread.
 */
package com.tordarel.server.api.sandbox;

import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.security.SecurityService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.graph.runtime.HttpContext;
import org.jetel.util.LogUtils;

/**
 * Servlet that provides a stream for passing request body data to a data service instance.
 * The connection with the caller is handled by {@link HttpContext}.
 * @see ClusterDataPipeServlet
 */
public class DataServiceInputServlet extends AbstractClusterServlet{
	
	private static final long serialVersionUID = 5355900298151177694L;
	
	private static Logger log = Logger.getLogger(DataServiceInputServlet.class);

	private static final String RUN_ID_PARAM = "runId";

	private static final String PART_NAME_PARAM = "partName";
	
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	ServerFacade facade = getServerFacade();
    	SecurityService securityService = getSecurityService();
    	// Looked up by bean name; the cast fails with ClassCastException if that bean is not a
    	// JobRegistry.
    	JobRegistry jobRegistry = (JobRegistry) getApplicationContext().getBean("localExecutionManager");

    	String clusterToken = getClusterToken(request);
        // A missing or non-numeric runId throws NumberFormatException here, before the run ID
        // reaches the logging context.
        long runId = Long.parseLong(request.getParameter(RUN_ID_PARAM));
        // Null means the whole request body is streamed; otherwise only the named part.
        String partName = request.getParameter(PART_NAME_PARAM);
        
        try {
        	// Tags this thread's log output with the run ID; the outer finally removes it so the
        	// tag does not outlive this request on the thread.
        	LogUtils.putRunId(runId);
        	if (log.isDebugEnabled()) {
        		log.debug("DataService running in worker asks for request body for #" + runId);
        	}

        	// If the property is absent or not an integer, the parse below fails inside the inner
        	// try and is reported as a ServletException.
        	String pipeBufferSizeStr = facade.getConfigProperties().get(ClusterDataPipeServlet.PIPE_BUFFER_SIZE_KEY);
        	try {
        		if (clusterToken != null && clusterToken.length() > 0) {
        			securityService.verifyNodeToken(clusterToken);
        		}
        		// The servlet API requires the buffer size to be set before any content is
        		// written, so this comes first.
        		response.setBufferSize(Integer.parseInt(pipeBufferSizeStr));
        		response.setContentType("application/octet-stream");
        		response.setHeader("Transfer-Encoding", "chunked");
        		for (int i = 0; i < 2; i++) {
        			response.setHeader("X-ccluster-header-" + i, "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef");
        		}
        	} catch (Exception e) {
        		log.error(e.getMessage(), e);
        		throw new ServletException(e);
        	}

        	// A missing entry gives null, which fails the instanceof check the same way as a job
        	// of another type.
        	IRuntimeEnvironment environment = jobRegistry.getRunningLocalJobsUnmodifiable().get(runId);
        	if (!(environment instanceof TransformationJob)) {
        		ServletException e = new ServletException("Job #" + runId + " not found.");
        		log.error(e);
        		throw e; //job not found
        	}
        	HttpContext httpContext = ((TransformationJob) environment).getHttpContext();
        	// A TransformationJob without an HttpContext is rejected as not being a data service.
        	if (httpContext == null) {
        		ServletException e = new ServletException("Job #" + runId + " is not valid data service.");
        		log.error(e);
        		throw e; //not data service
        	}

        	// Set only after the body stream is obtained, so an error while opening it leaves the
        	// job running, while any later error aborts it.
        	boolean streamOpened = false;
        	try (InputStream is = partName == null ? httpContext.getRequestInputStream() : httpContext.getRequestInputStream(partName)) { 
        		streamOpened = true;
        		OutputStream os = response.getOutputStream();
        		// These flushes commit the status and headers to the caller before any body byte
        		// is written.
        		os.flush();
        		response.flushBuffer();
        		// marker byte sent before the request body
        		os.write(170);
        		// The leading byte is flushed on its own, so the caller receives it before
        		// IOUtils.copy starts pulling the body.
        		os.flush();
        		response.flushBuffer();
        		IOUtils.copy(is, os);
        	} catch (Exception e) {
        		log.error(e);
        		if (streamOpened) { //the job already started reading, abort it
        			killJobInBackground(environment);
        		}

        		throw new ServletException(e);
        	}
        	
        } finally {
        	LogUtils.removeRunId();
        }
    }
    
    /**
     * Aborts the running job corresponding to the {@link HttpContext} in a separate thread.
     */
    private void killJobInBackground(final IRuntimeEnvironment environment) {
    	// A job without a user is left running, because the kill needs a session token created for
    	// that user.
    	if (environment != null && environment.getUser() != null) {
    		// The kill runs on a new thread, so the failing request throws its ServletException
    		// without waiting for the job to stop.
    		new Thread(new Runnable() {
    			@Override
    			public void run() {

    				try {
						// The new thread has its own logging context, so the run ID is set and
						// removed again here.
						LogUtils.putRunId(environment.getRunRecord().getId());
						// Kills the job as its own user, using a session token created for that
						// user.
						getServerFacade().killJob(getSecurityService().createSessionToken(environment.getUser(), null), environment.getRunRecord().getId());
					} finally {
						LogUtils.removeRunId();
					}
    			}
    		}).start();
    	}
    }

}
