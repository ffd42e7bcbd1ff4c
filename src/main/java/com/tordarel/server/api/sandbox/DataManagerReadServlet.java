package com.tordarel.server.api.sandbox;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.datamanager.DataSetManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.SerializationException;
import org.apache.jackrabbit.oak.commons.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetel.datamanager.DataSetRecord;
import org.jetel.datamanager.DataSetRecordConsumer;
import org.jetel.util.LogUtils;

/**
 * This servlet implements dataset reading from data manager to worker's running graphs, that is, the worker sends us a HTTP request with
 * details on a dataset from which to read, and we return records in such dataset.
 *
 */
public class DataManagerReadServlet extends AbstractClusterServlet {

	private static final long serialVersionUID5 = 6197488872214178613L;

	/////////////////////////////////////////////////////////////////////////////////////
	// static part
	/////////////////////////////////////////////////////////////////////////////////////

	private static Logger log = Logger.getLogger(DataManagerReadServlet.class);
	
	private static final String RUN_ID_PARAM = "runId";
	private static final String CODE_PARAM = "code";
	private static final String STATUS_PARAM = "status";
	private static final String INCLUDE_DELETED_PARAM = "includeDeleted";
	
	/**
	 * Errors are logged rather than rethrown, since headers and data may already be sent to the
	 * worker.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException { //doesn't throws IOException;
		
		try {
			//parsing HTTP request params
			long runId = Long.parseLong(request.getParameter(RUN_ID_PARAM));
			String dataSetCode = (String) deserializeParam(request.getParameter(CODE_PARAM));
			
			DataSetRecord.Status datasetStatus = null;
			String statusParam = request.getParameter(STATUS_PARAM);
			if(statusParam != null)
				datasetStatus = DataSetRecord.Status.valueOf(statusParam);
			
			boolean includeDeleted = Boolean.parseBoolean(request.getParameter(INCLUDE_DELETED_PARAM));
			
			//just for log explore-ability: all logs connected to this job should have RUN_ID = dataSource (= writer)
			LogUtils.putRunId(runId);
			// The message is built only when debug is enabled; otherwise an empty string is
			// passed.
			log.debug((log.isDebugEnabled() ? "Data Manager read operation running in worker asks for record from data set '"+dataSetCode+"' for runId #"+runId : ""));
			
			//calling data manager, getting records from it and returning them to worker
			try {
				// Buffer, content type and headers must be set before the first flush commits the
				// response.
				response.setBufferSize(8192);
				
				//signalizing that we return binary type
				response.setContentType("application/octet-stream");
				response.setHeader("Transfer-Encoding", "chunked");
				
				//add dummy headers to big buffer before piping actual data
				for (int i = 0; i< 2; i++) {
					response.setHeader("X-ccluster-header-" + i, "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef");
				}
				
				final DataSetManager dataSetManager = getApplicationContext().getBean(DataSetManager.class);
				try (OutputStream outputStream = response .getOutputStream()) {
					outputStream.flush();				
					response.flushBuffer();
					
					// 0xAA marks the start of data; the worker reads serialized DataSetRecord
					// objects after it.
					outputStream.write(0xAA); //signals beginning of data transfer
					outputStream.flush();
					response.flushBuffer();
					
					final ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream); 
					
					// Each record is flushed as soon as written so the worker receives it without
					// waiting for the buffer to fill.
					dataSetManager.readRecordStream(dataSetCode, new DataSetRecordConsumer() {
						
						@Override
						public void consume(DataSetRecord record) {
							try {
								objectOutputStream.writeObject(record);
								objectOutputStream.reset();
								objectOutputStream.flush();
							} catch (IOException e) {
								throw new RuntimeException(e);
							}
						}
					}, datasetStatus, includeDeleted);
					
					//marking that the transfer has been completed and closing it
					objectOutputStream.writeObject(null);
					objectOutputStream.flush();
					
					outputStream.flush();
					response.flushBuffer();
					
					IOUtils.closeQuietly(objectOutputStream);
				}
			} catch (Exception e) {
				Level loggingLevel = null;
				// A connection reset by the worker is logged at DEBUG only; other failures,
				// including ones with no IOException cause, at ERROR.
				if (SandboxFileServlet.isConnectionReset(ExceptionUtils.getCause(e, IOException.class))) {
					loggingLevel = Level.DEBUG;
				} else {
					loggingLevel = Level.ERROR;
				}
				log.log(loggingLevel, "Error while sending data manager records to worker", e);
			}
		} finally {
			LogUtils.removeRunId();
		}
	}
	
	/**
	 * Decodes a Base64 Java-serialized parameter; an empty param decodes to no bytes and fails on
	 * reading.
	 */
	private Object deserializeParam(String param) {
		byte[] decodedParam = Base64.decodeBase64(param);
		if (decodedParam == null) {
			throw new IllegalArgumentException("The byte[] must not be null");
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(decodedParam)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Only java.lang.String may be deserialized; any other class or a proxy is
				// rejected before it is loaded.
				if (!String.class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in data set code parameter");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in data set code parameter");
			}
		}) {
			return in.readObject();
		} catch (ClassNotFoundException | IOException e) {
			throw new SerializationException(e);
		}
	}
}
