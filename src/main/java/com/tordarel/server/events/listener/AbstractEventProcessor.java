/*
 * Holds the services that concrete event processors share, and sends events to the events helper
 * for processing. Spring fills the protected fields through the @Resource setters, and fills the
 * servlet context through ServletContextAware, so every field stays null until the container has
 * wired the bean. Subclasses read the fields directly: the thread pool runs asynchronous
 * notifications, the cache supplies listener lookups, and the health monitor listener is attached
 * to each processed event. processEvent needs eventsHelper to be injected before it is called.
 */
package com.tordarel.server.events.listener;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.events.AbstractServerEventListener;
import com.tordarel.server.events.EventsHelper;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.healthmonitor.HealthMonitorTaskListener;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.security.LicenseModules;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.springframework.core.task.TaskExecutor;
import org.springframework.web.context.ServletContextAware;

/**
 * 
 * Provides access to services and other helper methods for concrete implementations.
 * 
 *
 */
public abstract class AbstractEventProcessor extends AbstractServerEventListener implements ServletContextAware  {

	public static final String BEAN_NAME = "abstractEventProcessor";

	protected PersistenceService persistenceService;
	
	protected ServerLicenseManager licenseManager;

	protected ServletContext servletContext;

	protected Cache cache;

	protected ClusterInfoGatherer clusterInfoGatherer;
	
	protected ClusterProxy clusterProxy;

	protected EventsHelper eventsHelper;
	
	/**
	 * Attached to each event that goes through ListenerEventProcessor.processListenerEvent before
	 * the event is handed on.
	 */
	protected HealthMonitorTaskListener healthMonitorTaskListener;
	
	/**
	 * Executor that AsyncEventNotifier submits its notification tasks to.
	 */
	protected TaskExecutor threadPool;
	
	
	/**
	 * Leaves all the work to eventsHelper.processTask and returns the context that call builds, so
	 * any result collection happens there and not here.
	 */
	public EventProcessingContext processEvent(LicenseModules modules, IServerEvent event, Task task) {
		return eventsHelper.processTask(modules, event, task);
	}

    /* (non-Javadoc)
     * @see org.springframework.web.context.ServletContextAware#setServletContext(javax.servlet.ServletContext)
     */
    @Override
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
	
	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}
	
	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}
	
	@Resource
	public void setLicenseManager(ServerLicenseManager licenseManager) {
    	this.licenseManager = licenseManager;
    }

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}
	
	@Resource
	public void setEventsHelper(EventsHelper eventsHelper) {
    	this.eventsHelper = eventsHelper;
    }
	
	@Resource
	public void setHealthMonitorTaskListener(HealthMonitorTaskListener healthMonitorTaskListener) {
		this.healthMonitorTaskListener = healthMonitorTaskListener;
	}

	@Resource
	public void setThreadPool(TaskExecutor threadPool) {
		this.threadPool = threadPool;
    }
	
}
