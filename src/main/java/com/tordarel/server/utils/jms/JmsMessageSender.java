package com.tordarel.server.utils.jms;

import com.tordarel.server.persistent.TaskSendJmsMessage;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Sends the text message of a "send JMS message" task: the connection factory and the destination
 * are looked up in JNDI (the server's own JNDI, or the one given by the task's initial context
 * factory and URL), the connection is opened with the task's user and password and closed after
 * the message was sent. The subclass decides how the stored password is decrypted.
 */
public abstract class JmsMessageSender {

	private static final Logger LOG = Logger.getLogger(JmsMessageSender.class);

	/**
	 * @return the password in plain text
	 */
	protected abstract String decryptPassword(String password) throws Exception;

	public void sendMessage(TaskSendJmsMessage task, String content) throws Exception {
		// Created before the try: if the lookup environment fails, there is nothing to close yet.
		InitialContext context = createInitialContext(task);
		Connection connection = null;
		try {
			ConnectionFactory factory = (ConnectionFactory) context.lookup(task.getConnectionFactoryJndi());
			Destination destination = (Destination) context.lookup(task.getDestinationJndi());
			// Without a username, the factory's default connection is used and the stored password
			// is not decrypted. A null password is passed as null.
			if (task.getUsername() != null && !task.getUsername().isEmpty()) {
				String password = task.getPassword() != null ? decryptPassword(task.getPassword()) : null;
				connection = factory.createConnection(task.getUsername(), password);
			} else {
				connection = factory.createConnection();
			}
			// Not transacted, so the send needs no commit. The connection is never started, which
			// only receiving would need.
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(destination);
			TextMessage message = session.createTextMessage(content);
			producer.send(message);
			LOG.debug("JMS message sent to " + task.getDestinationJndi());
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					LOG.warn("Cannot close JMS connection", e);
				}
			}
			try {
				context.close();
			} catch (NamingException e) {
				LOG.warn("Cannot close JNDI context", e);
			}
		}
	}

	private static InitialContext createInitialContext(TaskSendJmsMessage task) throws NamingException {
		Hashtable<String, String> environment = new Hashtable<>();
		if (task.getInitialCtxFactoryClass() != null && !task.getInitialCtxFactoryClass().trim().isEmpty()) {
			environment.put(Context.INITIAL_CONTEXT_FACTORY, task.getInitialCtxFactoryClass().trim());
		}
		if (task.getUrl() != null && !task.getUrl().trim().isEmpty()) {
			environment.put(Context.PROVIDER_URL, task.getUrl().trim());
		}
		// With no factory class or URL, the default InitialContext of the server is used.
		return environment.isEmpty() ? new InitialContext() : new InitialContext(environment);
	}

}
