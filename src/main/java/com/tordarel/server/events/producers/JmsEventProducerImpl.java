/*
 * Opens a JMS connection for one JmsEventListener and attaches one consuming session per
 * configured executor, recording each step as a keyed message in a Response. init looks up a JNDI
 * context, the connection factory and the destination, creates the connection with or without
 * credentials, subscribes JmsMessageListener consumers and then starts the connection. Any failure
 * logs, records an error and tears down through destroy. The connection is the state shared by
 * init, destroy and the connection's exception listener, which on a provider error emits a fail
 * event and asks the lifecycle bean to destroy the listener.
 */
package com.tordarel.server.events.producers;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.events.ServerEventCreator;
import com.tordarel.server.events.ServerEventNotificator;
import com.tordarel.server.events.listeners.lifecycle.JmsEventListenerLifecycleAware;
import com.tordarel.server.events.jms.JmsMessageListener;
import com.tordarel.server.persistent.JmsEventListener;
import com.tordarel.server.security.DigestAuthorizersSupplier;
import com.tordarel.server.security.SecureParamEncryptorManager;
import com.tordarel.server.utils.GroovyHelper;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.jetel.util.crypto.SecureParametersUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.context.ApplicationContext;

public class JmsEventProducerImpl implements EventProducer<JmsEventListener> {

	private Logger log = Logger.getLogger(JmsEventProducerImpl.class);
	private static final String CTX_INITED_MSG = "MSG_JMS_CTX_INITED";
	private static final String CONN_FACTORY_OK_MSG = "MSG_JMS_CONN_FACTORY_OK";
	private static final String DESTINATION_OK_MSG = "MSG_JMS_DESTINATION_OK";
	private static final String CONN_NO_AUTH_MSG = "MSG_JMS_CONN_ESTABLISHED_NO_AUTH";
	private static final String CONN_WITH_AUTH_MSG = "MSG_JMS_CONN_ESTABLISHED_WITH_AUTH";
	private static final String SESSION_CREATED_MSG = "MSG_JMS_SESSION_CREATED";
	private static final String CONNECTION_STARTED_MSG = "MSG_JMS_CONNECTION_STARTED";

	private static final String CANNOT_INIT_LISTENER_MSG = "MSG_CANNOT_INIT_JMS_LISTENER";
	private static final String CANNOT_RELEASE_LISTENER_MSG = "MSG_CANNOT_RELEASE_JMS_LISTENER";

	private static final String CANNOT_INIT_CONTEXT_MSG = "MSG_CANNOT_INIT_JMS_CONTEXT";
	private static final String CANNOT_INIT_CONN_FACTORY_MSG = "MSG_CANNOT_INIT_JMS_CONN_FACTORY";
	private static final String CANNOT_CREATE_CONNECTION_MSG = "MSG_CANNOT_INIT_JMS_CREATE_CONNECTION";
	private static final String CANNOT_INIT_DESTINATION_MSG = "MSG_CANNOT_INIT_JMS_DESTINATION";
	
	protected ClusterInfoGatherer clusterInfoGatherer;
	protected GroovyHelper groovyHelper;
	protected ServerEventNotificator serverEventNotificator;
	protected ServerEventCreator serverEventCreator;
	protected JmsEventListenerLifecycleAware jmsEventListenerLifecycleAware;
	protected ServerConfiguration cloverConfiguration;
	protected SecureParamEncryptorManager secureParamEncryptor;

	/**
	 * Set at the start of init and never cleared, not even by destroy, so it also marks the
	 * instance as used.
	 */
	private JmsEventListener eventListener;
	/**
	 * Null until connection creation succeeds and again after a successful close; destroy acts
	 * only when it is non-null.
	 */
	private Connection connection;

	/**
	 * Pulls collaborators from the Spring context, most by bean name and type, the notificator and
	 * lifecycle bean by type alone; a missing bean makes getBean throw and construction fail.
	 */
	JmsEventProducerImpl(ApplicationContext applicationContext) {
		this.clusterInfoGatherer = applicationContext.getBean("clusterInfoGatherer", ClusterInfoGatherer.class);
		this.groovyHelper = applicationContext.getBean("groovyHelper", GroovyHelper.class);
		this.serverEventNotificator = applicationContext.getBean(ServerEventNotificator.class);
		this.jmsEventListenerLifecycleAware = applicationContext.getBean(JmsEventListenerLifecycleAware.class);
		this.cloverConfiguration = applicationContext.getBean("configuration", ServerConfiguration.class);
		this.serverEventCreator = applicationContext.getBean("serverEventCreator", ServerEventCreator.class);
		this.secureParamEncryptor = applicationContext.getBean("secureParamEncryptor", SecureParamEncryptorManager.class);
	}

	@Override
	public String toString() {
		return "JmsEventProducerImpl$" + eventListener;
	}

	@Override
	public Response<Object> init(JmsEventListener eventListener) {
		// The listener is stored before any step can fail, so even a failed init blocks a second
		// call on this instance.
		if (this.eventListener != null) {
			throw new IllegalStateException("This JMS event Producer has been already inited. " + this.eventListener);
		}

		this.eventListener = eventListener;

		Response<Object> response = new Response<>();

		Context ctx = null;
		log.info("Initializing JMS listener: " + this.eventListener);
		try {
			Properties properties = new Properties();
			try {
				// A blank factory class selects the default InitialContext built from the JNDI
				// environment; otherwise the factory class and the listener URL become the
				// provider settings.
				if (UnicodeBlanks.isBlank(this.eventListener.getInitialCtxFactoryClass())) {
					logDebug("JMS listener using default initial context " + this.eventListener);
					ctx = new InitialContext();
					response.addMessage(Message.createKeyMsg(Response.MessageType.info, CTX_INITED_MSG));
				} else {
					properties.put(Context.INITIAL_CONTEXT_FACTORY, this.eventListener.getInitialCtxFactoryClass());
					properties.put(Context.PROVIDER_URL, this.eventListener.getUrl());
					logDebug("JMS using initial context:" + properties + " " + this.eventListener);
					ctx = new InitialContext(properties);
					response.addMessage(Message.createKeyMsg(Response.MessageType.info, CTX_INITED_MSG));
				}
			} catch (NamingException e) {
				// The early return still runs the finally block, which closes the context.
				fail(response, e, CANNOT_INIT_CONTEXT_MSG);
				return response;
			}
	
			Object factory;
			try {
				factory = ctx.lookup(this.eventListener.getConnectionFactoryJndi());
			} catch (NamingException e) {
				Message msg = Message.createKeyMsg(Response.MessageType.error, CANNOT_INIT_CONN_FACTORY_MSG, e);
				msg.addParam(this.eventListener.getConnectionFactoryJndi());
				fail(response, e, msg);
				return response;
			}
	
			ConnectionFactory cFactory;
			try {
				// Rethrown with both class loaders named, because a class loaded by two different
				// loaders fails the cast even when the names match; the outer catch turns it into
				// an error message and calls destroy.
				cFactory = (ConnectionFactory) factory;
			} catch (ClassCastException e) {
				String msg = "Cannot cast factory object " + factory.getClass() + " (loaded by " + factory.getClass().getClassLoader() + ") to javax.jms.ConnectionFactory (loaded by " + ConnectionFactory.class.getClassLoader() + ")";
				throw new ClassCastException(msg);
			}
				
			logDebug("JMS ConnectionFactory:" + cFactory);
			response.addMessage(Message.createKeyMsg(Response.MessageType.info, CONN_FACTORY_OK_MSG));
	
			Destination destination;
			try {
				// A lookup result that is not a Destination throws ClassCastException here, which
				// only the outer catch handles.
				destination = (Destination) ctx.lookup(this.eventListener.getDestinationJndi());
			} catch (NamingException e) {
				Message msg = Message.createKeyMsg(Response.MessageType.error, CANNOT_INIT_DESTINATION_MSG, e);
				msg.addParam(this.eventListener.getDestinationJndi());
				fail(response, e, msg);
				return response;
			}
			logDebug("JMS destination:" + destination);
			response.addMessage(Message.createKeyMsg(Response.MessageType.info, DESTINATION_OK_MSG));
	
			String username = this.eventListener.getUsername();
			try {
				// A blank username opens an unauthenticated connection; otherwise the stored
				// password is resolved first, and a non-JMS exception from resolvePassword reaches
				// the outer catch rather than this one.
				if (UnicodeBlanks.isBlank(username)) {
					connection = cFactory.createConnection();
					response.addMessage(Message.createKeyMsg(Response.MessageType.info, CONN_NO_AUTH_MSG));
				} else {
					connection = cFactory.createConnection(username, resolvePassword(this.eventListener.getPassword()));
					response.addMessage(Message.createKeyMsg(Response.MessageType.info, CONN_WITH_AUTH_MSG));
				}
			} catch (JMSException e) {
				fail(response, e, CANNOT_CREATE_CONNECTION_MSG);
				return response;
			}
	
			logDebug("Creating " + this.eventListener.getNumberOfExecutors() + " JMS consumers");
			
			// Each executor gets its own non-transacted, client-acknowledged session on the shared
			// connection, e.g. 3 executors give 3 sessions and 3 subscribed consumers; with zero
			// executors none subscribes but the connection is still started.
			for (int i = 0; i < this.eventListener.getNumberOfExecutors(); i++) {
				logDebug("JMS connection:" + connection + " " + connection.getClientID());
				Session session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
				response.addMessage(Message.createKeyMsg(Response.MessageType.info, SESSION_CREATED_MSG));
	
				// add a consumer on the new session
				JmsMessageListener consumer = new JmsMessageListener(this, session, destination, this.eventListener, this.serverEventCreator);
				response.addMessages(consumer.subscribe());
			}
		
			// The exception listener is set before start so provider errors after delivery begins
			// reach it; start comes last so no message is delivered before every consumer has
			// subscribed.
			connection.setExceptionListener(new ExceptionListenerImpl());
			
			connection.start();
			response.addMessage(Message.createKeyMsg(Response.MessageType.info, CONNECTION_STARTED_MSG));

			log.info("Initialized JMS listener: " + this.eventListener);
		} catch (Exception | LinkageError e) {
			log.error("Could not initialize JMS listener " + this.eventListener, e);
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, CANNOT_INIT_LISTENER_MSG, e));
			response.addMessages(this.destroy());
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception ex) {
					String errMsg = "Could not close JNDI context";
					log.error(errMsg, ex);
					response.addMessage(Message.createTextMsg(Response.MessageType.warn, errMsg, ex));
				}
			}
		}
		
		return response;
	}

	/**
	 * Encrypted text is decrypted with the server's encryptor; any other value is passed to the
	 * JMS digest authorizer, whose verifyToken result becomes the password.
	 */
	private String resolvePassword(String password) throws Exception {
		if (SecureParametersUtils.isEncryptedText(password)) {
			return secureParamEncryptor.decrypt(password);
		} else {
			// not encrypted - verify it as a digest token
			return DigestAuthorizersSupplier.getJmsEventListenerDigestAuthorizer().verifyToken(password);			
		}	
	}

	private void fail(Response<Object> response, Exception e, String key) {
		fail(response, e, 	Message.createKeyMsg(Response.MessageType.error, key, e));
	}

	/**
	 * Appends destroy's messages after the cause, so the caller sees both the failure and any
	 * problem closing the connection.
	 */
	private void fail(Response<Object> response, Exception e, Message msg) {
		log.error(e.getMessage(), e);
		response.addMessage(msg);
		response.addMessages(this.destroy());		
	}
	
	private void logDebug(String message) {
		if (log.isDebugEnabled()) {
			log.debug(message);
		}				
	}

	@Override
	public Response<Object> destroy() {
		log.info("Destroying JMS listener: " + eventListener);
		Response<Object> response = new Response<>();
		if (connection != null) {
			try {
				// Detached first so the listener that raises a fail event and a lifecycle destroy
				// is no longer attached while the connection closes.
				connection.setExceptionListener(null);
				connection.close();
				// Clears the calling thread's interrupt status.
				Thread.interrupted();
				// Reset only after a successful close; on JMSException the field keeps the
				// connection, so a later destroy tries again.
				connection = null;
			} catch (JMSException e) {
				log.error("Could not close JMS connection", e);
				response.addMessage(Message.createKeyMsg(Response.MessageType.error, CANNOT_RELEASE_LISTENER_MSG, e));
			}
		}
		if (response.isOk()) {
			log.info("Destroyed JMS listener: " + eventListener);
		}
		return response;
	}

	@Override
	public JmsEventListener getEventListener() {
		return eventListener;
	}

	private class ExceptionListenerImpl implements ExceptionListener {

		/**
		 * The fail event is reported first and the lifecycle destroy runs in finally, so the
		 * listener is stopped even if reporting throws.
		 */
		@Override
		public void onException(JMSException e) {
			log.error("JMS connection error " + eventListener.getEventSourceDescription() + " " + e.getMessage(), e);
			try {
				serverEventCreator.startTaskFailEvent(eventListener, e);
			} finally {
				// stop this listener instance
				jmsEventListenerLifecycleAware.destroy(eventListener);
			}
		}

	}

	/**
	 * Each JmsMessageListener receives this producer in its constructor, and these getters expose
	 * the collaborators it holds.
	 */
	public ClusterInfoGatherer getClusterInfoGatherer() {
		return clusterInfoGatherer;
	}
	public GroovyHelper getGroovyHelper() {
		return groovyHelper;
	}
	public ServerEventNotificator getServerEventNotificator() {
		return serverEventNotificator;
	}
	public ServerConfiguration getCloverConfiguration() {
		return cloverConfiguration;
	}

}
