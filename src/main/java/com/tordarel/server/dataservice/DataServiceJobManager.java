/*
 * Keeps an in-memory cache of published Data Service (REST) job endpoints, built from the
 * persisted jobs, and uses it to route HTTP requests to jobs, build execution commands, list jobs
 * with health and invocation data, and generate Swagger specs. Publishing runs loadAndValidateJob,
 * then jobInfoLoader.loadConfiguration, then an overlap check, then registerJob under cacheLock;
 * publishJob registers jobs that fail to load too, carrying an error message, so they still show
 * in listings. Server events (sandbox file changes, user and group changes, health trigger
 * changes, license reload, job-config cache reset) lead to republishing, reloading, updating or
 * deleting jobs. Setters inject the collaborators, init() must run before any cache access because
 * it creates endpointCache, and initialize() then fills the cache asynchronously. Most lookups
 * hand out copies of cached entries rather than the entries themselves.
 */
package com.tordarel.server.dataservice;

import com.tordarel.commons.utils.ObjectUtils;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.Msg;
import com.tordarel.server.cache.Cache;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.event.ResetCacheClusterEvent;
import com.tordarel.server.cluster.event.TriggerHealthClusterEvent;
import com.tordarel.server.cluster.event.UserChangedClusterEvent;
import com.tordarel.server.cluster.event.UserGroupChangedClusterEvent;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.HealthConfigurationCreator;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.dataservice.errors.ServerConfigurationException;
import com.tordarel.server.dataservice.errors.ServerLifecycleException;
import com.tordarel.server.dataservice.errors.UnsupportedMethodException;
import com.tordarel.server.dataservice.security.SslConfigurationStatus;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.events.ServerEventNotificator;
import com.tordarel.server.events.types.ReloadLicenseServerEvent;
import com.tordarel.server.events.types.SandboxFileChangedEvent;
import com.tordarel.server.events.types.TriggerHealthEvent;
import com.tordarel.server.events.types.UserChangedEvent;
import com.tordarel.server.events.types.UserGroupChangedEvent;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.listing.DataServiceJobDetailOrder;
import com.tordarel.server.facade.api.listing.DataServiceJobFilter;
import com.tordarel.server.facade.api.listing.DataServiceJobOrder;
import com.tordarel.server.facade.api.listing.HttpInvocationInfoFilter;
import com.tordarel.server.facade.api.listing.HttpInvocationRecordFilter;
import com.tordarel.server.facade.api.listing.HttpInvocationRecordOrder;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.facade.api.resp.DataServicesExamplesPublishResult;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.authority.ExecutionContexts;
import com.tordarel.server.authority.JobConfigService;
import com.tordarel.server.authority.ServletHttpContext;
import com.tordarel.server.authority.SuspensionManager;
import com.tordarel.server.healthmonitor.HealthConfigurationValidator;
import com.tordarel.server.healthmonitor.HealthMonitor;
import com.tordarel.server.healthmonitor.TriggerKey;
import com.tordarel.server.installer.SandboxInstallationSupport;
import com.tordarel.server.lifecycle.cluster.ClusterDelegatingLifecycleAware;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.persistent.CopySupport;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.HttpInvocationRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.SandboxPermission.PermissionType;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.persistent.Trigger.State;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.utils.dataservicejob.DataServiceJobUtils;
import com.tordarel.server.utils.dataservicejob.SwaggerFileGenerator;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetel.graph.JobType;
import org.jetel.graph.rest.jaxb.EndpointSettings;
import org.jetel.graph.rest.jaxb.RequestParameter;
import org.jetel.graph.rest.jaxb.RequestParameter.Location;
import org.jetel.jobconfig.PropertyKey;
import org.jetel.util.FileType;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.core.task.TaskExecutor;
import org.springframework.web.context.ServletContextAware;

public class DataServiceJobManager implements ServerEventListener, ServletContextAware {

	private static final Logger LOG = Logger.getLogger(DataServiceJobManager.class);

	public static final String BEAN_NAME = "dataServiceJobManager";

	public static final String EXAMPLES_SANDBOX_CODE = "DataServicesExamples";

	/**
	 * Request header that can override the job's own save-run-record setting for one request;
	 * createExecutionCommand accepts only "true" or "false", in any letter case, and ignores any
	 * other value.
	 */
	public static final String SAVE_RUN_RECORD_HEADER = "X-Clover-Save-Run-Record";
	/**
	 * URL template probed with GET by isExamplesPublished and getExamplesSslConfigId to find the
	 * endpoint that the examples sandbox publishes.
	 */
	private static final String EXAMPLE_HTML_PATH = "/example/html/{filename}";
	private static final String GET_METHOD = "GET";

	/**
	 * Message keys for Message.createKeyMsg; the deleted, updated and added keys each get one
	 * parameter, the job title or name, while the not-updated key gets none.
	 */
	private static final String MSG_JOB_DELETED = "MSG_DATA_SERVICE_JOB_DELETED_1";
	private static final String MSG_JOB_UPDATED = "MSG_DATA_SERVICE_JOB_UPDATED_1";
	private static final String MSG_JOB_NOT_UPDATED = "MSG_DATA_SERVICE_JOB_NOT_UPDATED_1";
	private static final String MSG_JOB_ADDED = "MSG_DATA_SERVICE_JOB_ADDED_1";
	private static final String MSG_HEALTH_RESET_ERROR = "MSG_DATA_SERVICE_JOB_HEALTH_RESET_ERROR";
	/**
	 * Resolved through Msg.getMsg with the endpoint name and used as the source text of each
	 * GraphExecutionCommand.
	 */
	private static final String MSG_EXEC_SOURCE = "MSG_EXEC_SOURCE_DATA_SERVICE_1";

	private static final String MSG_EXAMPLES_SANDBOX_NOT_CREATED = "MSG_DATA_SERVICE_EXAMPLES_SANDBOX_NOT_CREATED";
	private static final String MSG_UNABLE_TO_CREATE_JOB = "MSG_DATA_SERVICE_UNABLE_TO_CREATE_JOB";
	private static final String MSG_PUBLISHED_NOT_FOUND = "MSG_DATA_SERVICE_PUBLISHED_NOT_FOUND";

	/**
	 * API name used by getSwaggerSpec when several endpoints match, when no endpoint name was
	 * picked, or when the whole catalogue is requested.
	 */
	private static final String DEFAULT_API_NAME = "data-service-api";
	/**
	 * Matches runs of characters other than ASCII letters, digits and hyphens; each run becomes
	 * one hyphen, so "Order Lookup (v2)" turns into "Order-Lookup-v2-".
	 */
	private static final Pattern NON_ALNUM_PATTERN = Pattern.compile("[^a-zA-Z0-9\\-]+");
	/**
	 * Longer API names are cut to this many characters in getSwaggerSpec.
	 */
	private static final int MAX_NAME_LENGTH = 64;
	/**
	 * Query parameter names read by getSwaggerSpec: one picks a single job by id, the other is
	 * passed to SwaggerFileGenerator.parseGroupBy.
	 */
	private static final String JOB_ID_PARAM = "jobId";
	private static final String GROUP_BY_PARAM = "groupBy";
	
	/**
	 * listJobDetails loads invocation info only from the last DATE_RANGE_AMOUNT units of
	 * DATE_RANGE_UNIT, which is three days with these values.
	 */
	public static final int DATE_RANGE_AMOUNT = 3;
	
	public static final TimeUnit DATE_RANGE_UNIT = TimeUnit.DAYS;

	/**
	 * Read as an int and applied to Calendar.MINUTE in cleanupInvocationRecords, so the value is
	 * an age in minutes.
	 */
	protected static final String MAX_AGE_PROPERTY = "dataservice.invocation.record.max.age";

	/**
	 * Compared against differences of System.nanoTime, so wall-clock changes do not affect it;
	 * cleanup only happens when cleanupInvocationRecords is called, and at most once per interval.
	 */
	private static final long CLEANUP_INTERVAL_NANOS = TimeUnit.MINUTES.toNanos(10); // Cleanup every 10 minutes
	
	/**
	 * A job file whose sandbox-relative path contains this substring is created with the data-app
	 * flag in publishExamples.
	 */
	private static final String DATA_APP_PATH_PREFIX = "data-service/data-app/";

	/**
	 * Fills the endpoint cache from every persisted job on the executor thread. Each job goes
	 * through publishJob, and per-job load errors are only logged. An exception thrown by
	 * publishJob, for example from the license check, leaves the loop, so later jobs are skipped;
	 * the outer catch keeps it from reaching the executor.
	 */
	private class EndpointCacheInitializer implements Runnable {

		public EndpointCacheInitializer() {
		}

		@Override
		public void run() {
			try {
				LOG.info("Initializing REST job endpoint cache");
				// Offset 0 with -1 records is the same pair that paginate treats as "no limit",
				// used here to fetch all jobs.
				List<DataServiceJob> jobs = persistenceService.findDataServiceJobs(null, null, 0, -1);
				for (DataServiceJob dataServiceJob : jobs) {

					RestJobConfiguration jobConfiguration = publishJob(dataServiceJob);
					if (jobConfiguration.getErrorMessage() != null) {
						LOG.error(String.format("Cannot publish Data Service job %s : %s", dataServiceJob, Msg.getMsg(jobConfiguration.getErrorMessage())));
					}
				}

				// The count comes from getAllRestJobs, which keeps only entries that are both
				// published and valid, so it can be lower than the number of jobs loaded.
				LOG.info(getAllRestJobs().size() + " REST jobs added to cache");
			} catch (Exception ex) {
				LOG.error("Could not initialize REST job endpoint cache", ex);
			}
		}

	}

	/**
	 * Created lazily by getNotificationFilter.
	 */
	private EventFilter eventFilter;
	private PersistenceService persistenceService;
	private ClusterInfoGatherer clusterInfoGatherer;
	private ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware;

	private TaskExecutor executor;

	private DataServiceJobInfoLoader jobInfoLoader;

	private DataServiceJobValidator jobValidator;
	
	private ServerLicenseManager licenseManager;
	private SecurityService security;

	private ServerConfiguration configuration;
	private HealthMonitor healthMonitor;
	private SandboxManager2 sandboxManager;
	private SandboxInstallationSupport sandboxInstallerFactory;

	private Cache cache;

	private SuspensionManager suspensionManager;

	private ServletContext servletContext;

	private HealthConfigurationValidator healthConfigurationValidator;

	private JobConfigService graphConfigManager;

	/**
	 * Keyed by the job's long id and created in init(). It holds every registered entry, including
	 * those registered with errors. Writes from publish, republish, reload and unpublish paths
	 * happen under cacheLock, while reads such as get and values do not take the lock.
	 */
	protected RestJobConfigurationCache endpointCache;

	/**
	 * Shared with RestJobConfigurationCache. It is reentrant, so republishJob can hold it while
	 * loadAndValidateJob locks it again.
	 */
	private final Lock cacheLock = new ReentrantLock();

	private ServerEventNotificator notificator;

	/**
	 * Zero means no cleanup has run yet; volatile so the value written by one caller thread is
	 * seen by the next.
	 */
	private volatile long lastCleanupNanos;

	/**
	 * Set while a cleanup runs so that concurrent callers return at once instead of starting a
	 * second delete.
	 */
	private volatile boolean cleanupInProgress;

	public DataServiceJobManager() {

	}

	/**
	 * Must be called before initialize() and before any lookup, because every other method
	 * dereferences endpointCache.
	 */
	public void init() {
		endpointCache = new RestJobConfigurationCache(cache, cacheLock);
	}

	/**
	 * Returns at once; until EndpointCacheInitializer finishes, the cache may be empty or partial
	 * and lookups can miss. onLicenseReloaded also calls this when the cache is empty.
	 */
	public void initialize() {
		executor.execute(new EndpointCacheInitializer());
	}

	/**
	 * Publishes one job and always returns a configuration. On success loadAndValidateJob has
	 * already registered it. On failure the first error message is attached and the job is still
	 * registered: as a new configuration holding only the job when loading failed, or as the
	 * loaded configuration when only the overlap check failed. Listings can therefore show broken
	 * jobs with their error.
	 */
	protected RestJobConfiguration publishJob(DataServiceJob dataServiceJob) {
		RestJobConfiguration jobConfiguration;
		Response<RestJobConfiguration> response = loadAndValidateJob(dataServiceJob);
		if (response.getType() == ResponseType.error) {
			// Only the first error message is kept on the configuration; the rest are dropped.
			Message errMessage = response.getErrorMessages().get(0);
			if (response.getBean() == null) {
				jobConfiguration = new RestJobConfiguration(dataServiceJob, errMessage);
			} else { // endpoint was found, but there was an error during validation etc.
				jobConfiguration = response.getBean();
				jobConfiguration.setErrorMessage(errMessage);
			}

			try {
				cacheLock.lock();

				registerJob(jobConfiguration);
				if (LOG.isDebugEnabled()) {
					LOG.debug("Job: " + jobConfiguration.getJob().getJobFile() + " published with errors");
				}
			} finally {
				cacheLock.unlock();
			}
		} else {
			jobConfiguration = response.getBean();
		}
		return jobConfiguration;
	}

	/**
	 * Checks the license first, so its exception reaches the caller before anything is loaded.
	 * When loading succeeds the bean is set even if the overlap check then fails, and publishJob
	 * uses that to tell a validation failure from a load failure. The lock is held across the
	 * overlap check and registerJob, so no other publish can register overlapping settings in
	 * between.
	 */
	protected Response<RestJobConfiguration> loadAndValidateJob(DataServiceJob dataServiceJob) {
		
		licenseManager.checkCanUseDataService();
		
		Response<RestJobConfiguration> result = new Response<>();

		Response<RestJobConfiguration> response = jobInfoLoader.loadConfiguration(dataServiceJob);
		if (response.getType() == ResponseType.ok) {
			RestJobConfiguration jobConfiguration = response.getBean();
			result.setBean(jobConfiguration);

			try {
				cacheLock.lock();

				Response<Boolean> overlapping = jobValidator.checkOverlappingSettings(jobConfiguration.getJob(),
						jobConfiguration.getSettings());
				
				if (overlapping.getType() == ResponseType.error) {
					result.addMessages(overlapping.getMessages());
				} else {
					registerJob(jobConfiguration);
					if (LOG.isDebugEnabled()) {
						LOG.debug("Job:" + dataServiceJob.getJobFile() + " published");
					}
				}
			} finally {
				cacheLock.unlock();
			}

		} else {
			result.addMessages(response.getMessages());
		}
		return result;
	}

	/**
	 * Creates and persists a job with default health settings (HealthConfigurationCreator gets
	 * null). The cluster preCreate hook can veto with error messages, in which case nothing is
	 * persisted. After persisting, the created hook runs, then the info message is built from the
	 * job name. Any exception, including a failed license check, becomes an error message carrying
	 * the job file.
	 */
	public Response<DataServiceJob> createJob(DataServiceJob job) {
		Response<DataServiceJob> result = new Response<>();
		try {
			licenseManager.checkCanUseDataService();
			
			HealthConfigurationCreator.create(job, null);
			result.addMessages(clusterDelegatingLifecycleAware.preCreate(job));

			if (result.getType() != ResponseType.error) {
				DataServiceJob dataServiceJob = persistenceService.createDataServiceJob(job);
				if (LOG.isDebugEnabled()) {
					LOG.debug("Data ServiceJob created: " + dataServiceJob.getId());
				}
				result.setBean(dataServiceJob);
				Response<Object> response = clusterDelegatingLifecycleAware.created(dataServiceJob);

				// The job may not be in the cache yet, so the name can be built from the job alone
				// with null settings.
				RestJobConfiguration jobConfiguration = endpointCache.get(dataServiceJob.getId());
				String name = DataServiceJobUtils.createJobName(dataServiceJob,
						jobConfiguration != null ? jobConfiguration.getSettings() : null);

				result.addMessage(Message.createKeyMsg(MessageType.info, MSG_JOB_ADDED).addParam(name));
				result.addMessages(response);
			}
		} catch (Exception ex) {
			result.addMessage(Message.createKeyMsg(MessageType.error, MSG_UNABLE_TO_CREATE_JOB, ex).addParam(job.getJobFile()));
		}

		return result;
	}

	/**
	 * Loads the stored version before updating it, so the health event can compare the old and new
	 * trigger state. A preUpdate error stops before anything is persisted. Exceptions from
	 * persistence are not caught here.
	 */
	public Response<DataServiceJob> updateJob(DataServiceJob dataServiceJob) {
		DataServiceJob oldDataJob = persistenceService.findDataServiceJob(dataServiceJob.getId());
		Response<DataServiceJob> result = new Response<>();
		result.addMessages(clusterDelegatingLifecycleAware.preUpdate(dataServiceJob));
		if (result.getType() == ResponseType.error) {
			return result;
		}
		DataServiceJob updated = persistenceService.updateDataServiceJob(dataServiceJob);
		result.setBean(updated);
		
		// If the notificator delivers this event back to this manager, notifyListener reloads the
		// cached entry of a data-service trigger, replacing its job object with the stored
		// version.
		sendEvent(new TriggerHealthEvent(oldDataJob, updated));

		result.addMessage(Message.createKeyMsg(MessageType.info, MSG_JOB_UPDATED).addParam(DataServiceJobUtils.getDefaultRestJobTitle(dataServiceJob)));
		result.addMessages(clusterDelegatingLifecycleAware.updated(updated));
		return result;
	}

	/**
	 * Deletes only the persisted job around the cluster hooks; this method does not touch
	 * endpointCache itself. A preDelete error stops before the delete.
	 */
	public Response<DataServiceJob> deleteJob(DataServiceJob dataServiceJob) {
		Response<DataServiceJob> result = new Response<>();
		result.addMessages(clusterDelegatingLifecycleAware.preDelete(dataServiceJob));
		if (result.getType() == ResponseType.error) {
			return result;
		}
		persistenceService.deleteDataServiceJob(dataServiceJob);
		result.addMessage(Message.createKeyMsg(MessageType.info, MSG_JOB_DELETED).addParam(DataServiceJobUtils.getDefaultRestJobTitle(dataServiceJob)));
		result.addMessages(clusterDelegatingLifecycleAware.deleted(dataServiceJob));
		return result;
	}

	/**
	 * Without a port no SSL filtering happens, so a matching job is found whatever connector it is
	 * bound to.
	 */
	public RestJobConfiguration findEndpoint(DataServiceUri uri, String method) {
		return findEndpointForPort(uri, method, null);
	}

	/**
	 * Scans published valid jobs that match the path and method, and prefers the match with more
	 * path variables; on a tie the first match found stays. With jobs of 0 and 2 variables both
	 * matching, the 2-variable one wins. When the port maps to an SSL configuration, only jobs
	 * bound to that configuration qualify; a port with no SSL configuration puts no limit on the
	 * job. Returns a copy, or null when nothing matches.
	 */
	public RestJobConfiguration findEndpointForPort(DataServiceUri uri, String method, Integer port) {
		Long sslConfig = null;
		if (port != null) {
			SslConfiguration sslConfigurationByPort = cache.getSslConfigurationByPort(port);
			sslConfig = sslConfigurationByPort != null ? sslConfigurationByPort.getId() : null;
		}

		RestJobConfiguration jobConfiguration = null;
		for (RestJobConfiguration conf : getAllRestJobs()) {
			if (conf.matches(uri, method)) {
				if (jobConfiguration == null || jobConfiguration.getNumberOfVariables() < conf.getNumberOfVariables()) {
					if (port == null || sslConfig == null || ObjectUtils.equals(sslConfig, conf.getJob().getSslConfigId())) {
						jobConfiguration = conf.createCopy();
					}
				}
			}
		}

		return jobConfiguration;
	}

	/**
	 * getAllRestJobs returns a fresh list of copies, so removing from it through the iterator
	 * leaves the cache untouched. A null id keeps jobs with no SSL configuration.
	 */
	public List<RestJobConfiguration> getJobsForSslConfig(Long id) {
		List<RestJobConfiguration> jobs = getAllRestJobs();
		for (Iterator<RestJobConfiguration> it = jobs.iterator(); it.hasNext();) {
			if (!Objects.equals(id, it.next().getJob().getSslConfigId())) {
				it.remove();
			}
		}
		return jobs;
	}

	/**
	 * Lists every cache entry accepted by the filter, including entries registered with errors; a
	 * null order keeps the order of the cache.
	 */
	public Response<List<RestJobConfiguration>> listJobs(DataServiceJobFilter filter, DataServiceJobOrder order, int offset, int numRecords) {
		Response<List<RestJobConfiguration>> result = new Response<>();
		List<RestJobConfiguration> list = listFilteredJobs(filter, order, offset, numRecords);
		result.setBean(list);
		return result;
	}

	/**
	 * Works on buildJobMap copies, which carry a computed endpoint-valid flag. Invocation info for
	 * all filtered jobs comes from one query over the recent date range; jobs with no invocation
	 * in that range get null info. The SSL connector name is set only when the configuration is
	 * still in the cache. Sorting and paging happen after the details are built, and paginate
	 * copies the page once more.
	 */
	public Response<List<JobConfiguration>> listJobDetails(DataServiceJobFilter filter, DataServiceJobDetailOrder order, int offset, int numRecords) {
		Response<List<JobConfiguration>> result = new Response<>();
		List<RestJobConfiguration> jobs = filter.filter(buildJobMap().values());
		List<Long> jobIdList = new ArrayList<>(jobs.size());
		for (RestJobConfiguration job : jobs) {
			jobIdList.add(job.getJob().getLongId());
		}
		List<JobConfiguration> list = new ArrayList<>(jobs.size());
		HttpInvocationInfoFilter stateFilter = new HttpInvocationInfoFilter();
		stateFilter.setJobIdList(jobIdList);
		stateFilter.setDateFrom(DATE_RANGE_AMOUNT, DATE_RANGE_UNIT);
		Map<Long, JobInvocationInfo> stateMap = persistenceService.findDataServiceJobInvocationInfos(stateFilter);
		for (RestJobConfiguration job : jobs) {
			JobConfiguration jobConfiguration = new JobConfiguration();
			jobConfiguration.setJob(job.getJob());
			jobConfiguration.setInvocationInfo(stateMap.get(job.getJob().getId()));
			jobConfiguration.setSettings(job.getSettings());
			jobConfiguration.setPublished(job.isPublished());
			jobConfiguration.setValid(job.isValid());
			jobConfiguration.setErrorMessage(job.getErrorMessage());
			if (job.getJob().getSslConfigId() != null) {
				SslConfiguration sslConfig = cache.getSslConfigurationById(job.getJob().getSslConfigId());
				if (sslConfig != null) {
					jobConfiguration.setSslConnectorName(sslConfig.getName());
				}
			}
			list.add(jobConfiguration);
		}
		list = sortJobDetails(list, order);
		list = paginate(list, offset, numRecords);
		result.setBean(list);
		return result;
	}

	/**
	 * Filters the live cache values; the entries become copies only in paginate.
	 */
	private List<RestJobConfiguration> listFilteredJobs(DataServiceJobFilter filter, DataServiceJobOrder order, int offset, int numRecords) {
		List<RestJobConfiguration> values = filter.filter(endpointCache.values());
		if (order != null) {
			order.sort(values);
		}
		values = paginate(values, offset, numRecords);
		return values;
	}

	/**
	 * Returns an empty list for a blank URI. It uses the one-argument matches(uri), unlike
	 * findEndpointForPort, which also passes the HTTP method. Public jobs pass regardless of
	 * sandbox permissions (see filterPermitted).
	 */
	private List<RestJobConfiguration> findPermittedEndpoints(User user, DataServiceUri uri, PermissionType... permissionTypes) {
		if (UnicodeBlanks.isBlank(uri.getUri())) {
			return Collections.emptyList();
		}

		List<RestJobConfiguration> result = new ArrayList<>();

		for (RestJobConfiguration conf : getPermittedJobs(user, permissionTypes)) {
			if (conf.matches(uri)) {
				result.add(conf.createCopy());
			}
		}

		return result;
	}

	/**
	 * Same as findPermittedEndpoints but matches with matchesMethodAndPath.
	 */
	private List<RestJobConfiguration> findEndpointsForMethod(User user, DataServiceUri uri, PermissionType... permissionTypes) {
		if (UnicodeBlanks.isBlank(uri.getUri())) {
			return Collections.emptyList();
		}

		List<RestJobConfiguration> result = new ArrayList<>();

		for (RestJobConfiguration conf : getPermittedJobs(user, permissionTypes)) {
			if (conf.matchesMethodAndPath(uri)) {
				result.add(conf.createCopy());
			}
		}

		return result;
	}

	/**
	 * With a filter, counts over buildJobMap, which holds all cache entries; without one, returns
	 * the cache size. Both counts include entries registered with errors.
	 */
	public int findDataServiceJobsCount(DataServiceJobFilter dataServiceJobFilter) {
		if (dataServiceJobFilter != null) {
			return dataServiceJobFilter.filter(buildJobMap().values()).size();
		} else {
			return endpointCache.size();
		}
	}

	/**
	 * Returns the zero-based position of the job in the full filtered and sorted detail list
	 * (offset 0 and -1 records turn paging off), so a job listed third yields 2. It returns -1
	 * when the job is not cached, when listing fails or when the filter hides it.
	 */
	public int indexOfJob(DataServiceJobFilter filter, DataServiceJobDetailOrder order, long id) {
		if (endpointCache.get(id) == null) {
			// Job not found
			return -1;
		}

		Response<List<JobConfiguration>> jobsResponse = listJobDetails(filter, order, 0, -1);
		if (!jobsResponse.isOk()) {
			// Listing failed
			return -1;
		}
		List<JobConfiguration> jobs = jobsResponse.getBean();
		int index = 0;
		for (JobConfiguration jc : jobs) {
			if (Objects.equals(jc.getJob().getId(), id)) {
				return index;
			}

			++index;
		}

		// Job not found in filtered list => not visible
		return -1;
	}

	/**
	 * Copies each entry first, so setting the endpoint-valid flag does not change the cache. The
	 * flag starts true; a job bound to SSL needs an enabled configuration and no node reporting a
	 * connector failure; finally an invalid or inaccessible job is forced to false. A valid job
	 * bound to a disabled SSL configuration ends up false.
	 */
	private Map<Long, RestJobConfiguration> buildJobMap() {
		Map<Long, RestJobConfiguration> map = new ConcurrentHashMap<>();
		for (Entry<Long, RestJobConfiguration> entry : endpointCache.entrySet()) {
			map.put(entry.getKey(), entry.getValue().createCopy());
		}
		for (Entry<Long, RestJobConfiguration> entry : map.entrySet()) {
			RestJobConfiguration configuration = entry.getValue();
			Long sslConfiguration = configuration.getJob().getSslConfigId();
			configuration.setEndpointValid(true);
			if (sslConfiguration != null) {
				configuration.setEndpointValid(!isSslConfigDisabled(sslConfiguration) && !isSslConnectorFailed(sslConfiguration));
			}
			if (!configuration.isValid() || !isJobAccessible(configuration.getJob())) {
				configuration.setEndpointValid(false);
			}
		}
		return map;
	}

	/**
	 * Copies of published valid entries only; callers may change or keep them without affecting
	 * the cache.
	 */
	public List<RestJobConfiguration> getAllRestJobs() {
		return getPublishedValidJobs().stream().map(RestJobConfiguration::createCopy).collect(Collectors.toList());
	}
	
	/**
	 * Counts enabled jobs that are readable by the user, or public, and that isUnhealthy reports.
	 * The candidates are all cache entries, not only published valid ones.
	 */
	public int countAccessibleUnhealthyJobs(User user) {
		Map<Long, RestJobConfiguration> map = filterPermitted(user, getAccessibleJobMap(user).values(), SandboxPermission.PermissionType.read);
		List<RestJobConfiguration> arrayList = new ArrayList<>();
		for (RestJobConfiguration job : map.values()) {
			// Only enabled jobs are counted, and only when they are unhealthy.
			if (job.getJob().isEnabled() && isUnhealthy(job)) {
				arrayList.add(job);
			}
		}
		return arrayList.size();
	}

	/**
	 * A job is unhealthy when it is invalid, its trigger state is FAILING, its SSL connector
	 * failed or is disabled or missing, or it is public while its owner lacks the rights
	 * isJobAccessible requires.
	 */
	private boolean isUnhealthy(RestJobConfiguration job) {
		return !job.isValid() || job.getJob().getState() == State.FAILING
				|| (job.getJob().getSslConfigId() != null && (isSslConnectorFailed(job.getJob().getSslConfigId()) || isSslConfigDisabled(job.getJob().getSslConfigId())))
				|| (job.getJob().isPublicAccess() && !isJobAccessible(job.getJob()));
	}

	/**
	 * Removes the cache entry and marks it unpublished; the persisted job stays. The returned
	 * response has no bean and no messages.
	 */
	public Response<DataServiceJob> unpublishJob(DataServiceJob dataServiceJob) {

		Response<DataServiceJob> result = new Response<>();
		try {
			cacheLock.lock();

			removeJob(dataServiceJob.getLongId());
			if (LOG.isDebugEnabled()) {
				LOG.debug("Job: " + dataServiceJob.getJobFile() + " unpublished");
			}
		} finally {
			cacheLock.unlock();
		}

		return result;
	}

	/**
	 * Installs the examples sandbox if it is not yet cached, with permissions for all groups and
	 * the bundled flag, then creates a job owned by the user for each REST job file that has no
	 * job yet. sandboxPublished is set only when installation added no error. Returns an error at
	 * once when no sandbox exists or could be installed.
	 */
	public Response<DataServicesExamplesPublishResult> publishExamples(User user) {

		Response<DataServicesExamplesPublishResult> response = new Response<>();

		DataServicesExamplesPublishResult result = new DataServicesExamplesPublishResult();

		Sandbox examplesSandbox = sandboxManager.getCachedSandboxByCode(EXAMPLES_SANDBOX_CODE);
		if (examplesSandbox == null) {
			Response<Sandbox> sandboxResponse = sandboxInstallerFactory.createBuilder(EXAMPLES_SANDBOX_CODE, user).addAllGroupPermission(true)
					.setBundledSandbox(true).install();
			response.addMessages(sandboxResponse);

			if (response.isOk()) {
				result.setSandboxPublished(true);
			}
			examplesSandbox = sandboxResponse.getBean();
		}
		if (examplesSandbox == null) {
			response.addMessage(Message.createKeyMsg(MessageType.error, MSG_EXAMPLES_SANDBOX_NOT_CREATED));
			return response;
		}

		List<SandboxItem> items = new ArrayList<>(Arrays.asList(sandboxManager.getSandboxFiles(user, examplesSandbox, SandboxItem.FILE_EXTENSION_REST_JOB).getBean()));

		for (SandboxItem sandboxItem : items) {
			// jobFileExists looks in the endpoint cache, not the database, so a persisted job
			// missing from the cache does not count.
			if (jobFileExists(examplesSandbox, sandboxItem.getPath())) {
				// skip files that already have a job
				continue;
			}
			DataServiceJob job = new DataServiceJob();
			job.setOwner(user);
			job.setSandbox(examplesSandbox);
			job.setJobFile(sandboxItem.getPath());
			
			// Mark data-apps as such
			if (sandboxItem.getSandboxRelativePath().contains(DATA_APP_PATH_PREFIX)) {
				job.setDataAppEnabled(true);
			}

			Response<DataServiceJob> localResponse = createJob(job);
			response.addMessages(localResponse);
			if (response.isOk()) {
				// Loads the configuration again only to report the endpoint in the result;
				// registration happens through the createJob path.
				Response<RestJobConfiguration> jobConfigResponse = jobInfoLoader.loadConfiguration(localResponse.getBean());
				if (jobConfigResponse.isOk()) {
					result.addPublishedEndpoint(jobConfigResponse.getBean());
				}
				response.addMessages(jobConfigResponse);
			}
		}

		response.setBean(result);
		return response;
	}

	/**
	 * True only when the endpoint found for the example HTML path belongs to the examples sandbox;
	 * another sandbox publishing the same path does not count.
	 */
	public boolean isExamplesPublished() {
		RestJobConfiguration endpoint = findEndpoint(new DataServiceUri(EXAMPLE_HTML_PATH), GET_METHOD);
		if (endpoint == null) {
			return false;
		} else {
			return EXAMPLES_SANDBOX_CODE.equals(endpoint.getJob().getSandboxCode());
		}
	}

	public Long getExamplesSslConfigId() {
		RestJobConfiguration endpoint = findEndpoint(new DataServiceUri(EXAMPLE_HTML_PATH), GET_METHOD);
		if (endpoint != null) {
			return endpoint.getJob().getSslConfigId();
		} else {
			return null;
		}
	}

	/**
	 * Stores a 401 invocation record with jobExecuted false for a request that failed
	 * authentication, but only when an endpoint matches its path, method and port. Sensitive path
	 * values are masked by resolveUrlPath. Any exception is logged and swallowed so the rejection
	 * itself is not disturbed.
	 */
	public void logUnauthenticatedRequest(HttpServletRequest request) {
		try {
			DataServiceUri uri = new DataServiceUri(request.getServletPath(), request.getPathInfo());
			RestJobConfiguration endpoint = findEndpointForPort(uri, request.getMethod(), request.getLocalPort());

			if (endpoint != null) {
				HttpInvocationRecord record = new HttpInvocationRecord();
				record.setClientIP(Utils.getClientAddress(request));
				record.setMethod(request.getMethod());
				record.setUri(resolveUrlPath(request.getPathInfo(), endpoint));
				record.setDataServiceJobId(endpoint.getJob().getLongId());
				record.setStartTime(new Date());
				record.setStatusCode(HttpServletResponse.SC_UNAUTHORIZED);
				record.setJobExecuted(false);
				persistenceService.createHttpInvocationRecords(Collections.singletonList(record));
				healthMonitor.notifyLocalRecord();
			}
		} catch (Exception ex) {
			LOG.error("Could not log unautheticated request", ex);
		}
	}

	/**
	 * Resets the health state before looking up the job, so a missing job yields an error after
	 * the reset was already issued. updateJobName sets the name on the returned job, and reloadJob
	 * replaces the cached job object with a freshly loaded one. Exceptions become an error
	 * message.
	 */
	public Response<DataServiceJob> resetJobHealthStatus(long jobId, User user) {
		Response<DataServiceJob> response = new Response<>();
		try {
			healthMonitor.manualStateReset(TriggerKey.createDataService(jobId), user);
			DataServiceJob job = persistenceService.findDataServiceJob(jobId);
			if (job == null) {
				response.addMessage(Message.createKeyMsg(MessageType.error, MSG_PUBLISHED_NOT_FOUND));
				return response;
			}
			updateJobName(job);
			reloadJob(jobId);
			response.setBean(job);
		} catch (Exception ex) {
			response.addMessage(Message.createKeyMsg(MessageType.error, MSG_HEALTH_RESET_ERROR, ex));
		}
		return response;
	}

	/**
	 * Moves every job bound to oldId, or every job with no SSL configuration when oldId is null,
	 * to newId through updateJob; oldId null and newId 5 binds all unbound jobs to configuration
	 * 5. The bean list holds each update's bean, which is null when preUpdate vetoed that job.
	 */
	public Response<List<DataServiceJob>> updateSslConfiguration(Long oldId, Long newId) {
		DataServiceJobFilter dataServiceJobFilter = new DataServiceJobFilter();
		if (oldId != null) {
			dataServiceJobFilter.setSslConfigurationId(oldId);
		} else {
			dataServiceJobFilter.setSslConfigurationIdNull(true);
		}

		List<DataServiceJob> jobs = persistenceService.findDataServiceJobs(dataServiceJobFilter, null, 0, -1);
		Response<List<DataServiceJob>> result = new Response<>();
		result.setBean(new ArrayList<>(jobs.size()));
		for (DataServiceJob job : jobs) {
			job.setSslConfigId(newId);
			Response<DataServiceJob> res = updateJob(job);
			result.getBean().add(res.getBean());
			result.addMessages(res);
		}
		return result;
	}

	/**
	 * Changes the cached entry itself, not a copy, and only when the cached job has the same owner
	 * as the given job.
	 */
	public void setJobErrorMessage(DataServiceJob job, Message msg) {
		RestJobConfiguration conf = endpointCache.get(job.getLongId());
		if (conf != null && conf.getJob().getOwner().equals(job.getOwner())) {
			conf.setErrorMessage(msg);
		}
	}

	@Override
	public NotificationFilter getNotificationFilter() {
		if (eventFilter == null) {
			eventFilter = new EventFilter();
		}
		return eventFilter;
	}

	/**
	 * Handles user and group events the same whether they arrive locally or wrapped in a cluster
	 * event. Health trigger events reload only data-service triggers, a license reload publishes
	 * or unpublishes everything, and a reset of the "JobConfigs" cache republishes jobs whose base
	 * path changed. Sandbox file events are handled after this chain.
	 */
	@Override
	public void notifyListener(IServerEvent evt) {
		SandboxFileChangedEvent event = null;
		if (evt instanceof SandboxFileChangedEvent) {
			event = (SandboxFileChangedEvent) evt;
		} else if (evt instanceof UserChangedClusterEvent) {
			onUserChanged(((UserChangedClusterEvent) evt).getUserChangedEvent());
			return;
		} else if (evt instanceof UserGroupChangedClusterEvent) {
			onUserGroupChanged(((UserGroupChangedClusterEvent) evt).getUserGroupChangedEvent());
			return;
		} else if (evt instanceof UserChangedEvent) {
			onUserChanged((UserChangedEvent) evt);
			return;
		} else if (evt instanceof UserGroupChangedEvent) {
			onUserGroupChanged((UserGroupChangedEvent) evt);
			return;
		} else if (evt instanceof TriggerHealthEvent) {
			TriggerKey key = ((TriggerHealthEvent) evt).getNewTrigger().getTriggerKey();
			if (key.isDataService()) {
				reloadJob(key.getJobId());
			}
		} else if (evt instanceof TriggerHealthClusterEvent) {
			TriggerKey key = ((TriggerHealthClusterEvent) evt).getHealthEvent().getNewTrigger().getTriggerKey();
			if (key.isDataService()) {
				reloadJob(key.getJobId());
			}
		} else if (evt instanceof ReloadLicenseServerEvent) {
			onLicenseReloaded();
		} else if (evt instanceof ResetCacheClusterEvent && "JobConfigs".equals(((ResetCacheClusterEvent) evt).getCacheName())) {
			republishBasePathChanged();
		}

		if (event != null) {
			// The event's job id holds the job file path and is compared with each cached job's
			// file in the same sandbox; only the first match is handled. A deleted file deletes
			// the job; any other change updates it, and the job is deleted when the update reports
			// an error.
			Collection<RestJobConfiguration> values = endpointCache.values();
			for (RestJobConfiguration jobConfiguration : values) {
				DataServiceJob job = jobConfiguration.getJob();
				if (job.getSandboxCode().equals(event.getSandboxCode()) && job.getJobFile().equals(event.getJobId())) {
					if (SandboxFileChangedEvent.SandboxFileChangedEventType.DELETED.equals(event.getType())) {
						deleteJob(job);
					} else {
						Response<DataServiceJob> response = updateJob(job);
						if (response.getType() == ResponseType.error) {
							deleteJob(job);
						}
					}
					return;
				}
			}
		}
	}

	/**
	 * Resets the graph config cache first, so the base path property is read fresh. The property
	 * is fetched once per sandbox and kept in ownBasePaths. A published valid job is republished
	 * when its endpoint settings hold a different base path, for example "/api" in the settings
	 * against "/v2" in the sandbox; Objects.equals treats two nulls as equal.
	 */
	private void republishBasePathChanged() {
		cache.resetGraphConfigsCache(false);
		List<RestJobConfiguration> jobsToRepublish = new ArrayList<>();
		Map<String, String> ownBasePaths = new HashMap<>();
		for (RestJobConfiguration jobConfiguration : getPublishedValidJobs()) {
			if (jobConfiguration.getJob() == null || jobConfiguration.getSettings() == null || jobConfiguration.getJob().getSandboxCode() == null) {
				continue;
			}
			EndpointSettings settings = jobConfiguration.getSettings();
			String sandboxCode = jobConfiguration.getJob().getSandboxCode();
			if (!ownBasePaths.containsKey(sandboxCode)) {
				ownBasePaths.put(sandboxCode,  (String) graphConfigManager
				.getPropertyValue(PropertyKey.data_service_base_path,
						ExecutionContexts.forSandbox(jobConfiguration.getJob().getSandbox(), null), false)
				.getValue());
			}
			if (!Objects.equals(ownBasePaths.get(sandboxCode), settings.getBasePath())) {
				jobsToRepublish.add(jobConfiguration);
			}
		}
		republishJobs(jobsToRepublish);
	}

	/**
	 * Returns the live cache entries, not copies; callers must not change them.
	 */
	private List<RestJobConfiguration> getPublishedValidJobs() {
		return endpointCache.values().stream().filter(j -> j.isPublished() && j.isValid()).collect(Collectors.toList());
	}

	/**
	 * Replaces only the job object in the cached entry, leaving its endpoint settings and
	 * published flag as they are. It does nothing when the job is gone from the database or is not
	 * cached.
	 */
	private void reloadJob(long jobId) {
		DataServiceJob job = persistenceService.findDataServiceJob(jobId);
		if (job == null) {
			return;
		}
		try {
			cacheLock.lock();

			RestJobConfiguration jobConfiguration = endpointCache.get(jobId);
			if (jobConfiguration != null) {
				jobConfiguration.setJob(job);
			}
		} finally {
			cacheLock.unlock();
		}
	}

	/**
	 * Unpublishes every cached job whose sandbox has the given id, using the cached job's sandbox.
	 */
	public void unpublishSandboxJobs(Long sandboxId) {
		for (RestJobConfiguration jobConfiguration : endpointCache.values()) {
			Sandbox sandbox = jobConfiguration.getJob().getSandbox();
			if (sandbox.getLongId().equals(sandboxId)) {
				unpublishJob(jobConfiguration.getJob());
			}
		}
	}

	/**
	 * With a data-service license, re-runs the asynchronous initialization only when the cache is
	 * empty, so an already filled cache is not loaded twice; without one, every endpoint is
	 * unpublished.
	 */
	private void onLicenseReloaded() {
		if (licenseManager.isDataService()) {
			if (endpointCache.isEmpty()) {
				initialize();
			}
		} else {
			unpublishAll();
		}
	}

	/**
	 * Republishes every persisted job whose owner is a member of the changed group; contains
	 * depends on User equality. Errors are logged, not thrown, so event delivery goes on.
	 */
	private void onUserGroupChanged(UserGroupChangedEvent event) {
		try {
			List<User> changedUsers = event.getChangedGroup().getUsers();
			List<DataServiceJob> jobs = persistenceService.findDataServiceJobs(null, null, 0, -1);
			List<DataServiceJob> jobsToRepublish = new ArrayList<>();
			for (DataServiceJob dataServiceJob : jobs) {
				if (changedUsers.contains(dataServiceJob.getOwner())) {
					jobsToRepublish.add(dataServiceJob);
				}
			}
			republishAndLog(jobsToRepublish);
		} catch (Exception ex) {
			LOG.error("Could not update REST job endpoint cache", ex);
		}
	}

	/**
	 * Republishes every persisted job owned by the changed user, whatever its current cache state.
	 */
	private void onUserChanged(UserChangedEvent event) {
		try {
			User changedUser = event.getChangedUser();

			DataServiceJobFilter userJobsFilter = new DataServiceJobFilter();
			userJobsFilter.setOwnerId(changedUser.getLongId());
			List<DataServiceJob> jobsToRepublish = persistenceService.findDataServiceJobs(userJobsFilter, null, 0, -1);
			republishAndLog(jobsToRepublish);
		} catch (Exception ex) {
			LOG.error("Could not update REST job endpoint cache", ex);
		}
	}

	/**
	 * Only jobs from the sandbox that are currently published and valid are republished; errors
	 * are logged.
	 */
	public void republishSandboxJobs(String sandboxCode) {
		try {
			republishJobs(getPublishedValidJobs().stream().filter(job -> sandboxCode.equals(job.getJob().getSandboxCode())).collect(Collectors.toList()));
		} catch (Exception ex) {
			LOG.error("Could not update REST job endpoint cache", ex);
		}
	}

	/**
	 * Skips an empty list, so no "0 REST jobs updated" line is logged.
	 */
	private void republishJobs(List<RestJobConfiguration> jobsToRepublish) {
		if (!jobsToRepublish.isEmpty()) {
			republishAndLog(jobsToRepublish.stream().map(RestJobConfiguration::getJob).collect(Collectors.toList()));
		}
	}

	/**
	 * Uses publishJob, which registers each job, so jobs not in the cache before are added too,
	 * and failures stay cached with their error message. The logged count is the number of jobs
	 * tried, not the number that succeeded.
	 */
	private void republishAndLog(List<DataServiceJob> jobsToRepublish) {
		for (DataServiceJob dataServiceJob : jobsToRepublish) {
			RestJobConfiguration jobConfiguration = publishJob(dataServiceJob);
			if (jobConfiguration.getErrorMessage() != null) {
				LOG.error(String.format("Cannot publish Data Service job %s : %s", dataServiceJob, Msg.getMsg(jobConfiguration.getErrorMessage())));
			}
		}
		LOG.info(jobsToRepublish.size() + " REST jobs updated");
	}

	/**
	 * Holds the lock across the containsKey check and loadAndValidateJob, so an unpublish cannot
	 * slip in between; this relies on the lock being reentrant. If the job is not cached, only an
	 * info message is returned. On a load or overlap error the previous cache entry stays and the
	 * messages are returned without a bean.
	 */
	protected Response<DataServiceJob> republishJob(DataServiceJob dataServiceJob) {

		Response<DataServiceJob> result = new Response<>();
		try {
			cacheLock.lock();

			// only jobs that are still published get republished
			if (!endpointCache.containsKey(dataServiceJob.getLongId())) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Republishing of job: " + dataServiceJob.getJobFile() + " skipped, job no longer published");
				}
				result.addMessage(Message.createKeyMsg(MessageType.info, MSG_JOB_NOT_UPDATED));
				return result;
			}

			Response<RestJobConfiguration> publishResult = loadAndValidateJob(dataServiceJob);
			if (publishResult.getType() == ResponseType.ok) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Job: " + dataServiceJob.getJobFile() + " republished");
				}
				result.setBean(publishResult.getBean().getJob());
			}
			result.addMessages(publishResult.getMessages());
		} finally {
			cacheLock.unlock();
		}

		return result;
	}

	/**
	 * Resolves the endpoint for the request's path, method and local port, then adjusts the
	 * save-run-record choice and checks the user's operation right, sandbox read and execute
	 * permissions, and suspension before building the command. The request must already carry the
	 * invocation record attribute, which receives the job id. Security and suspension checks come
	 * before the disabled check, so an unauthorized user gets the security failure even for a
	 * disabled job.
	 */
	public GraphExecutionCommand createExecutionCommand(User user, String executionId, HttpServletRequest request, HttpServletResponse response) {
		String path = request.getPathInfo();
		String method = request.getMethod();

		DataServiceUri uri = new DataServiceUri(request.getServletPath(), path);
		RestJobConfiguration jobConfiguration = findEndpointForPort(uri, method, request.getLocalPort());

		boolean saveRunRecord = false;
		if (jobConfiguration != null) {
			HttpInvocationRecord httpRecord = (HttpInvocationRecord) request.getAttribute("com.tordarel.httpInvocationRecord");
			httpRecord.setDataServiceJobId(jobConfiguration.getJob().getLongId());
			saveRunRecord = jobConfiguration.getJob().isSaveRunRecord();

			// X-Clover-Save-Run-Record: "true" or "false"
			String saveRunRecHeader = request.getHeader(SAVE_RUN_RECORD_HEADER);
			// The header wins over the job default, and the record notes an override only when
			// they differ. A job default of true with header "false" marks the record DISABLED and
			// runs without a run record; a matching header leaves the record unmarked.
			if (saveRunRecHeader != null && (saveRunRecHeader.equalsIgnoreCase("true") || saveRunRecHeader.equalsIgnoreCase("false"))) {
				boolean saveRunRecRequest = Boolean.valueOf(saveRunRecHeader);
				if (saveRunRecord) {
					if (!saveRunRecRequest) {
						httpRecord.setSaveRunRecord(HttpInvocationRecord.SaveRunRecord.DISABLED);
					}
				} else {
					if (saveRunRecRequest) {
						httpRecord.setSaveRunRecord(HttpInvocationRecord.SaveRunRecord.ENABLED);
					}
				}
				saveRunRecord = saveRunRecRequest;
			}
			
			security.checkOperation(user, Operation.data_service_execute);
			security.checkSandboxPermission(PermissionType.read, user, jobConfiguration.getJob().getSandbox());
			security.checkSandboxPermission(PermissionType.execute, user, jobConfiguration.getJob().getSandbox());

			suspensionManager.checkExecution(false, jobConfiguration.getJob().getSandboxCode(), jobConfiguration.getJob().getJobFile(), user);
		}

		// The user's endpoints that match the path with any method decide the error: some match
		// means the method is wrong and the allowed methods are reported, none means no job serves
		// the path.
		if (jobConfiguration == null) {
			List<RestJobConfiguration> conf = findEndpointsForUser(user, uri);
			if (!conf.isEmpty()) {
				List<org.jetel.graph.rest.jaxb.RequestMethod> allowedMethods = new ArrayList<>();
				for (RestJobConfiguration rc : conf) {
					allowedMethods.addAll(rc.getSettings().getRequestMethods());
				}
				String message = String.format("Method %s not allowed on path '%s'", method, path);
				throw new UnsupportedMethodException(message, allowedMethods);
			} else {
				throw new ServerConfigurationException(String.format("No Data Service job on path '%s'", path));
			}
		}

		if (!jobConfiguration.getJob().isEnabled()) {
			String messageText = String.format("Data Service job is disabled on path '%s', method %s",
					resolveUrlPath(path, jobConfiguration), method);
			throw new ServerLifecycleException(messageText);
		}

		GraphExecutionCommand command = new GraphExecutionCommand(Msg.getMsg(MSG_EXEC_SOURCE, jobConfiguration.getSettings().getEndpointName()), executionId,
				jobConfiguration.getJob().getSandbox().getCode(), jobConfiguration.getJob().getJobFile(), saveRunRecord);

		command.setJobType(JobType.RESTJOB);
		command.setRestJobConfiguration(jobConfiguration);

		// Default parameter values from the endpoint settings and the servlet temp directory go
		// into the HTTP context; the same context is stored on the request for later request
		// handling.
		ServletHttpContext httpContext = new ServletHttpContext(request, response, Utils.getServletTempDirectory(servletContext), jobConfiguration.getSettings()
				.getDefaultValues());
		httpContext.setPathTemplate(jobConfiguration.getSettings().getUrlPath());
		command.setHttpContext(httpContext);

		request.setAttribute("com.tordarel.httpContext", httpContext);

		return command;
	}

	public String resolveUrlPath(String path, RestJobConfiguration jobConfiguration) {
		EndpointSettings jobSettings = jobConfiguration.getSettings();
		if (jobSettings != null) {
			Map<String, String> variables = jobConfiguration.match(path);
			String resolvedPath = jobSettings.getUrlPath();
			for (RequestParameter parameter : jobSettings.getRequestParameters()) {
				if (Location.path == parameter.getLocation()) {
					if (parameter.isSensitive()) {
						resolvedPath = resolvedPath.replaceAll("\\{" + parameter.getName() + "\\}",
								"*****");
					} else {
						resolvedPath = resolvedPath.replaceAll("\\{" + parameter.getName() + "\\}",
								Matcher.quoteReplacement(variables.get(parameter.getName())));
					}
				}
			}
			return resolvedPath;
		}
		return path;
	}

	/**
	 * For a specific path, takes the read-permitted endpoints matching it that are bound to the
	 * SSL connector named by the request attribute (a null attribute keeps jobs with no SSL
	 * configuration), optionally narrowed to one jobId. For an empty path or "/", takes every
	 * read-permitted job on that connector. The spec is then generated for the selected jobs with
	 * hidden items left out.
	 */
	public DataServiceSwaggerFile getSwaggerSpec(User user, HttpServletRequest request) {
		String defaultEndpointName = null;
		List<RestJobConfiguration> selectedJobs;
		String apiName;
		
		String pathInfo = request.getPathInfo();
		if (!UnicodeBlanks.isBlank(pathInfo) && !"/".equals(pathInfo)) {
			List<RestJobConfiguration> endpoints = findPermittedEndpoints(user, new DataServiceUri(request.getServletPath(), pathInfo), SandboxPermission.PermissionType.read);
			endpoints = filterBySslConfig(endpoints, request.getAttribute("tordarel.server.sslConnectorId"));
			// An empty result here reports only the path; a jobId that matches none of the found
			// endpoints is reported later with the jobId.
			if (endpoints.isEmpty()) {
				throw new ServerConfigurationException(String.format("No Data Service job found on path '%s'", pathInfo));
			}
			selectedJobs = new ArrayList<>();

			String jobIdParam = request.getParameter(JOB_ID_PARAM);
			if (jobIdParam != null) {
				// Specific job was requested
				try {
					long jobId = Long.parseLong(jobIdParam.toString());

					for (RestJobConfiguration conf : endpoints) {
						if (conf.getJob().getId() == jobId) {
							selectedJobs.add(conf);
							if (!StringUtils.isEmpty(conf.getSettings().getEndpointName())) {
								defaultEndpointName = conf.getSettings().getEndpointName();
							}
						}
					}
				} catch (NumberFormatException ex) {
					// Invalid job id
					throw new ServerConfigurationException(String.format("Invalid Data Service jobId parameter %s", jobIdParam));
				}
			} else {
				selectedJobs.addAll(endpoints);
			}
			if (selectedJobs.isEmpty()) {
				String errMessage;
				if (jobIdParam != null) {
					errMessage = String.format("No Data Service job found on path '%s', jobId '%s'", pathInfo, jobIdParam);
				} else {
					errMessage = String.format("No Data Service job found on path '%s'", pathInfo);
				}
				throw new ServerConfigurationException(errMessage);
			}
			// defaultEndpointName is set only when jobId selected a job with a non-empty endpoint
			// name, so without jobId even a single match uses the default name.
			if (endpoints.size() > 1 || defaultEndpointName == null) {
				// If there is more than one job then use the default API name
				apiName = DEFAULT_API_NAME;
			} else {
				// Only one job, we extract API name from its endpoint name
				String name = org.jetel.util.string.StringUtils.removeDiacritic(defaultEndpointName);
				// After removing diacritics, an endpoint name such as "Order Lookup (v2)" becomes
				// "Order-Lookup-v2-", then is cut to MAX_NAME_LENGTH.
				name = NON_ALNUM_PATTERN.matcher(name).replaceAll("-");
				if (name.length() > MAX_NAME_LENGTH) {
					name = name.substring(0, MAX_NAME_LENGTH);
				}
				apiName = name;
			}
		} else {
			List<RestJobConfiguration> endpoints = getPermittedJobs(user, PermissionType.read);
			selectedJobs = filterBySslConfig(endpoints, request.getAttribute("tordarel.server.sslConnectorId"));
			apiName = DEFAULT_API_NAME;
		}

		final String swaggerSpec = new SwaggerFileGenerator.Builder(request.getServerName(), request.getServerPort(), request.getContextPath())
				.withScheme(request.getScheme())
				.withIncludeHidden(false)
				.withGroupBy(SwaggerFileGenerator.parseGroupBy(request.getParameter(GROUP_BY_PARAM)))
				.withSecure(request.getScheme().equals("https"))
				.createGenerator()
				.generate(selectedJobs);

		return new DataServiceSwaggerFile(apiName, swaggerSpec);
	}

	/**
	 * With no request URI, lists jobs the user may read, or only public jobs for a null user,
	 * keeping those deployable as data apps. With a URI, lists jobs matching method and path, and
	 * applies the deployable filter only when the route matches by path.
	 */
	public List<RestJobConfiguration> listJobsForRequest(User user, RequestRoute route) {
		List<RestJobConfiguration> jobConfigurations;
		DataServiceUri request = route.getRequest();
		
		if (request == null) {
			List<RestJobConfiguration> allowedJobs;
			if (user != null) {
				allowedJobs = getPermittedJobs(user, PermissionType.read);
			} else {
				allowedJobs = getAllRestJobs().stream().filter(job -> job.getJob().isPublicAccess()).collect(Collectors.toList());
			}
			jobConfigurations = filterDeployable(allowedJobs);
		} else {
			jobConfigurations = findEndpointsForMethod(user, request, PermissionType.read);
			if (route.isPathMatching()) {
				jobConfigurations = filterDeployable(jobConfigurations);
			}
		}
		return jobConfigurations;
	}
	
	/**
	 * Works on a copy, so the caller's filter is unchanged. Users without unlimited sandbox access
	 * are limited to sandboxes they can read.
	 */
	public DataServiceJobFilter filterForUser(User user, DataServiceJobFilter filter) {
		
		DataServiceJobFilter myFilter = null;
		if (filter == null) {
			myFilter = new DataServiceJobFilter();
		} else {
			myFilter = filter.createCopy();
		}
		security.checkOperation(user, Operation.data_service_list);
		if (!user.hasPermission(Operation.sandbox_unlimited_access)) {
			myFilter.setSandboxesPerm(sandboxManager.getSandboxes(user, PermissionType.read));
		}
		return myFilter;
	}


	/**
	 * Exact equality, so a null id keeps only jobs with no SSL configuration; a non-Long id
	 * matches nothing.
	 */
	private List<RestJobConfiguration> filterBySslConfig(List<RestJobConfiguration> endpoints, Object sslConfigId) {
		List<RestJobConfiguration> filteredEndpoints = new ArrayList<>(endpoints.size());
		for (RestJobConfiguration conf : endpoints) {
			if (Objects.equals(conf.getJob().getSslConfigId(), sslConfigId)) {
				filteredEndpoints.add(conf);
			}
		}
		return filteredEndpoints;
	}

	/**
	 * Looks only at published valid jobs; a null id checks jobs not bound to any SSL
	 * configuration.
	 */
	public boolean hasEndpointForSsl(DataServiceUri uri, Long id) {
		for (RestJobConfiguration jobConfiguration : getPublishedValidJobs()) {
			if (Objects.equals(id, jobConfiguration.getJob().getSslConfigId())) {
				if (jobConfiguration.matches(uri)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean hasMatchingEndpoint(DataServiceUri uri) {
		for (RestJobConfiguration jobConfiguration : getPublishedValidJobs()) {
			if (jobConfiguration.matchesMethodAndPath(uri)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first match from the live cache entries, with no copy and no preference for more
	 * path variables, unlike findEndpointForPort.
	 */
	public RestJobConfiguration findMatchingEndpoint(DataServiceUri uri) {
		for (RestJobConfiguration jobConfiguration : getPublishedValidJobs()) {
			if (jobConfiguration.matchesMethodAndPath(uri)) {
				return jobConfiguration;
			}
		}
		return null;
	}

	/**
	 * Non-public jobs need both read and execute permission on their sandbox.
	 */
	public List<RestJobConfiguration> findEndpointsForUser(User user, DataServiceUri uri) {
		return findPermittedEndpoints(user, uri, SandboxPermission.PermissionType.read, SandboxPermission.PermissionType.execute);
	}
	
	/**
	 * Searches all cache entries the user may read, including ones registered with errors; an
	 * inaccessible or unknown id gives a response with no bean and no messages.
	 */
	public Response<RestJobConfiguration> getJobConfig(User user, long jobId) {
		Response<RestJobConfiguration> response = new Response<>();
		Map<Long, RestJobConfiguration> accessibleJobMap = getAccessibleJobMap(user);
		RestJobConfiguration configuration = accessibleJobMap.get(jobId);
		if (configuration != null) {
			response.setBean(configuration.createCopy());
		}
		return response;
	}

	/**
	 * No permission check; only published valid jobs are searched.
	 */
	public RestJobConfiguration findJobConfig(long jobId) {
		for (RestJobConfiguration job : getAllRestJobs()) {
			if (job.getJob() != null && jobId == job.getJob().getId()) {
				return job.createCopy();
			}
		}
		return null;
	}

	/**
	 * The owner must be able to read the sandbox; a public job also needs the owner to hold the
	 * execute operation and execute permission on the sandbox. A private job whose owner can only
	 * read is accessible, a public one is not. A job without owner or sandbox is never accessible.
	 */
	public boolean isJobAccessible(DataServiceJob job) {
		User user = job.getOwner();
		Sandbox sandbox = job.getSandbox();
		if (user == null || sandbox == null) {
			return false;
		}
		return security.hasSandboxPermission(SandboxPermission.PermissionType.read, user, sandbox)
				&& (!job.isPublicAccess() || (user.hasPermission(Operation.data_service_execute) && security.hasSandboxPermission(
						SandboxPermission.PermissionType.execute, user, sandbox)));
	}
	
	/**
	 * The first call always runs because lastCleanupNanos starts at 0. lastCleanupNanos is set
	 * before the delete, so a failed run also waits a full interval. With the property at 1440,
	 * records whose start time is more than 24 hours old are deleted.
	 */
	public void cleanupInvocationRecords() {
		long now = System.nanoTime();
		if (lastCleanupNanos != 0 && now - lastCleanupNanos <= CLEANUP_INTERVAL_NANOS) {
			return;
		}
		
		if (cleanupInProgress) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Data service invocation history cleanup is still in progress");
			}
			return;
		}
		lastCleanupNanos = now;
		cleanupInProgress = true;
		try {
			
			Calendar date = Calendar.getInstance();
			int cleanupAge = -configuration.getIntProperty(MAX_AGE_PROPERTY);
			date.add(Calendar.MINUTE, cleanupAge);
			
			HttpInvocationRecordFilter filter = new HttpInvocationRecordFilter();
			filter.setStartTimeBefore(date.getTime());
			
			int deletedCount = persistenceService.deleteHttpInvocationRecords(filter);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Removed " + deletedCount + " Data Service invocation records");
			}
		} catch (Exception ex) {
			LOG.error("Could not cleanup old Data Service invocation records", ex);
		} finally {
			cleanupInProgress = false;
		}
	}

	/**
	 * Reads the cached entry even if it was registered with errors; returns an empty list when the
	 * job is not cached or has no settings.
	 */
	public Collection<String> getSensitiveParameterNames(long jobId) {
		RestJobConfiguration jobConfiguration = endpointCache.get(jobId);
		if (jobConfiguration != null) {
			EndpointSettings settings = jobConfiguration.getSettings();
			if (settings != null) {
				Collection<String> result = new ArrayList<>();
				for (RequestParameter parameter : settings.getRequestParameters()) {
					if (parameter.isSensitive()) {
						result.add(parameter.getName());
					}
				}
				return result;
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Fetches one failed invocation record ordered by start time, limited to records after the
	 * last health reset when one exists. When none remains but the job is failing or warned, a
	 * generic text explains that the details are gone; otherwise the result is empty.
	 */
	public Optional<String> getLastError(DataServiceJob job) {
		HttpInvocationRecordFilter filter = new HttpInvocationRecordFilter();
		filter.setDataServiceJobId(job.getId());
		filter.setFailuresOnly(true);
		if (job.getResetTime() != null) {
			filter.setDateFrom(DateUtils.instantToDate(job.getResetTime()));
		}
		HttpInvocationRecordOrder order = new HttpInvocationRecordOrder(HttpInvocationRecordOrder.OrderBy.START_TIME, true);

		List<HttpInvocationRecord> records = persistenceService.findHttpInvocationRecords(filter, order, 0, 1);
		if (records.isEmpty()) {
			if (State.FAILING == job.getState() || job.hasWarning()) {
				return Optional.of("Unknown error. Could not find error details, records were probably already cleaned up.");
			}
			return Optional.ofNullable(null);
		} else {
			return Optional.ofNullable(records.get(0).getErrMessage());
		}
	}

	/**
	 * Built from getAllRestJobs, so only copies of published valid jobs are returned.
	 */
	private List<RestJobConfiguration> getPermittedJobs(User user, PermissionType... permissionTypes) {
		return new ArrayList<>(filterPermitted(user, getAllRestJobs(), permissionTypes).values());
	}

	/**
	 * Keyed by long id, so duplicate entries collapse to the last one seen. A null or empty
	 * permission list admits every job, since there is nothing to check.
	 */
	private Map<Long, RestJobConfiguration> filterPermitted(User user, Collection<RestJobConfiguration> jobs, PermissionType... permissionTypes) {
		Map<Long, RestJobConfiguration> map = new HashMap<>();
		for (RestJobConfiguration jobConfiguration : jobs) {
			boolean add = true;
			if (jobConfiguration.getJob().isPublicAccess() || permissionTypes == null) {
				// public jobs are not checked against sandbox permissions
				add = true;
			} else {
				// non-public jobs need every requested sandbox permission
				for (PermissionType type : permissionTypes) {
					if (!security.hasSandboxPermission(type, user, jobConfiguration.getJob().getSandbox())) {
						add = false;
						break;
					}
				}
			}
			if (add) {
				map.put(jobConfiguration.getJob().getLongId(), jobConfiguration);
			}
		}
		return map;
	}

	/**
	 * Covers all cache entries, not only published valid ones, and returns the live entries.
	 */
	private Map<Long, RestJobConfiguration> getAccessibleJobMap(User user) {
		return filterPermitted(user, endpointCache.values(), SandboxPermission.PermissionType.read);
	}

	private List<JobConfiguration> sortJobDetails(List<JobConfiguration> list, DataServiceJobDetailOrder order) {
		if (order != null) {
			order.sort(list);
		}
		return list;
	}

	/**
	 * A numRecords of 0 or less returns the whole list; otherwise listPage cuts the page. Every
	 * returned item is a copy, so callers cannot change cached entries through the result.
	 */
	private <T extends CopySupport<T>> List<T> paginate(List<T> list, int offset, int numRecords) {
		List<T> result = null;
		if (numRecords > 0) {
			result = com.tordarel.commons.collections.Collections.listPage(list, offset, numRecords);
		} else {
			result = list;
		}
		List<T> copies = new ArrayList<>(result.size());
		for (T item : result) {
			copies.add(item.createCopy());
		}

		return copies;
	}

	/**
	 * Counts through the cache via findDataServiceJobsCount, so only jobs currently cached are
	 * found.
	 */
	private boolean jobFileExists(Sandbox sandbox, String jobFile) {
		DataServiceJobFilter filter = new DataServiceJobFilter();
		filter.setSandbox(sandbox);
		filter.setJobFile(jobFile);
		return findDataServiceJobsCount(filter) > 0;
	}

	/**
	 * The parameter is compared with the id of each connector status. Nodes marked
	 * invalid, or with no SSL info, are skipped.
	 */
	private boolean isSslConnectorFailed(long sslConfigId) {
		// Returns true as soon as any node reports that enabling or disabling the connector
		// failed; with no nodes, or no such report, it returns false.
		for (NodeInfo nodeInfo : clusterInfoGatherer.getNodesInfoList()) {
			if (nodeInfo.isInvalidNode()) {
				continue;
			}
			List<SslConfigurationStatus> status = nodeInfo.getSslConnectorsInfo();
			if (status == null) {
				continue;
			}
			for (SslConfigurationStatus s : status) {
				if (sslConfigId == s.getId()) {
					if (s.isEnableFailed() || s.isDisableFailed()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * A configuration missing from the cache counts as disabled, so jobs bound to it are treated
	 * as unreachable.
	 */
	private boolean isSslConfigDisabled(long sslConfigId) {
		SslConfiguration sslConfig = cache.getSslConfigurationById(sslConfigId);
		if (sslConfig == null || !sslConfig.isEnabled()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Callers hold cacheLock. The entry is put into the cache before updateJobName runs, because
	 * updateJobName looks up the settings through the cache.
	 */
	private void registerJob(RestJobConfiguration jobConfiguration) {
		endpointCache.put(jobConfiguration.getJob().getLongId(), jobConfiguration);
		jobConfiguration.setPublished(true);
		updateJobName(jobConfiguration.getJob());
	}

	/**
	 * Marks the removed entry unpublished, so copies or references still held elsewhere see that
	 * it left the cache.
	 */
	private void removeJob(Long id) {
		RestJobConfiguration jobConfiguration = endpointCache.get(id);
		if (jobConfiguration != null) {
			endpointCache.remove(id);
			jobConfiguration.setPublished(false);
		}
	}

	/**
	 * Marks each entry unpublished, then clears the cache so no entry is left behind.
	 */
	private void unpublishAll() {
		for (RestJobConfiguration jobConfiguration : endpointCache.values()) {
			removeJob(jobConfiguration.getJob().getId());
		}
		endpointCache.clear();
	}

	/**
	 * Deployable means enabled, flagged as a data app and bound to no SSL configuration; entries
	 * without a job are dropped.
	 */
	private List<RestJobConfiguration> filterDeployable(List<RestJobConfiguration> jobConfigurations) {
		return jobConfigurations
				.stream()
				.filter(j -> j.getJob() != null && j.getJob().isEnabled() && j.getJob().isDataAppEnabled() && j.getJob().getSslConfigId() == null)
				.collect(Collectors.toList());
	}

	/**
	 * Sets the name on the given job object, using the cached settings when the job is cached and
	 * the job alone otherwise.
	 */
	public void updateJobName(DataServiceJob dataServiceJob) {
		RestJobConfiguration jobConfiguration = endpointCache.get(dataServiceJob.getId());
		dataServiceJob.setName(DataServiceJobUtils.createJobName(dataServiceJob, jobConfiguration != null ? jobConfiguration.getSettings() : null));
	}

	/**
	 * Returns the same text for every job.
	 */
	public String getInvocationSource(DataServiceJob dataServiceJob) {
		return "On request to endpoint";
	}

	/**
	 * An invalid health configuration returns the validator's messages without updating. After a
	 * successful update the health state is reset, and the reset's response replaces the update's
	 * messages.
	 */
	public Response<DataServiceJob> updateJobHealthConfiguration(DataServiceJob job, User user) {
		Response<?> validateResponse = healthConfigurationValidator.validate(job.getHealthConfiguration());
		if (!validateResponse.isOk()) {
			Response<DataServiceJob> error = new Response<>();
			error.addMessages(validateResponse);
			return error;
		}
		Response<DataServiceJob> response = updateJob(job);
		if (response.isOk()) {
			return resetJobHealthStatus(job.getId(), user);
		}
		return response;
	}
	
	private void sendEvent(TriggerHealthEvent event) {
		notificator.notifyListeners(event);
	}

	/**
	 * Gives the validator a reference back to this manager, so the two depend on each other.
	 */
	@Resource
	public void setDataServiceJobValidator(DataServiceJobValidator jobValidator) {
		this.jobValidator = jobValidator;
		this.jobValidator.setDataServiceJobManager(this);
	}

	@Resource(name = "threadPool")
	public void setExecutor(TaskExecutor executor) {
		this.executor = executor;
	}

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
	
	@Resource(name = "li")
	public void setLicenseManager(ServerLicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

	@Resource
	public void setClusterDelegatingLifecycleAware(ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware) {
		this.clusterDelegatingLifecycleAware = clusterDelegatingLifecycleAware;
	}

	@Resource
	public void setDataServiceJobInfoLoader(DataServiceJobInfoLoader jobInfoLoader) {
		this.jobInfoLoader = jobInfoLoader;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setHealthMonitor(HealthMonitor healthMonitor) {
		this.healthMonitor = healthMonitor;
	}

	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}
	
	@Resource
	public void setSuspensionManager(SuspensionManager suspensionManager) {
		this.suspensionManager = suspensionManager;
	}
	
	@Resource
	public void setSandboxInstallerFactory(SandboxInstallationSupport sandboxInstallerFactory) {
		this.sandboxInstallerFactory = sandboxInstallerFactory;
	}

	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
	
	@Resource
	public void setNotificator(ServerEventNotificator notificator) {
		this.notificator = notificator;
	}
	
	@Resource
	public void setHealthConfigurationValidator(HealthConfigurationValidator healthConfigurationValidator) {
		this.healthConfigurationValidator = healthConfigurationValidator;
	}

	@Resource
	public void setGraphConfigManager(JobConfigService graphConfigManager) {
		this.graphConfigManager = graphConfigManager;
	}
	
	/**
	 * Accepts sandbox file events only for files with the REST job extension. A file event with a
	 * null job id falls to the type list, which does not include file events, so it is rejected.
	 * Other accepted types are the user, group, health trigger, license reload and cache reset
	 * events handled in notifyListener.
	 */
	private static class EventFilter implements NotificationFilter {

		public EventFilter() {

		}

		@Override
		public boolean canNotify(IServerEvent evt) {
			SandboxFileChangedEvent sfe = null;
			if (evt instanceof SandboxFileChangedEvent) {
				sfe = (SandboxFileChangedEvent) evt;
			}
			if (sfe != null && sfe.getJobId() != null) {
				return sfe.getJobId().endsWith("." + FileType.RESTJOB.getExtension());
			} else {
				return evt instanceof UserChangedEvent || evt instanceof UserChangedClusterEvent || evt instanceof UserGroupChangedEvent || evt instanceof UserGroupChangedClusterEvent
						|| evt instanceof TriggerHealthEvent || evt instanceof TriggerHealthClusterEvent || evt instanceof ReloadLicenseServerEvent 
						|| evt instanceof ResetCacheClusterEvent;
			}
		}
		
	}

}
