package com.tordarel.server.worker.commons.utils;

import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.util.Properties;

import org.jetel.database.ConnectionFactory;
import org.jetel.database.IConnection;
import org.jetel.exception.ValidateConnectionStatus;
import org.jetel.graph.TransformationGraph;

/**
 * Validates a connection described by its properties: the connection is created in the context of
 * the given graph and initialized (opened), then freed again.
 */
public final class ValidateConnectionUtils {

	private ValidateConnectionUtils() {
	}

	/**
	 * @param graph graph giving the context (parameters, sandbox) of the connection
	 * @param type type of the connection (e.g. JDBC, JMS, KAFKA)
	 * @param properties properties of the connection
	 * @return response holding the validation status; a failure is also added as an error message
	 */
	public static Response<ValidateConnectionStatus> validateConnection(TransformationGraph graph, String type, Properties properties) {
		final Response<ValidateConnectionStatus> response = new Response<>();
		final ValidateConnectionStatus status = new ValidateConnectionStatus();
		IConnection connection = null;
		try {
			// A blank type goes through the catch like any other failure, so it is reported in the
			// response rather than thrown.
			if (type == null || type.trim().isEmpty()) {
				throw new IllegalArgumentException("Connection type is not specified");
			}
			// The factory returns null for a type it does not know, which is checked next.
			connection = ConnectionFactory.createConnection(graph, type, properties);
			if (connection == null) {
				throw new IllegalArgumentException("Unknown connection type: " + type);
			}
			// OK is set only when init returns normally.
			connection.init();
			status.setStatus(ValidateConnectionStatus.Status.OK);
		} catch (Exception e) {
			status.setStatus(ValidateConnectionStatus.Status.ERROR);
			// Some exceptions carry no message; toString then gives at least the exception class
			// name.
			status.setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
			response.addMessage(Message.createTextMsg(MessageType.error, status.getErrorMessage(), e));
		} finally {
			// The connection is null when its creation failed, so only a created connection is
			// freed, after success and failure alike.
			if (connection != null) {
				try {
					connection.free();
				} catch (RuntimeException e) {
					// freeing a half-opened connection may fail; the status is already known
				}
			}
		}
		// The status bean is set in both outcomes, so the caller always reads a status from a
		// returned response.
		response.setBean(status);
		return response;
	}
}
