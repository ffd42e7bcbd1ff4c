/*
 * Streams the content of a sandbox file to a worker node over HTTP. The request carries a run id
 * and two Base64-encoded Java-serialized parameters: the source URI and the read parameters. The
 * servlet checks the node token if one is present and decodes the parameters through a class
 * filter. It then sizes the response buffer from config and copies the channel returned by the
 * sandbox API to the response, after one marker byte.
 */
package com.tordarel.server.api.sandbox;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.worker.SandboxOperationHandlerApiImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.channels.Channels;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SerializationException;
import org.apache.log4j.Logger;
import org.jetel.component.fileoperation.CloverURI;
import org.jetel.component.fileoperation.SimpleParameters;
import org.jetel.component.fileoperation.SingleCloverURI;
import org.jetel.util.LogUtils;

public class RemoteFileContentServlet extends AbstractClusterServlet {
	
	private static final long serialVersionUID6 = -6503977526423247792L;
	
	private static Logger log = Logger.getLogger(RemoteFileContentServlet.class);

	private static final String RUN_ID_PARAM = "runId";
	private static final String SOURCE_PARAM = "source";
	private static final String READ_PARAMS_PARAM = "readParams";

	/** The classes the worker writes into the source and readParams parameters; any other class is refused. */
	private static final ObjectInputFilter PARAM_FILTER = ObjectInputFilter.Config.createFilter(String.join(";",
			SingleCloverURI.class.getName(), CloverURI.class.getName(), URI.class.getName(),
			SimpleParameters.ReadParameters.class.getName(), SimpleParameters.class.getName(), "!*"));

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        ServerFacade serverFacade = getServerFacade();
        SecurityService securityService = getSecurityService();
		String clusterToken = getClusterToken(req);
		// A missing or non-numeric runId throws NumberFormatException here, before the run id is
		// put into the logging context.
		long runId = Long.parseLong(req.getParameter(RUN_ID_PARAM));
		
		try {
			LogUtils.putRunId(runId);
			
			try {
				// A missing or empty token skips verification entirely, so only a token that is
				// present and fails becomes a ServletException.
				if (clusterToken != null && clusterToken.length() > 0) {
					securityService.verifyNodeToken(clusterToken);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				throw new ServletException(e);
			}
			
			// An object of another allowed class, such as a plain CloverURI, passes the filter but
			// fails this cast with ClassCastException.
			SingleCloverURI source = (SingleCloverURI) deserializeParam(req.getParameter(SOURCE_PARAM));
			SimpleParameters.ReadParameters readParams =  (SimpleParameters.ReadParameters) deserializeParam(req.getParameter(READ_PARAMS_PARAM));
			
			if (log.isDebugEnabled()) {
				log.debug("File operation running in worker asks for file content for runId #" + runId
						+ " uri " + source.toURI().toString());
			}
			
			String blockSizeStr =
					serverFacade.getConfigProperties().get(ClusterDataPipeServlet.PIPE_BUFFER_SIZE_KEY);
			
			try {
				// If the pipe buffer size property is missing or not numeric, parseInt throws, and
				// the error is rethrown as a ServletException.
				response.setBufferSize(Integer.parseInt(blockSizeStr));
				response.setContentType("application/octet-stream");
				response.setHeader("Transfer-Encoding", "chunked");
				
				for (int i = 0; i < 2; i++) {
					response.setHeader("X-ccluster-header-" + i, "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef");				
				}
				
	        } catch (Exception e) {
	            log.error(e.getMessage(), e);
	            throw new ServletException(e);
	        }
			
			SandboxOperationHandlerApiImpl sandboxApi = getApplicationContext().getBean(SandboxOperationHandlerApiImpl.class);
	        try (
	        	OutputStream os = response.getOutputStream();
	        	InputStream is = Channels.newInputStream(sandboxApi.read(runId, source, readParams));
        	) {
	        	// Headers are committed first, then the 0xAA marker is flushed on its own, so the
	        	// client receives both before any file content.
	        	os.flush(); //flush headers
	        	response.flushBuffer();
	        	
	        	// marker byte sent before the file content
	        	os.write(0xAA);
	        	os.flush();
	        	response.flushBuffer();
	        	
				// The copy runs until the sandbox stream ends, and try-with-resources closes both
				// streams afterwards.
				IOUtils.copy(is, os);
	        } catch (Exception e) {
	            log.error(e);
	            throw new ServletException(e);
	        }
		} finally {
			// The run id set at the start is cleared here even when any step above throws.
			LogUtils.removeRunId();
		}
	}
	
	/**
	 * Decodes Base64, then reads exactly one object; decoding and class failures surface as
	 * unchecked SerializationException rather than ServletException.
	 */
	private Object deserializeParam(String serializedParam) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decodeBase64(serializedParam)))) {
			// The filter must be set before readObject; the trailing "!*" rejects every class not
			// listed.
			in.setObjectInputFilter(PARAM_FILTER);
			return in.readObject();
		} catch (ClassNotFoundException | IOException e) {
			throw new SerializationException(e);
		}
	}

}
