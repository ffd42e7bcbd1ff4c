/*
 * Handles the lifecycle callbacks of persisted event listener entities for every listener type.
 * validateAttributes checks the name, and the validate and pre-hooks only pass on the superclass
 * result. The post-create, post-update and post-delete hooks then keep runtime state in step with
 * the stored entity: they reset the listener caches, call the init/destroy hooks, reset event
 * counters, drop aggregation state and, on delete, clear health history, stored events and monitor
 * triggers. Subclasses override resetListenersCache, validateAttributes and the no-op runtime
 * hooks. Collaborators arrive through @Resource setters and the Spring Aware callbacks.
 */
package com.tordarel.server.events.listeners.lifecycle;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.synchronizer.Synchronizer;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.events.ListenerEventAggregator;
import com.tordarel.server.events.ServerEventNotificator;
import com.tordarel.server.events.ServerEventStore;
import com.tordarel.server.events.listener.TaskEventProcessor;
import com.tordarel.server.facade.api.listing.EventListenerFilter;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.authority.SuspensionManager;
import com.tordarel.server.healthmonitor.HealthMonitor;
import com.tordarel.server.healthmonitor.TriggerKey;
import com.tordarel.server.lifecycle.LifecycleAwareBase;
import com.tordarel.server.lifecycle.cluster.ReentrancyGuardLifecycleAware;
import com.tordarel.server.monitor.MonitorManager;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.security.SecureParamEncryptorManager;
import com.tordarel.server.utils.GroovyHelper;
import com.tordarel.server.utils.PropertyResolverHelper;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.jetel.util.string.UnicodeBlanks;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.ServletContextAware;

public abstract class GenericEventListenerLifecycleAware<T extends AbstractEventListener> extends LifecycleAwareBase<T, Object> implements ApplicationContextAware, ServletContextAware {
	
	/**
	 * Message keys shared with subclasses so type-specific validation can report a missing sandbox
	 * or event type.
	 */
	protected static final String SANDBOX_MISSING_KEY = "MSG_SPECIFY_SANDBOX";
	protected static final String JOB_EVENT_TYPE_MISSING_KEY = "MSG_SPECIFY_JOB_EVENT_TYPE";
	/**
	 * Keys for the two name checks in validateAttributes; the second takes the offending name as a
	 * parameter.
	 */
	private static final String LISTENER_NAME_EMPTY_KEY = "MSG_EVENT_LISTENER_NAME_EMPTY";
	private static final String LISTENER_NAME_NOT_UNIQUE_KEY = "MSG_EVENT_LISTENER_NAME_NOT_UNIQUE";
	
	/**
	 * Collaborators set by the setters below and shared with subclasses, which use cache,
	 * applicationContext, groovyHelper and encryptor directly.
	 */
	protected ClusterInfoGatherer clusterInfoGatherer;
	
	protected Cache cache;
	
	protected ServerEventNotificator eventNotificator;
	
	protected GroovyHelper groovyHelper;
	
	protected Synchronizer synchronizer;
	
	protected SuspensionManager suspensionManager;
	
	protected ServletContext servletContext;
	
	protected ApplicationContext applicationContext;
	
	protected PersistenceService persistenceService;
	
	protected SecureParamEncryptorManager encryptor;
	
	protected PropertyResolverHelper propertyResolverHelper;
	
	protected TaskEventProcessor taskEventProcessor;
	
	protected ServerEventStore serverEventStore;
	
	protected ListenerEventAggregator listenerEventAggregator;
	
	/**
	 * Kept private because only deleted uses them, to clear trigger history and notify monitors.
	 */
	private HealthMonitor healthMonitor;
	private MonitorManager monitorManager;
	
	@Override
	public Response<Object> validateAttributes(T item) {
		// Messages collect into a fresh response, and subclasses add their own errors to the
		// instance returned here.
		Response<Object> response = new Response<Object>();
		
		// common constraints
		
		if (UnicodeBlanks.isBlank(item.getName())) {
			// A blank name skips the uniqueness query entirely, so a blank name yields exactly one
			// name error.
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, LISTENER_NAME_EMPTY_KEY));
		}
		else {
			EventListenerFilter filter = new EventListenerFilter();
			filter.setName(item.getName());
			// Excluding the item's own id lets an unchanged name pass on update. Listener 7
			// renamed to "X" fails if listener 5 is already "X", but listener 5 saved again as "X"
			// passes.
			filter.setIdsNotIn(Collections.singletonList(item.getId()));
			// Asks for a page starting at offset 0 with at most one row, since a single match is
			// enough to prove a clash.
			if (!persistenceService.findEventListeners(filter, 0, 1).isEmpty()) {
				response.addMessage(Message.createKeyMsg(Response.MessageType.error, LISTENER_NAME_NOT_UNIQUE_KEY).addParam(item.getName()));
			}
		}
		
		return response;
	}
	
	@Override
	public Response<Object> validate(T item) {
		//additional constraints
		
		Response<Object> response = new Response<Object>();
		
		// No extra rules are applied here; the superclass result is copied into a new response.
		response.addMessages(super.validate(item));
		
		return response;
	}
	
	@Override
	public Response<Object> preCreate(T item) {
		Response<Object> response = new Response<Object>();
		
		//pre-processing
		
		response.addMessages(super.preCreate(item));
		
		return response;
	}
	
	@Override
	public Response<Object> created(T item) {
		Response<Object> response = new Response<Object>();
		
		//post-processing
		
		response.addMessages(super.created(item));
		
		// Passing false keeps the reset local; subclass overrides also reset their type-specific
		// cache with true.
		resetListenersCache(false);
		// Dashboards are reset only when the new listener has monitors attached.
		if (!item.getMonitors().isEmpty()) {
			cache.resetDashboardsCache(false);
		}

		// Starts runtime handling only after the caches are reset, so init sees the new listener.
		response.addMessages(init(item));
		
		return response;
	}
	
	@Override
	public Response<Object> preUpdate(T item) {
		Response<Object> response = new Response<Object>();
		
		//pre-processing
		
		response.addMessages(super.preUpdate(item));
		
		return response;
	}
	
	@Override
	public Response<Object> updated(T item) {
		Response<Object> response = new Response<Object>();
		
		// post-processing
		
		response.addMessages(super.updated(item));
		
		resetListenersCache(false);
		// The old runtime state is torn down before init is run again at the end, so the restart
		// uses the updated settings.
		response.addMessages(destroy(item));
		// reset event counter for all listeners that were listening for events from this item
		resetEventCounterForListeningListeners(item);
		// reset event aggregation for this listener
		removeListenerFromAggregation(item);
		response.addMessages(init(item));
		
		return response;
	}
	
	@Override
	public Response<Object> preDelete(T item) {
		Response<Object> response = new Response<Object>();
		
		//pre-processing
		
		response.addMessages(super.preDelete(item));
		
		return response;
	}
	
	@Override
	public Response<Object> deleted(T item) {
		Response<Object> response = new Response<Object>();
		
		//post-processing
		
		response.addMessages(super.deleted(item));
		
		resetListenersCache(false);
		// Trigger history for this listener id is cleared before the runtime teardown.
		healthMonitor.clearHistory(TriggerKey.createListener(item.getId()));
		response.addMessages(destroy(item));
		// reset event counter for all listeners that were listening for events from this item
		resetEventCounterForListeningListeners(item);
		removeListenerEvents(item);
		// also remove the listener from event aggregation
		removeListenerFromAggregation(item);
		// Monitors are told about the removed trigger only when the reentrancy guard reports no
		// operation in progress.
		if(ReentrancyGuardLifecycleAware.isNotInProgress()) {
			monitorManager.onTriggerRemoved(item);
		}
		
		return response;
	}
	
	/**
	 * Subclasses override this to add their own cache reset after the shared one.
	 */
	protected void resetListenersCache(boolean distributed) {
		this.cache.resetAllEventListenersCache(distributed);
	}
	
	protected void resetEventCounterForListeningListeners(AbstractEventListener listener) {
		taskEventProcessor.resetEventCounterForListeningListeners(listener);
	}
	
	protected void removeListenerEvents(AbstractEventListener listener) {
		serverEventStore.removeListenerEvents(listener);
	}
	
	protected void removeListenerFromAggregation(AbstractEventListener listener) {
		listenerEventAggregator.removeListenerFromAggregation(listener);
	}
	
	/**
	 * No-op hooks: null means no messages. Subclasses that manage producers override them.
	 */
	protected Response<Object> init(T item) {
		// default implementation
		return null;
	}
	
	public Response<Object> destroy(T item) {
		// default implementation
		return null;
	}
	
	public Response<Object> suspend() {
		// default implementation
		return null;
	}
	
	public Response<Object> resume() {
		// default implementation
		return null;
	}
	
	public Response<Object> shutdown() {
		// default implementation
		return null;
	}
	
	public Response<Object> startup() {
		// default implementation
		return null;
	}
	
	/**
	 * The default returns a new empty list, meaning no listeners are running.
	 */
	public List<Long> getActiveEventListeners() {
		// default implementation
		return new ArrayList<Long>();
	}
	
	public Response<Object> checkActiveListeners(List<NodeInfo> activeNodes) {
		// default implementation
		return null;
	}
	
	/**
	 * Injection setters; each stores its collaborator for use by this class and its subclasses.
	 */
	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}
	
	/**
	 * Spring callbacks that hand over the servlet and application contexts; subclasses use
	 * applicationContext to look up producer beans.
	 */
	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}
	
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setServerEventNotificator(ServerEventNotificator serverEventNotificator) {
		this.eventNotificator = serverEventNotificator;
	}
	
	@Resource
	public void setGroovyHelper(GroovyHelper groovyHelper) {
		this.groovyHelper = groovyHelper;
	}
	
	@Resource
	public void setSynchronizer(Synchronizer synchronizer) {
		this.synchronizer = synchronizer;
	}
	
	@Resource
	public void setSuspensionManager(SuspensionManager suspensionManager) {
		this.suspensionManager = suspensionManager;
	}
	
	@Resource
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
	
	/**
	 * Injected by bean name; JMS validation uses it to check that an encrypted password can be
	 * decrypted.
	 */
	@Resource(name="secureParamEncryptor")
	public void setEncryptor(SecureParamEncryptorManager encryptor) {
		this.encryptor = encryptor;
	}
	
	@Resource
	public void setPropertyResolverHelper(PropertyResolverHelper propertyResolverHelper) {
		this.propertyResolverHelper = propertyResolverHelper;
	}
	
	@Resource
	public void setTaskEventProcessor(TaskEventProcessor taskEventProcessor) {
		this.taskEventProcessor = taskEventProcessor;
	}
	
	@Resource
	public void setServerEventStore(ServerEventStore serverEventStore) {
		this.serverEventStore = serverEventStore;
	}
	
	@Resource
	public void setListenerEventAggregator(ListenerEventAggregator listenerEventAggregator) {
		this.listenerEventAggregator = listenerEventAggregator;
	}

	@Resource
	public void setMonitorManager(MonitorManager monitorManager) {
		this.monitorManager = monitorManager;
	}
	
	@Resource
	public void setHealthMonitor(HealthMonitor healthMonitor) {
		this.healthMonitor = healthMonitor;
	}

}
