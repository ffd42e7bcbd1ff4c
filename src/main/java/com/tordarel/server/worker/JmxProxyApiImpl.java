/*
 * Forwards JMX notifications that arrive through the JmxProxyApi interface to the local CloverJMX
 * or DebugJMX singleton, and logs each notification's sequence number at debug level.
 * installLoggingProxies wraps an instance in three nested proxies and passes the workerManager
 * field to the outermost one, so the @Resource setter must run before it is called.
 */
package com.tordarel.server.worker;

import com.tordarel.server.worker.commons.api.JmxProxyApi;
import com.tordarel.server.worker.commons.utils.LoggingProxy;
import com.tordarel.server.worker.commons.utils.WrapExceptionProxy;

import javax.annotation.Resource;
import javax.management.Notification;

import org.apache.log4j.Logger;
import org.jetel.ctl.debug.DebugJMX;
import org.jetel.graph.runtime.jmx.CloverJMX;

public class JmxProxyApiImpl implements JmxProxyApi {

	private static Logger log = Logger.getLogger(JmxProxyApiImpl.class);
	
	protected WorkerManager workerManager;
	
	/**
	 * Installs a {@link LoggingProxy} and a {@link WrapExceptionProxy} as wrappers of a given {@link JmxProxyApi} implementation.
	 * @param instance {@link JmxProxyApi} implementation to wrap with proxies
	 * @return proxied {@link JmxProxyApi} instance
	 */
	public JmxProxyApi installLoggingProxies(JmxProxyApiImpl instance) {
		// The WrapExceptionProxy is the innermost layer, the LoggingProxy sits around it, and the
		// RestrictedWorkerProxy is outermost, so a caller's invocation passes through the layers
		// in that order on its way to the instance.
		return RestrictedWorkerProxy.createProxy(
				LoggingProxy.newInstance("JmxProxyApi",
				WrapExceptionProxy.newInstance(instance, JmxProxyApi.class), JmxProxyApi.class),
				JmxProxyApi.class, workerManager);
	}

	@Override
	public void sendCloverJmxNotification(Notification notification) {
		// The guard skips building the message string when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("CloverJMX notification " + notification.getSequenceNumber() + "# received.");
		}
		CloverJMX.getInstance().sendNotification(notification);
	}

	@Override
	public void sendDebugJmxNotification(Notification notification) {
		if (log.isDebugEnabled()) {
			log.debug("DebugJMX notification " + notification.getSequenceNumber() + "# received.");
		}
		DebugJMX.getInstance().sendNotification(notification);
	}
	
	@Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}
}
