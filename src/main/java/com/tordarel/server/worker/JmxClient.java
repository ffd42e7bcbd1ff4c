/*
 * Opens a JMXMP connection to an MBean server on localhost at the given port and hands out proxies
 * for two MBeans, each created on first request and then reused. Each proxy is wrapped in a holder
 * that also keeps the connection and the ObjectName, so callers can add and remove notification
 * listeners by name. The constructor connects at once, so both getters depend on the connection
 * set by init. close shuts the connector, and the cached proxies keep pointing at that closed
 * connection.
 */
package com.tordarel.server.worker;

import java.io.IOException;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.jetel.ctl.debug.DebugJMXMBean;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.runtime.jmx.CloverJMXMBean;

public class JmxClient {

	private int port;
	private JMXConnector connector;
	private MBeanServerConnection connection;
	private MBeanHolder<DebugJMXMBean> debugMBean;
	private MBeanHolder<CloverJMXMBean> cloverMBean;
	
	public JmxClient(int port) {
		this.port = port;
		try {
			init();
		} catch (Exception e) {
			// Any failure while connecting, checked or not, is rethrown as an unchecked
			// JetelRuntimeException, so constructing a client never throws a checked exception.
			throw new JetelRuntimeException("JmxClient connection failed.", e);
		}
	}

	public void init() throws IOException {
		connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:jmxmp://localhost:" + port), null);
		connection = connector.getMBeanServerConnection();
	}

	public MBeanHolder<CloverJMXMBean> getCloverMBean() {
		if (cloverMBean == null) {
			ObjectName name;
			try {
				name = new ObjectName("org.jetel.graph.runtime:type=CLOVERJMX");
			} catch (MalformedObjectNameException e) {
				throw new JetelRuntimeException(e);
			}
			// Passing true makes the proxy also implement NotificationEmitter. The holder is built
			// only once, and later calls return the same instance.
			CloverJMXMBean bean = JMX.newMBeanProxy(connection, name, CloverJMXMBean.class, true);
			cloverMBean = new MBeanHolder<>(bean, connection, name);
		}
		return cloverMBean;
	}

	public synchronized MBeanHolder<DebugJMXMBean> getDebugMBean() {
		if (debugMBean == null) {
			ObjectName name;
			try {
				name = new ObjectName("org.jetel.ctl:type=DebugJMX");
			} catch (MalformedObjectNameException e) {
				throw new JetelRuntimeException(e);
			}
			DebugJMXMBean bean = JMX.newMBeanProxy(connection, name, DebugJMXMBean.class, true);
			debugMBean = new MBeanHolder<>(bean, connection, name);
		}
		return debugMBean;
	}

	public void close() {
		try {
			connector.close();
		} catch (IOException e) {
			throw new JetelRuntimeException("JmxClient cannot be closed.", e);
		}
	}
	
	/**
	 * Pairs an MBean proxy with the connection and ObjectName it came from, so listeners are
	 * registered on the server by name rather than through the proxy.
	 */
	public static class MBeanHolder<T> {
		
		private T bean;
		private MBeanServerConnection connection;
		private ObjectName objectName;
		
		public MBeanHolder(T bean, MBeanServerConnection connection, ObjectName objectName) {
			this.bean = bean;
			this.connection = connection;
			this.objectName = objectName;
		}

		public T getBean() {
			return bean;
		}
		
		public ObjectName getObjectName() {
			return objectName;
		}
		
		public void addListener(NotificationListener listener, NotificationFilter filter, Object handback) {
			try {
				// Any failure, for example when no MBean is registered under this name, is wrapped
				// in a JetelRuntimeException.
				connection.addNotificationListener(objectName, listener, filter, handback);
			} catch (Exception e) {
				throw new JetelRuntimeException("Listener cannot be added.", e);
			}
		}
		
		public void removeListener(NotificationListener listener) {
			try {
				// This overload removes every registration of the listener on the MBean, whatever
				// filter and handback were used. A listener that was never added makes the call
				// fail, and that failure is wrapped too.
				connection.removeNotificationListener(objectName, listener);
			} catch (Exception e) {
				throw new JetelRuntimeException("Listener cannot be removed.", e);
			}
		}
		
	}
	
}
