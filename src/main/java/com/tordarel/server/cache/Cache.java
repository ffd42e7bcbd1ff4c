package com.tordarel.server.cache;

import com.tordarel.server.cluster.ClusterEventCreator;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.event.ResetCacheClusterEvent;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.dataservice.FailureStatusCodes;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.facade.api.listing.JobConfigFilter;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.AbstractJobEventListener;
import com.tordarel.server.persistent.Dashboard;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.DataSet;
import com.tordarel.server.persistent.FileEventListener;
import com.tordarel.server.persistent.GraphEventListener;
import com.tordarel.server.persistent.GroovyEventListener;
import com.tordarel.server.persistent.JmsEventListener;
import com.tordarel.server.persistent.JobConfig;
import com.tordarel.server.persistent.JobflowEventListener;
import com.tordarel.server.persistent.KafkaEventListener;
import com.tordarel.server.persistent.LibraryRepository;
import com.tordarel.server.persistent.ListenerEventTrigger;
import com.tordarel.server.persistent.Monitor;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.SecretManager;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.TaskEventListener;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

/**
 * Server-wide cache of the configuration entities read often and changed seldom: users, groups,
 * sandboxes and their locations, schedules, event listeners, data services, SSL configurations,
 * dashboards and their monitors, data sets, secret managers, library repositories and job
 * configuration properties.
 * <p>
 * Each part is read from the database on first use and kept until it is reset. The code that
 * changes an entity resets its part; with {@code distributed} set, the other cluster nodes are told
 * to reset theirs too (by a {@link ResetCacheClusterEvent} named after the part). The returned
 * maps and lists are read-only snapshots; a reset replaces them and never changes a snapshot
 * somebody holds.
 */
public class Cache implements ServerEventListener {

	private static final Logger log = Logger.getLogger(Cache.class);

	/** prefix of the names of the parts in the cluster reset events */
	public static final String CACHE_NAME_PREFIX = "ServerCache.";

	/**
	 * These names are keys of the parts map and travel in the cluster reset events, so all nodes
	 * must agree on them.
	 */
	public static final String USERS = "users";
	public static final String GROUPS = "groups";
	public static final String SANDBOXES = "sandboxes";
	public static final String SCHEDULES = "schedules";
	public static final String EVENT_LISTENERS = "eventListeners";
	public static final String DATA_SERVICE_JOBS = "dataServiceJobs";
	public static final String SSL_CONFIGURATIONS = "sslConfigurations";
	public static final String DASHBOARDS = "dashboards";
	public static final String DATA_SETS = "dataSets";
	public static final String SECRET_MANAGERS = "secretManagers";
	public static final String LIBRARY_REPOSITORIES = "libraryRepositories";
	public static final String GRAPH_CONFIGS = "graphConfigs";

	/**
	 * One part of the cache: the value is loaded on first use and dropped on reset.
	 */
	private static final class Part<T> {

		private final String name;
		private final Supplier<T> loader;
		/**
		 * Volatile, so the unlocked read in get() sees a fully published value; the double-checked
		 * locking depends on it.
		 */
		private volatile T value;

		Part(String name, Supplier<T> loader) {
			this.name = name;
			this.loader = loader;
		}

		/**
		 * The loader runs under the lock, so concurrent first callers wait for one load instead of
		 * each querying the database. A loader that throws leaves the part empty, and the next
		 * call tries again. A loader that returns null is likewise retried on every call.
		 */
		T get() {
			T result = value;
			if (result == null) {
				synchronized (this) {
					result = value;
					if (result == null) {
						log.debug("Loading cache part " + name);
						result = loader.get();
						value = result;
					}
				}
			}
			return result;
		}

		/**
		 * A get that read the old snapshot before this ran still returns it; only later calls load
		 * anew.
		 */
		void reset() {
			synchronized (this) {
				value = null;
			}
		}
	}

	/** sandboxes by id, sandboxes by code and all storages (sandboxes and locations) by code */
	private static final class Sandboxes {
		final Map<Long, Sandbox> byId;
		final Map<String, Sandbox> byCode;
		final Map<String, Storage> storagesByCode;

		Sandboxes(Map<Long, Sandbox> byId, Map<String, Sandbox> byCode, Map<String, Storage> storagesByCode) {
			this.byId = byId;
			this.byCode = byCode;
			this.storagesByCode = storagesByCode;
		}
	}

	private PersistenceService persistenceService;
	private ClusterEventCreator clusterEventCreator;
	private ClusterInfoGatherer clusterInfoGatherer;

	/**
	 * This must be declared before the Part fields. Field initializers run in textual order and
	 * part() puts into this map, which would otherwise still be null. Insertion order is
	 * declaration order, and reset(boolean) walks the parts in that order.
	 */
	private final Map<String, Part<?>> parts = new LinkedHashMap<>();

	/**
	 * The loaders read persistenceService only when a part is first used, so setter injection
	 * after construction is in time; a get before injection fails.
	 */
	private final Part<Map<Long, User>> users = part(USERS,
			() -> byId(persistenceService.findUsers(null, 0, -1), User::getId));
	private final Part<Map<Long, UserGroup>> groups = part(GROUPS,
			() -> byId(persistenceService.getUserGroups(), UserGroup::getId));
	private final Part<Sandboxes> sandboxes = part(SANDBOXES, this::loadSandboxes);
	private final Part<Map<Long, Schedule>> schedules = part(SCHEDULES,
			() -> byId(persistenceService.findScheduleList(null), Schedule::getId));
	private final Part<Map<Long, AbstractEventListener>> eventListeners = part(EVENT_LISTENERS,
			() -> byId(persistenceService.findEventListeners(null, 0, -1), AbstractEventListener::getId));
	private final Part<Map<Long, DataServiceJob>> dataServiceJobs = part(DATA_SERVICE_JOBS,
			() -> byId(persistenceService.findDataServiceJobs(null, null, 0, -1), DataServiceJob::getId));
	private final Part<Map<Long, SslConfiguration>> sslConfigurations = part(SSL_CONFIGURATIONS,
			() -> byId(persistenceService.findSslConfigurations(), SslConfiguration::getId));
	private final Part<Map<Long, Dashboard>> dashboards = part(DASHBOARDS,
			() -> byId(persistenceService.findDashboards(), Dashboard::getId));
	private final Part<Map<String, DataSet>> dataSets = part(DATA_SETS,
			() -> byKey(persistenceService.findDataSets(null, null, 0, -1), DataSet::getCode));
	private final Part<Map<String, SecretManager>> secretManagers = part(SECRET_MANAGERS,
			() -> byKey(persistenceService.findSecretManagers(null, null, 0, -1), SecretManager::getName));
	private final Part<List<LibraryRepository>> libraryRepositories = part(LIBRARY_REPOSITORIES,
			() -> Collections.unmodifiableList(new ArrayList<>(persistenceService.getLibraryRepositories())));
	private final Part<List<JobConfig>> graphConfigs = part(GRAPH_CONFIGS,
			() -> Collections.unmodifiableList(new ArrayList<>(persistenceService.findJobConfigPropsList(new JobConfigFilter()))));

	private <T> Part<T> part(String name, Supplier<T> loader) {
		Part<T> part = new Part<>(name, loader);
		parts.put(name, part);
		return part;
	}

	/**
	 * Keeps the list order. With a duplicate key the later item wins, and a null list gives an
	 * empty map.
	 */
	private static <K, V> Map<K, V> byKey(List<? extends V> items, Function<V, K> key) {
		Map<K, V> map = new LinkedHashMap<>();
		if (items != null) {
			for (V item : items) {
				map.put(key.apply(item), item);
			}
		}
		return Collections.unmodifiableMap(map);
	}

	private static <V> Map<Long, V> byId(List<? extends V> items, Function<V, Long> id) {
		return byKey(items, id);
	}

	/**
	 * Sandbox and location codes share one storage map. On a code clash the entry put last wins,
	 * following the order of the sandbox list and then of each sandbox's locations.
	 */
	private Sandboxes loadSandboxes() {
		Map<Long, Sandbox> byId = new LinkedHashMap<>();
		Map<String, Sandbox> byCode = new LinkedHashMap<>();
		Map<String, Storage> storages = new LinkedHashMap<>();
		for (Sandbox sandbox : persistenceService.getSandboxes()) {
			byId.put(sandbox.getId(), sandbox);
			byCode.put(sandbox.getCode(), sandbox);
			storages.put(sandbox.getCode(), sandbox);
			if (sandbox.getLocations() != null) {
				for (SandboxLocation location : sandbox.getLocations()) {
					storages.put(location.getCode(), location);
				}
			}
		}
		return new Sandboxes(Collections.unmodifiableMap(byId), Collections.unmodifiableMap(byCode),
				Collections.unmodifiableMap(storages));
	}

	// ---------------------------------------------------------------- users and groups

	/**
	 * A user missing in the cache may have been created since it was loaded, so the users are read
	 * again once before null is returned.
	 */
	public User getUserById(Long id) {
		return getReloadingOnMiss(users, id);
	}

	public List<User> getUsersList() {
		// A new list on every call, while the map snapshot behind it is shared.
		return Collections.unmodifiableList(new ArrayList<>(users.get().values()));
	}

	public UserGroup getGroupById(Long id) {
		return getReloadingOnMiss(groups, id);
	}

	/**
	 * Users and groups are always reset together; when distributed, each sends its own event.
	 */
	public void resetUsersCache(boolean distributed) {
		reset(USERS, distributed);
		reset(GROUPS, distributed);
	}

	/**
	 * Each miss reloads the whole part from the database, so repeated lookups of an id that does
	 * not exist cost one load apiece. The reset here is local, and other nodes are not told.
	 */
	private static <V> V getReloadingOnMiss(Part<Map<Long, V>> part, Long id) {
		if (id == null) {
			return null;
		}
		V value = part.get().get(id);
		if (value == null) {
			part.reset();
			value = part.get().get(id);
		}
		return value;
	}

	// ---------------------------------------------------------------- sandboxes

	public Map<Long, Sandbox> getCachedSandboxesMap() {
		return sandboxes.get().byId;
	}

	public Map<String, Sandbox> getCachedSandboxCodesMap() {
		return sandboxes.get().byCode;
	}

	/**
	 * @return sandboxes and sandbox locations by their codes
	 */
	public Map<String, Storage> getCachedStoragesMap() {
		return sandboxes.get().storagesByCode;
	}

	public void resetCachedSandboxesMap(boolean distributed) {
		reset(SANDBOXES, distributed);
	}

	// ---------------------------------------------------------------- schedules

	public Map<Long, Schedule> getAllSchedules() {
		return schedules.get();
	}

	public Schedule getScheduleById(Long id) {
		return id != null ? schedules.get().get(id) : null;
	}

	public Schedule getScheduleByTaskId(Long taskId) {
		if (taskId == null) {
			return null;
		}
		for (Schedule schedule : schedules.get().values()) {
			// Ids are compared as long values, so equal boxed ids match. If several schedules
			// belong to the task, the first in load order is returned.
			if (schedule.getTask() != null && schedule.getTask().getId() == taskId.longValue()) {
				return schedule;
			}
		}
		return null;
	}

	public void resetSchedulesCache(boolean distributed) {
		reset(SCHEDULES, distributed);
	}

	// ---------------------------------------------------------------- event listeners

	public Map<Long, AbstractEventListener> getAllEventListeners() {
		return eventListeners.get();
	}

	public AbstractEventListener getEventListenerById(Long id) {
		return id != null ? eventListeners.get().get(id) : null;
	}

	public AbstractEventListener getEventListenerByTaskId(Long taskId) {
		if (taskId == null) {
			return null;
		}
		for (AbstractEventListener listener : eventListeners.get().values()) {
			if (listener.getTask() != null && listener.getTask().getId() == taskId.longValue()) {
				return listener;
			}
		}
		return null;
	}

	/**
	 * Scans all listeners and builds a new list on every call.
	 */
	private <T extends AbstractEventListener> List<T> getEventListeners(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (AbstractEventListener listener : eventListeners.get().values()) {
			if (type.isInstance(listener)) {
				result.add(type.cast(listener));
			}
		}
		return Collections.unmodifiableList(result);
	}

	public List<GraphEventListener> getGraphEventListeners() {
		return getEventListeners(GraphEventListener.class);
	}

	public List<JobflowEventListener> getJobflowEventListeners() {
		return getEventListeners(JobflowEventListener.class);
	}

	public List<FileEventListener> getFileEventListeners() {
		return getEventListeners(FileEventListener.class);
	}

	public List<JmsEventListener> getJmsEventListeners() {
		return getEventListeners(JmsEventListener.class);
	}

	public List<KafkaEventListener> getKafkaEventListeners() {
		return getEventListeners(KafkaEventListener.class);
	}

	public List<GroovyEventListener> getGroovyEventListeners() {
		return getEventListeners(GroovyEventListener.class);
	}

	public List<TaskEventListener> getTaskEventListeners() {
		return getEventListeners(TaskEventListener.class);
	}

	/**
	 * @return task failure listeners watching the tasks of the given listener
	 */
	public List<TaskEventListener> getTaskEventListeners(AbstractEventListener sourceListener) {
		List<TaskEventListener> result = new ArrayList<>();
		if (sourceListener == null) {
			return result;
		}
		// Only task listeners whose trigger is a ListenerEventTrigger pointing to a listener equal
		// to the source are kept.
		for (TaskEventListener listener : getTaskEventListeners()) {
			if (listener.getEventTrigger() instanceof ListenerEventTrigger
					&& sourceListener.equals(((ListenerEventTrigger) listener.getEventTrigger()).getEventSourceListener())) {
				result.add(listener);
			}
		}
		return result;
	}

	/**
	 * @return graph listeners watching the given graph: listeners of the sandbox with no job file
	 *         (all jobs of the sandbox) or with this job file
	 */
	public List<GraphEventListener> getListenersForGraph(Sandbox sandbox, String jobFile) {
		return getListenersForJob(getGraphEventListeners(), sandbox, jobFile);
	}

	/**
	 * @return jobflow listeners watching the given jobflow, as {@link #getListenersForGraph}
	 */
	public List<JobflowEventListener> getListenersForJobflow(Sandbox sandbox, String jobFile) {
		return getListenersForJob(getJobflowEventListeners(), sandbox, jobFile);
	}

	private static <T extends AbstractJobEventListener> List<T> getListenersForJob(List<T> listeners, Sandbox sandbox, String jobFile) {
		List<T> result = new ArrayList<>();
		for (T listener : listeners) {
			Sandbox listenerSandbox = listener.getSandbox();
			// A listener with no sandbox, or a call with no sandbox, skips the sandbox check.
			if (listenerSandbox != null && sandbox != null && listenerSandbox.getId() != sandbox.getId()) {
				continue;
			}
			// A null or empty job file on the listener matches any job. Otherwise it must equal
			// jobFile exactly, so a null jobFile matches only listeners without a job file.
			if (listener.getJobFile() != null && !listener.getJobFile().isEmpty() && !listener.getJobFile().equals(jobFile)) {
				continue;
			}
			result.add(listener);
		}
		return result;
	}

	public void resetAllEventListenersCache(boolean distributed) {
		reset(EVENT_LISTENERS, distributed);
	}

	// the listeners of all kinds are kept together, so each kind resets them all
	public void resetGraphEventListenersCache(boolean distributed) {
		resetAllEventListenersCache(distributed);
	}

	public void resetJobflowEventListenersCache(boolean distributed) {
		resetAllEventListenersCache(distributed);
	}

	public void resetFileEventListenersCache(boolean distributed) {
		resetAllEventListenersCache(distributed);
	}

	public void resetJmsEventListenersCache(boolean distributed) {
		resetAllEventListenersCache(distributed);
	}

	public void resetKafkaEventListenersCache(boolean distributed) {
		resetAllEventListenersCache(distributed);
	}

	public void resetGroovyEventListenersCache(boolean distributed) {
		resetAllEventListenersCache(distributed);
	}

	public void resetTaskEventListenersCache(boolean distributed) {
		resetAllEventListenersCache(distributed);
	}

	// ---------------------------------------------------------------- data services

	public Map<Long, DataServiceJob> getAllDataServiceJobs() {
		return dataServiceJobs.get();
	}

	public DataServiceJob getDataServiceById(Long id) {
		return id != null ? dataServiceJobs.get().get(id) : null;
	}

	/**
	 * @return the HTTP status codes that count as failures of the data service, from its health
	 *         configuration; the default codes when the data service or its configuration is
	 *         unknown
	 */
	public FailureStatusCodes getDataServiceFailureResolverByJobId(Long jobId) {
		// A null id yields null here and so the default codes.
		DataServiceJob job = getDataServiceById(jobId);
		if (job == null || job.getHealthConfiguration() == null) {
			return FailureStatusCodes.DEFAULT_FAILURE_CODES;
		}
		return FailureStatusCodes.fromHealthConfiguration(job.getHealthConfiguration());
	}

	public void resetDataServiceJobsCache(boolean distributed) {
		reset(DATA_SERVICE_JOBS, distributed);
	}

	// ---------------------------------------------------------------- SSL configurations

	public SslConfiguration getSslConfigurationById(Long id) {
		return id != null ? sslConfigurations.get().get(id) : null;
	}

	/**
	 * @return the SSL configuration (HTTPS connector) listening on the port, or null
	 */
	public SslConfiguration getSslConfigurationByPort(int port) {
		// Linear scan; if several configurations share the port, the first in load order wins.
		for (SslConfiguration configuration : sslConfigurations.get().values()) {
			if (configuration.getPort() == port) {
				return configuration;
			}
		}
		return null;
	}

	public void resetSslConfigurationCache(boolean distributed) {
		reset(SSL_CONFIGURATIONS, distributed);
	}

	// ---------------------------------------------------------------- dashboards and monitors

	public List<Dashboard> getDashboards() {
		return Collections.unmodifiableList(new ArrayList<>(dashboards.get().values()));
	}

	public Dashboard getDashboardById(Long id) {
		return id != null ? dashboards.get().get(id) : null;
	}

	/**
	 * @return the monitors of the dashboard; an empty list for an unknown dashboard
	 */
	public List<Monitor> getMonitorsInDashboard(Long dashboardId) {
		Dashboard dashboard = getDashboardById(dashboardId);
		if (dashboard == null || dashboard.getMonitors() == null) {
			return Collections.emptyList();
		}
		// Copied, so callers get a read-only list that does not follow later changes to the
		// dashboard's monitors.
		return Collections.unmodifiableList(new ArrayList<>(dashboard.getMonitors()));
	}

	public Monitor getMonitorById(Long id) {
		if (id == null) {
			return null;
		}
		for (Dashboard dashboard : dashboards.get().values()) {
			if (dashboard.getMonitors() != null) {
				for (Monitor monitor : dashboard.getMonitors()) {
					// All dashboards are scanned, and ids are compared as long values.
					if (monitor.getId() == id.longValue()) {
						return monitor;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The monitors are kept with their dashboards, so this resets them too.
	 */
	public void resetDashboardsCache(boolean distributed) {
		reset(DASHBOARDS, distributed);
	}

	// ---------------------------------------------------------------- data sets

	public Map<String, DataSet> getDataSetsByCode() {
		return dataSets.get();
	}

	public void resetDataSetsCache(boolean distributed) {
		reset(DATA_SETS, distributed);
	}

	// ---------------------------------------------------------------- secret managers

	public List<SecretManager> getSecretManagers() {
		return Collections.unmodifiableList(new ArrayList<>(secretManagers.get().values()));
	}

	public SecretManager getSecretManager(String name) {
		return name != null ? secretManagers.get().get(name) : null;
	}

	public void resetSecretManagersCache(boolean distributed) {
		reset(SECRET_MANAGERS, distributed);
	}

	// ---------------------------------------------------------------- library repositories

	public List<LibraryRepository> getLibraryRepositories() {
		return libraryRepositories.get();
	}

	public void resetLibraryRepositoriesCache(boolean distributed) {
		reset(LIBRARY_REPOSITORIES, distributed);
	}

	// ---------------------------------------------------------------- job configuration

	/**
	 * @return the configuration properties (class path, memory etc.) of the job: the ones of its
	 *         sandbox, overridden by the ones of the job file
	 */
	public Map<String, String> getGraphConfigPropsForGraph(String sandboxCode, String jobFile) {
		return getJobConfigProps(sandboxCode, jobFile, false);
	}

	/**
	 * @return the additional (user defined) properties of the job: the ones of its sandbox,
	 *         overridden by the ones of the job file
	 */
	public Map<String, String> getGraphAdditionalPropsForGraph(String sandboxCode, String jobFile) {
		return getJobConfigProps(sandboxCode, jobFile, true);
	}

	/**
	 * Example: sandbox-level A=1, B=2 and job-level B=3 give A=1, B=3. Configs with another job
	 * file or of the other kind are skipped. A null sandboxCode matches configs whose sandbox has
	 * a null code. Within one level a repeated key keeps the later value. The result is a new,
	 * modifiable map on every call.
	 */
	private Map<String, String> getJobConfigProps(String sandboxCode, String jobFile, boolean additional) {
		Map<String, String> sandboxLevel = new LinkedHashMap<>();
		Map<String, String> jobLevel = new LinkedHashMap<>();
		for (JobConfig config : graphConfigs.get()) {
			if (config.isAdditional() != additional || config.getSandbox() == null
					|| !Objects.equals(config.getSandbox().getCode(), sandboxCode)) {
				continue;
			}
			if (config.getJobFile() == null) {
				sandboxLevel.put(config.getPropertyKey(), config.getValue());
			} else if (config.getJobFile().equals(jobFile)) {
				jobLevel.put(config.getPropertyKey(), config.getValue());
			}
		}
		// This must come last so the job-level values override the sandbox-level ones.
		sandboxLevel.putAll(jobLevel);
		return sandboxLevel;
	}

	public void resetGraphConfigsCache(boolean distributed) {
		reset(GRAPH_CONFIGS, distributed);
	}

	// ---------------------------------------------------------------- resets

	/**
	 * Resets all parts on this node only.
	 */
	public void reset() {
		reset(false);
	}

	/**
	 * Resets all parts; with {@code distributed} set also on the other cluster nodes.
	 */
	public void reset(boolean distributed) {
		// With distributed set, this sends one cluster event per part.
		for (String name : parts.keySet()) {
			reset(name, distributed);
		}
	}

	private void reset(String name, boolean distributed) {
		// The name must be registered; callers pass only the constants or a name already checked
		// against the map.
		Part<?> part = parts.get(name);
		part.reset();
		// Without a cluster event creator, a distributed reset stays on this node.
		if (distributed && clusterEventCreator != null) {
			clusterEventCreator.startEventResetCache(CACHE_NAME_PREFIX + name);
		}
	}

	@Override
	public NotificationFilter getNotificationFilter() {
		// listen to all events, the reset events are picked in notifyListener
		return null;
	}

	@Override
	public void notifyListener(IServerEvent event) {
		if (!(event instanceof ResetCacheClusterEvent)) {
			return;
		}
		ResetCacheClusterEvent resetEvent = (ResetCacheClusterEvent) event;
		// a reset this node started was done already
		if (clusterInfoGatherer != null && Objects.equals(resetEvent.getSourceName(), clusterInfoGatherer.getNodeId())) {
			return;
		}
		String cacheName = resetEvent.getCacheName();
		if (cacheName != null && cacheName.startsWith(CACHE_NAME_PREFIX)) {
			// For example "ServerCache.users" gives "users". Names without the prefix, or naming
			// no known part, are ignored.
			String name = cacheName.substring(CACHE_NAME_PREFIX.length());
			if (parts.containsKey(name)) {
				// false: the event is not sent on again
				reset(name, false);
			}
		}
	}

	// ---------------------------------------------------------------- injections

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setClusterEventCreator(ClusterEventCreator clusterEventCreator) {
		this.clusterEventCreator = clusterEventCreator;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

}
